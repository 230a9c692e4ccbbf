/*
 * Drives the detail screen for one podcast episode: it shows one track of the shared playlist and
 * lets the user play, pause, stop, rewind, seek, download, cancel, delete and share it. onStart
 * binds AudioService for playback and AudioCacheService for downloads and stored positions, and
 * registers three local broadcast receivers. onStop saves the cache, unbinds both services and
 * unregisters the receivers, so either service reference can be null at any moment, and most
 * methods check for that. The shown track is trackIndex into playlist, and getCurrentFile turns it
 * into the item's uri, which keys every cache query and broadcast match. Commands go to a bound
 * service directly or, when none is bound, as startService intents.
 */
package com.zalvolor.ad3yarsaadgamidimp3;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Every play and bind intent sent from here carries the player type value 2, and the bound service
 * is set to it. State broadcasts are only acted on when they carry that same value.
 */
public class Podcast21307_Episode extends AndromoActivity
{
	/**
	 * A single static helper is shared by every instance; only isParentReachable uses it.
	 */
	private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
	/**
	 * -1 means not looked up yet; onCreate fills it the first time the activity is created.
	 */
	int episodeId = -1;

	// The analytics title and type
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast21307_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	// Screen setup options
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	private LocalBroadcastManager localBroadcastManager;
	// Audio service binding and state tracking
	private Playlist playlist;
	/**
	 * Index of the shown episode within playlist. It stays -1 until showTrack accepts an index,
	 * and it is saved across recreation under the key "Track".
	 */
	private int trackIndex = -1;
	/**
	 * bindRequested is set as soon as bindService is called, and serviceConnected only once the
	 * binder arrives. This lets onStart skip a second bind while one is pending and tells onStop
	 * whether to unbind.
	 */
	private boolean serviceConnected, bindRequested;
	private AudioService audioService;
	/**
	 * Same pair of flags as for the audio service, kept for the cache service binding.
	 */
	private boolean cacheConnected, cacheBindRequested;
	private AudioCacheService cacheService;

	private TextView statusText;
	private SeekBar seekBar;
	private TextView timeCurrentText;
	private TextView timeTotalText;
	private ProgressBar downloadProgress;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * These menu items are looked up in onCreateOptionsMenu and stay null until the options menu
	 * exists, so every use checks for null.
	 */
	private MenuItem goToCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * Last vibrant colour from onToolbarSwatchReady; it becomes the background of the controls and
	 * the header.
	 */
	private int toolbarColor;
	/**
	 * Tint for the play and pause icons and the time, status, track and date texts;
	 * applyToolbarColor replaces it.
	 */
	private int accentColor = -536870913;
	/**
	 * Nothing in this class sets it to true, so onPrepareOptionsMenu takes its hiding branch and
	 * the context menu offers no download entries.
	 */
	private static boolean downloadEnabled = false;

	/**
	 * Each receiver is created and registered in onStart and unregistered and nulled in onStop;
	 * the null checks in onStart prevent a second registration.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver cacheServiceReceiver;

	/**
	 * Recomputes visibility each time the menu is shown. Go-to-current appears only when the
	 * service holds this same playlist and its current index is a different track. For example,
	 * current index 3 with trackIndex 5 shows it, while 5 with 5 hides it.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{

		if (goToCurrentTrackItem != null)
		{
			if ((playlist != null) && (audioService != null))
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				boolean show = samePlaylist && currentIndex != -1
						&& currentIndex != trackIndex;
				goToCurrentTrackItem.setVisible(show);
			}
			else
			{
				goToCurrentTrackItem.setVisible(false);
			}
		}

		// Download-related items are all hidden unless downloads are enabled and both the cache
		// service and the playlist are present. Delete shows whenever the file is downloaded.
		if (downloadEnabled && (null != cacheService) && (null != playlist))
		{

			String filename = getCurrentFile();
			// canDownload holds only for a remote item that is not yet cached. The download item
			// also needs a state that isDownloadable allows, and the cancel item needs QUEUED or
			// DOWNLOADING.
			boolean canDownload = false;

			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null && audioItem.isRemote()
					&& (!cacheService.isDownloaded(filename)))
			{
				canDownload = true;
			}

			if (null != downloadItem)
			{
				downloadItem.setVisible(canDownload && isDownloadable(filename));
			}

			if (null != cancelDownloadItem)
			{
				cancelDownloadItem.setVisible(canDownload
						&& isQueuedOrDownloading(filename));
			}

			if (null != deleteItem)
			{
				deleteItem
						.setVisible(cacheService.isDownloaded(getCurrentFile()));
			}
		}
		else
		{
			if (null != downloadItem)
			{
				downloadItem.setVisible(false);
			}

			if (null != cancelDownloadItem)
			{
				cancelDownloadItem.setVisible(false);
			}

			if (null != deleteItem)
			{
				// Even without downloads, delete still appears for a file that is already cached,
				// so a stored copy can be removed.
				deleteItem.setVisible((null != cacheService) && cacheService.isDownloaded(getCurrentFile()));
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * False here, so onCreateOptionsMenu removes the share item.
	 */
	private boolean shareEnabled = false;

	/**
	 * An item is added only if its id is absent, so repeated calls for the same menu add no
	 * duplicates.
	 */
	private static void addContextMenuItem(ContextMenu menu, int id, int stringId)
	{
		if (menu.findItem(id) == null)
		{
			menu.add(Menu.NONE, id, Menu.NONE, stringId);
		}
	}

