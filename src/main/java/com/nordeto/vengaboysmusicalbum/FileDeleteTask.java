/*
 * Deletes files off the main thread and reports one combined result. Every path is tried even
 * after a failure, so one file that cannot be deleted does not stop the rest.
 */
package com.nordeto.vengaboysmusicalbum;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths on a worker thread and hands the result to the listener on the main
 * thread: true only when every file was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultListener {
        void onDeleteResult(boolean status);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        for (String path : paths) {
            // File.delete also returns false for a path that does not exist, so an already absent
            // file makes the result false.
            if (!new File(path).delete()) {
                result = false;
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        listener.onDeleteResult(result);
    }
}
