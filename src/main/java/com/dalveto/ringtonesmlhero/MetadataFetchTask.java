/*
 * Looks up a stream server's status page on a worker thread, reads at most about 16 KB of it,
 * pulls the comma list out of its body, and hands a ChoiceResult to the listener on the main
 * thread. On any failure it hands null instead. fetch and parse both run inside doInBackground, so
 * every IOException, bad number or missing field ends as null.
 */
package com.dalveto.ringtonesmlhero;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a live stream's status from its SHOUTcast server's /7.html page. Started with
 * {@code execute(streamUri)}; the page is looked up at the root of the stream's server, so
 * "http://host:8000/;stream.mp3" gives "http://host:8000/7.html".
 */
public class MetadataFetchTask extends MetadataLoadTask<String> {

    private static final int TIMEOUT_MILLIS = 10000;
    // The page is a few hundred bytes; a server that answers with the stream itself is cut off.
    private static final int MAX_PAGE_BYTES = 16 * 1024;
    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Receives the status, on the main thread. It is null when there is none: the server is down,
     * is no SHOUTcast server or answers something else. The screens then remember the uri as
     * their last bad one ("LastBad7Html") and skip its lookup next time.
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
        try {
            // A malformed uri throws MalformedURLException, which is caught like any other
            // IOException and delivers null.
            return parse(fetch(new URL(new URL(uris[0]), "/7.html")));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // Not run after cancel(true): AsyncTask calls onCancelled instead, so a cancelled lookup
        // never reaches the listener.
        listener.onMetadataLoaded((ChoiceResult) result);
    }

    private String fetch(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast servers give the status page only to browsers, and the stream to others.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // The size is tested before each read, so the page may end up to one 4 KB buffer past
            // the limit; checking isCancelled lets cancel(true) end the loop between reads.
            while (!isCancelled() && (page.size() < MAX_PAGE_BYTES) && ((count = in.read(buffer)) != -1)) {
                page.write(buffer, 0, count);
            }
            // Decoded as UTF-8 whatever charset the server names.
            return page.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Parses the page's body, "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
     * UNIQUELISTENERS,BITRATE,SONGTITLE", where the song title may itself hold commas. Anything
     * else gives null.
     */
    private static ChoiceResult parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return null;
        }
        // A limit of 7 keeps any commas after the sixth inside the title. For example,
        // "3,1,10,50,7,128,Song, Part 2" gives online 1, current 3, peak 10, max 50, unique 7,
        // bitrate 128 and title "Song, Part 2". A non-numeric field throws NumberFormatException,
        // which doInBackground turns into null.
        String[] fields = body.group(1).split(",", 7);
        if (fields.length < 7) {
            return null;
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
