/*
 * A Runnable that removes Podcast21307's managed dialog 3, so that the dialog can be closed from a
 * posted task.
 */
package com.zalvolor.ad3yarsaadgamidimp3;

/**
 * Closes Podcast21307's "getting track info" progress dialog (id 3).
 */
final class DismissTrackInfoRunnable implements Runnable {
  private final Podcast21307 podcast;

  DismissTrackInfoRunnable(Podcast21307 podcast) {
    this.podcast = podcast;
  }

  @Override
  public void run() {
    podcast.removeDialog(3);
  }
}
