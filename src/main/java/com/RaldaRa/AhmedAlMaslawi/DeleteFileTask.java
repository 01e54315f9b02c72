package com.RaldaRa.AhmedAlMaslawi;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports on the main thread whether it was deleted.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
    public interface ResultListener {
        void onResult(boolean deleted);
    }

    private final ResultListener listener;

    public DeleteFileTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (listener != null) {
            listener.onResult(deleted);
        }
    }
}
