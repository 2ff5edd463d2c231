package com.jalnenia.app;

import android.os.AsyncTask;

import java.io.File;

/* Deletes a file off the main thread and reports the result back on it. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteCallback
    {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        callback.onResult(success);
    }
}
