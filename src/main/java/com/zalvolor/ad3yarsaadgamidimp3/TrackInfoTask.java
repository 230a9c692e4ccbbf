/*
 * An AsyncTask base that runs the subclass's load on a background thread. It keeps any failure in
 * fields and on the main thread calls exactly one Callback method. Each AsyncTask executes only
 * once, so a failure recorded by one run never leaks into another.
 */
package com.zalvolor.ad3yarsaadgamidimp3;

import android.os.AsyncTask;

/**
 * Fetches a track's info off the main thread and reports it to its Callback on the main thread.
 * On failure the callback gets the exception and the source that failed (the uri for uri tasks).
 */
abstract class TrackInfoTask<Source> extends AsyncTask<Source, Void, Download> {
  interface Callback {
    void onTrackInfoReady(Download download);

    void onTrackInfoError(Exception e, String failedSource);
  }

  private final Callback callback;
  /**
   * Written on the background thread and read in onPostExecute; AsyncTask makes the write visible
   * on the main thread.
   */
  private Exception error;
  private String failedSource;

  TrackInfoTask(Callback callback) {
    this.callback = callback;
  }

  abstract Download load(Source source) throws Exception;

  @Override
  protected Download doInBackground(Source[] sources) {
    try {
      // Only the first source is used; any further arguments are ignored.
      return load(sources[0]);
    } catch (Exception e) {
      error = e;
      // String.valueOf turns a null source into "null" rather than failing inside the catch.
      failedSource = String.valueOf(sources[0]);
      return null;
    }
  }

  @Override
  protected void onPostExecute(Download download) {
    // The choice rests on the error, not the result, so a load that returns null without throwing
    // still reaches onTrackInfoReady with null.
    if (error != null) {
      callback.onTrackInfoError(error, failedSource);
    } else {
      callback.onTrackInfoReady(download);
    }
  }
}
