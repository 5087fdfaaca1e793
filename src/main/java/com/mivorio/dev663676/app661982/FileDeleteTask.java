/*
 * Runs File.delete off the main thread and passes its boolean to a callback on the main thread.
 * Only the first path is used, and one must be given.
 */
package com.mivorio.dev663676.app661982;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path in the background and reports the result on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface ResultCallback {
        void onResult(boolean deleteResult);
    }

    private final ResultCallback callback;

    public FileDeleteTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Returns false when the file does not exist or cannot be removed; a directory is removed
        // only if it is empty.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleteResult) {
        this.callback.onResult(deleteResult);
    }
}
