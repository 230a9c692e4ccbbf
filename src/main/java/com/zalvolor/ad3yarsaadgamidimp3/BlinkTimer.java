/*
 * Repeats a tick on the main thread until stopped, using a Runnable that reposts itself.
 */
package com.zalvolor.ad3yarsaadgamidimp3;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop().
 */
final class BlinkTimer {
  private static final long INTERVAL_MILLIS = 500;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable loop;

  BlinkTimer(final Runnable tick) {
    loop = new Runnable() {
      @Override
      public void run() {
        tick.run();
        // The loop reposts itself after each tick, so ticks keep coming until stop() removes the
        // pending post.
        handler.postDelayed(this, INTERVAL_MILLIS);
      }
    };
  }

  void start() {
    // Removing the pending post first means a repeated start() restarts the delay instead of
    // running two loops; the first tick comes one interval after start, not at once.
    handler.removeCallbacks(loop);
    handler.postDelayed(loop, INTERVAL_MILLIS);
  }

  void stop() {
    handler.removeCallbacks(loop);
  }
}
