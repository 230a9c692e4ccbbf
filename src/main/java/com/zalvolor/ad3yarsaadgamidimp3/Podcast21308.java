/*
 * Lists the podcast episodes in a RecyclerView, plays them through a bound AudioService and
 * downloads them through a bound AudioCacheService; both services are bound in onStart and
 * released in onStop. The playlist is either built in place from resource arrays or, when
 * expandable, loaded, expanded and saved by Podcast21308_PlaylistManager. The manager's results
 * arrive as local broadcasts, which swap in the new playlist and hand it to the audio service.
 * Each service connection and each cache file load starts a CacheSyncTask, which matches
 * per-episode cache states against the files on disk and the player. Buttons and context menu
 * entries become intents or direct calls on the services, and track info is fetched by background
 * tasks started from onPrepareDialog and shown through showTrackInfo.
 */
package com.zalvolor.ad3yarsaadgamidimp3;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity is the click listener for the player buttons and the listener the PlaylistAdapter
 * calls for row taps and row context menus. Each context menu entry carries its action as the menu
 * group id and the row position as the item id, and onContextItemSelected decodes that pair.
 */
public class Podcast21308 extends AndromoActivity

        implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnContextMenuListener
{

    // IDs for dialogs we might show

    static final int TRACK_INFO_DIALOG = 2;
    /**
     * Managed dialog ids. showDialog with GETTING_TRACK_INFO_DIALOG shows a spinner and makes
     * onPrepareDialog start the fetch; showTrackInfo later removes the spinner and shows
     * TRACK_INFO_DIALOG, filled from the trackInfo fields.
     */
    static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Static, so every instance of this activity shares the flag. While it is false, the Download
     * and Download-and-Play context entries are left out even for remote items that are not
     * downloaded.
     */
    private static boolean downloadEnabled;

    /**
     * One helper shared by all instances; isParentReachable asks it whether the up-navigation
     * target can be reached.
     */
    private static AndromoActivity.NavigationHelper parentHelper = new AndromoActivity.NavigationHelper();
    /**
     * -1 marks the accent color as unresolved. onCreate fills it from the theme, and the share
     * fallbacks pass it to ActivityUtils.getThemeName.
     */
    int themeColor = -1;
    /**
     * Last text written to the title view by setStatusText. It is kept so onSaveInstanceState can
     * store it and onCreate can show it again after recreation.
     */
    private String statusText;

    // Our current playlist (usually the same one used by the audio service)
    private Playlist playlist;

    // For pending permission requests
    private int pendingPermissionType = -1;
    /**
     * A ringtone request waiting on a permission. The type is 1, 2 or 3 for ringtone, notification
     * or alarm, and the index is the playlist position. -1 in either field means nothing is
     * pending, and every decline, cancel and result path resets both.
     */
    private int pendingPermissionIndex = -1;

    // Our current state
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int pendingSeekPosition = -536870913;
    private int lastPosition = -536870913;
    /**
     * serviceBound is set in onServiceConnected, and serviceStarting is set as soon as bindService
     * is called. onStart binds only when both are false, so a second onStart before the connection
     * arrives does not bind twice; onStop unbinds when either one is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * The same pairing for the cache service: cacheBinding is set when bindService is called and
     * cacheBound when the connection arrives. onStop resets both.
     */
    private boolean cacheBinding;
    private boolean cacheBound;
    /**
     * True when the playlist comes from the playlist manager service (load, expand, save) rather
     * than from resource arrays built in onCreate. It is saved across recreation and checked by
     * onStop and onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the audio service exist.
     * onServiceConnected and refreshAdapter each honor it once and then clear it, and a pending
     * autoPlayTrack takes precedence over it.
     */
    private boolean autoPlayFirst;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingConfig;
    /**
     * Contents of the track info dialog, written by showTrackInfo and rendered by onPrepareDialog.
     * All of them go into the saved instance state so a recreated activity can show the same
     * dialog, and trackInfoScrollY restores the description's scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched. It stays non-null from the context menu choice until
     * a result, an error, a spinner cancel or onDestroy clears it. It is parcelled into the saved
     * state, and onCreate treats its presence like a shown dialog when choosing the playlist max
     * age.
     */
    AudioItem pendingTrackInfo;
    /**
     * The running fetch, kept so that cancelling the spinner or destroying the activity can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Live stream uri whose metadata fetch failed last; isNewUri compares against it to skip
     * refetching. It is declared volatile, written from the fetch task's error callback, and kept
     * across recreation through the saved state.
     */
    volatile String lastFailedUri;
    /**
     * Gates for the ringtone, notification and alarm context actions (groups 1, 2 and 3).
     * onContextItemSelected ignores those groups while the matching flag is false.
     */
    private boolean ringtoneSetAllowed = false;
    private boolean notificationSetAllowed = false;
    private boolean alarmSetAllowed = false;
    /**
     * shareEnabled gates the per-row Share entry (group 4) and its handling. shareMenuEnabled
     * decides whether onCreateOptionsMenu shows the toolbar share action or removes it.
     */
    private boolean shareEnabled = false;
    private boolean shareMenuEnabled = false;
    /**
     * Visibility the next blinker tick applies to the time view. Each tick flips it, so the view
     * alternates between shown and hidden.
     */
    private boolean statusVisible = false;

    /**
     * Created with the activity on the main thread, so work that task callbacks post here runs on
     * the UI thread, where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();

    // Seekbar
    private SeekBar seekBar;

    // Track info view
    private View trackInfoView;
    /**
     * True while the track info dialog is up; the dialog's OK and cancel listeners clear it.
     * onPrepareDialog fills the dialog only while it is set, and onSaveInstanceState captures the
     * scroll offset only then.
     */
    boolean showingTrackInfo;

    // Refresh action item
    private MenuItem refreshMenuItem;
    /**
     * progressWhenReady records that the refresh spinner was wanted before the menu item existed,
     * so onCreateOptionsMenu starts it once the item is inflated. needRefreshAction decides
     * whether the refresh item stays in the menu at all. Both survive recreation.
     */
    private boolean progressWhenReady;
    private boolean needRefreshAction;

    // Time views
    private TextView timeCurrentView;

    // Current toolbar color swatch
    private int toolbarSwatch;

    // Display rotation
    private int rotation = -1;

    // RecyclerView with LinearLayoutManager
    protected RecyclerView recyclerView;
    /**
     * Used both to restore the saved scroll position and to read the first fully visible row when
     * saving it.
     */
    protected LinearLayoutManager layoutManager;

    // Title view
    private TextView titleView;

    // Local broadcast receiver
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * onStart creates and registers each receiver only while its field is null, and onStop
     * unregisters it and nulls the field, so each receiver is registered at most once per start.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    // Local broadcast manager
    private LocalBroadcastManager localBroadcastManager;

    // Cache sync task
    private CacheSyncTask cacheSyncTask;

    // The track to play when the audio service is bound
    private int autoPlayTrack = -1;

    // Cleared when the cache service disconnects
    private PlaylistHolder playlistListener;

    // Audio service
    private AudioService audioService;

    // Audio service connection
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {

        // Unwraps the service from the binder and reconciles the playlists. If the service already
        // holds a non-empty playlist with the same identity, the activity adopts the service's
        // instance. If the service holds none or an empty one, it receives ours. A different
        // non-empty playlist is left playing untouched. The callback then starts a cache sync and
        // honors any pending autoplay request.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder's reference may yield null, which is why each use below checks
            // audioService itself rather than relying on serviceBound.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // After adopting, the activity and the service work on one Playlist object, so
                    // changes either side makes to it are seen by both, including the shuffle and
                    // repeat modes set from this screen.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setNotificationEnabled(true);

                        // Update adapter since it may not have been ready before
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setNotificationEnabled(true);
                }

                // Sync cache with playlist
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.execute();

