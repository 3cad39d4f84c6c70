/*
 * Deletes each given path on a worker thread and reports one combined outcome to an optional
 * callback on the main thread.
 */
package com.dalveto.ringtonesmlhero;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread. Started with {@code execute(path, ...)}.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Told on the main thread whether every file was deleted.
     */
    public interface FileDeleteCallback {
        void onComplete(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        // Keeps going after a failure, so every path is tried; a null path counts as failed, and
        // no paths at all gives true.
        for (String path : paths) {
            if ((path == null) || !new File(path).delete()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onComplete(success);
        }
    }
}