	/**
	 * Builds the long-press menu for the play, pause and buttons views. Ids 11 to 19 are local ids
	 * that onContextItemSelected switches on. Which ids appear depends on whether the episode is
	 * remote and uncached, on its cache state, and on whether the bound service is on this track.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null)
		{
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Without the cache service or a playlist, the menu shows only its header title.
		if (cacheService != null && playlist != null)
		{
			AudioItem audioItem = playlist.getItem(trackIndex);

			// A remote, uncached episode gets the download, cancel and stream choices. A local or
			// already cached episode gets play instead.
			if (audioItem != null && audioItem.isRemote()
					&& !cacheService.isDownloaded(getCurrentFile()))
			{
				if (downloadEnabled && isDownloadable(getCurrentFile()))
				{
					addContextMenuItem(menu, 11,
							R.string.audio_context_menu_download_and_play);
					addContextMenuItem(menu, 12,
							R.string.audio_context_menu_download);
				}

				if (isQueuedOrDownloading(getCurrentFile()))
				{
					addContextMenuItem(menu, 13,
							R.string.audio_context_menu_cancel_download);
				}

				// Disable the stream option if the file is already being
				// streamed, downloaded or played locally
				CacheItem.CacheState cacheState = getCacheState(getCurrentFile());

				if ((cacheState != CacheItem.CacheState.STREAMING)
						&& (cacheState != CacheItem.CacheState.DOWNLOADING)
						&& (cacheState != CacheItem.CacheState.DOWNLOADED)
						&& (cacheState != CacheItem.CacheState.PLAYING)
						&& (cacheState != CacheItem.CacheState.PAUSED))
				{
					addContextMenuItem(menu, 14,
							R.string.audio_context_menu_stream);
				}

				// isCurrentTrackPlaying is tested first, and it is false when audioService is
				// null, so audioService is known to be non-null before it is dereferenced.
				if (isCurrentTrackPlaying() && audioService.isPlaying())
				{
					addContextMenuItem(menu, 16,
							R.string.audio_context_menu_pause);
				}

				if (isCurrentTrackPlaying()
						&& (audioService.isPlaying() || audioService.isPaused()))
				{
					addContextMenuItem(menu, 17,
							R.string.audio_context_menu_stop);
				}
			}
			else
			{
				// isCurrentTrackPlaying is false with no service, so the || stops before
				// audioService is touched and play is added in this branch.
				if (audioService == null)
				{
					if (!isCurrentTrackPlaying() || !audioService.isPlaying())
					{
						addContextMenuItem(menu, 15,
								R.string.audio_context_menu_play);
					}
				}
				else
				{
					if (!isCurrentTrackPlaying() || !audioService.isPlaying())
					{
						addContextMenuItem(menu, 15,
								R.string.audio_context_menu_play);
					}

					if (isCurrentTrackPlaying() && audioService.isPlaying())
					{
						addContextMenuItem(menu, 16,
								R.string.audio_context_menu_pause);
					}

					if (isCurrentTrackPlaying()
							&& (audioService.isPlaying() || audioService.isPaused()))
					{
						addContextMenuItem(menu, 17,
								R.string.audio_context_menu_stop);
					}
				}
			}

			// Rewind is offered only once the seek bar has moved past zero.
			if (seekBar != null && seekBar.getProgress() > 0)
			{
				addContextMenuItem(menu, 18,
						R.string.audio_context_menu_rewind);
			}

			if (cacheService != null && cacheService.isDownloaded(getCurrentFile()))
			{
				addContextMenuItem(menu, 19,
						R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Carries out the ids added in onCreateContextMenu. Download, delete and download-and-play use
	 * the bound cache service when there is one. Otherwise they start AudioCacheService with an
	 * action intent and the episode uri as FROM_URI, so the request still reaches the service.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{

		Intent intent;

		switch (item.getItemId())
		{
		case 11: // Download and play
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);

				if (audioItem != null)
				{
					// A new id from IdGenerator goes into each play pending intent, which
					// accompanies the download request.
					int requestId = IdGenerator.nextId();

					PendingIntent playbackIntent = Podcast21307
							.createPlayPendingIntent(this, playlist,
									trackIndex, audioItem.title, requestId);

					if (cacheService != null)
					{
						cacheService.downloadFile(
								getCurrentFile(), false, true, playbackIntent);
					}
					else
					{
						intent = new Intent(
								"com.zalvolor.ad3yarsaadgamidimp3.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FROM_URI",
								getCurrentFile());
						intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.AUTOPLAY", true);
						intent.putExtra(
								"com.zalvolor.ad3yarsaadgamidimp3.extra.AUTOPLAY_INTENT",
								playbackIntent);

						startService(intent);
					}

				}
			}

			return true;

		case 12: // Download only (don't play)
			if (cacheService != null)
			{
				cacheService.downloadFile(getCurrentFile(), false);
			}
			else
			{
				intent = new Intent("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.action.DOWNLOAD",
						null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FROM_URI",
						getCurrentFile());

				intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.AUTOPLAY", false);

				startService(intent);
			}

			return true;

		// Cancel needs the bound cache service; with none bound, the selection does nothing beyond
		// being consumed.
		case 13: // Cancel download
			if (cacheService != null)
			{
				cacheService.cancelDownload(getCurrentFile());
			}

			return true;

		// Streams whatever the saved play mode is, unlike id 15, which uses the preference loaded
		// in onStart.
		case 14: // Play (stream)
		{
			startPlayback(PlayerType.STREAM);


			return true;
		}

		case 15: // Play
			startPlayback(playerType);

			return true;

		case 16: // Pause
			if (isCurrentTrackPlaying())
			{
				pausePlayback();
			}
			return true;

		case 17: // Stop
			// STOP is sent only when the service holds this screen's playlist, so playback of
			// another playlist is left running.
			if (isPlaylistActive())
			{
				intent = new Intent("com.zalvolor.ad3yarsaadgamidimp3.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;

		// Seeks the service to 0 and clears the stored position of the playlist's current item,
		// which may not be the shown track. The bar is zeroed only when the service is on this
		// track.
		case 18: // Rewind
			if (isPlaylistActive())
			{

				audioService.seekTo(0);

				if (cacheService != null && playlist != null)
				{
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null)
					{
						cacheService.setProgress(audioItem.uri, 0);
					}
				}

				if (getSeekBar() != null && isCurrentTrackPlaying())
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;

		case 19: // Delete
			if (cacheService != null)
			{
				cacheService.deleteCachedFile(getCurrentFile());
			}
			else
			{
				intent = new Intent("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.action.DELETE",
						null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FROM_URI",
						getCurrentFile());

				startService(intent);
			}

			return true;
		}
		return super.onContextItemSelected(item);
	}

	// OnClick listeners - handle play and pause clicks by letting the
	// audio service know what to do.

	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View v)
		{
			startPlayback(playerType);
		}
	}

	/**
	 * Defaults to STREAM and is replaced in every onStart by the saved play mode. Play clicks and
	 * context id 15 pass it to startPlayback.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View v)
		{
			pausePlayback();
		}
	}

	/**
	 * Acts only when the service is on this very track of this playlist. The cache entry is marked
	 * PAUSED and the PAUSE intent is sent; a tap for any other track does nothing.
	 */
	private void pausePlayback()
	{
		if ((audioService != null)
				&& (playlist != null)
				&& (playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex)))
		{
			if (cacheService != null)
			{
				String filename = getCurrentFile();
				cacheService.setStatus(filename,
						CacheItem.CacheState.PAUSED);
			}

			// Pause the track instead of stopping it
			Intent intent = new Intent("com.zalvolor.ad3yarsaadgamidimp3.audio.action.PAUSE", null, getApplicationContext(),
					AudioService.class);
			startService(intent);
		}
	}

	/**
	 * Chooses how to play the shown track. Local files, assets and remote files already cached are
	 * sent as PLAY with the seek bar position. Other remote items stream when the mode is STREAM
	 * or the item type is live, and otherwise are downloaded with a play-when-done intent. A
	 * disabled remote item and an invalid index do nothing.
	 */
	private void startPlayback(PlayerType playMode)
	{
		if ((playlist != null) && playlist.isValidIndex(trackIndex))
		{
			// When bound, the service is switched to this playlist and marked active directly.
			// When not bound, only the intent carries the track index and player type.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}

			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null)
			{
				if (audioItem.isLocalFile() || audioItem.isAsset())
				{
					Intent intent = new Intent("com.zalvolor.ad3yarsaadgamidimp3.audio.action.PLAY",
							null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.TRACK_INDEX",
							trackIndex);

					intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.PLAYER_TYPE",
							2);

					// The seek bar's progress is the start position, and it is also stored as the
					// episode's progress in the cache. A bar left at 0 starts from the beginning.
					int seekPosition = getSeekPosition();
					intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.SEEK_TO", seekPosition);

					if (cacheService != null)
					{
						cacheService.setProgress(
								audioItem.uri, seekPosition);
					}

					setCacheStatusText(CacheItem.CacheState.PLAYING);

					startAndBindService(intent);

				}
				else if (!audioItem.isDisabled() && audioItem.isRemote())
				{
					if (cacheService != null)
					{

						// If the file is already cached, start playback using
						// the local file
						if (cacheService.isDownloaded(audioItem.uri))
						{
							Intent intent = new Intent("com.zalvolor.ad3yarsaadgamidimp3.audio.action.PLAY",
									null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.TRACK_INDEX",
									trackIndex);

							intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.PLAYER_TYPE",
									2);

							int seekPosition = getSeekPosition();
							intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.SEEK_TO",
									seekPosition);

							cacheService.setProgress(
									audioItem.uri, seekPosition);

							// A cached file is labelled PLAYING, unless the service is still
							// streaming this same uri; then the label says STREAMING.
							CacheItem.CacheState cacheState = CacheItem.CacheState.PLAYING;

							if (audioService != null)
							{
								AudioItem currentItem = audioService.getCurrentItem();
								if (isCurrentFile(currentItem.uri)
										&& audioService.isStreaming())
								{
									cacheState = CacheItem.CacheState.STREAMING;
								}
							}

							setCacheStatusText(cacheState);

							startAndBindService(intent);

						}
						else if (playMode == PlayerType.STREAM || audioItem.type.isLive())
						{
							Intent intent = new Intent("com.zalvolor.ad3yarsaadgamidimp3.audio.action.PLAY",
									null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.TRACK_INDEX",
									trackIndex);

							intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.PLAYER_TYPE",
									2);

							int seekPosition = getSeekPosition();
							intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.SEEK_TO",
									seekPosition);

							cacheService.setProgress(
									audioItem.uri, seekPosition);

							// The mirror case: streaming is labelled STREAMING unless the service
							// is already playing this uri from the cache.
							CacheItem.CacheState cacheState = CacheItem.CacheState.STREAMING;

							if (audioService != null)
							{
								AudioItem currentItem = audioService.getCurrentItem();
								if (isCurrentFile(currentItem.uri)
										&& audioService.isPlayingFromCache())
								{
									cacheState = CacheItem.CacheState.PLAYING;
								}
							}

							setCacheStatusText(cacheState);

							startAndBindService(intent);

						}
						else if (isDownloadable(audioItem.uri))
						{
							String filename = audioItem.uri;
							if ((null != filename) && (filename.length() > 0))
							{
								if (StorageUtils.isStorageAvailable())
								{

									// Tell the cacheService what the seek
									// position should be (even if we aren't
									// yet directly restoring that position)
									cacheService.setProgress(
											audioItem.uri, getSeekPosition());

									// true and the play PendingIntent ask the cache service to play once
									// downloaded. A false return means the download could not start.
									boolean downloadStarting = cacheService
											.downloadFile(filename, false, true, Podcast21307.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, IdGenerator.nextId()));
									if (!downloadStarting)
									{
										Toast.makeText(
												this,
												R.string.error_unable_to_start_download,
												Toast.LENGTH_LONG).show();
									}
								}
								else
								{
									Toast.makeText(
											this,
											R.string.error_external_storage_not_available,
											Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					else
					{
						Toast.makeText(this,
								R.string.error_unable_to_access_cache,
								Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * True when the bound service holds the same playlist, whatever track it is on;
	 * isCurrentTrackPlaying adds the track check.
	 */
	private boolean isPlaylistActive()
	{
		return ((audioService != null) && (playlist != null) && (playlist
				.isSamePlaylist(audioService.getPlaylist())));
	}

	/**
	 * Only checks that the service is on this playlist and track, not that audio is sounding, so
	 * callers test isPlaying or isPaused on top.
	 */
	private boolean isCurrentTrackPlaying()
	{
		return (audioService != null) && (playlist != null)
				&& (playlist.isSamePlaylist(audioService.getPlaylist()))
				&& (audioService.currentTrackIndex == trackIndex);
	}

	/**
	 * Compares trackIndex with the playlist's own current index; no service is involved.
	 */
	private boolean isCurrentTrack()
	{
		return ((playlist != null) && (playlist.getCurrentIndex() == trackIndex));
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Inflates the controls, wires the play and pause clicks and the long-press menus, and picks
	 * the first track to show. The service bindings and receivers are left to onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager
				.getInstance(this);

		setToolbarTitle(R.string.Podcast21307_activity_title);

		// Inflate the episode controls into the ViewStub
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.episode_controls);
			// NO_ID leaves the inflated root with the id from its layout file instead of
			// overriding it.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Each view is looked up only if not already held, and each is registered for a context
		// menu so that a long press reaches onCreateContextMenu.
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}

		if (episodeId == -1)
		{
			episodeId = ActivityUtils.getActivityIndex(this,
					"com.zalvolor.ad3yarsaadgamidimp3.Podcast21307");
		}

		// After recreation the saved index comes back, and onStart shows it once the playlist has
		// been fetched.
		if (savedInstanceState != null)
		{
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
			{
				showTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int trackIndex = intent.getIntExtra("TRACK_INDEX",
						-1);
				playlist = Podcast21307_PlaylistManager.getCurrentPlaylist();
				showTrack(trackIndex);
			}
		}

		AdLoader.loadContentAd(this,
				findViewById(R.id.contentAdLayout));

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Initially display the episode with the default color
		applyToolbarColor(-1);
	}

	/**
	 * Only the track index is saved; the playlist is fetched again from the playlist manager.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Fetches the playlist, shows the saved or requested track, and reads the play mode. It then
	 * binds both services and registers the receivers, skipping any bind that is connected or
	 * still pending. The seek bar is set up last, and set up again when the audio service
	 * connects.
	 */
	@Override
	public void onStart()
	{

		super.onStart();

		if (playlist == null)
		{
			playlist = Podcast21307_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null)
		{
			if (this.trackIndex != -1)
			{
				showTrack(this.trackIndex);
			}
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1)
					{
						showTrack(trackIndex);
					}
				}
			}
		}

		this.playerType = PodcastPreferences.getPlayMode(this);

		// The audio START intent is only used to bind here. The cache service is both started and
		// bound, so it keeps running after this screen unbinds in onStop.
		if ((!this.serviceConnected) && (!this.bindRequested))
		{
			this.bindRequested = true;
			Intent intent = new Intent("com.zalvolor.ad3yarsaadgamidimp3.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.PLAYER_TYPE",
					2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if ((!this.cacheConnected) && (!this.cacheBindRequested))
		{
			this.cacheBindRequested = true;
			Intent intent = new Intent("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(intent);

			bindService(intent, this.cacheServiceConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else
			if ((this.cacheConnected) && (this.cacheService != null))
			{
				this.cacheService.loadFile("audio_cache.dat");

				this.cacheService.selectFile(
						"Podcast21307_cache.dat");

			}

		// All three receivers use the process-local broadcast manager, so only broadcasts sent
		// within this app reach them.
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
					"com.zalvolor.ad3yarsaadgamidimp3.broadcast.STATE_CHANGED");
			intentFilter
					.addAction("com.zalvolor.ad3yarsaadgamidimp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.zalvolor.ad3yarsaadgamidimp3.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.zalvolor.ad3yarsaadgamidimp3.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.zalvolor.ad3yarsaadgamidimp3.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			localBroadcastManager.registerReceiver(
					audioServiceReceiver, intentFilter);
		}

		if (fileDownloaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
					"com.zalvolor.ad3yarsaadgamidimp3.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.zalvolor.ad3yarsaadgamidimp3.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.zalvolor.ad3yarsaadgamidimp3.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.zalvolor.ad3yarsaadgamidimp3.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();

			localBroadcastManager.registerReceiver(
					fileDownloaderReceiver, intentFilter);
		}

		if (cacheServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
					"com.zalvolor.ad3yarsaadgamidimp3.AudioCache.broadcast.DOWNLOADED");

			intentFilter.addAction("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.broadcast.DOWNLOADING");
			intentFilter
					.addAction("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheServiceReceiver = new AudioCacheServiceReceiver();

			localBroadcastManager.registerReceiver(
					cacheServiceReceiver, intentFilter);
		}

		setupSeekBar();

	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	/**
	 * Asks the cache service to save, then undoes what onStart set up. Nulling seekBar also stops
	 * progressUpdater from posting again, since it requires a non-null bar, and makes the lazy
	 * getters look the views up again later.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		AudioCacheService.requestSave(this, cacheService);

		if (bindRequested)
		{
			unbindService(audioServiceConnection);
			serviceConnected = false;
			bindRequested = false;
			audioService = null;
		}

		if (cacheBindRequested)
		{
			unbindService(cacheServiceConnection);
			cacheConnected = false;
			cacheBindRequested = false;
			cacheService = null;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (cacheServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}

		statusText = null;
		seekBar = null;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Keeps references to the items that updateMenuItems and onPrepareOptionsMenu toggle later,
	 * and drops share unless it is enabled.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				// Force the Share icon to be shown
				shareItem
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem
						.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;
		switch (item.getItemId())
		{

		// Switches this screen to the playlist's current track; when there is none, a toast says
		// whether the track or the playlist is missing.
		case R.id.goto_current_track:
		{
			int messageId;
			if (playlist != null)
			{
				int index = this.playlist.getCurrentIndex();
				if (index != -1)
				{
					showTrack(index);
					return true;
				}
				else
				{
					messageId = R.string.no_current_track;
				}
			}
			else
			{
				messageId = R.string.error_no_playlist;
			}

			Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
			return true;
		}

		case R.id.stop:
			if (isPlaylistActive())
			{
				intent = new Intent("com.zalvolor.ad3yarsaadgamidimp3.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;

		// Same steps as context id 18.
		case R.id.rewind:
			if (isPlaylistActive())
			{

				audioService.seekTo(0);

				if (cacheService != null && playlist != null)
				{
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null)
					{
						cacheService.setProgress(audioItem.uri, 0);
					}
				}

				if (getSeekBar() != null && isCurrentTrackPlaying())
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;

		case R.id.download:
			if (cacheService != null)
			{
				cacheService.downloadFile(getCurrentFile(), false);
			}
			else
			{
				intent = new Intent("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.action.DOWNLOAD",
						null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FROM_URI",
						getCurrentFile());

				intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.AUTOPLAY", false);

				startService(intent);
			}

			return true;

		case R.id.delete:
			if (cacheService != null)
			{
				cacheService.deleteCachedFile(getCurrentFile());
			}
			else
			{
				intent = new Intent("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.action.DELETE",
						null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FROM_URI",
						getCurrentFile());

				startService(intent);
			}

			return true;

		// With no bound cache service, this does nothing.
		case R.id.cancel_download:
			if (cacheService != null)
			{
				cacheService.cancelDownload(getCurrentFile());
			}

			return true;

		// Builds "title (artist, album, date) uri" from the non-empty fields. For example, title T
		// with only album A and a date gives "T (A, date) uri". A date that DateParser cannot read
		// is dropped, so a date-only item then gives "T () uri". With no playlist, the activity
		// title is shared instead.
		case R.id.share:
			String shareText = "";

			String trackInfo = getTitle().toString();

			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null)
				{
					String title = audioItem.title;
					String artist = audioItem.artist;
					String album = audioItem.album;
					String dateText = audioItem.pubDate;

					boolean hasArtist = ((artist != null) && (artist.length() > 0));
					boolean hasAlbum = ((album != null) && (album.length() > 0));
					boolean hasDate = ((dateText != null) && (dateText.length() > 0));

					if (hasArtist || hasAlbum || hasDate)
					{
						title += " (";
						if (hasArtist)
						{
							title += artist;
							if (hasAlbum)
							{
								title += ", " + album;
							}

							if (hasDate)
							{
								Date date = DateParser.parse(dateText);
								if (date != null)
								{
									title += ", ";
									title += DateUtils
											.formatDateTime(
													this,
													date.getTime(),
													DateUtils.FORMAT_SHOW_DATE
															| DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						}
						else
							if (hasAlbum)
							{
								title += album;

								if (hasDate)
								{
									Date date = DateParser.parse(dateText);
									if (date != null)
									{
										title += ", ";
										title += DateUtils
												.formatDateTime(
														this,
														date.getTime(),
														DateUtils.FORMAT_SHOW_DATE
																| DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else
								if (hasDate)
								{
									Date date = DateParser.parse(dateText);
									if (date != null)
									{
										title += DateUtils
												.formatDateTime(
														this,
														date.getTime(),
														DateUtils.FORMAT_SHOW_DATE
																| DateUtils.FORMAT_ABBREV_ALL);
									}
								}

						title += ")";
					}

					shareText = title;

					shareText += " ";
					shareText += audioItem.uri;
				}

				trackInfo = shareText;
			}

			// A plain-text ACTION_SEND lets the user pick any app that accepts shared text, and
			// the listening_to string wraps the built text.
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(
					Intent.EXTRA_TEXT,
					getString(R.string.listening_to,
							trackInfo));
			startActivity(intent);

			return true;

		case R.id.preferences:
			Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
			startActivity(preferencesIntent);
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * A reused instance keeps the new intent, takes the manager's playlist only if there is one,
	 * and shows the requested track; a missing or -1 index keeps the track already shown.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			setIntent(intent);

			Playlist currentPlaylist = Podcast21307_PlaylistManager
					.getCurrentPlaylist();
			if (currentPlaylist != null)
			{
				this.playlist = currentPlaylist;
			}

			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1)
			{
				showTrack(trackIndex);
			}
		}
	}

	/**
	 * Any state except QUEUED, DOWNLOADING, DOWNLOADED or PLAYING allows a download, so STREAMING,
	 * PAUSED, CANCELLED or ERROR still do. Without a cache service, nothing is downloadable.
	 */
	private boolean isDownloadable(String filename)
	{
		if (cacheService == null)
		{
			return false;
		}

		CacheItem.CacheState state = cacheService.getStatus(filename);
		return ((state != CacheItem.CacheState.QUEUED)
				&& (state != CacheItem.CacheState.DOWNLOADING)
				&& (state != CacheItem.CacheState.DOWNLOADED) && (state != CacheItem.CacheState.PLAYING));
	}

	/**
	 * Null or empty names never match, even though getCurrentFile returns an empty string when no
	 * item is shown.
	 */
	private boolean isCurrentFile(String filename)
	{
		return ((null != filename) && (filename.length() > 0) && (filename
				.equals(getCurrentFile())));
	}

	private boolean isQueuedOrDownloading(String filename)
	{
		if (cacheService == null)
		{
			return false;
		}

		CacheItem.CacheState state = cacheService.getStatus(filename);
		return ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING));
	}

	/**
	 * Unlike isQueuedOrDownloading, a QUEUED file does not count here; updateMenuItems uses this
	 * for the cancel item.
	 */
	private boolean isDownloading(String filename)
	{
		if (cacheService == null)
		{
			return false;
		}

		CacheItem.CacheState state = cacheService.getStatus(filename);
		return (state == CacheItem.CacheState.DOWNLOADING);
	}

	/**
	 * Returns NONE when no cache service is bound.
	 */
	private CacheItem.CacheState getCacheState(String filename)
	{
		CacheItem.CacheState state = CacheItem.CacheState.NONE;

		if (cacheService != null)
		{
			state = cacheService.getStatus(filename);
		}

		return state;
	}

	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	/**
	 * Always starts the service with the intent, so the command is delivered whether or not it is
	 * bound. It binds only if not connected; otherwise it refreshes the seek bar now, because no
	 * connect callback will.
	 */
	private void startAndBindService(Intent intent)
	{
		startService(intent);
		if (!serviceConnected)
		{
			bindRequested = true;
			bindService(intent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		}
		else
		{
			setupSeekBar();
		}
	}

	// ================================================================================
	// ==== UI UPDATES
	// ====

	private boolean textBlinkVisible;

	/**
	 * Lazy lookup, repeated after onStop clears the field.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = findViewById(R.id.seekbar);
		}

		return seekBar;
	}

	/**
	 * Makes the given index the shown track only if the playlist has an item there; otherwise
	 * nothing changes. It fills the title, track number, date and description, then refreshes the
	 * cache status, download bar, stored position, duration, menus and controls from the services.
	 */
	private void showTrack(int trackIndex)
	{
		if (playlist != null)
		{
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null)
			{

				this.trackIndex = trackIndex;

				String title = audioItem.title;
				String description = audioItem.description;

				String dateText = "";
				if ((audioItem.pubDate != null) && (audioItem.pubDate.length() > 0))
				{
					Date date = DateParser.parse(audioItem.pubDate);

					Date now = new Date();

					if (date != null)
					{
						// A parsed date becomes a relative span at minute resolution; a date that
						// cannot be parsed is shown as its raw text.
						dateText = DateUtils.getRelativeTimeSpanString(
								date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE
										| DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else
					{
						dateText = audioItem.pubDate;
					}
				}

				TextView titleView = findViewById(R.id.title_text);
				if (titleView != null)
				{
					titleView.setText(title);
				}

				TextView trackView = findViewById(R.id.track_text);
				if ((this.trackIndex != -1) && (playlist != null))
				{
					// The index is zero-based, so trackIndex 0 in a 12-item playlist reads as 1 of
					// 12 through the x_of_y string.
					String trackText = getString(R.string.x_of_y,
							this.trackIndex + 1, playlist.size());
					if (trackView != null)
					{
						trackView.setText(trackText);
						trackView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (trackView != null)
					{
						trackView.setVisibility(View.GONE);
					}
				}

				TextView dateTextView = findViewById(R.id.date_text);
				if ((dateText != null) && (dateText.length() > 0))
				{
					if (dateTextView != null)
					{
						dateTextView.setText(dateText);
						dateTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (dateTextView != null)
					{
						dateTextView.setVisibility(View.GONE);
					}
				}

				TextView descriptionContent = findViewById(R.id.description_text);
				if (descriptionContent != null)
				{
					// A null description shows the no_description string; an empty one is shown as
					// empty.
					descriptionContent
							.setText((description == null) ? getString(R.string.no_description)
									: description);
				}

				TextView artistHeader = findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistView = findViewById(R.id.artist_text);
				String artist = "";
				if (artist.length() > 0)
				{
					if (artistHeader != null)
					{
						artistHeader.setVisibility(View.VISIBLE);
					}

					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistView != null)
					{
						artistView.setText(artist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeader != null)
					{
						artistHeader.setVisibility(View.GONE);
					}

					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}

					if (artistView != null)
					{
						artistView.setVisibility(View.GONE);
					}
				}

				updateCacheState(audioItem.uri);

				// The download bar is hidden unless this file is downloading right now; its
				// progress only arrives with PROGRESS broadcasts.
				CacheItem.CacheState downloadState = getCacheState(audioItem.uri);
				if (downloadState != CacheItem.CacheState.DOWNLOADING)
				{
					hideDownloadProgress();
				}

				restoreSeekProgress(audioItem.uri);

				// The bar counts in units a thousand times finer than duration, so a duration of
				// 90 gives a max of 90000. A duration of 0 or less leaves the previous max and
				// total text in place.
				if (audioItem.duration > 0)
				{
					String formatted = FormatUtils.formatDuration(audioItem.duration);
					setTotalTimeText(formatted);

					if (getSeekBar() != null)
					{
						seekBar.setMax(audioItem.duration * 1000);
					}
				}

				updateGoToTrackItem();
				updateMenuItems();
				syncWithService();

			}
		}
	}

	/**
	 * Visibility is flipped, and the menu invalidated, only when the value changes, so repeated
	 * calls do not rebuild the menu.
	 */
	private void updateGoToTrackItem()
	{
		if (goToCurrentTrackItem != null)
		{
			boolean prevVisible = goToCurrentTrackItem.isVisible();
			boolean visible = (audioService != null
					&& trackIndex != -1 && isPlaylistActive() && !isCurrentTrack());
			if (prevVisible != visible)
			{
				goToCurrentTrackItem.setVisible(visible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Applies the menu rules without the downloadEnabled check, and invalidates only when at least
	 * one item changed. Invalidation runs onPrepareOptionsMenu again, which applies that check on
	 * top.
	 */
	private void updateMenuItems()
	{
		boolean invalidateNeeded = false;

		if (cacheService != null
				&& playlist != null)
		{
			String filename = getCurrentFile();
			boolean canDownload = false;

			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null && audioItem.isRemote()
					&& (!cacheService.isDownloaded(filename)))
			{
				canDownload = true;
			}

			if (downloadItem != null)
			{
				boolean downloadItemVisible = downloadItem.isVisible();
				boolean downloadVisible = canDownload && isDownloadable(filename);

				if (downloadItemVisible != downloadVisible)
				{
					downloadItem.setVisible(downloadVisible);
					invalidateNeeded = true;
				}
			}

			if (cancelDownloadItem != null)
			{
				boolean cancelItemVisible = cancelDownloadItem.isVisible();
				boolean cancelVisible = canDownload && isDownloading(filename);

				if (cancelItemVisible != cancelVisible)
				{
					cancelDownloadItem.setVisible(cancelVisible);
					invalidateNeeded = true;
				}

			}

			if (deleteItem != null)
			{
				boolean deleteItemVisible = deleteItem.isVisible();
				boolean deletePossible = cacheService.isDownloaded(getCurrentFile());

				if (deleteItemVisible != deletePossible)
				{
					deleteItem.setVisible(deletePossible);
					invalidateNeeded = true;
				}
			}

		}
		else
		{
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				invalidateNeeded = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				invalidateNeeded = true;
			}
			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				invalidateNeeded = true;
			}
		}

		if (invalidateNeeded)
		{
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Returns the uri of the shown item, or an empty string when there is no playlist or item.
	 * Every cache lookup and broadcast match in this class goes through it.
	 */
	private String getCurrentFile()
	{
		String filename = "";
		if (playlist != null)
		{
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null)
			{
				filename = audioItem.uri;
			}
		}

		return filename;
	}

	/**
	 * Only a positive stored position moves the bar; 0 or less leaves the bar and time text as
	 * they are.
	 */
	private void restoreSeekProgress(String filename)
	{
		if (cacheService != null)
		{
			int cachePosition = cacheService.getProgress(filename);
			if ((cachePosition > 0) && (getSeekBar() != null))
			{
				seekBar.setProgress(cachePosition);
				setCurrentTimeText(FormatUtils.formatTime(cachePosition));
			}
		}
	}

	private void updateCacheState(String filename)
	{
		if (cacheService != null)
		{
			CacheItem.CacheState cacheState = cacheService.getStatus(filename);
			setCacheStatusText(cacheState);
		}
	}

	/**
	 * Returns 0 when the layout has no seek bar, so playback then starts from the beginning.
	 */
	private int getSeekPosition()
	{
		int offset = 0;

		if (getSeekBar() != null)
		{
			offset = seekBar.getProgress();
		}

		return offset;
	}

	private void setTotalTimeText(String totalTime)
	{
		if (timeTotalText == null)
		{
			timeTotalText = findViewById(R.id.time_total);
		}

		if (timeTotalText != null)
		{
			timeTotalText.setText(totalTime);
		}
	}

	private void setCurrentTimeText(String currentTime)
	{
		if (timeCurrentText == null)
		{
			timeCurrentText = findViewById(R.id.time_current);
		}

		if (timeCurrentText != null)
		{
			timeCurrentText.setText(currentTime);
		}
	}

	/**
	 * Writes free text such as buffering or download progress, without the state-to-text mapping
	 * of setCacheStatusText.
	 */
	private void setStatusText(String status)
	{
		if (statusText == null)
		{
			statusText = findViewById(R.id.status_text);
		}

		if (statusText != null)
		{
			statusText.setText(status);
		}
	}

	/**
	 * STOPPED and READY clear the status line; every other state shows its own display text.
	 */
	private void setCacheStatusText(CacheItem.CacheState cacheState)
	{
		if (statusText == null)
		{
			statusText = findViewById(R.id.status_text);
		}

		if (statusText != null)
		{
			if ((cacheState == CacheItem.CacheState.STOPPED)
					|| (cacheState == CacheItem.CacheState.READY))
			{
				statusText.setText("");
			}
			else
			{
				statusText.setText(cacheState.getDisplayText(this));
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible, and a click on the buttons area does what the
	 * visible button does.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}

		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}

		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null)
		{
			buttonsView.setOnClickListener((isPlaying) ? pauseClickListener
					: playClickListener);
		}

		if (playButton != null)
		{
			playButton.setVisibility((isPlaying) ? View.GONE : View.VISIBLE);
		}

		if (pauseButton != null)
		{
			pauseButton.setVisibility((isPlaying) ? View.VISIBLE : View.GONE);
		}

	}

	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
		{
			downloadProgress = findViewById(R.id.download_progress);
		}

		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}

	// Brings the play controls and status in line with the audio service state
	private void syncWithService()
	{
		if (audioService != null)
		{
			updatePlayPauseButtons(audioService.isPlaying());

			AudioService.PlayerState playerState = audioService.getState();

			if (playerState == AudioService.PlayerState.Playing)
			{
				setupSeekBar();
				stopBlinking();
				// A cache state other than NONE, such as STREAMING or DOWNLOADED, is shown in
				// place of the plain PLAYING label.
				setCacheStatusText(resolveCacheState(getCurrentFile(),
						CacheItem.CacheState.PLAYING));
			}
			else
				if (playerState == AudioService.PlayerState.Paused)
				{
					startBlinking();
					setCacheStatusText(CacheItem.CacheState.PAUSED);
				}
				else
					if (playerState == AudioService.PlayerState.Stopped)
					{
						resetPlaybackUi();
						stopBlinking();
						setCacheStatusText(resolveCacheState(getCurrentFile(),
								CacheItem.CacheState.STOPPED));
					}
					else
						if (playerState == AudioService.PlayerState.Preparing)
						{
							stopBlinking();

							if (playlist != null)
							{
								AudioItem audioItem = playlist.getItem(trackIndex);
								// Buffering is shown only for remote items that are not cached,
								// since local and cached files need no network.
								if (audioItem != null && audioItem.isRemote()
										&& (cacheService == null
												|| !cacheService.isDownloaded(audioItem.uri)))
								{
									setStatusText(getString(R.string.buffering));
								}
							}
						}
		}
	}

	/**
	 * Looks the bar up again on every call and does nothing without a bound audio service. When
	 * the service is prepared on this track, the bar takes the service's duration and position,
	 * and a playing service starts the one-second progressUpdater. Otherwise the bar shows the
	 * stored cache position. A new change listener is set each time, and the play and pause
	 * buttons are refreshed.
	 */
	private void setupSeekBar()
	{
		AudioItem audioItem;

		seekBar = findViewById(R.id.seekbar);
		if ((seekBar != null) && (audioService != null))
		{
			boolean isCurrentPlaylist = (playlist != null && playlist
					.isSamePlaylist(audioService.getPlaylist()));
			boolean isCurrentTrack = (audioService.currentTrackIndex == trackIndex);

			if ((audioService.isPrepared()) && isCurrentPlaylist
					&& isCurrentTrack)
			{
				seekBar.setMax(audioService.getDuration());

				int progress = (audioService.getPosition());
				if (progress > 0)
				{
					seekBar.setProgress(progress);
					String formattedTime = FormatUtils.formatTime(progress);
					setCurrentTimeText(formattedTime);
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				int totalTime = (audioService.getDuration());
				setTotalTimeText(totalTime > 0 ? FormatUtils.formatTime(totalTime)
						: "0:00");

				if (audioService.isPlaying())
				{
					// Each run of progressUpdater posts itself again while the service is playing.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				audioItem = (playlist != null) ? playlist.getItem(trackIndex)
						: null;
				if ((cacheService != null) && (audioItem != null))
				{
					int cachePosition = cacheService.getProgress(audioItem.uri);

					if (cachePosition > 0)
					{
						seekBar.setProgress(cachePosition);
						setCurrentTimeText(FormatUtils
								.formatTime(cachePosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser)
				{
					// Only user drags act. The progress set by this class's own updates arrives
					// with fromUser false, so it never seeks the service.
					if (fromUser && audioService != null)
					{
						boolean isCurrentPlaylist = (playlist != null && playlist
								.isSamePlaylist(audioService.getPlaylist()));
						boolean isCurrentTrack = (audioService.currentTrackIndex == trackIndex);
						if ((isCurrentPlaylist && isCurrentTrack))
						{
							// The service moves only when it is on this track. Otherwise the drag
							// just sets the start position that startPlayback reads from the bar
							// and the cache.
							audioService.seekTo(progress);
						}

						setCurrentTimeText(FormatUtils.formatTime(progress));

						if (cacheService != null)
						{
							cacheService.setProgress(getCurrentFile(),
									progress);
						}
					}
				}
			});

			boolean playing = (audioService.isPlaying());

			boolean showPlayPause = (playing && isCurrentPlaylist && isCurrentTrack);

			updatePlayPauseButtons(showPlayPause);

		} // if (seekBar != null && audioService != null)
	}

	/**
	 * -1 asks for the contrast colour of the toolbar theme, and the previous tint is kept if the
	 * theme gives none; any other value is used as it is. The result tints the play and pause
	 * icons and the time, status, track and date texts.
	 */
	private void applyToolbarColor(int color)
	{
		if (color == -1)
		{
			int toolbarTheme = ThemeHelper.getThemeResourceId(this,
					R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				accentColor = ThemeHelper.getContrastColor(ThemeHelper.getThemeColor(
						this, toolbarTheme));
			}
		}
		else
		{
			accentColor = color;
		}

		ImageView playImage = findViewById(R.id.play);
		if (playImage != null)
		{
			playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = findViewById(R.id.pause);
		if (pauseImage != null)
		{
			pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = findViewById(R.id.time_current);
		if (tv != null)
		{
			tv.setTextColor(accentColor);
		}

		tv = findViewById(R.id.status_text);
		if (tv != null)
		{
			tv.setTextColor(accentColor);
		}

		tv = findViewById(R.id.time_total);
		if (tv != null)
		{
			tv.setTextColor(accentColor);
		}

		tv = findViewById(R.id.track_text);
		if (tv != null)
		{
			tv.setTextColor(accentColor);
		}

		tv = findViewById(R.id.date_text);
		if (tv != null)
		{
			tv.setTextColor(accentColor);
		}
	}

	/**
	 * A vibrantColor of -1 keeps the existing backgrounds. The tint is applied in either case, and
	 * a tint of -1 falls back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int tintColor)
	{
		if (vibrantColor != -1)
		{
			toolbarColor = vibrantColor;

			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}

			LinearLayout episodeHeader = findViewById(R.id.episode_header);
			if (episodeHeader != null)
			{
				episodeHeader.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(tintColor);
	}

	@Override
	public void onDelayedAdLoad()
	{

		super.onDelayedAdLoad();
		AdLoader.loadContentAd(this,
				findViewById(R.id.contentAdLayout));
	}

	// ================================================================================
	// ==== SEEK BAR UPDATES
	// ====

	private final Handler handler = new Handler();

	/**
	 * Refreshes the bar about once a second while the service plays. When paused, it refreshes
	 * once and stops posting. It moves the bar only for this track, so another track's playback
	 * leaves the bar alone.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Do not schedule future updates if the activity is not visible or
			// audio service is not active
			if ((seekBar != null) && (audioService != null)
					&& ((audioService.isPlaying())

							|| (audioService.isPaused())))
			{
				boolean isCurrentPlaylist = (playlist != null && playlist
						.isSamePlaylist(audioService.getPlaylist()));
				boolean isCurrentTrack = (audioService.currentTrackIndex == trackIndex);
				boolean isCurrent = (isCurrentPlaylist && isCurrentTrack);

				if (isCurrent)
				{
					int progress = (audioService.getPosition());
					if (progress > 0)
					{
						seekBar.setProgress(progress);
						String formattedTime = FormatUtils.formatTime(progress);
						setCurrentTimeText(formattedTime);
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}

				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	// ================================================================================
	// ==== AUDIO SERVICE
	// ====

	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		// Takes the service from the binder's reference, which may already be empty. With a
		// playlist of its own, this screen adopts the service's copy when they match, or hands its
		// list to a service that is empty or not preparing, playing or paused. Without a playlist,
		// it adopts the service's list when that list belongs to this activity.
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder binder)
		{
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			if (audioService == null)
			{
				return;
			}

			serviceConnected = true;

			setupSeekBar();

			if (playlist != null)
			{

				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						// From here on, this screen reads the service's own playlist instance.
						playlist = servicePlaylist;
					}
					else
					{

						if ((servicePlaylist.playerState != AudioService.PlayerState.Preparing)
								&& (servicePlaylist.playerState != AudioService.PlayerState.Playing)
								&& (servicePlaylist.playerState != AudioService.PlayerState.Paused))
						{
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}

					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				supportInvalidateOptionsMenu();

				if (audioService != null)
				{
					// Reconnecting while this track is paused restarts the blinking time display.
					if ((playlist.getCurrentIndex() == trackIndex)
							&& (audioService.getState() == AudioService.PlayerState.Paused))
					{
						AudioItem audioItem = playlist.getCurrentItem();
						if ((audioItem != null)
								&& audioItem.isSameAs(audioService.getCurrentItem()))
						{
							startBlinking();
						}
					}
				}

			}
			else
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() > 0)
				{

					// The list is adopted only for the same player type, and only when its
					// activityClassName equals this class or its ownerTag appears in the class
					// name. The service's current index is then shown.
					if (audioService.playerType == 2)
					{
						String activityClassName = getClass().getName();

						if (activityClassName.equals(servicePlaylist.activityClassName)
								|| activityClassName
										.contains(servicePlaylist.ownerTag))
						{
							playlist = servicePlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// The bind flag is left set here, so onStart does not bind again until onStop unbinds
			// and clears it.
			serviceConnected = false;
			audioService = null;
		}
	};

	/**
	 * Handles player broadcasts. STATE_CHANGED updates the controls for this track,
	 * POSITION_CHANGED moves the bar and stores the position for this file, and TRACK_CHANGED
	 * follows the player to a new index in this playlist. ERROR shows the error state while a
	 * service is bound.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.zalvolor.ad3yarsaadgamidimp3.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent
						.getStringExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.STATE");
				int type = intent.getIntExtra(
						"com.zalvolor.ad3yarsaadgamidimp3.extra.PLAYER_TYPE", 0);
				AudioItem item = intent
						.getParcelableExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.CURRENT_ITEM");

				// State broadcasts apply only when the player type matches, the broadcast item is
				// the playlist's current item, and that current item is the track shown here. Any
				// other source gives this screen a stopped look, at its episode's stored position.
				boolean isCurrentSource = (type == 2)
						&& (playlist != null && item != null)
						&& (playlist.getCurrentIndex() == trackIndex)
						&& (item.isSameAs(playlist.getCurrentItem()));

				if (isCurrentSource)
				{
					// Enum.valueOf throws if the STATE extra is missing or is not a PlayerState
					// name.
					AudioService.PlayerState playerState = AudioService.PlayerState
							.valueOf(stateName);

					updatePlayPauseButtons((playerState == AudioService.PlayerState.Playing));

					if (playerState == AudioService.PlayerState.Playing)
					{
						setupSeekBar();

						stopBlinking();

						String filename = getCurrentFile();

						CacheItem.CacheState displayState = resolveCacheState(filename,
								CacheItem.CacheState.PLAYING);

						setCacheStatusText(displayState);

					}
					else
						if (playerState == AudioService.PlayerState.Paused)
						{
							startBlinking();
							setCacheStatusText(CacheItem.CacheState.PAUSED);
						}
						else
							if (playerState == AudioService.PlayerState.Stopped)
							{
								resetPlaybackUi();
								stopBlinking();

								String filename = getCurrentFile();
								CacheItem.CacheState displayState = resolveCacheState(filename,
										CacheItem.CacheState.STOPPED);

								setCacheStatusText(displayState);
							}
							else
								if (playerState == AudioService.PlayerState.Preparing)
								{
									stopBlinking();

									if (playlist != null)
									{
										AudioItem audioItem = playlist.getItem(trackIndex);
										if (audioItem != null && audioItem.isRemote())
										{
											if (cacheService == null
													|| !cacheService.isDownloaded(audioItem.uri))
											{
												setStatusText(getString(R.string.buffering));
											}
										}
									}
								}

					playerState = AudioService.PlayerState.valueOf(stateName);

					// The go-to item is rechecked only when playback reaches Playing.
					if (playerState == AudioService.PlayerState.Playing)
					{
						updateGoToTrackItem();
					}
				}
				else
				{
					restoreSeekProgress(getCurrentFile());
					updatePlayPauseButtons(false);
					stopBlinking();
				}
			}
			else
				if ("com.zalvolor.ad3yarsaadgamidimp3.broadcast.POSITION_CHANGED".equals(action))
				{

					String filename = intent
							.getStringExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FILE");

					// The FILE extra must equal this screen's uri; broadcasts for other files are
					// ignored.
					if (isCurrentFile(filename))
					{
						int seekPosition = intent.getIntExtra(
								"com.zalvolor.ad3yarsaadgamidimp3.extra.SEEK_POSITION", 0);

						if (getSeekBar() != null)
						{
							seekBar.setProgress(seekPosition);
							setCurrentTimeText(FormatUtils
									.formatTime(seekPosition));
						}

						if (cacheService != null)
						{
							// Stored so that restoreSeekProgress and setupSeekBar can show this
							// position later.
							cacheService.setProgress(filename, seekPosition);
						}
					}
				}
				else
					if ("com.zalvolor.ad3yarsaadgamidimp3.broadcast.NOW_PLAYING_TEXT_CHANGED"
							.equals(action))
					{
						// Nothing to update for now-playing text changes
					}
					else
						if ("com.zalvolor.ad3yarsaadgamidimp3.broadcast.TRACK_CHANGED".equals(action))
						{
							int newTrackIndex = intent
									.getIntExtra(
											"com.zalvolor.ad3yarsaadgamidimp3.extra.TRACK_INDEX", -1);

							// The track is reloaded only when the index really changed in this
							// screen's playlist; another playlist's index means nothing here.
							// showTrack ignores -1.
							if ((newTrackIndex != trackIndex) && isPlaylistActive())
							{
								showTrack(newTrackIndex);
							}
						}
						else
							if ("com.zalvolor.ad3yarsaadgamidimp3.broadcast.ERROR".equals(action))
							{
								// This broadcast is not matched to any file; the ERROR label
								// appears whenever a service is bound.
								if (audioService != null)
								{
									setCacheStatusText(CacheItem.CacheState.ERROR);
								}
							}
		}
	}

	// ================================================================================
	// ==== FILE DOWNLOADER SERVICE
	// ====
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		/**
		 * Reacts only to downloader broadcasts whose FROM_URI is this screen's uri. PROGRESS
		 * updates the text and bar, and CANCELLED and ERROR hide the bar and refresh the menus.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.zalvolor.ad3yarsaadgamidimp3.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String filename = intent.getStringExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FROM_URI");
				if ((null != filename) && (filename.length() > 0))
				{
					if (filename.equals(getCurrentFile()))
					{
						long progress = intent.getLongExtra(
								"com.zalvolor.ad3yarsaadgamidimp3.extra.PROGRESS_BYTES", 0);
						long size = intent.getLongExtra(
								"com.zalvolor.ad3yarsaadgamidimp3.extra.TOTAL_BYTES", 0);

						// With a known size the text shows x of y and the bar fills. A size of 0
						// is treated as unknown, so only the bytes so far are shown.
						if (size > 0)
						{
							setStatusText(FormatUtils
									.formatDownloadProgress(
											context,
											progress,
											size,
											context.getString(R.string.downloading_x_of_y_bytesize)));

							// Both longs pass through toProgressValue before reaching the
							// int-based ProgressBar. The bar hides once progress reaches size; for
							// example, 100 of 100 hides it.
							int progressInt = FormatUtils.toProgressValue(progress);
							int sizeInt = FormatUtils.toProgressValue(size);
							if (downloadProgress == null)
							{
								downloadProgress = findViewById(R.id.download_progress);
							}

							if (downloadProgress != null)
							{
								downloadProgress.setMax(sizeInt);
								downloadProgress.setProgress(progressInt);
								downloadProgress
										.setVisibility((progressInt < sizeInt) ? View.VISIBLE
												: View.GONE);
							}
						}
						else
						{
							setStatusText(FormatUtils
									.formatDownloadedSize(
											context,
											progress,
											context.getString(R.string.downloading_x_bytesize)));
						}

						updateMenuItems();
					}
				}
			}
			else
				if ("com.zalvolor.ad3yarsaadgamidimp3.FileDownloader.broadcast.CANCELLED".equals(action))
				{
					String filename = intent.getStringExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FROM_URI");
					if ((null != filename) && (filename.length() > 0))
					{
						if (filename.equals(getCurrentFile()))
						{
							setCacheStatusText(CacheItem.CacheState.CANCELLED);
							hideDownloadProgress();
							updateMenuItems();
						}
					}
				}
				else
					if ("com.zalvolor.ad3yarsaadgamidimp3.FileDownloader.broadcast.ERROR".equals(action))
					{
						String filename = intent.getStringExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FROM_URI");
						if ((null != filename) && (filename.length() > 0))
						{
							if (filename.equals(getCurrentFile()))
							{
								String errorMessage = intent.getStringExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.ERROR_MESSAGE");
								// A non-empty message is shown through the error_message string;
								// otherwise the generic ERROR text appears.
								if ((null != errorMessage) && (errorMessage.length() > 0))
								{
									setStatusText(context.getString(
											R.string.error_message, errorMessage));
								}
								else
								{
									setCacheStatusText(CacheItem.CacheState.ERROR);
								}

								hideDownloadProgress();
								updateMenuItems();
							}
						}
					}
		}
	}

	/**
	 * On connect, loads the shared cache data file and selects this podcast's file, then shows the
	 * cache status of the shown track. The stored position is restored only when the audio service
	 * is not on this track, because setupSeekBar shows the player's live position in that case.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder binder)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheConnected = true;

			if (cacheService != null)
			{
				cacheService.loadFile("audio_cache.dat");
				cacheService.selectFile("Podcast21307_cache.dat");

				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						updateCacheState(audioItem.uri);

						boolean serviceOnThisTrack = false;

						if (audioService != null)
						{
							boolean isCurrentPlaylist = (playlist
									.isSamePlaylist(audioService.getPlaylist()));
							boolean isCurrentTrack = (audioService.currentTrackIndex == trackIndex);

							serviceOnThisTrack = (isCurrentPlaylist && isCurrentTrack);
						}

						if (!serviceOnThisTrack)
						{
							restoreSeekProgress(audioItem.uri);
						}
					}

					updateMenuItems();
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheConnected = false;
			cacheService = null;
		}
	};

	// ================================================================================
	// ==== FILE STATUS CHANGE RECEIVER
	// ====
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Handles cache broadcasts. LOADED refreshes the menus for the two data files this screen
		 * uses. The others update the status and menus when FROM_URI, or FILE for STATUS_CHANGE,
		 * equals the shown uri.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FILENAME");

				if (filename != null)
				{
					if (filename.equals("audio_cache.dat")
							|| filename.equals("Podcast21307_cache.dat"))
					{
						updateMenuItems();
					}
				}
			}
			else
				if ("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.broadcast.DOWNLOADING".equals(action))
				{
					String filename = intent.getStringExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FROM_URI");
					if ((filename != null) && (filename.length() > 0))
					{
						if (filename.equals(getCurrentFile()))
						{
							updateMenuItems();
						}
					}

				}
				else
					if ("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.broadcast.DOWNLOADED".equals(action)
							|| "com.zalvolor.ad3yarsaadgamidimp3.AudioCache.broadcast.ALREADY_IN_CACHE"
									.equals(action))
					{
						String filename = intent.getStringExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FROM_URI");
						if ((filename != null) && (filename.length() > 0))
						{
							if (filename.equals(getCurrentFile()))
							{
								hideDownloadProgress();
								updateMenuItems();

								setCacheStatusText(CacheItem.CacheState.DOWNLOADED);
								// The value stays -1 when no audio service is bound or it is on
								// another file. Then only the state changes, and the stored
								// position is kept.
								int audioServicePosition = -1;

								if (cacheService != null && playlist != null)
								{

									if (audioService != null
											&& isCurrentFile(audioService.getCurrentItem().uri))
									{
										audioServicePosition = (audioService.getPosition());
									}

									// For example, with the player at position 125000 on this
									// file, 125000 is stored together with DOWNLOADED.
									if (audioServicePosition != -1)
									{
										cacheService
												.setProgress(filename, audioServicePosition, (CacheItem.CacheState.DOWNLOADED));
									}
									else
									{
										cacheService.setStatus(
												filename,
												(CacheItem.CacheState.DOWNLOADED));
									}
								}

							}
						}
					}
					else
						if ("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.broadcast.DELETED".equals(action))
						{
							String filename = intent
									.getStringExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FROM_URI");
							if ((filename != null) && (filename.length() > 0))
							{
								if (filename.equals(getCurrentFile()))
								{
									// The deleted note stays for 4.5 seconds. The status then
									// falls back to playing or paused when bound, or to the cache
									// status, and the menus are refreshed.
									setStatusText(context
											.getString(R.string.status_deleted));

									if (handler != null)
									{
										handler.postDelayed(new Runnable()
										{
											@Override
											public void run()
											{
												if (audioService != null)
												{
													if (audioService.isPlaying())
													{
														setCacheStatusText(CacheItem.CacheState.PLAYING);
													}
													else
														if (audioService.isPaused())
														{
															setCacheStatusText(CacheItem.CacheState.PAUSED);
														}
														else
														{
															if (cacheService != null)
															{
																CacheItem.CacheState cacheState = cacheService
																		.getStatus(getCurrentFile());
																setCacheStatusText(cacheState);
															}
														}
												}
												else
												{
													if (cacheService != null)
													{
														CacheItem.CacheState cacheState = cacheService
																.getStatus(getCurrentFile());
														setCacheStatusText(cacheState);
													}
												}

												updateMenuItems();
											}
										}, 4500);
									}

									Toast.makeText(
											Podcast21307_Episode.this,
											context.getString(R.string.downloaded_file_deleted),
											Toast.LENGTH_LONG).show();

								}
							}
						}
						else
							if ("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.broadcast.CANCELLED"
									.equals(action))
							{
								String filename = intent.getStringExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FROM_URI");
								if ((filename != null) && (filename.length() > 0))
								{
									if (filename.equals(getCurrentFile()))
									{
										setCacheStatusText(CacheItem.CacheState.CANCELLED);
										updateMenuItems();
									}
								}
							}
							else
								if ("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.broadcast.ERROR".equals(action))
								{
									String filename = intent.getStringExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FROM_URI");
									if ((filename != null) && (filename.length() > 0))
									{
										if (filename.equals(getCurrentFile()))
										{
											String errorMessage = intent.getStringExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.ERROR_MESSAGE");
											if ((errorMessage != null)
													&& (errorMessage.length() > 0))
											{
												setStatusText(context
														.getString(
																R.string.error_message,
																errorMessage));
											}
											else
											{
												setCacheStatusText(CacheItem.CacheState.ERROR);
											}

											updateMenuItems();
										}

									}
								}
								else
									if ("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.broadcast.STATUS_CHANGE"
											.equals(action))
									{
										String filename = intent
												.getStringExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FILE");
										if ((filename != null)
												&& (filename.length() > 0))
										{
											if (filename
													.equals(getCurrentFile()))
											{
												String status = intent
														.getStringExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.STATUS");
												if (status != null)
												{
													// Enum.valueOf throws if the STATUS extra is not a
													// CacheState name.
													CacheItem.CacheState cacheState = CacheItem.CacheState
															.valueOf(status);
													setCacheStatusText(cacheState);
													updateMenuItems();
												}
											}
										}
									}

		}
	}

	/**
	 * Both listeners are created during construction, before onCreate wires them, and
	 * updatePlayPauseButtons swaps them onto the buttons area.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();

	private PauseClickListener pauseClickListener = new PauseClickListener();

	// ================================================================================
	// ==== BLINKING TEXT TIMER WHILE PAUSED
	// ====
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Each tick flips the current time between visible and invisible. Ticks before the
			// time view has been looked up do nothing.
			if (timeCurrentText != null)
			{
				timeCurrentText
						.setVisibility((textBlinkVisible) ? View.VISIBLE
								: View.INVISIBLE);
				textBlinkVisible = !textBlinkVisible;
			}
		}
	});

	/**
	 * Used when the player stops on this track: the bar and time return to zero, and the stored
	 * cache position is not touched.
	 */
	private void resetPlaybackUi()
	{
		if (seekBar == null)
		{
			seekBar = findViewById(R.id.seekbar);
		}

		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	/**
	 * Forces the time visible, since a tick may have left it hidden. While the time view is still
	 * unknown, the blinker is not stopped either.
	 */
	private void stopBlinking()
	{
		if (blinker != null && timeCurrentText != null)
		{
			blinker.stop();
			timeCurrentText
					.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking()
	{
		if (blinker != null)
		{
			blinker.start();
		}
	}

	/**
	 * The cache's own state is returned unless it is NONE or no cache is bound. For example, a
	 * STREAMING entry stays STREAMING when Playing arrives, while a file the cache does not know
	 * falls back to the given default.
	 */
	private CacheItem.CacheState resolveCacheState(String filename, CacheItem.CacheState defaultState)
	{
		CacheItem.CacheState derivedState = (cacheService != null) ? cacheService
				.getStatus(filename) : CacheItem.CacheState.NONE;
		return (derivedState != CacheItem.CacheState.NONE) ? derivedState
				: defaultState;
	}
}
