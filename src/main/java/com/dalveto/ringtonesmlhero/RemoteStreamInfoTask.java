package com.dalveto.ringtonesmlhero;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file, given its URL.
 */
public class RemoteStreamInfoTask extends MetadataLoadTask<String> {
    // TODO(issue 5): tests.

    private final Listener listener;

    public RemoteStreamInfoTask(Listener listener) {
        this.listener = listener;
    }

    /**
     * Returns the title, album, artist and year; all null when the file cannot be read.
     */
    @Override
    protected Object doInBackground(String... uris) {
        String[] tags = new String[4];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            tags[0] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            tags[1] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            tags[2] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            tags[3] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        } catch (RuntimeException e) {
            // No tags
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // Nothing to do
            }
        }
        return tags;
    }

    @Override
    protected void onPostExecute(Object result) {
        String[] tags = (String[]) result;
        if (listener != null) {
            listener.onMetadataLoaded(tags[0], tags[1], tags[2], tags[3]);
        }
    }
}
