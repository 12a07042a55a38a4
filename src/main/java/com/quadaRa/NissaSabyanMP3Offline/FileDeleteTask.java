package com.quadaRa.NissaSabyanMP3Offline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths in the background and hands the outcome to the callback on the main
 * thread: successful only when every file was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean successful);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean successful = true;
        for (String path : paths) {
            if (!new File(path).delete()) successful = false;
        }
        return successful;
    }

    @Override
    protected void onPostExecute(Boolean successful) {
        callback.onResult(successful);
    }
}
