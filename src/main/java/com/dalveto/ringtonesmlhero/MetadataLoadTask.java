/*
 * Base for the background info lookups. It fixes the result type to Object, so a subclass casts
 * its own value back in onPostExecute, and it shares two helpers for MediaMetadataRetriever reads.
 */
package com.dalveto.ringtonesmlhero;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track info lookups. The screens keep the running lookup as a MetadataLoadTask and
 * stop it with {@code cancel(true)}: a cancelled lookup delivers nothing. Each subclass delivers
 * its own result type.
 *
 * @param <P> what the lookup is started with, such as a uri
 */
public abstract class MetadataLoadTask<P> extends AsyncTask<P, Void, Object> {

    /**
     * Receives a file's tags, on the main thread. Any of them may be null or "".
     */
    public interface Listener {
        void onMetadataLoaded(String title, String album, String artist, String year);
    }

    /**
     * Returns the title, album, artist and year of the retriever's data source.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        // The order matches the Listener's parameters; extractMetadata returns null for a tag the
        // source lacks.
        return new String[]{
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // Swallows the IOException that release can throw, so callers can free the retriever
            // in a finally block without a second try.
            retriever.release();
        } catch (IOException e) {
            // Nothing left to free
        }
    }
}
