/*
 * Reads tags from a URL in doInBackground, using the inherited readTags and release helpers around
 * a MediaMetadataRetriever, then unpacks the resulting array into one listener call.
 */
package com.dalveto.ringtonesmlhero;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file, given its URL.
 */
public class RemoteStreamInfoTask extends MetadataLoadTask<String> {

    private final Listener listener;

    public RemoteStreamInfoTask(Listener listener) {
        this.listener = listener;
    }

    /**
     * Returns the title, album, artist and year; all null when the file cannot be read.
     */
    @Override
    protected Object doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The variant with headers is the one that takes a URL; the other takes a file path.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // The failure result still has four slots, since onPostExecute indexes tags 0 to 3
            // without checking the length.
            return new String[4];
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        String[] tags = (String[]) result;
        listener.onMetadataLoaded(tags[0], tags[1], tags[2], tags[3]);
    }
}
