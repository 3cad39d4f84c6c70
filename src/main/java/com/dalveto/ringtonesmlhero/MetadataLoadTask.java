package com.dalveto.ringtonesmlhero;

import android.os.AsyncTask;

/**
 * Base of the track info lookups. The screens keep the running lookup as a MetadataLoadTask and
 * stop it with {@code cancel(true)}. Each subclass delivers its own result type.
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
}
