/*
 * Reads title, album, artist and year from a bundled audio file off the main thread.
 * doInBackground points a MediaMetadataRetriever at the asset's bytes and reads them with the
 * inherited readTags. The retriever is released and the descriptor closed on every path.
 * onPostExecute then hands the four values to the listener.
 */
package com.dalveto.ringtonesmlhero;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled file, opened with {@code getAssets().openFd(path)}, and closes it.
 * The asset must be stored uncompressed.
 */
public class AssetMetadataTask extends MetadataLoadTask<AssetFileDescriptor> {

    private final Listener listener;

    public AssetMetadataTask(Listener listener) {
        this.listener = listener;
    }

    /**
     * Returns the title, album, artist and year; all null when the file cannot be read.
     */
    @Override
    protected Object doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Four null slots match the indices onPostExecute reads, so a failed read still
            // reaches the listener, with every value null.
            return new String[4];
        } finally {
            release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                // Already closed
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        String[] tags = (String[]) result;
        listener.onMetadataLoaded(tags[0], tags[1], tags[2], tags[3]);
    }
}
