/*
 * Runs when track info cannot be fetched: it closes the progress dialog and shows a long toast
 * saying the info is unavailable.
 */
package com.zalvolor.ad3yarsaadgamidimp3;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable
{

   final Podcast21308 podcast;

   TrackInfoFailureRunnable(final Podcast21308 podcast)
   {
	  this.podcast = podcast;
   }

   @Override
   public final void run()
   {
	  podcast.removeDialog(Podcast21308.GETTING_TRACK_INFO_DIALOG);
	  Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }

}
