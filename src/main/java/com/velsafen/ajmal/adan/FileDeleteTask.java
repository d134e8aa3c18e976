/*
 * Runs file deletions on an AsyncTask worker and hands the combined outcome to an optional
 * callback on the main thread.
 */
package com.velsafen.ajmal.adan;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread and tells its callback, on the main thread, whether it went. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onResult(boolean result);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // &= does not short-circuit, so every path is tried even after a failure; the result
            // is true only if all went, and true when no paths are given.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null) {
            callback.onResult(result);
        }
    }
}