                // An AutoPlayTrack extra wins over autoPlayFirst, and both flags are cleared so
                // the request fires once. Example: an intent with AutoPlayTrack 3 calls
                // playTrack(3), after which autoPlayTrack is -1 and autoPlayFirst is false.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;

                }
                else if (autoPlayFirst)
                {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Refresh ActionBar
            supportInvalidateOptionsMenu();
        }

        // Only the flag is cleared; the audioService reference stays until onDestroy, so checks on
        // audioService alone still pass after a disconnect.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }

    };

    // Audio cache service
    private AudioCacheService audioCacheService;

    // Audio cache service connection
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {

        // Runs once per binding. It loads the shared cache index and selects this activity's
        // played-cache file, the same two calls onStart repeats when already bound. It then
        // re-enables player notifications when the service plays our playlist, gives the adapter
        // the cache service as its holder, and starts a cache sync.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            // Load our index and the played cache when the service starts up
            audioCacheService.loadFile("audio_cache.dat");
            audioCacheService.selectFile("Podcast21308_cache.dat");

            // Enable audio service notifications
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()))
            {
                audioService.setNotificationEnabled(true);
            }

            // Let the adapter know the cache service is ready now
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            // The adapter may have been created before the cache was bound, with a null holder.
            // Handing it the service now lets rows show download and progress state.
            if (adapter != null)
            {
                adapter.setHolder(audioCacheService);
            }

            // Sync with playlist
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }

        // Clears the adapter's holder so rows stop querying a service that went away, and drops
        // playlistListener. The audioCacheService field itself is nulled only in onStop.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            playlistListener = null;
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setHolder(null);
            }
        }

    };

    /**
     * Tick action for the status blinker: it toggles the current-time view between visible and
     * invisible, and does nothing until that view has been looked up.
     */
    private BlinkTimer statusBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(statusVisible ? View.VISIBLE : View.INVISIBLE);
                statusVisible = !statusVisible;
            }
        }
    });

    // Used to update our progress bar
    private Runnable progressUpdater = new Runnable()
    {
        // Copies the player position into the seek bar and the time label, looking the label up
        // lazily. It reposts itself every 1000 ms only while the service is playing, so the loop
        // ends by itself after a pause or stop. A position of -1 is shown as 0:00; any other value
        // goes through FormatUtils.formatTime.
        @Override
        public void run()
        {
            if (audioService != null && seekBar != null)
            {
                final int position = audioService.getPosition();
                if (position == -1)
                {
                    seekBar.setProgress(position);
                    if (timeCurrentView == null)
                    {
                        timeCurrentView = findViewById(R.id.time_current);

                    }
                    if (timeCurrentView != null)
                    {
                        timeCurrentView.setText("0:00");
                    }
                }
                else
                {
                    seekBar.setProgress(position);
                    if (timeCurrentView == null)
                    {
                        timeCurrentView = findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null)
                    {
                        timeCurrentView.setText(FormatUtils.formatTime(position));
                    }
                }
                if (audioService.isPlaying())
                {
                    // Posting on the seek bar runs the next tick on the UI thread. Once onStop
                    // nulls seekBar, the null check above ends the loop.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Wraps the play intent in a service PendingIntent keyed by requestId. With flags 0, a
     * matching earlier PendingIntent would be returned with its old extras, so a fresh id per call
     * gives each request its own. Download-and-play passes it along with the download request to
     * the cache service.
     */
    static PendingIntent createPendingIntent(Context context, Playlist playlist,
                                             int trackIndex, String trackTitle,
                                             int requestId)
    {
        Intent intent = createPlayIntent(context, playlist, trackIndex, trackTitle);
        return PendingIntent.getService(context, requestId, intent, 0);
    }

    /**
     * Builds the PLAY intent for AudioService. It carries the track index, player type 2, the
     * playlist id when there is a playlist, the playlist manager's action prefix, and the title
     * when it is non-empty. It also carries a PendingIntent that asks the playlist manager to load
     * the saved playlist JSON file.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist,
                                           int trackIndex, String trackTitle)
    {
        Intent intent = new Intent("com.zalvolor.ad3yarsaadgamidimp3.audio.action.PLAY",
                null, context, AudioService.class);
        intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.PLAYER_TYPE", 2);
        if (playlist != null)
        {
            intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast21308_PlaylistManager.getActionPrefix());
        if (trackTitle != null && !trackTitle.isEmpty())
        {
            intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.TITLE", trackTitle);
        }
        Intent loadIntent = Podcast21308_PlaylistManager.createLoadIntent(context, "Podcast21308_playlist.json");
        // Each load PendingIntent gets a new request code from IdGenerator, for the same matching
        // reason as in createPendingIntent.
        PendingIntent pendingIntent = PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0);
        intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
        return intent;
    }

    /**
     * Negative positions are ignored. The tapped index goes to the episode screen as TRACK_INDEX,
     * and the playlist is published through the manager's static setCurrentPlaylist just before
     * launch. The launch itself is handed to AdLoader.showInterstitial, wrapped in an
     * IntentWrapper.
     */
    @Override
    public void onItemClick(final int playListEntry)
    {
        if (playListEntry < 0)
        {
            return;
        }
        final Intent intent = new Intent(this, Podcast21308_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", playListEntry);
        Podcast21308_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new IntentWrapper(Podcast21308.this, intent));
    }

    /**
     * Builds the share text "title (artist, album, date) uri" inside the listening_to string.
     * Empty parts are left out, and so are the parentheses when all three are empty. Example:
     * title "Ep 1", artist "A", no album and a pubDate give "Ep 1 (A, <short date>) " followed by
     * the uri. Without a title only the uri is used, and a null item gives the format string with
     * an empty argument.
     */
    private String buildTrackTitle(AudioItem audioItem)
    {
        String trackTitle = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.pubDate;
                boolean artistPresent = (artist != null && artist.length() > 0);
                boolean albumPresent = (album != null && album.length() > 0);
                boolean yearPresent = (year != null && year.length() > 0);
                if (artistPresent || albumPresent || yearPresent)
                {
                    title += " (";
                    if (artistPresent)
                    {
                        title += artist;
                        if (albumPresent)
                        {
                            title += ", " + album;
                        }
                        if (yearPresent)
                        {
                            // pubDate is parsed by DateParser and formatted as a date only, with
                            // abbreviated month and weekday names (FORMAT_SHOW_DATE |
                            // FORMAT_ABBREV_ALL).
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (albumPresent)
                    {
                        title += album;
                        if (yearPresent)
                        {
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (yearPresent)
                    {
                        Date date = DateParser.parse(year);
                        title += DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }
                if (title.length() > 0)
                {
                    trackTitle += title + " ";
                }
                trackTitle += audioItem.uri;
            }
            else
            {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0)
                {
                    trackTitle += audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Builds the row's context menu from the item's cache state and the player state. Each entry's
     * group id names the action: 11 download and play, 12 download, 13 cancel, 14 stream, 15 play,
     * 16 pause, 17 stop, 18 rewind, 19 delete, 4 share. Its item id is the row position. Remote
     * items that are not yet downloaded get download and streaming choices; other items get play
     * controls and Delete.
     */
    @Override
    public void onContextMenuCreated(ContextMenu menu, int position)
    {
        // Get the track that was clicked
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem clickedItem = playlist.getItem(position);

            // Title
            if (clickedItem != null)
            {
                menu.setHeaderTitle(clickedItem.title);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // With no cache service bound, no playback or download entries are added; only Share
            // can appear.
            if (audioCacheService != null)
            {
                // See if we want "Download and Play" / "Download"
                if (clickedItem != null && clickedItem.isRemote() && !clickedItem.isLocalFile() &&
                        !audioCacheService.isDownloaded(clickedItem.uri))
                {
                    if (downloadEnabled)
                    {
                        String uri = clickedItem.uri;
                        boolean needDownload = false;
                        if (audioCacheService != null)
                        {
                            CacheItem.CacheState state = audioCacheService.getStatus(uri);
                            // Download is offered only when the item is not already queued,
                            // downloading, downloaded or playing; Download and Play is also
                            // dropped while the item is streaming. Example: state NONE gives both
                            // entries, and state STREAMING gives only Download.
                            needDownload = state != CacheItem.CacheState.QUEUED &&
                                    state != CacheItem.CacheState.DOWNLOADING &&
                                    state != CacheItem.CacheState.DOWNLOADED &&
                                    state != CacheItem.CacheState.PLAYING;
                        }
                        if (needDownload)
                        {
                            if (audioCacheService.getStatus(clickedItem.uri) != CacheItem.CacheState.STREAMING)
                            {
                                menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                        }
                    }

                    // See if we want "Cancel Download"
                    String uri = clickedItem.uri;
                    // Cancel Download appears only while the state is exactly DOWNLOADING, not
                    // while it is QUEUED.
                    boolean downloading = false;
                    if (audioCacheService != null)
                    {
                        CacheItem.CacheState state = audioCacheService.getStatus(uri);
                        downloading = state == CacheItem.CacheState.DOWNLOADING;
                    }
                    if (downloading)
                    {
                        menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    }

                    // See if we want "Stream"
                    boolean needStreaming = false;
                    if (audioCacheService != null)
                    {
                        CacheItem.CacheState state = audioCacheService.getStatus(uri);
                        // Stream is offered unless the item is already streaming, downloading,
                        // downloaded or playing, so a QUEUED item can still be streamed.
                        needStreaming = state != CacheItem.CacheState.STREAMING &&
                                state != CacheItem.CacheState.DOWNLOADING &&
                                state != CacheItem.CacheState.DOWNLOADED &&
                                state != CacheItem.CacheState.PLAYING;
                    }
                    if (needStreaming)
                    {
                        menu.add(14, position, Menu.NONE, R.string.audio_context_menu_stream);
                    }

                    // See if we want "Pause" / "Stop" / "Rewind"
                    boolean playingThis = false;
                    // The row counts as playing only when the service holds this playlist and the
                    // row is the playlist's current index.
                    if (audioService != null)
                    {
                        Playlist audioPlaylist = audioService.getPlaylist();
                        playingThis = playlist.isSamePlaylist(audioPlaylist) &&
                                playlist.isCurrentIndex(position);
                    }
                    if (playingThis)
                    {
                        if (audioService.isPlaying())
                        {
                            menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                        }
                    }
                    // Stop needs the row to be current and playing or paused, and Rewind then
                    // needs a player position above 0. For any other row, Rewind depends on a
                    // saved progress above 0 in the cache.
                    if (playingThis && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0)
                        {
                            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    }
                    else
                    {
                        if (audioCacheService.getProgress(clickedItem.uri) > 0)
                        {
                            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    }
                }
                else
                {
                    // Local or already downloaded items use the playlist's own playerState rather
                    // than asking the service whether it is playing or paused.
                    boolean onCurrentTrack = false;
                    if (audioService != null)
                    {
                        Playlist audioPlaylist = audioService.getPlaylist();
                        onCurrentTrack = playlist.isSamePlaylist(audioPlaylist) &&
                                playlist.isCurrentIndex(position);
                    }
                    AudioService.PlayerState audioState = playlist.playerState;
                    // Play is offered on every row except the current one while it is Playing.
                    // Example: a current row that is Paused gets Play and Stop, plus Rewind when
                    // the position is above 0; Pause needs Playing or Preparing.
                    if (!onCurrentTrack || audioState != AudioService.PlayerState.Playing)
                    {
                        menu.add(15, position, Menu.NONE, R.string.audio_context_menu_play);
                    }
                    if (onCurrentTrack)
                    {
                        if (audioState == AudioService.PlayerState.Playing ||
                                audioState == AudioService.PlayerState.Preparing)
                        {
                            menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                        }
                        if (audioState != AudioService.PlayerState.Stopped)
                        {
                            menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0)
                        {
                            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    }
                    else
                    {
                        if (audioCacheService.getProgress(clickedItem.uri) > 0)
                        {
                            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    }

                    // See if we want "Delete"
                    if (clickedItem != null && audioCacheService.isDownloaded(clickedItem.uri))
                    {
                        menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete);
                    }
                }

            }

            // See if we want "Share"
            if (shareEnabled)
            {
                // Share depends only on shareEnabled, not on the cache service.
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast21308_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    /**
     * Return the activity's handling of custom window color
     * @return True if activity handles window color itself, false if we should handle it
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The names of the parent activity classes come from a string array resource rather than
        // from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Return whether the activity is a detail activity
     * @return true if the activity is a detail activity, false if it isn't
     */
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Return whether the parent is reachable
     * @return true if the parent activity is reachable, false if not
     */
    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared helper with the "material" style key.
        return parentHelper.isParentReachable(this, "material");
    }

    /**
     * Get whether the toolbar is enabled
     * @return true if the toolbar is enabled
     */
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code requestWriteSettings passes to startActivityForResult. If writing
        // settings is allowed once the system screen returns, the pending ringtone request moves
        // on to the storage permission step; otherwise it is dropped. Every code also reaches the
        // base class.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // Both pending values must still be set, because the confirm dialog's cancel paths
                // clear them.
                if (pendingPermissionType != -1 && pendingPermissionIndex != -1)
                {
                    requestStorageForRingtone(pendingPermissionType, pendingPermissionIndex);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons. Play, pause and stop become service intents. Prev and next go to
     * the service only while it plays this playlist; otherwise they just move the local cursor.
     * The shuffle and repeat indicators change modes on the playlist. Null views are ignored.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int buttonId = view.getId();
        if (buttonId == R.id.play)
        {
            if (audioService != null)
            {
                // Handing over our playlist first makes Play start this list even when the service
                // was playing another one.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                // Without a playlist, index 0 is sent.
                final int currentIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.PLAYER_TYPE", 2);
                startService(intent);
            }
        }
        else if (buttonId == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (buttonId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (buttonId == R.id.prev)
        {
            // This compares playlist identity only; the service's current track may be any row.
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    // Only the selection moves and nothing is played; the rows are redrawn to show
                    // the new current track.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (buttonId == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (buttonId == R.id.indicator_shuffle)
        {
            // Toggle shuffle
            Playlist.ShuffleMode shuffle = currentShuffleMode();
            String shuffleText;
            // Any mode other than SEQUENTIAL counts as shuffled, so a tap from it goes back to
            // SEQUENTIAL. Example: SEQUENTIAL becomes SHUFFLE and shows the shuffle-is-on toast.
            if (shuffle == Playlist.ShuffleMode.SEQUENTIAL)
            {
                shuffle = Playlist.ShuffleMode.SHUFFLE;
                shuffleText = getString(R.string.audio_shuffle_is_on);
            }
            else
            {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                shuffleText = getString(R.string.audio_shuffle_is_off);
            }
            // While the service plays this playlist it holds this same instance.
            if (playlist != null)
            {
                playlist.shuffleMode = shuffle;
            }
            Toast.makeText(this, shuffleText, Toast.LENGTH_SHORT).show();
        }
        else if (buttonId == R.id.indicator_repeat)
        {
            // Cycle repeat modes
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF when there
            // is no playlist. setRepeatMode applies the new mode to the service and the playlist,
            // stores it and shows the toast.
            switch (repeatMode)
            {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Decodes the context menu choice: the item id is the row position and the group id is the
     * action set up in onContextMenuCreated. A position of -1 and unknown groups go to the base
     * class. Every handled group returns true, even when its guard skipped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if (position != -1)
        {
            switch (item.getGroupId())
            {
                // For ringtone, notification and alarm, the group number doubles as
                // pendingPermissionType and as the permission request code. Permission to write
                // system settings is checked first; if it is not yet granted, the user is asked
                // for it before the storage permission.
                case 1:
                {
                    // Set as ringtone
                    if (ringtoneSetAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestStorageForRingtone(1, position);
                        }
                        else
                        {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;
                }
                case 2:
                {
                    // Set as notification sound
                    if (notificationSetAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestStorageForRingtone(2, position);
                        }
                        else
                        {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;
                }
                case 3:
                {
                    // Set as alarm sound
                    if (alarmSetAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestStorageForRingtone(3, position);
                        }
                        else
                        {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;
                }
                case 4:
                {
                    // The share text comes from buildTrackTitle, with the theme name as the
                    // fallback argument when that text is empty. A null item or a missing playlist
                    // produces a toast and no share.
                    if (shareEnabled)
                    {
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null)
                            {
                                String shareText = buildTrackTitle(audioItem);
                                if (shareText.length() == 0)
                                {
                                    shareText = getString(R.string.listening_to,
                                            ActivityUtils.getThemeName(this, themeColor));
                                }

                                // Build the share intent
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // Group 6 stores the item and shows the spinner dialog; onPrepareDialog then picks
                // up pendingTrackInfo and starts the fetch.
                case 6:
                {
                    // Track info
                    if (playlist != null)
                    {
                        AudioItem clickedItem = playlist.getItem(position);
                        if (clickedItem != null)
                        {
                            pendingTrackInfo = clickedItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                }
                case 11:
                {
                    // "Download and Play"
                    if (playlist != null)
                    {
                        AudioItem clickedItem = playlist.getItem(position);
                        // Only remote items that are not live streams can be downloaded.
                        if (clickedItem != null && clickedItem.isRemote() && !clickedItem.type.isLive())
                        {
                            // A new request id per download keeps each autoplay PendingIntent
                            // separate.
                            int requestId = IdGenerator.nextId();
                            PendingIntent pendingIntent = createPendingIntent(this, playlist,
                                    position, clickedItem.title, requestId);
                            if (pendingIntent != null)
                            {
                                // With the cache service bound, the call is direct. Otherwise the
                                // same request goes out as a DOWNLOAD intent that also starts the
                                // service, with AUTOPLAY true and the play PendingIntent attached.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.downloadFile(clickedItem.uri, false, true, pendingIntent);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FROM_URI", clickedItem.uri);
                                    intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.AUTOPLAY", true);
                                    intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.AUTOPLAY_INTENT", pendingIntent);
                                    this.startService(intent);
                                }
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12:
                {
                    // "Download"
                    if (playlist != null)
                    {
                        AudioItem clickedItem = playlist.getItem(position);
                        if (clickedItem != null && clickedItem.isRemote() && !clickedItem.type.isLive())
                        {
                            // The same route choice as Download and Play, but with AUTOPLAY false
                            // and no play intent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadFile(clickedItem.uri, false);
                            }
                            else
                            {
                                Intent intent = new Intent("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FROM_URI", clickedItem.uri);
                                intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13:
                {
                    // "Cancel Download"
                    if (playlist != null && audioCacheService != null)
                    {
                        // Cancel needs a bound cache service and has no intent fallback.
                        AudioItem clickedItem = playlist.getItem(position);
                        if (clickedItem != null)
                        {
                            audioCacheService.cancelDownload(clickedItem.uri);
                        }
                    }
                    break;
                }
                // Stream and Play share playTrack, which resumes from any progress the cache
                // recorded for the uri.
                case 14:
                case 15:
                {
                    // "Stream" / "Play"
                    playTrack(position);
                    break;
                }
                // Pause, and Stop below, act only when the row is the current track of the
                // playlist the service holds. The service is told to show its notification before
                // the intent is sent.
                case 16:
                {
                    if (audioService != null && playlist != null)
                    {
                        Playlist audioPlaylist = audioService.getPlaylist();
                        boolean playingThis = playlist.isSamePlaylist(audioPlaylist) &&
                                playlist.isCurrentIndex(position);
                        if (playingThis)
                        {
                            audioService.playerType = 2;
                            audioService.setNotificationEnabled(true);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 17:
                {
                    if (audioService != null && playlist != null)
                    {
                        Playlist audioPlaylist = audioService.getPlaylist();
                        boolean playingThis = playlist.isSamePlaylist(audioPlaylist) &&
                                playlist.isCurrentIndex(position);
                        if (playingThis)
                        {
                            audioService.playerType = 2;
                            audioService.setNotificationEnabled(true);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // Rewind on the current track seeks the player to 0 and clears the cached
                // progress. On another row it clears only the cached progress, which requires the
                // cache service. The rows are redrawn only when something was reset.
                case 18:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean rewind = false;
                        Playlist audioPlaylist = audioService.getPlaylist();
                        boolean playingThis = playlist.isSamePlaylist(audioPlaylist) &&
                                playlist.isCurrentIndex(position);
                        if (playingThis)
                        {
                            audioService.playerType = 2;
                            audioService.setNotificationEnabled(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.uriAt(position), 0);
                            }
                            rewind = true;
                        }
                        else
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.uriAt(position), 0);
                                rewind = true;
                            }
                        }
                        if (rewind)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19:
                {
                    // "Delete"
                    if (playlist != null)
                    {
                        AudioItem clickedItem = playlist.getItem(position);
                        if (clickedItem != null)
                        {
                            // As with downloads, a bound service is called directly; otherwise it
                            // is reached through a DELETE intent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCachedFile(clickedItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FROM_URI", clickedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default:
                {
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the list, restores saved state and reads an AutoPlayTrack request, then chooses
     * where the playlist comes from. When the playlist manager is idle, an expandable playlist is
     * loaded from its saved JSON file, and a plain one is built at once from resource arrays. When
     * the manager is busy, the result arrives later through PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        // Always call superclass so it can save the view hierarchy state
        super.onCreate(savedInstanceState);

        // Get the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title
        setToolbarTitle(R.string.Podcast21308_activity_title);

        // Set up the RecyclerView
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get accent color
        if (themeColor == -1)
        {
            themeColor = ActivityUtils.getThemeColor(this);
        }

        // Restore our state if we have any
        boolean haveTrackInfo = false;
        // haveTrackInfo ends up true when the info dialog was showing or a fetch was pending.
        if (savedInstanceState != null)
        {
            haveTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = haveTrackInfo;
            // These key strings must match the ones written in onSaveInstanceState.
            lastFailedUri = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfo != null)
            {
                haveTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A restored status text is written straight back to the title view.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setStatusText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get the track number from the intent if there is one
        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        // Now try to load the playlist
        autoPlayFirst = false;
        // Skipped while the manager is already loading or expanding, so no second request is
        // started while one runs.
        if (!Podcast21308_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast21308_track_types, R.array.Podcast21308_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // A day when no track info is involved, 0 otherwise. Example: rotating the screen
                // with the info dialog open passes 0.
                final long maxAgeMillis = (!showingTrackInfo && !haveTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                Playlist.Builder builder = new Playlist.Builder(this);
                // The same id and settings that expandPlaylist gives its published playlist.
                builder.id = "Podcast21308/podcast_playlist_1";
                Playlist.Builder resourceBuilder = builder.withResources(this,
                        R.array.Podcast21308_track_files, R.array.Podcast21308_track_titles,
                        R.array.Podcast21308_track_descriptions, R.array.Podcast21308_track_types);
                resourceBuilder.type = Playlist.PlaylistType.MANUAL;
                resourceBuilder.shuffleMode = currentShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.itemClassName = "com.zalvolor.ad3yarsaadgamidimp3.Podcast21308_Episode";
                // Built synchronously, so the adapter can be attached right away.
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        }
        else
        {
            // On a fresh start no saved state carries expandability, so it is recomputed here; the
            // spinner is restarted when an expansion is running.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast21308_track_types, R.array.Podcast21308_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast21308_PlaylistManager.isExpanding(this))
            {
                startRefreshProgress();
            }
        }

        // Handle volume buttons
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Banner ad
        AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));

        // Get the display
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }
    }

    /**
     * TRACK_INFO_DIALOG wraps the inflated info layout in an alert dialog and keeps the view in
     * trackInfoView for onPrepareDialog and onSaveInstanceState; its OK and cancel listeners clear
     * showingTrackInfo. GETTING_TRACK_INFO_DIALOG is an indeterminate spinner whose cancel aborts
     * the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        ProgressDialog progressDialog = null;
        switch (id)
        {
            case TRACK_INFO_DIALOG:
                // Get the layout view
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            case GETTING_TRACK_INFO_DIALOG:
                progressDialog = new ProgressDialog(this);

                // Initialization
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {

                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Only when a task is running does a cancel also clear the pending item
                        // and remove the dialog.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfo = null;
                            // removeDialog, unlike dismiss, drops the managed dialog, so the
                            // activity does not restore it and the next showDialog builds it anew.
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }

                });

                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is either forced into the toolbar with its icon or removed. The refresh item
     * is kept, and captured in refreshMenuItem, only when needRefreshAction is set, and a spinner
     * requested before the menu existed is started here. Finally the base class's three-argument
     * variant applies its own handling.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate our menu resource
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // Configure the share menu item
        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Configure the refresh action with animation
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                startRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Apply compat theme
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Reloads the banner after the base class's delayed ad step.
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels an unfinished fetch and clears the pending item and the service reference; the
     * unbinding itself happens in onStop.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            // Cancel the task if we didn't get results yet
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * result records whether the item was handled here, and intent holds an activity to start at
     * the end; anything unhandled goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        Intent intent = null;
        int menuItemId = item.getItemId();

        switch (menuItemId)
        {
            case R.id.goto_current_track:
            {
                if (playlist != null && audioService != null)
                {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (playingThisPlaylist && currentTrackIndex != -1)
                    {
                        intent = new Intent(this, Podcast21308_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrackIndex);
                        Podcast21308_PlaylistManager.setCurrentPlaylist(playlist);
                        // Breaking here leaves the switch with intent set, which skips the
                        // no-current-track toast below.
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.refresh:
            {
                // The scroll position is saved first, because the expanded playlist is rebound
                // through refreshAdapter, which restores it.
                savePlaylistState();
                expandPlaylist();
                result = true;
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }
            case R.id.share:
            {
                // Get the track info
                String text = "";

                // Prefers the service's own title, ignoring the no_track placeholder, followed by
                // the current item's uri. When the service has no track, the local current item is
                // described instead, and the theme name is the last fallback.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, title);

                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = buildTrackTitle(playlist.getCurrentItem());
                }
                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, ActivityUtils.getThemeName(this, themeColor));
                }

                // Build the share intent and start it
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                result = true;
                break;
            }
            // Both shuffle items leave result false, so they are passed on to the base class.
            case R.id.shuffle_mode_off:
            {
                break;
            }
            case R.id.shuffle_mode_on:
            {
                break;
            }
            case R.id.stop:
            {
                // Stop is sent to the service even when it plays another playlist.
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            }
            default:
                break;
        }
        if (intent != null)
        {
            startActivity(intent);
            result = true;
        }

        // If we didn't handle the message in this method, pass it along.
        if (!result)
        {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Saves the list position and player state on every pause.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        savePlaylistState();
        retainingConfig = false;
    }

    /**
     * Runs on every showDialog. For TRACK_INFO_DIALOG it fills each section and hides the heading,
     * divider and text of any empty one. For GETTING_TRACK_INFO_DIALOG it starts the fetch that
     * matches the pending item: MetadataTask for live streams, AssetTask for bundled assets, and
     * StreamTask for other uris.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        final View view = trackInfoView;
        switch (id)
        {
            case TRACK_INFO_DIALOG:
                // trackInfoView is the view from onCreateDialog; without it, or without
                // showingTrackInfo, the dialog keeps its previous content.
                if (showingTrackInfo && view != null)
                {
                    // Title
                    TextView titleTextView = view.findViewById(R.id.title_text);
                    if (titleTextView != null)
                    {
                        // A null or empty title falls back to the track_has_no_title string.
                        String titleText = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title);
                        titleTextView.setText(titleText);
                    }

                    // Artist
                    View artistHeadingView = view.findViewById(R.id.artist_heading);
                    View artistLineView = view.findViewById(R.id.artist_line);
                    TextView artistTextView = view.findViewById(R.id.artist_text);
                    // Artist, album, year, shoutcast and description all follow this pattern:
                    // heading, divider and text become VISIBLE with the value, or GONE together
                    // when the value is null or empty. showTrackInfo sets artist, album and year
                    // to "", so those three sections stay hidden after a fetch.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeadingView != null)
                        {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null)
                        {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null)
                        {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeadingView != null)
                        {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null)
                        {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null)
                        {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    View albumHeadingView = view.findViewById(R.id.album_heading);
                    View albumLineView = view.findViewById(R.id.album_line);
                    TextView albumTextView = view.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeadingView != null)
                        {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null)
                        {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null)
                        {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeadingView != null)
                        {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null)
                        {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null)
                        {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    View yearHeadingView = view.findViewById(R.id.year_heading);
                    View yearLineView = view.findViewById(R.id.year_line);
                    TextView yearTextView = view.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeadingView != null)
                        {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null)
                        {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null)
                        {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeadingView != null)
                        {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null)
                        {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null)
                        {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast
                    View shoutcastHeadingView = view.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = view.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = view.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeadingView != null)
                        {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null)
                        {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null)
                        {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeadingView != null)
                        {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null)
                        {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null)
                        {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    View descriptionHeadingView = view.findViewById(R.id.description_heading);
                    View descriptionLineView = view.findViewById(R.id.description_line);
                    TextView descriptionTextView = view.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeadingView != null)
                        {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null)
                        {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null)
                        {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // Restore the scroll position
                            final ScrollView scrollView = view.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after the new text is laid out.
                                // It restores the offset saved in onSaveInstanceState, or 0 for a
                                // newly shown dialog.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeadingView != null)
                        {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null)
                        {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null)
                        {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case GETTING_TRACK_INFO_DIALOG:
                // pendingTrackInfo is null after a spinner cancel or a finished fetch; the spinner
                // is then removed instead.
                AudioItem item = pendingTrackInfo;
                if (item != null)
                {
                    // Live items fetch metadata from the stream uri unless that uri equals
                    // lastFailedUri, which the live error callback fills in. A match skips the fetch
                    // and opens the dialog with Download.empty().
                    if (item.type.isLive())
                    {
                        // A null uri also counts as not new, so it goes straight to showTrackInfo
                        // with empty info.
                        boolean newUri = isNewUri(item.uri);
                        if (newUri)
                        {
                            TrackInfoTask.Callback callback = new TrackInfoTask.Callback()
                            {
                                @Override
                                public void onTrackInfoReady(Download download)
                                {
                                    showTrackInfo(item, download);
                                }

                                @Override
                                public void onTrackInfoError(Exception e, final String failedSource)
                                {
                                    // Remembering the failed source makes the next request for the
                                    // same live uri skip the fetch. This time the spinner is
                                    // removed without showing any info.
                                    lastFailedUri = failedSource;
                                    trackInfoTask = null;
                                    pendingTrackInfo = null;
                                    // Posted so that removeDialog runs on the main thread.
                                    if (handler != null)
                                    {
                                        handler.post(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                                            }
                                        });
                                    }
                                }

                            };
                            MetadataTask task = new MetadataTask(callback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                        else
                        {
                            showTrackInfo(item, Download.empty());
                        }
                    }
                    else
                    {
                        TrackInfoTask.Callback callback = new TrackInfoTask.Callback()
                        {
                            @Override
                            public void onTrackInfoReady(Download download)
                            {
                                showTrackInfo(item, download);
                            }

                            @Override
                            public void onTrackInfoError(Exception e, final String failedSource)
                            {
                                trackInfoTask = null;
                                pendingTrackInfo = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }

                        };
                        // Assets are opened here as a file descriptor; other non-live items are
                        // fetched from their uri by StreamTask.
                        if (item.isAsset())
                        {
                            AssetTask task = new AssetTask(callback);
                            trackInfoTask = task;
                            try
                            {
                                String assetFilename = item.uri;
                                // The playlist folder, when set, prefixes the asset name. Example:
                                // folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3".
                                final String folder = playlist.folder;
                                if (folder != null && !"".equals(folder))
                                {
                                    assetFilename = folder + "/" + assetFilename;
                                }
                                task.execute(getAssets().openFd(assetFilename));
                            }
                            catch (IOException exception)
                            {
                                // If the asset cannot be opened, the info dialog still appears
                                // with the item's title and description and empty metadata.
                                exception.printStackTrace();
                                trackInfoTask = null;
                                this.pendingTrackInfo = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            showTrackInfo(item, Download.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            StreamTask task = new StreamTask(callback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else
                {
                    // With no pending item, the spinner that showDialog just displayed is removed
                    // on the next turn of the main loop.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // goto_current_track is visible only while the service holds this playlist and the
        // playlist has a current index.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null)
        {
            boolean playingThisPlaylist = false;
            if (playlist != null && audioService != null)
            {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                playingThisPlaylist = isSamePlaylist && currentTrackIndex != -1;
            }
            item.setVisible(playingThisPlaylist);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the ringtone types requestStorageForRingtone passes. A grant
     * sets the pending row as ringtone, notification sound or alarm. The pending values are
     * cleared whatever the code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists react. EXPANDED status runs the expansion again, SAVED reloads
        // the file if it is older than a day, and any other status leaves the list as it is.
        if (playlistExpandable)
        {
            AdLoader.resume();
            ExpandStatus status = Podcast21308_PlaylistManager.getStatus(this);
            if (status == ExpandStatus.EXPANDED)
            {
                // Expand the playlist.
                expandPlaylist();
            }
            else if (status == ExpandStatus.SAVED)
            {
                // Reload the playlist if it is older than a day.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state that onCreate reads back under the same keys. The track info fields are
     * stored whether or not the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Save the item for the pending track info
        if (pendingTrackInfo != null)
        {
            // The pending item is parcelled only while a fetch is running; onCreate treats its
            // presence as a reason to pass max age 0.
            outState.putParcelable("GettingTrackInfo", pendingTrackInfo);
        }
        outState.putString("LastBad7Html", lastFailedUri);

        // Save whether we're showing track info
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save track info if we have it
        if (showingTrackInfo && trackInfoView != null)
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                // The scroll offset is read from the live dialog only while it is showing;
                // otherwise no TrackInfoScrollY key is written and onCreate falls back to 0.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Refresh action
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        // Other
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the play mode preference, binds the audio service, starts and binds the cache service
     * unless it is already bound or binding, and registers the four local receivers. It runs on
     * each return to the foreground and mirrors onStop.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        // Bind to the audio service
        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;
            Intent audioServiceIntent = new Intent("com.zalvolor.ad3yarsaadgamidimp3.audio.action.START",
                    null, this, AudioService.class);
            // The service is bound with the START action and player type 2, the same type that
            // every play intent from this screen carries.
            audioServiceIntent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.PLAYER_TYPE", 2);
            bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Start and bind to the audio cache service
        if (!cacheBound && !cacheBinding)
        {
            cacheBinding = true;
            final Intent cacheIntent = new Intent("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            // Starting the cache service as well as binding it keeps it running after onStop
            // unbinds, because a started service runs until it is stopped. BIND_IMPORTANT marks
            // the binding as important to this client.
            startService(cacheIntent);
            bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound)
        {
            // When the connection survived, the index and played-cache files are reloaded, as in
            // the connection callback.
            if (audioCacheService != null)
            {
                // Load our index and the played cache
                audioCacheService.loadFile("audio_cache.dat");
                audioCacheService.selectFile("Podcast21308_cache.dat");
            }
        }

        // Register audio cache service receiver
        if (audioCacheReceiver == null)
        {
            // The cache service's download, status, already-cached, delete, load, cancel and error
            // broadcasts all go to AudioCacheServiceReceiver.
            IntentFilter intentFilter = new IntentFilter("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
        }

        // Register audio service receiver
        if (audioServiceReceiver == null)
        {
            // Player broadcasts; AudioServiceReceiver drops every one of them unless the service
            // plays this playlist.
            IntentFilter intentFilter = new IntentFilter("com.zalvolor.ad3yarsaadgamidimp3.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.zalvolor.ad3yarsaadgamidimp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.zalvolor.ad3yarsaadgamidimp3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.zalvolor.ad3yarsaadgamidimp3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.zalvolor.ad3yarsaadgamidimp3.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        // Register set ringtone service receiver
        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.zalvolor.ad3yarsaadgamidimp3.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.zalvolor.ad3yarsaadgamidimp3.SetRingtoneService.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        // Register playlist manager receiver
        if (playlistManagerReceiver == null)
        {
            // Playlist manager results for load, save and expand, and its errors.
            IntentFilter intentFilter = new IntentFilter("com.zalvolor.ad3yarsaadgamidimp3.Podcast21308.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.zalvolor.ad3yarsaadgamidimp3.Podcast21308.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.zalvolor.ad3yarsaadgamidimp3.Podcast21308.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.zalvolor.ad3yarsaadgamidimp3.Podcast21308.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.zalvolor.ad3yarsaadgamidimp3.Podcast21308.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }
    }

    /**
     * Tears down what onStart set up, in this order: saves an expandable playlist unless the
     * manager is already saving or expanding, cancels the cache sync, and unbinds the audio
     * service. It then detaches the adapter from the cache, asks the cache service to save and
     * unbinds it. Last it unregisters the receivers, drops cached view references and stops the
     * refresh spinner.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Save the playlist
        if (playlistExpandable && !Podcast21308_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // Cancel the cache sync task
        if (cacheSyncTask != null)
        {
            // cancel(true) also stops the task's loop between items, since the loop checks
            // isCancelled.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio service
        if (serviceBound || serviceStarting)
        {
            // Unbinding is needed while the connection is still pending too, because bindService
            // was already called; resetting the flags lets the next onStart bind again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        // Release the audio cache service
        {
            // The adapter loses its holder before the service is released, so redraws after this
            // point do not query the cache service.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setHolder(null);
            }
        }
        // Called while audioCacheService still holds the bound instance, which is nulled just
        // below; it is null if the connection never arrived.
        AudioCacheService.requestSave(this, audioCacheService);

        // Unbind from the audio cache service
        if (cacheBound || cacheBinding)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }

        // Unregister our broadcast receivers
        if (audioCacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver= null;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver= null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Get rid of the ui element references
        titleView = null;
        // Dropped so the next use looks the views up again.
        seekBar = null;

        // Stop the refresh progress
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int backgroundColor)
    {
        // -1 means no swatch, in which case the previous value is kept.
        if (swatch != -1)
        {
            toolbarSwatch = swatch;
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Publishes the playlist through the manager's static slot, then asks the manager to SAVE it
     * to the playlist JSON file; the manager's PLAYLIST_SAVED reply is ignored.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.zalvolor.ad3yarsaadgamidimp3.Podcast21308.PlaylistManager.action.SAVE",
                null, this, Podcast21308_PlaylistManager.class);
        intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.PlaylistManager.extra.FILENAME", "Podcast21308_playlist.json");
        // Set just before startService, so the manager reads this playlist when it handles the
        // intent.
        Podcast21308_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    /**
     * Stores the text for the saved instance state and writes it to the title view, looking the
     * view up again whenever the cached reference was dropped.
     */
    private void setStatusText(String text)
    {
        statusText = text;
        if (titleView == null)
        {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    /**
     * Moves the playlist cursor, then plays only if the adapter has an item at that index and the
     * service reference is set. The PLAY intent carries the index and, when the cache knows one,
     * the saved progress as SEEK_TO. Example: a cached progress of 42000 for the uri sends SEEK_TO
     * 42000, and a negative value sends no SEEK_TO.
     */
    private void playTrack(int trackIndex)
    {
        // Set the current track
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        // Get the track to play
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter, so nothing plays before the adapter exists.
        AudioItem track = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if (track != null && audioService != null)
        {
            // Handing over the playlist first makes the index refer to this list inside the
            // service.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setNotificationEnabled(true);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null)
            {
                int position = audioCacheService.getProgress(track.uri);
                if (position >= 0)
                {
                    intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.SEEK_TO", position);
                }
            }
            startService(intent);
            // The title view is looked up again on the next setStatusText.
            titleView = null;
            // Reached when serviceBound was cleared while the reference was kept, as after a
            // disconnect or onStop; binding with the play intent connects again.
            if (!serviceBound)
            {
                serviceStarting = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists and the index holds
     * an item, that the item is not a live stream, and, for TYPE_RINGTONE only, that the device
     * has telephony. Each failed check shows its own toast. On success SetRingtoneService receives
     * the item, the playlist folder and the type.
     */
    private void setRingtone(int entryIndex, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            // Make sure we have a playlist so we can set the ringtone.
            if (playlist != null)
            {
                // Make sure we have an item so we can set the ringtone.
                AudioItem item = null;
                if (playlist.isValidIndex(entryIndex))
                {
                    item = playlist.getItem(entryIndex);
                }
                if (item != null)
                {
                    if (item.type.isLive())
                    {
                        // Can't set live streams as ringtones
                        String ringtoneText = ringtoneTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, ringtoneText);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Make sure the device has a telephony stack
                        boolean hasTelephony = hasTelephony();
                        // Notification and alarm sounds are allowed on devices without telephony;
                        // only the ringtone needs it.
                        if (hasTelephony || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                        {
                            // Build an intent to start the ringtone service
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            // Start the service
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String ringtoneTypeText = ringtoneTypeName(ringtoneType);
            String errorFormat = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeText);
            Toast.makeText(this, errorFormat, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels for toasts. Any other value throws
     * IllegalArgumentException, and the callers here pass only those three.
     */
    private String ringtoneTypeName(int ringtoneType)
    {
        int titleId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                titleId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                titleId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                titleId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(titleId);
    }

    private boolean hasTelephony()
    {
        // Find out if the device has a telephony stack
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means there
        // is none.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings()
    {
        // Before Android M there is no runtime check, so writing settings counts as allowed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Records the pending request and asks the user. OK opens the system write-settings screen for
     * this package with request code 50, which onActivityResult handles; Cancel or dismissing the
     * dialog clears the pending request.
     */
    private void requestWriteSettings(int ringtoneType, int entryIndex)
    {
        pendingPermissionType = ringtoneType;
        pendingPermissionIndex = entryIndex;
        Dialog.OnClickListener listener = new Dialog.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case Dialog.BUTTON_POSITIVE:
                    {
                        Intent requestIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.zalvolor.ad3yarsaadgamidimp3");
                        requestIntent.setData(uri);
                        startActivityForResult(requestIntent, 50);
                        break;
                    }
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Records the pending request. If storage permission is already granted, it sets the sound at
     * once. Otherwise it asks for the permission, first showing an explanation when the platform
     * says one is due. The permission request code is the ringtone type, which
     * onRequestPermissionsResult maps back to a RingtoneManager type.
     */
    private void requestStorageForRingtone(int ringtoneType, int entryIndex)
    {
        pendingPermissionType = ringtoneType;
        pendingPermissionIndex = entryIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                Dialog.OnClickListener listener = new Dialog.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case Dialog.BUTTON_POSITIVE:
                                // The request code is read from pendingPermissionType, which holds
                                // the ringtone type set at the top of this method.
                                ActivityCompat.requestPermissions(Podcast21308.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, listener, cancelListener);
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        }
        else
        {
            // Permission has already been granted
            switch (ringtoneType)
            {
                // Ringtone type 1, 2 or 3 selects TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM,
                // and any other value sets nothing. The pending values are cleared here because no
                // permission result will follow.
                case 1:
                    setRingtone(entryIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(entryIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(entryIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * Asks the manager to LOAD the saved playlist JSON file, passing the max age. The reply is
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist
     * instead.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.zalvolor.ad3yarsaadgamidimp3.Podcast21308.PlaylistManager.action.LOAD",
                null, this, Podcast21308_PlaylistManager.class);
        intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.PlaylistManager.extra.FILENAME", "Podcast21308_playlist.json");
        intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Clears the running task and the pending item at once. Then, on the main thread, it removes
     * the spinner and fills the info fields before showing TRACK_INFO_DIALOG. Artist, album and
     * year are always emptied, so only the title, shoutcast details and description can appear.
     */
    void showTrackInfo(final AudioItem item, final Download download)
    {
        trackInfoTask = null;
        pendingTrackInfo = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Dismiss our progress dialog
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    final String separator = System.getProperty("line.separator");

                    // Real metadata is any download other than the Download.empty() instance,
                    // compared by identity.
                    if (download != null && download != Download.empty())
                    {
                        // A non-empty stream description is appended to the title after a blank
                        // line.
                        if (download.getDescription().length() > 0)
                        {
                            trackInfoTitle = item.title + separator + separator + download.getDescription();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // Five lines: online or offline status, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate, each taken from a format
                        // string resource.
                        trackInfoShoutcast = getString(download.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                                getString(R.string.metadata_current_listeners, download.currentListeners, download.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, download.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, download.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, download.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    // Show the dialog
                    trackInfoScrollY = 0;
                    // The scroll resets to the top for each newly fetched dialog, and
                    // showingTrackInfo lets onPrepareDialog fill it.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                }
            });
        }
    }

    /**
     * One listener serves both OK and Cancel and tells them apart by the button constant it
     * receives; back or an outside touch goes to cancelListener.
     */
    private void showConfirmDialog(String message,
                                   Dialog.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_ok, listener)
                .setNegativeButton(R.string.dialog_cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private boolean isNewUri(String uri)
    {
        // True only for a non-null uri that differs from the last failed one.
        return uri != null && !uri.equals(lastFailedUri);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        // Stores the enum name under REPEAT_MODE with a synchronous commit, after the mode has
        // been applied to the service and the playlist.
        final SharedPreferences prefs = getSharedPreferences("com.zalvolor.ad3yarsaadgamidimp3.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            // One toast instance is created lazily and reused, so repeated taps replace its text
            // rather than building a new toast each time.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * True when the service holds a playlist with the same identity as ours, whatever its current
     * track is.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean playingThisPlaylist = false;
        if (audioService != null && playlist != null)
        {
            Playlist audioPlaylist = audioService.getPlaylist();
            playingThisPlaylist = playlist.isSamePlaylist(audioPlaylist);
        }
        return playingThisPlaylist;
    }

    /**
     * On the first call it creates the adapter, with the cache service as holder when bound; later
     * calls swap in the current playlist and holder. It then restores the scroll position. When
     * the service is known it handles pending autoplay: the AutoPlayTrack index or track 0 starts
     * only while the service is preparing, or paused on a different playlist.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, audioCacheService, R.layout.podcast_list_row_podcast21308);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null)
                {
                    adapter.setHolder(audioCacheService);
                }
            }
        }
        restoreScrollPosition();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean playingThisPlaylist = playlist.isSamePlaylist(currentPlaylist);
                if (audioService.isPreparing() ||
                        (audioService.isPaused() && !playingThisPlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                // The requested track is cleared whether or not it was started, so it is tried
                // only once.
                autoPlayTrack = -1;
            }
            else if (!autoPlayFirst)
            {
                // Nothing is pending, so it returns without touching autoPlayFirst, which is
                // already false.
                return;
            }
            else
            {
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean playingThisPlaylist = playlist.isSamePlaylist(currentPlaylist);
                if (audioService.isPreparing() ||
                        (audioService.isPaused() && !playingThisPlaylist))
                {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Prefers the playlist's mode, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode;
        if (playlist != null)
        {
            shuffleMode = playlist.shuffleMode;
        }
        else if (audioService != null)
        {
            shuffleMode = audioService.getShuffleMode();
        }
        else
        {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void restoreScrollPosition()
    {
        // Restore the current list position, if available
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // Stored in the activity's own preferences; the default is row 0 when nothing was
            // saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, and, when a playlist exists, its player state name and
     * current index, into the activity's preferences.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            // Save the current list position
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, returned when no row is fully visible, is saved as row 0.
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            // Save as preference
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it sets
     * progressWhenReady so that onCreateOptionsMenu starts it later.
     */
    private void startRefreshProgress()
    {
        boolean needProgress = true;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            needProgress = false;
        }
        progressWhenReady = needProgress;
    }

    /**
     * Collapses the action view if there is one and drops any deferred request.
     */
    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Asks the manager to EXPAND the playlist from the resource arrays and save it afterwards,
     * then shows the refresh spinner. The result arrives as PLAYLIST_EXPANDED or as ERROR.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.zalvolor.ad3yarsaadgamidimp3.Podcast21308.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast21308_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Podcast21308/podcast_playlist_1";
        builder.type = Playlist.PlaylistType.MANUAL;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.zalvolor.ad3yarsaadgamidimp3.Podcast21308_Episode";
        // The published playlist carries only the id and settings; the items come from the
        // resource ids put into the intent.
        Podcast21308_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast21308_track_files);
        intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast21308_track_titles);
        intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast21308_track_descriptions);
        intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast21308_track_types);
        intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.PlaylistManager.extra.FILENAME", "Podcast21308_playlist.json");
        intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        startRefreshProgress();
    }

    // Brings the given playlist in line with the audio service and hands it over
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Acts only when there is a service and a new playlist; if the service holds no playlist,
        // the new one is simply handed over. If the service's playlist differs from ours and has a
        // different identity from the new one, the service keeps its own. Otherwise the new
        // playlist keeps the service's current index while that index still points at the item the
        // service plays, or else takes the index of that item, or failing that of its uri. The
        // service state is then copied over and the new playlist handed to the service.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.refresh();
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service index is -1 while it plays item X, and X sits at index
                    // 5 in the new list, so index 5 is applied. An index that is not valid for the
                    // new list is not applied.
                    if (currentIndex == -1 ||
                            !AudioItem.isSame(servicePlaylist.getItem(currentIndex),
                                    audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                            {
                                currentIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The player state is copied from the service so rows show playing or paused
                // correctly.
                newPlaylist.playerState = audioService.getState();
            }

            // Update the playlist on the service
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    // Local broadcast receivers
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {


        /**
         * Reacts to cache broadcasts. STATUS_CHANGE redraws the rows, and DELETED shows a toast
         * when the uri belongs to this playlist. LOADED for either cache file starts a new sync
         * and redraws. ERROR shows a non-empty message as a toast.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // Update adapter
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.zalvolor.ad3yarsaadgamidimp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null)
                {
                    playlist.indexOf(fromUri);
                }
            }
            else if ("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.broadcast.DELETED".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null)
                {
                    int trackIndex = playlist.indexOf(fromUri);
                    if (trackIndex != -1)
                    {
                        // Show the user that the file is gone
                        String message = getString(R.string.downloaded_file_deleted);
                        Toast.makeText(Podcast21308.this, message, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.broadcast.LOADED".equals(action))
            {
                final String fileName = intent.getStringExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FILENAME");
                if (fileName != null)
                {
                    // The files may finish loading after the sync started by the connection
                    // callback, so states are reconciled again once either file is in.
                    if (fileName.equals("audio_cache.dat") ||
                            fileName.equals("Podcast21308_cache.dat"))
                    {
                        // Sync the state with the service.
                        cacheSyncTask = new CacheSyncTask();
                        cacheSyncTask.execute();

                        // Update adapter
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            else if ("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.broadcast.ERROR".equals(action))
            {
                final String errorMessage = intent.getStringExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0)
                {
                    Toast.makeText(Podcast21308.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {


        /**
         * Everything is dropped unless the service plays this playlist. STATE_CHANGED redraws the
         * rows, and POSITION_CHANGED moves the seek bar and time label, with 0 when the extra is
         * missing. ERROR puts the message in the title view through setStatusText, so it also
         * survives recreation.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // If we're not playing this playlist, ignore.
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            // Handle it
            if ("com.zalvolor.ad3yarsaadgamidimp3.broadcast.STATE_CHANGED".equals(action))
            {

                // Update adapter
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.zalvolor.ad3yarsaadgamidimp3.broadcast.POSITION_CHANGED".equals(action))
            {
                // Update the seek bar
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    if (timeCurrentView == null)
                    {
                        timeCurrentView = findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null)
                    {
                        timeCurrentView.setText(FormatUtils.formatTime(seekPosition));
                    }
                }
            }
            else if ("com.zalvolor.ad3yarsaadgamidimp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if ("com.zalvolor.ad3yarsaadgamidimp3.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.zalvolor.ad3yarsaadgamidimp3.broadcast.ERROR".equals(action))
            {
                final String errorMessage = intent.getStringExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.zalvolor.ad3yarsaadgamidimp3.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.zalvolor.ad3yarsaadgamidimp3.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        /**
         * PLAYLIST_LOADED and PLAYLIST_EXPANDED adopt the manager's current playlist when it is
         * non-null, with repeat OFF and the previous shuffle mode. Each then syncs it with the
         * service, rebinds the adapter and refreshes the menu; a loaded playlist is also saved
         * back, and expansion stops the spinner. PLAYLIST_NOT_LOADED starts an expansion, and an
         * ERROR_EXPANDING status stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.zalvolor.ad3yarsaadgamidimp3.Podcast21308.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Check if the audio service is playing this playlist
                boolean playingThis = false;
                // Decided before the swap below, so it compares against the old playlist.
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with no playlist also counts, so an idle service receives this
                    // playlist.
                    playingThis = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
                }

                // Load the playlist
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the swap, so the old playlist's shuffle mode carries over to the new
                // one.
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist savedPlaylist = Podcast21308_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null)
                {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Update the adapter
                    refreshAdapter();

                    // Save the playlist with whatever state we have
                    savePlaylist();

                    // If we were playing this playlist,
                    // update the audio service with it.
                    if (playingThis)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // Refresh ActionBar
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.zalvolor.ad3yarsaadgamidimp3.Podcast21308.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Expand if the saved playlist was missing
                expandPlaylist();
            }
            else if ("com.zalvolor.ad3yarsaadgamidimp3.Podcast21308.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Check if the audio service is playing this playlist
                boolean playingThis = false;
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    playingThis = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
                }

                // Load expanded playlist
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist expandedPlaylist = Podcast21308_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Update the adapter
                    refreshAdapter();

                    // If we were playing the expanded playlist,
                    // update the audio service with it.
                    if (playingThis)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // Refresh ActionBar
                    supportInvalidateOptionsMenu();
                }

                // Stop the refresh action
                stopRefreshProgress();
            }
            else if ("com.zalvolor.ad3yarsaadgamidimp3.Podcast21308.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Ignore
            }
            else if ("com.zalvolor.ad3yarsaadgamidimp3.Podcast21308.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Handle it
                String statusString = intent.getStringExtra("com.zalvolor.ad3yarsaadgamidimp3.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // The status name must match an ExpandStatus constant; valueOf throws
                    // IllegalArgumentException for any other string.
                    ExpandStatus status = ExpandStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Checks in the background every playlist item the cache tracks. Pinned entries whose file is
     * missing become unavailable, and DOWNLOADED entries are marked available or reset to NONE
     * depending on whether the file exists. With the service known, QUEUED entries are downloaded
     * again when allowed, stale PLAYING or STREAMING entries become STOPPED, and the item the
     * service is on gets PAUSED, STREAMING or PLAYING from the live player. The result says
     * whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(Object... params)
        {
            // Sync the audio cache service with the playlist we're displaying.
            boolean updated = false;
            // Read once: onStop and onDestroy clear these fields on the UI thread meanwhile.
            final AudioCacheService audioCacheService = Podcast21308.this.audioCacheService;
            final AudioService audioService = Podcast21308.this.audioService;
            if (playlist != null && audioCacheService != null)
            {
                // Storage and download permission are read once per run rather than once per item.
                boolean storageReady = StorageUtils.isStorageAvailable();
                boolean allowedDownloads = StorageUtils.isDownloadAllowed();
                if (audioService != null)
                {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(
                            audioService.getPlaylist());
                    // When another playlist is playing, items are compared with AudioItem.empty()
                    // instead of the service's item.
                    AudioItem currentItem = (playingThisPlaylist) ?
                            audioService.getCurrentItem() : AudioItem.empty();

                    int numItems = playlist.size();
                    // isCancelled is checked for each item, so onStop's cancel ends the scan
                    // between items.
                    for (int i = 0; i < numItems && !isCancelled(); ++i)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.pinned)
                                {
                                    // Make sure the file is actually present
                                    boolean exists = (storageReady &&
                                            audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            (new File(audioCacheService.getFilePath(uri))).exists());
                                    // An entry counts as present only when storage is ready, a
                                    // file name is recorded and the file at getFilePath exists.
                                    // Example: with storage unmounted, every pinned entry is
                                    // marked unavailable.
                                    if (!exists)
                                    {
                                        // Reset to uncached
                                        audioCacheService.setAvailable(uri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Make sure the file is actually present
                                    boolean exists = (storageReady &&
                                            audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            (new File(audioCacheService.getFilePath(uri))).exists());
                                    if (exists)
                                    {
                                        // Reset to cached
                                        audioCacheService.setAvailable(uri, true);
                                    }
                                    else
                                    {
                                        // Reset to uncached
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    // Both outcomes count as a change, so the rows are redrawn.
                                    updated = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Interrupted downloads restart only when downloads are allowed,
                                // and only for remote items that are not live.
                                if (allowedDownloads && state == CacheItem.CacheState.QUEUED)
                                {
                                    // Restart an interrupted download
                                    if (item.isRemote() &&
                                            !item.type.isLive())
                                    {
                                        audioCacheService.downloadFile(item.uri, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!playingThisPlaylist || !isCurrentItem))
                                {
                                    // A PLAYING or STREAMING marker left on an item the service is
                                    // not on is reset to STOPPED.
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // A stopped player, neither playing nor paused, leaves the current
                            // item's marker as it is.
                            if (playingThisPlaylist && isCurrentItem)
                            {
                                if (!audioService.isPlaying())
                                {
                                    if (audioService.isPaused())
                                    {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                        updated = true;
                                    }
                                }
                                else if (audioService.isStreaming())
                                {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    updated = true;
                                }
                                else
                                {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the service only the file checks run, and player-related states are
                    // left as they are.
                    int numItems = playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); ++i)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.pinned)
                                {
                                    // Make sure the file is actually present
                                    boolean exists = (storageReady &&
                                            audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            (new File(audioCacheService.getFilePath(uri))).exists());
                                    if (!exists)
                                    {
                                        // Reset to uncached
                                        audioCacheService.setAvailable(uri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Make sure the file is actually present
                                    boolean exists = (storageReady &&
                                            audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            (new File(audioCacheService.getFilePath(uri))).exists());
                                    if (exists)
                                    {
                                        // Reset to cached
                                        audioCacheService.setAvailable(uri, true);
                                        updated = true;
                                    }
                                    else
                                    {
                                        // Reset to uncached
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
            }
            return updated;
        }

        @Override
        protected void onCancelled()
        {
        }

        /**
         * Runs on the UI thread after the scan; the rows are redrawn only when something changed
         * and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Boolean updated)
        {
            if (!isCancelled() && updated && recyclerView != null)
            {
                // Notify the adapter
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
