/*
 * Runs the deletions in doInBackground and hands one combined result to DeleteCallback in
 * onPostExecute on the main thread.
 */
package com.pelnenor.babysleepsounds;

import android.os.AsyncTask;

import java.io.File;

/*
FileDeleteTask: Deletes the given paths off the main thread, then tells the
callback on the main thread whether all of them were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteFinished(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // &= does not short-circuit, so every path is still tried after a failure; no paths at
            // all gives true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleteFinished(deleted);
    }
}
