package com.dalveto.ringtonesmlhero;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status from its SHOUTcast server's /7.html page. Started with
 * {@code execute(streamUri)}; the listener gets ChoiceResult.empty() when there is no status.
 */
public class MetadataFetchTask extends MetadataLoadTask<String> {
    // TODO(issue 5): tests, and the status page's failure cases (redirects, other servers).

    private static final int TIMEOUT_MILLIS = 10000;
    private static final int MAX_PAGE_BYTES = 16 * 1024;

    /**
     * Receives the status; it may be called on any thread.
     */
    public interface Listener {
        void onMetadataLoaded(ChoiceResult status);
    }

    /**
     * Receives the outcome of resolving a track's status for the track info dialog.
     */
    public interface DialogListener {
        void onResult(ChoiceResult status);

        /**
         * @param which the dialog button pressed: -1 (positive) or -3 (neutral) keep the html
         */
        void onResolveError(String html, int which);
    }

    private final Listener listener;

    public MetadataFetchTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... uris) {
        if ((uris.length == 0) || (uris[0] == null)) {
            return ChoiceResult.empty();
        }
        try {
            return parse(fetch(new URL(new URL(uris[0]), "/7.html")));
        } catch (IOException | RuntimeException e) {
            return ChoiceResult.empty();
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (listener != null) {
            listener.onMetadataLoaded((ChoiceResult) result);
        }
    }

    private String fetch(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast servers give the status page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while (!isCancelled() && (page.size() < MAX_PAGE_BYTES) && ((count = in.read(buffer)) != -1)) {
                page.write(buffer, 0, count);
            }
            return page.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Parses the page's body, "current,online,peak,max,unique,bitrate,song title", where the
     * song title may itself hold commas.
     */
    private static ChoiceResult parse(String page) {
        String body = page.replaceAll("<[^>]*>", "").trim();
        String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            return ChoiceResult.empty();
        }
        return new ChoiceResult(Integer.parseInt(fields[1].trim()),
                Integer.parseInt(fields[0].trim()),
                Integer.parseInt(fields[4].trim()),
                Integer.parseInt(fields[2].trim()),
                Integer.parseInt(fields[3].trim()),
                Integer.parseInt(fields[5].trim()),
                fields[6].trim());
    }
}
