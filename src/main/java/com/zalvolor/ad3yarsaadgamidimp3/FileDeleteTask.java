/*
 * Deletes every given path on a background thread and hands the combined result to an optional
 * callback on the main thread.
 */
package com.zalvolor.ad3yarsaadgamidimp3;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and reports the result on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
  public interface DeleteResultCallback {
    void onResult(boolean result);
  }

  private final DeleteResultCallback callback;

  public FileDeleteTask(DeleteResultCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    boolean deleted = true;
    // The non-short-circuit &= still tries every path after a failure, so the result is true only
    // if every deletion succeeded, and true when no path is given.
    for (String path : paths)
      deleted &= new File(path).delete();
    return deleted;
  }

  @Override
  protected void onPostExecute(Boolean result) {
    // The callback may be null, in which case the result is dropped.
    if (callback != null)
      callback.onResult(result);
  }
}
