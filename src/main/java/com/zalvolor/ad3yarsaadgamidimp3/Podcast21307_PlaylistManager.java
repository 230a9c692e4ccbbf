/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. A LOAD reads a playlist file, accepts it only if
 * it is young enough, and makes it the shared current playlist. EXPAND builds a fuller playlist
 * from the current one plus four string-array resources, and can then save it. SAVE writes the
 * current playlist to a file. Every step goes through setStatus, which also stores the status in
 * shared preferences so the static is* helpers can answer from any component. A CANCEL intent is
 * acted on at once in onStartCommand, setting flags that the worker checks after each stage.
 */
package com.zalvolor.ad3yarsaadgamidimp3;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast21307_PlaylistManager extends IntentService
{
   /**
    * Last status set by this instance; the stored copy in preferences is what the static readers
    * see. Volatile because the worker thread writes it and onDestroy reads it on the main thread.
    */
   private volatile ExpandStatus status = ExpandStatus.UNKNOWN;
   /**
    * Set on the main thread by a CANCEL request and read by the worker between stages; nothing
    * resets it, so it holds for the rest of this service instance.
    */
   private volatile boolean cancelled;
   /**
    * The objects currently doing work, kept so onStartCommand and onDestroy can cancel whatever is
    * in progress from the main thread.
    */
   private volatile Playlist.Expander playlistExpander;
   private volatile Playlist.PlaylistFile playlistFile;
   private LocalBroadcastManager broadcastManager;
   /**
    * Static, so it outlives service instances: LOAD and EXPAND replace it through
    * setCurrentPlaylist, and EXPAND and SAVE read it.
    */
   private static Playlist currentPlaylist;

   /**
    * Builds a LOAD request with a max age of 0, which loadPlaylist treats as accepting any age, so
    * the file is used however old it is.
    */
   static Intent buildLoadIntent(Context context, String filename)
   {
	  Intent intent = new Intent("com.zalvolor.ad3yarsaadgamidimp3.Podcast21307.PlaylistManager.action.LOAD", null, context, Podcast21307_PlaylistManager.class);
	  intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.PlaylistManager.extra.FILENAME", filename);
	  intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
	  return intent;
   }

   public Podcast21307_PlaylistManager()
   {
	  super("Podcast21307_PlaylistManager");
   }

   public static String getActionPrefix()
   {
	  return "com.zalvolor.ad3yarsaadgamidimp3.Podcast21307.PlaylistManager.";
   }

   @Override
   public void onCreate()
   {
	  super.onCreate();
	  broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   /**
    * Runs on the main thread before the intent is queued, so CANCEL takes effect while an earlier
    * request is still running on the worker. The cancel intent itself is still passed to super and
    * queued, where onHandleIntent ignores it.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
	  if (intent != null)
	  {
		 String action = intent.getAction();
		 if ("com.zalvolor.ad3yarsaadgamidimp3.Podcast21307.PlaylistManager.action.CANCEL".equals(action))
		 {
			cancelled = true;
			if (playlistFile != null)
			{
			   playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
			if (playlistExpander != null)
			{
			   playlistExpander.cancel();
			}
			stopSelf();
		 }
	  }
	  return super.onStartCommand(intent, flags, startId);
   }

   @Override
   public void onDestroy()
   {
	  // Outside the SAVING status, a file that is still loading or saving is marked cancelled;
	  // while saving, the file's state is left alone so the write in progress is not cut off.
	  if (status != ExpandStatus.SAVING)
	  {
		 if (playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving()))
		 {
			playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
		 }
	  }
	  if (playlistExpander != null && (playlistExpander.isQueued() || playlistExpander.isExpanding()))
	  {
		 playlistExpander.cancel();
	  }
	  super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
	  if (intent != null)
	  {
		 final String action = intent.getAction();
		 if ("com.zalvolor.ad3yarsaadgamidimp3.Podcast21307.PlaylistManager.action.LOAD".equals(action))
		 {
			setStatus(ExpandStatus.LOADING);
			String filename = intent.getStringExtra("com.zalvolor.ad3yarsaadgamidimp3.PlaylistManager.extra.FILENAME");
			// A missing max-age extra defaults to one day (AlarmManager.INTERVAL_DAY), while
			// buildLoadIntent always sends 0.
			long maxAge = intent.getLongExtra("com.zalvolor.ad3yarsaadgamidimp3.PlaylistManager.extra.MAX_AGE_MILLISECS", AlarmManager.INTERVAL_DAY);
			if (filename != null && !"".equals(filename))
			{
			   Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
			   // Cancellation is checked after the load in three ways (the service flag, the
			   // file's own state and the expander's state); any of them reports CANCELLED_LOADING
			   // as an error instead of a result.
			   if (!cancelled)
			   {
				  boolean playlistFileCancelled = (playlistFile != null && playlistFile.isCancelled());
				  boolean expanderThreadCancelled = (playlistExpander != null && playlistExpander.isCancelled());
				  if (playlistFileCancelled || expanderThreadCancelled)
				  {
					 setStatus(ExpandStatus.CANCELLED_LOADING);
					 broadcastError(filename, null);
				  }
				  else if (loadedPlaylist != null)
				  {
					 broadcastPlaylistLoaded(filename, loadedPlaylist);
				  }
				  else
				  {
					 // A null result without cancellation covers a stale, missing or unreadable
					 // file; the broadcast carries the status loadPlaylist left, such as STALE,
					 // NOT_FOUND or ERROR_LOADING, so receivers can tell these apart.
					 broadcastPlaylistNotLoaded(filename);
				  }
			   }
			   else
			   {
				  setStatus(ExpandStatus.CANCELLED_LOADING);
				  broadcastError(filename, null);
			   }
			}
			else
			{
			   setStatus(ExpandStatus.ERROR_LOADING);
			   broadcastError(filename, null);
			}
		 }
		 else if ("com.zalvolor.ad3yarsaadgamidimp3.Podcast21307.PlaylistManager.action.EXPAND".equals(action))
		 {
			setStatus(ExpandStatus.EXPANDING);
			// Expansion works from the shared current playlist, so a LOAD or setCurrentPlaylist
			// must have supplied one first; otherwise ERROR_EXPANDING is reported with no id.
			Playlist partialPlaylist = currentPlaylist;
			String playlistId = (partialPlaylist != null ? partialPlaylist.id : null);
			if (partialPlaylist != null)
			{
			   boolean saveAfterExpanding = false;
			   // The four resource ids name the string arrays handed to addTracks; each defaults
			   // to 0 when its extra is missing.
			   int filesResId = intent.getIntExtra("com.zalvolor.ad3yarsaadgamidimp3.PlaylistManager.extra.FILES_RES_ID", 0);
			   int titlesResId = intent.getIntExtra("com.zalvolor.ad3yarsaadgamidimp3.PlaylistManager.extra.TITLES_RES_ID", 0);
			   int descriptionsResId = intent.getIntExtra("com.zalvolor.ad3yarsaadgamidimp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			   int trackTypesResId = intent.getIntExtra("com.zalvolor.ad3yarsaadgamidimp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			   String filename = intent.getStringExtra("com.zalvolor.ad3yarsaadgamidimp3.PlaylistManager.extra.FILENAME");
			   // An empty filename turns saving off; otherwise the SAVE_AFTER_EXPANDING extra
			   // decides, defaulting to false.
			   if (!"".equals(filename))
			   {
				  saveAfterExpanding = intent.getBooleanExtra("com.zalvolor.ad3yarsaadgamidimp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			   }
			   Playlist expandedPlaylist = null;
			   if (cancelled)
			   {
				  setStatus(ExpandStatus.CANCELLED_EXPANDING);
				  broadcastError(null, partialPlaylist.id);
				  return;
			   }
			   else
			   {
				  if (partialPlaylist != null)
				  {
					 Resources res = getResources();
					 if (res != null)
					 {
						// Metadata is copied from the partial playlist onto the new expander
						// before the tracks are added and build() produces the expanded playlist.
						playlistExpander = new Playlist.Expander(partialPlaylist.id, partialPlaylist.title);
						if (playlistExpander != null)
						{
						   String[] files = res.getStringArray(filesResId);
						   String[] titles = res.getStringArray(titlesResId);
						   String[] descriptions = res.getStringArray(descriptionsResId);
						   String[] trackTypes = res.getStringArray(trackTypesResId);
						   playlistExpander.description = partialPlaylist.description;
						   playlistExpander.category = partialPlaylist.category;
						   playlistExpander.author = partialPlaylist.author;
						   playlistExpander.imageUrl = partialPlaylist.imageUrl;
						   expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					 }
				  }
			   }
			   // Checked after building because onStartCommand may cancel the expander mid-build;
			   // a cancelled expansion is reported as such even if build returned a playlist.
			   boolean expanderThreadCancelled = (playlistExpander != null && playlistExpander.isCancelled());
			   if (expanderThreadCancelled)
			   {
				  setStatus(ExpandStatus.CANCELLED_EXPANDING);
				  broadcastError(null, playlistId);
			   }
			   else
			   {
				  if (expandedPlaylist != null)
				  {
					 // Order matters: AudioService is told first, then the broadcast makes the
					 // expanded playlist current, so a later SAVE writes the expanded version.
					 // Saving then moves the status on to SAVING and then SAVED or ERROR_SAVING.
					 setStatus(ExpandStatus.EXPANDED);
					 AudioService.onPlaylistExpanded(expandedPlaylist);
					 if (expandedPlaylist != null)
					 {
						broadcastPlaylistExpanded(expandedPlaylist);
					 }
					 if (saveAfterExpanding)
					 {
						savePlaylist(expandedPlaylist, filename);
					 }
				  }
				  else
				  {
					 setStatus(ExpandStatus.ERROR_EXPANDING);
					 broadcastError(null, playlistId);
				  }
			   }
			}
			else
			{
			   setStatus(ExpandStatus.ERROR_EXPANDING);
			   broadcastError(null, null);
			}
		 }
		 else if ("com.zalvolor.ad3yarsaadgamidimp3.Podcast21307.PlaylistManager.action.SAVE".equals(action))
		 {
			setStatus(ExpandStatus.SAVING);
			// Saves whatever playlist is current at the moment this request reaches the worker.
			savePlaylist(currentPlaylist, intent.getStringExtra("com.zalvolor.ad3yarsaadgamidimp3.PlaylistManager.extra.FILENAME"));
		 }
		 else if ("com.zalvolor.ad3yarsaadgamidimp3.Podcast21307.PlaylistManager.action.CANCEL".equals(action))
		 {
			// cancelling is handled in onStartCommand
		 }
	  }
   }

   /**
    * Returns the playlist only when the file loaded and is young enough; every other path returns
    * null and leaves the reason in status. The file object is kept in playlistFile so a cancel can
    * reach it while load runs.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis)
   {
	  Playlist result = null;
	  playlistFile = new Playlist.PlaylistFile();
	  if (playlistFile != null)
	  {
		 try
		 {
			// The clock is read before loading, so the time spent reading the file is not counted
			// in the age.
			long now = System.currentTimeMillis();
			playlistFile.load(this, filename);
			if (playlistFile.isCancelled() || playlistFile.hasFailed())
			{
			   return (result);
			}
			long age = now - playlistFile.lastModifiedMillis;
			// A negative age, meaning a modified time later than now, counts as expired. Example:
			// with a max age of one day (86,400,000 ms), a file modified two hours ago has age
			// 7,200,000, which is not expired, so the status is FRESH; one modified two days ago
			// gives STALE. A max age of 0 or less accepts any age.
			boolean timeExpired = (age < 0 || age > maxAgeMillis);
			if (maxAgeMillis <= 0 || !timeExpired)
			{
			   result = playlistFile.createPlaylist(this);
			   setStatus(ExpandStatus.FRESH);
			   // AudioService is notified here, before onHandleIntent decides whether to broadcast
			   // the result or report a cancellation.
			   AudioService.onPlaylistLoaded(result);
			}
			else
			{
			   setStatus(ExpandStatus.STALE);
			}
		 }
		 catch (FileNotFoundException e)
		 {
			setStatus(ExpandStatus.NOT_FOUND);
		 }
		 catch (IOException e)
		 {
			e.printStackTrace();
			setStatus(ExpandStatus.ERROR_LOADING);
		 }
	  }
	  return (result);
   }

   /**
    * Ends in either PLAYLIST_SAVED or an ERROR_SAVING error: saveError starts true and is cleared
    * only after save returns without throwing. A null playlist or a null or empty filename goes
    * straight to the error.
    */
   private void savePlaylist(Playlist playlist, String saveFilename)
   {
	  boolean saveError = true;
	  if (playlist != null && saveFilename != null && !"".equals(saveFilename))
	  {
		 setStatus(ExpandStatus.SAVING);
		 playlistFile = new Playlist.PlaylistFile(playlist);
		 if (playlistFile != null)
		 {
			try
			{
			   playlistFile.save(this, saveFilename);
			   saveError = false;
			   setStatus(ExpandStatus.SAVED);
			   broadcastPlaylistSaved(saveFilename);
			}
			catch (IOException e)
			{
			   e.printStackTrace();
			   saveError = true;
			}
		 }
	  }
	  if (saveError)
	  {
		 setStatus(ExpandStatus.ERROR_SAVING);
		 broadcastError(saveFilename, null);
	  }
   }

   /**
    * Shared by all callers; it is also set as a side effect of the loaded and expanded broadcasts.
    */
   static void setCurrentPlaylist(Playlist playlist)
   {
	  currentPlaylist = playlist;
   }

   static Playlist getCurrentPlaylist()
   {
	  return (currentPlaylist);
   }

   /**
    * valueOf throws if the stored name is no longer an enum constant. Renaming a ExpandStatus
    * constant breaks any value already stored.
    */
   static ExpandStatus readStatus(ContextWrapper context)
   {
	  // A missing key yields UNKNOWN.
	  ExpandStatus status = ExpandStatus.UNKNOWN;
	  SharedPreferences prefs = context.getSharedPreferences("com.zalvolor.ad3yarsaadgamidimp3.Podcast21307.PlaylistManager", Context.MODE_PRIVATE);
	  if (prefs != null && prefs.contains("STATUS"))
	  {
		 String value = prefs.getString("STATUS", ExpandStatus.UNKNOWN.name());
		 status = ExpandStatus.valueOf(value);
	  }
	  return status;
   }

   /**
    * Every status change is written through to preferences, so the static readers see it right
    * away.
    */
   private void setStatus(ExpandStatus newStatus)
   {
	  status = newStatus;
	  saveStatusPref("STATUS", status);
   }

   static boolean isExpanding(ContextWrapper context)
   {
	  return (readStatus(context) == ExpandStatus.EXPANDING);
   }

   static boolean isSavingOrExpanding(ContextWrapper context)
   {
	  ExpandStatus status = readStatus(context);
	  return (status == ExpandStatus.SAVING || status == ExpandStatus.EXPANDING);
   }

   static boolean isLoadingOrExpanding(ContextWrapper context)
   {
	  ExpandStatus status = readStatus(context);
	  return (status == ExpandStatus.LOADING || status == ExpandStatus.EXPANDING);
   }

   /**
    * commit() writes synchronously on the calling thread, which is the worker for every call here.
    * The stored value is the enum name, which readStatus reads back.
    */
   private void saveStatusPref(String prefName, ExpandStatus status)
   {
	  SharedPreferences prefs = getSharedPreferences("com.zalvolor.ad3yarsaadgamidimp3.Podcast21307.PlaylistManager", Context.MODE_PRIVATE);
	  if (prefs != null)
	  {
		 SharedPreferences.Editor editor = prefs.edit();
		 if (editor != null)
		 {
			editor.putString(prefName, status.name());
			editor.commit();
		 }
	  }
   }

   /**
    * Every failure and cancellation path ends here. Receivers learn the cause from the STATUS
    * extra, and the filename and playlist id extras are present only when known.
    */
   private void broadcastError(String filename, String playlistId)
   {
	  Intent broadcastIntent = new Intent();
	  broadcastIntent.setAction("com.zalvolor.ad3yarsaadgamidimp3.Podcast21307.PlaylistManager.broadcast.ERROR");
	  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	  broadcastIntent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.PlaylistManager.extra.STATUS", status.name());
	  if (filename != null)
	  {
		 broadcastIntent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.PlaylistManager.extra.FILENAME", filename);
	  }
	  if (playlistId != null)
	  {
		 broadcastIntent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
	  }
	  broadcastManager.sendBroadcast(broadcastIntent);
   }

   /**
    * Makes the loaded playlist current before announcing it, so a receiver reacting to the
    * broadcast already sees it through getCurrentPlaylist.
    */
   private void broadcastPlaylistLoaded(String filename, Playlist playlist)
   {
	  if (playlist != null)
	  {
		 setCurrentPlaylist(playlist);
		 Intent broadcastIntent = new Intent();
		 broadcastIntent.setAction("com.zalvolor.ad3yarsaadgamidimp3.Podcast21307.PlaylistManager.broadcast.PLAYLIST_LOADED");
		 broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		 broadcastIntent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.PlaylistManager.extra.FILENAME", filename);
		 broadcastIntent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		 broadcastManager.sendBroadcast(broadcastIntent);
	  }
   }

   private void broadcastPlaylistNotLoaded(String filename)
   {
	  Intent broadcastIntent = new Intent();
	  broadcastIntent.setAction("com.zalvolor.ad3yarsaadgamidimp3.Podcast21307.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	  broadcastIntent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.PlaylistManager.extra.STATUS", status.name());
	  broadcastIntent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.PlaylistManager.extra.FILENAME", filename);
	  broadcastManager.sendBroadcast(broadcastIntent);
   }

   /**
    * Like the loaded broadcast, this replaces the current playlist before announcing it.
    */
   private void broadcastPlaylistExpanded(Playlist playlist)
   {
	  if (playlist != null)
	  {
		 setCurrentPlaylist(playlist);
		 Intent broadcastIntent = new Intent();
		 broadcastIntent.setAction("com.zalvolor.ad3yarsaadgamidimp3.Podcast21307.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		 broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		 broadcastIntent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		 broadcastManager.sendBroadcast(broadcastIntent);
	  }
   }

   private void broadcastPlaylistSaved(String filename)
   {
	  Intent broadcastIntent = new Intent();
	  broadcastIntent.setAction("com.zalvolor.ad3yarsaadgamidimp3.Podcast21307.PlaylistManager.broadcast.PLAYLIST_SAVED");
	  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	  broadcastIntent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.PlaylistManager.extra.FILENAME", filename);
	  broadcastManager.sendBroadcast(broadcastIntent);
   }
}
