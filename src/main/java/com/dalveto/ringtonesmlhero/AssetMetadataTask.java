package com.dalveto.ringtonesmlhero;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a bundled file, opened with {@code getAssets().openFd(path)}. The asset must
 * be stored uncompressed.
 */
public class AssetMetadataTask extends MetadataLoadTask<AssetFileDescriptor> {
    // TODO(issue 5): tests.

    private final Listener listener;

    public AssetMetadataTask(Listener listener) {
        this.listener = listener;
    }

    /**
     * Returns the title, album, artist and year; all null when the file cannot be read.
     */
    @Override
    protected Object doInBackground(AssetFileDescriptor... files) {
        String[] tags = new String[4];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            AssetFileDescriptor file = files[0];
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            tags[0] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            tags[1] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            tags[2] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            tags[3] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        } catch (RuntimeException e) {
            // No tags
        } finally {
            try {
                retriever.release();
                files[0].close();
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
