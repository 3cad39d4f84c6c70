/*
 * Runs queued download requests one by one on the IntentService worker thread, writing each body
 * to a temporary ".part" file and broadcasting its progress and outcome inside the app.
 * Cancellation goes around the queue: onStartCommand, on the main thread, records a cancel time
 * per url in a concurrent map that the worker polls between reads, so a running download can stop
 * without waiting its turn. Every result intent copies the request's extras, letting receivers
 * tell requests apart by their url and timestamp.
 */
package com.dalveto.ringtonesmlhero;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP for the download cache, one request at a time, and
 * reports DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR in local broadcasts. Each
 * broadcast echoes the request's extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY,
 * AUTOPLAY_INTENT, ...).
 */
public class FileDownloader extends IntentService {
    public static final String ACTION_CANCEL = "com.dalveto.ringtonesmlhero.FileDownloader.action.CANCEL";

    public static final String BROADCAST_DOWNLOADING = "com.dalveto.ringtonesmlhero.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.dalveto.ringtonesmlhero.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_PROGRESS = "com.dalveto.ringtonesmlhero.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_CANCELLED = "com.dalveto.ringtonesmlhero.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.dalveto.ringtonesmlhero.FileDownloader.broadcast.ERROR";

    public static final String EXTRA_FROM_URI = "com.dalveto.ringtonesmlhero.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.dalveto.ringtonesmlhero.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.dalveto.ringtonesmlhero.extra.ACCEPT_HEADER";
    public static final String EXTRA_TIMESTAMP = "com.dalveto.ringtonesmlhero.extra.TIMESTAMP";
    public static final String EXTRA_OVERWRITE = "com.dalveto.ringtonesmlhero.extra.OVERWRITE";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.dalveto.ringtonesmlhero.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_PROGRESS_BYTES = "com.dalveto.ringtonesmlhero.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.dalveto.ringtonesmlhero.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.dalveto.ringtonesmlhero.extra.ERROR_MESSAGE";

    private static final int TIMEOUT_MS = 30000;
    // PROGRESS is sent each time this many more bytes have arrived.
    private static final int PROGRESS_STEP = 64 * 1024;

    // The TIMESTAMP of the last CANCEL per url; it stops the downloads of that url requested
    // until then.
    private final ConcurrentHashMap<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A CANCEL is noted here, on arrival, because the worker thread is busy with the download it
     * has to stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // The cancel intent still goes through super below and is queued, but onHandleIntent
            // discards it; only this put has an effect.
            cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, 0));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The body goes to TO_PATH + ".part" and is renamed to TO_PATH once complete, so TO_PATH only
     * ever holds a whole file. Without OVERWRITE, a file already at TO_PATH is kept.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if ((intent == null) || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        File toFile = new File(intent.getStringExtra(EXTRA_TO_PATH));
        // Checked before the existing-file test, so a cancelled request reports CANCELLED even
        // when the file is already there.
        if (isCancelled(intent)) {
            broadcast(createResult(BROADCAST_CANCELLED, intent));
            return;
        }
        // A kept file is reported as DOWNLOADED at once, with no DOWNLOADING broadcast and no
        // network use.
        if (!intent.getBooleanExtra(EXTRA_OVERWRITE, false) && toFile.exists()) {
            broadcast(createResult(BROADCAST_DOWNLOADED, intent));
            return;
        }
        broadcast(createResult(BROADCAST_DOWNLOADING, intent));
        File partFile = new File(toFile.getPath() + ".part");
        // Stays ERROR unless the copy completes or is cancelled; every failure path below only
        // fills in error.
        String action = BROADCAST_ERROR;
        String error = null;
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            connection = (HttpURLConnection)new URL(intent.getStringExtra(EXTRA_FROM_URI)).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA_ACCEPT_HEADER));
            int code = connection.getResponseCode();
            String contentType = connection.getContentType();
            String mimeType = (contentType != null)
                    ? contentType.split(";")[0].trim().toLowerCase(Locale.US) : null;
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (code != HttpURLConnection.HTTP_OK) {
                error = "HTTP " + code + " " + connection.getResponseMessage();
            } else if ((refused != null) && refused.contains(mimeType)) {
                error = "Unacceptable content type " + mimeType;
            } else {
                // getContentLength is -1 when the length is unknown; the PROGRESS extra clamps it
                // to 0.
                long total = connection.getContentLength();
                in = connection.getInputStream();
                out = new FileOutputStream(partFile);
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long reported = 0;
                int count;
                boolean cancelled;
                // The cancel check before every read means a cancel takes effect as soon as the
                // current read returns.
                while (!(cancelled = isCancelled(intent)) && ((count = in.read(buffer)) != -1)) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    // Reports once at least 64 KB have arrived since the last report: with full
                    // 8192-byte reads that is after 65536, 131072 bytes and so on.
                    if (bytes - reported >= PROGRESS_STEP) {
                        reported = bytes;
                        Intent progress = createResult(BROADCAST_PROGRESS, intent);
                        progress.putExtra(EXTRA_PROGRESS_BYTES, bytes);
                        progress.putExtra(EXTRA_TOTAL_BYTES, Math.max(total, 0));
                        broadcast(progress);
                    }
                }
                // Closed before the rename so all bytes are flushed, and nulled so the finally
                // block does not close it twice.
                out.close();
                out = null;
                if (cancelled) {
                    action = BROADCAST_CANCELLED;
                } else if (partFile.renameTo(toFile)) {
                    action = BROADCAST_DOWNLOADED;
                } else {
                    error = "Unable to write " + toFile.getPath();
                }
            }
        } catch (IOException e) {
            error = e.toString();
        } finally {
            close(in);
            close(out);
            // After a successful rename the part file no longer exists, so this only removes a
            // partial or cancelled download.
            partFile.delete();
            if (connection != null) {
                connection.disconnect();
            }
        }
        Intent result = createResult(action, intent);
        // Only ERROR results carry a message; the CANCELLED and DOWNLOADED paths never set error.
        if (error != null) {
            result.putExtra(EXTRA_ERROR_MESSAGE, error);
        }
        broadcast(result);
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA_FROM_URI));
        // A cancel applies to requests stamped no later than it: a cancel at 1500 stops a request
        // stamped 1000 but not a later one stamped 2000, so re-requesting a url after cancelling
        // works. A missing TIMESTAMP counts as 0.
        return (cancelTime != null) && (cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0));
    }

    private static Intent createResult(String action, Intent request) {
        Intent result = new Intent(action);
        // Because the intent carries CATEGORY_DEFAULT, a receiver's IntentFilter must list that
        // category as well or it will not match.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(request);
        return result;
    }

    private void broadcast(Intent result) {
        // Local broadcasts stay inside this process and reach only receivers registered with
        // LocalBroadcastManager.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // Nothing more to do
            }
        }
    }
}
