/*
 * Shows a podcast playlist in a RecyclerView and controls playback through a bound AudioService,
 * download and progress state through a bound AudioCacheService, and playlist loading, expansion
 * and saving through the Podcast21307_PlaylistManager service. onStart() binds both services and
 * registers four local broadcast receivers, and onStop() undoes each of these; the service
 * connections, receivers and CacheSyncTask feed changes back into the shared playlist field and
 * the adapter. The playlist is either built straight from resource arrays or, when it is
 * expandable, requested from the manager, and the result arrives as a PLAYLIST_LOADED or
 * PLAYLIST_EXPANDED broadcast. A per-row context menu puts the action in the group id and the
 * track index in the item id. Ringtone, notification and alarm requests pass through a
 * write-settings step and then a storage-permission step. Track details are fetched while a
 * progress dialog (id 3) is up and then shown in a details dialog (id 2).
 */
package com.zalvolor.ad3yarsaadgamidimp3;

import android.Manifest;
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
import android.content.res.AssetFileDescriptor;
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
import android.support.v7.app.AlertDialog;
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
 * Acts as the click listener for the transport buttons and as the row-click and context-menu
 * listener for its own PlaylistAdapter. The value 2 is used both as the PLAYER_TYPE intent extra
 * and as audioService.playerType whenever this screen hands the service a playlist.
 */
public class Podcast21307 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnContextMenuListener
{


    /**
     * Gates the download entries (groups 11 and 12) in onContextMenuCreated(). It is static, so
     * every instance of this activity shares the value.
     */
    private static boolean downloadEnabled = false;
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    /**
     * Wraps createPlayIntent() in a service PendingIntent created with flags 0. With those flags
     * the platform returns an existing PendingIntent whenever the request code and the intent's
     * action, class and data match, and extras do not count toward that match. If two downloads
     * for tracks 3 and 5 used the same request code, both would deliver track 3's extras. For that
     * reason onContextItemSelected() passes a fresh IdGenerator id for each download.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int startingIndex, String title, int requestCode) {
        Intent intent = createPlayIntent(context, playlist, startingIndex, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds the PLAY action for AudioService. TRACK_INDEX is the track to start with. PLAYLIST_ID
     * is added only for a non-null playlist, and TITLE only for a non-empty title. The
     * PlaylistManager action prefix and a PendingIntent that loads Podcast21307_playlist.json are
     * always attached.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int startingIndex, String title) {
        Intent intent = new Intent("com.zalvolor.ad3yarsaadgamidimp3.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.TRACK_INDEX", startingIndex);
        intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.PLAYER_TYPE", 2);
        if (null != playlist) {
            intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.PLAYLIST_MANAGER_PREFIX", Podcast21307_PlaylistManager.getActionPrefix());
        if (null != title && !title.isEmpty()) {
            intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.TITLE", title);
        }
        final Intent loadIntent = Podcast21307_PlaylistManager.buildLoadIntent(context, "Podcast21307_playlist.json");
        // A request code from IdGenerator.nextId() keeps this PendingIntent apart from earlier ones
        // built from the same load intent, as long as the codes differ.
        intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0));
        return intent;
    }

    /**
     * -1 means the colour is not resolved yet; onCreate() fills it from the theme. It feeds
     * ActivityUtils.getThemeName() for the fallback share text.
     */
    int themeColor = -1;

    private PlaylistHolder cacheSnapshot;
    /**
     * Restored from and saved to the instance bundle. isNewUri() compares against it to decide
     * whether live-stream metadata is fetched. It is volatile, so a write on any thread is visible
     * to other threads without locking.
     */
    volatile String lastFailedUri;
    private LocalBroadcastManager localBroadcastManager;
    private MenuItem refreshMenuItem;
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView trackTitleView;
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * The most recent cache/file reconciliation task. It is recreated on each cache service
     * connection, each audio service connection with a playlist, and each cache LOADED broadcast,
     * and it is cancelled in onStop().
     */
    private CacheSyncTask cacheSyncTask;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private View trackInfoView;
    private SetRingtoneReceiver setRingtoneReceiver;
    TrackInfoTask trackInfoTask;
    /**
     * The track whose details are being fetched for dialog 3. Non-null means a fetch is wanted or
     * running. It is parcelled into the saved state, so after a configuration change onCreate()
     * treats track info as requested.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The sound kind (1 ringtone, 2 notification, 3 alarm) and the track index, remembered while a
     * permission dialog or the system write-settings screen is up. -1 in either field means
     * nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackPosition = -1;
    /**
     * Re-read from PodcastPreferences in every onStart().
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Contents and scroll offset of the details dialog (id 2). They are kept in fields so that
     * onPrepareDialog() can refill the views and onSaveInstanceState() can carry them across a
     * configuration change.
     */
    int trackInfoScrollY;
    boolean trackInfoShowing;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Created lazily by setRepeatMode() and reused, so successive repeat changes update a single
     * toast instead of stacking new ones.
     */
    private Toast toast = null;
    private int toolbarColor;
    private int lastKnownPosition = -536870913;
    private int lastKnownDuration = -536870913;
    /**
     * Requested is set when bindService() is called, and Bound is set when the connection callback
     * arrives. onStart() skips binding if either is set, and onStop() unbinds if either is set, so
     * a bind whose connection never completed is still paired with one unbind.
     */
    private boolean audioServiceBindRequested = false;
    private boolean audioServiceBound = false;
    /**
     * True when the resource arrays describe a playlist the PlaylistManager must expand. It
     * decides between requesting a load and building from resources in onCreate(), and it drives
     * the save in onStop() and the reload in onRestart().
     */
    private boolean playlistExpandable;
    /**
     * Set when the refresh animation was requested before the refresh menu item existed.
     * onCreateOptionsMenu() starts the animation once it finds the item.
     */
    private boolean progressStartPending;
    private boolean configChanging;
    /**
     * Plays track 0 once both the service and the playlist are ready. autoPlayTrackIndex, read
     * from the AutoPlayTrack extra, takes precedence whenever it is 0 or more. Both are cleared
     * after use.
     */
    private boolean autoPlayOnLoad;
    /**
     * Keeps the refresh menu item. It is set to true only for expandable playlists.
     */
    private boolean refreshNeeded;
    private boolean cacheServiceBound;
    private boolean cacheServiceBindRequested;
    /**
     * These flags gate the context actions in groups 1 to 3 (ringtone, notification, alarm) and
     * group 4 (share) in onContextItemSelected(). shareEnabled also adds the share entry in
     * onContextMenuCreated().
     */
    private boolean ringtoneSetAllowed = false;
    private boolean notificationSetAllowed = false;
    private boolean alarmSetAllowed = false;
    private boolean shareEnabled = false;
    /**
     * Controls whether the toolbar share item is kept and shown as an always-visible action, or
     * removed.
     */
    private boolean shareMenuVisible = false;
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI thread
     * after the current callback returns.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Rotation of the default display, recorded at the end of onCreate(). It stays -1 if no
     * display was returned.
     */
    private int displayRotation = -1;
    private int autoPlayTrackIndex = -1;

    /**
     * Adopts the bound AudioService. An empty service queue receives this playlist. A queue for
     * the same playlist replaces this.playlist, so its current track can be highlighted. A queue
     * for a different playlist is left playing untouched. When both the playlist and the service
     * are present, the cache state is resynced and any pending auto-play runs here, because
     * playTrack() needs the service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        /**
         * Called when we're bound to the service
         * @param name the name of the component that connected (hopefully ours)
         * @param binder our service binder, from which we can get a reference to the Service
         */
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder. The service taken from its reference is checked
            // for null before the playlist is handed over.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioServiceBound = true;

            if (playlist != null && audioService != null) {
                final Playlist serviceQueue = audioService.getPlaylist();
                if (serviceQueue == null || serviceQueue.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setNotificationEnabled(true);
                } else {
                    if (playlist.isSamePlaylist(serviceQueue)) {
                        // The playlist might have its "current track" set, which will then let us highlight the row

                        playlist = serviceQueue;
                        audioService.playerType = 2;
                        audioService.setNotificationEnabled(true);

                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.setPlaylist(serviceQueue);
                        }
                    }
                }
                // Update which tracks are downloaded
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.execute();
                // An explicit index wins over autoPlayOnLoad. Both are cleared once used, so a
                // later reconnect, for example after onStop() and onStart(), does not start
                // playback again.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayOnLoad = false;
                } else if (autoPlayOnLoad) {
                    playTrack(0);
                    autoPlayOnLoad = false;
                }
            }
            // Rebuilds the menu, because goto_current_track is visible only when the service holds
            // this playlist and it has a current index.
            supportInvalidateOptionsMenu();
        }

        /**
         * Called when we're disconnected from the service
         * @param name the name of the component
         */
        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            audioServiceBound = false;
        }
    };

    /**
     * Hands the cache service to the adapter so rows can show download and progress state. It then
     * starts a CacheSyncTask to reconcile that state with the files on storage.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
    {
        /**
         * Called when we're bound to the service
         * @param name the name of the component that connected (hopefully ours)
         * @param binder our service binder, from which we can get a reference to the Service
         */
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            // The same load-then-select pair runs in onStart() when the service is already bound,
            // so the cache file choice is reapplied every time the screen returns.
            audioCacheService.loadFile("audio_cache.dat");
            audioCacheService.selectFile("Podcast21307_cache.dat");

            // Re-enables the service notification only when the service already holds this
            // playlist.
            if (null != audioService && null != playlist) {
                final Playlist serviceQueue = audioService.getPlaylist();
                if (playlist.isSamePlaylist(serviceQueue)) {
                    audioService.setNotificationEnabled(true);
                }
            }
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setHolder(audioCacheService);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }

        /**
         * Called when we're disconnected from the service
         * @param name the name of the component
         */
        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Drops every reference to the cache service, so rows stop reading from it until the
            // next connection.
            cacheServiceBound = false;
            cacheSnapshot = null;

            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setHolder(null);
            }
        }
    };

    /**
     * Each tick shows or hides the current-time label and then flips blinkVisible, so successive
     * ticks alternate. It does nothing until currentTimeView has been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run() {
            if (null != currentTimeView) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and the time label. It re-posts itself on the
     * seek bar every 1000 ms while the service reports playing, so the loop ends by itself when
     * playback pauses or stops. A position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        /**
         * Update our progress UI
         */
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                final int time = audioService.getPosition();
                if (time == -1) {
                    seekBar.setProgress(time);

                    if (null == currentTimeView) {
                        currentTimeView = findViewById(R.id.time_current);
                    }
                    if (null != currentTimeView) {
                        currentTimeView.setText("0:00");
                    }
                } else {
                    seekBar.setProgress(time);

                    if (null == currentTimeView) {
                        currentTimeView = findViewById(R.id.time_current);
                    }
                    if (null != currentTimeView) {
                        currentTimeView.setText(FormatUtils.formatTime(time));
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast21307_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    /**
     * Called when an activity we launched returns
     * @param requestCode the requestCode we passed in
     * @param resultCode the subactivity's exit code
     * @param data the data returned by the subactivity
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // 50 is the request code requestWriteSettingsThenSet() uses for the system write-settings
        // screen. If access is now granted, the remembered kind and track go on to the
        // storage-permission step; otherwise the pending request is dropped. Only
        // canWriteSettings() decides this, not resultCode.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackPosition != -1) {
                    setRingtoneWithPermission(pendingPermissionType, pendingTrackPosition);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handle main UI click interactions
     * @param v the view that was clicked
     */
    @Override
    public void onClick(final View v) {
        // Transport buttons. Play, pause and stop send actions to the service. Prev and next go to
        // the service only when it holds this playlist; otherwise they just move this playlist's
        // current index and redraw the rows. Shuffle and repeat change modes in place.
        if (null != v) {
            final int id = v.getId();

            if (id == R.id.play) {
                if (null != audioService) {
                    // Play always hands this playlist to the service first, so pressing it moves
                    // the service off any other playlist. The start index is this playlist's
                    // current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    final Intent intent = new Intent(audioService.getPlayAction(), null, Podcast21307.this, audioService.getClass());
                    intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.TRACK_INDEX", null != playlist ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.PLAYER_TYPE", 2);
                    startService(intent);

                }

            } else if (id == R.id.pause) {
                if (null != audioService) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, Podcast21307.this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.stop) {
                if (null != audioService) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, Podcast21307.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    final Intent intent = new Intent(audioService.getPrevAction(), null, Podcast21307.this, audioService.getClass());
                    startService(intent);
                } else if (null != playlist) {
                    // Not playing this playlist: just move the "current track" selector
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, Podcast21307.this, audioService.getClass());
                    startService(intent);
                } else if (null != playlist) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    // Not playing this playlist: just move the "current track" selector
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL, not only SHUFFLE, switches back to SEQUENTIAL.
                Playlist.ShuffleMode mode = getPlayOrder();
                final String shuffleText;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    shuffleText = getString(R.string.audio_shuffle_is_on);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    shuffleText = getString(R.string.audio_shuffle_is_off);
                }
                // While the service plays this playlist it holds this same instance.
                if (null != playlist) {
                    playlist.shuffleMode = mode;
                }
                Toast.makeText(this, shuffleText, Toast.LENGTH_SHORT).show();
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. With no playlist
                // the cycle starts from OFF, and setRepeatMode() still updates the service and the
                // stored preference.
                Playlist.RepeatMode repeatMode = null != playlist ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode,getString(R.string.repeating_all_songs));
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
    }

    /**
     * Called when an item on the context menu is selected
     * @param item the menu item selected
     * @return true if one of our items was selected, false otherwise
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        // Item ids are track indexes and group ids pick the action, matching the groups added in
        // onContextMenuCreated(). An id of -1 goes to the superclass.
        final int id = item.getItemId();
        if (id != -1) {
            final int groupId = item.getGroupId();
            // Group 6 asks for track details. The item is remembered and the progress dialog (id
            // 3) is shown; that dialog's onPrepareDialog() starts the fetch.
            if (groupId == 6) {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
            } else {
                switch (groupId) {
                case 1: {
                    // Groups 1 to 3 share one flow, and the group number is also the sound kind
                    // passed along. With write-settings access the storage-permission step runs at
                    // once. Otherwise the user is sent to the system screen first, and
                    // onActivityResult() resumes from there.
                    if (ringtoneSetAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, id);
                        } else {
                            requestWriteSettingsThenSet(1, id);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationSetAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, id);
                        } else {
                            requestWriteSettingsThenSet(2, id);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmSetAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, id);
                        } else {
                            requestWriteSettingsThenSet(3, id);
                        }
                    }
                    break;
                }
                case 4: {
                    // Shares the selected track as plain text from buildNowPlayingText(). If that
                    // text is empty, the theme name is used instead.
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String nowPlayingText = buildNowPlayingText(audioItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, ActivityUtils.getThemeName(this, themeColor));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // Groups 11 to 19 build an optional service intent, which is started once after
                // the switch. The cache actions call the bound cache service directly when there
                // is one, and fall back to an intent only when it is not bound.
                default: {
                    Intent intent = null;
                    switch (groupId) {
                    case 11: {
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                // Only remote, non-live items are downloaded; any other item is
                                // left alone.
                                if (audioItem.isRemote() && !audioItem.type.isLive()) {
                                    // A fresh id for each request keeps every pending play intent
                                    // distinct (see createPlayPendingIntent()). The wrapped intent
                                    // plays track index id when it is fired.
                                    final int notificationId = IdGenerator.nextId();
                                    final PendingIntent playPendingIntent = createPlayPendingIntent(this, playlist, id, audioItem.title, notificationId);
                                    if (null != playPendingIntent) {
                                        if (null != audioCacheService) {
                                            audioCacheService.downloadFile(audioItem.uri, false, true, playPendingIntent);
                                        } else {
                                            intent = new Intent("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FROM_URI", audioItem.uri);
                                            intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.AUTOPLAY", true);
                                            intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.AUTOPLAY_INTENT", playPendingIntent);
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case 12: {
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                if (audioItem.isRemote() && !audioItem.type.isLive()) {
                                    if (null != audioCacheService) {
                                        audioCacheService.downloadFile(audioItem.uri, false);
                                    } else {
                                        intent = new Intent("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.AUTOPLAY", false);
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case 13: {
                        // Cancel needs a bound cache service; there is no intent fallback for it.
                        if (playlist != null && null != audioCacheService) {
                            final AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                    }
                    // Stream (14) and play (15) both go through playTrack(), which resumes from
                    // the cached position.
                    case 14:
                    case 15: {
                        playTrack(id);
                        break;
                    }
                    case 16: {
                        // Pause and stop are sent only when the service holds this playlist and id
                        // is its current track, so a stale menu cannot pause or stop a different
                        // track.
                        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 2;
                            audioService.setNotificationEnabled(true);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        }
                        break;
                    }
                    case 17: {
                        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 2;
                            audioService.setNotificationEnabled(true);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        }
                        break;
                    }
                    case 18: {
                        // Rewinding the current track seeks the service to 0 and clears the stored
                        // progress. For any other track only the stored progress is cleared, so
                        // the next playTrack() starts at 0 instead of the old position. Without a
                        // cache service, a track that is not current is left untouched.
                        boolean dataSetChanged = false;
                        if (audioService != null && playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                                audioService.playerType = 2;
                                audioService.setNotificationEnabled(true);
                                audioService.seekTo(0);
                                if (null != audioCacheService) {
                                    final String audioUri = playlist.uriAt(id);
                                    audioCacheService.setProgress(audioUri, 0);
                                }
                                dataSetChanged = true;
                            } else if (null != audioCacheService) {
                                final String audioUri = playlist.uriAt(id);
                                audioCacheService.setProgress(audioUri, 0);
                                dataSetChanged = true;
                            }
                            if (dataSetChanged) {
                                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    }
                    case 19: {
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                if (null != audioCacheService) {
                                    audioCacheService.deleteCachedFile(audioItem.uri);
                                } else {
                                    intent = new Intent("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FROM_URI", audioItem.uri);
                                }
                            }
                        }
                        break;
                    }
                    // Unknown groups go to the superclass without starting any intent.
                    default:
                        return super.onContextItemSelected(item);
                    }
                    if (intent != null) {
                        startService(intent);
                    }
                }
                }
            }
            // Every group handled here returns true, including those where nothing happened
            // because a flag or service was missing.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Called when the activity is starting
     * @param savedInstanceState saved data from a previous invocation
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // We do this for the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast21307_activity_title);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ActivityUtils.getThemeColor(this);
        }

        // True if track info was showing or still being fetched
        boolean trackInfoRequested = false;
        // Restores the fields that onSaveInstanceState() writes, under the same keys. A restored
        // statusText is pushed into the title view straight away.
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoRequested = trackInfoShowing;
            lastFailedUri = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoRequested = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Read the startup intent for flags
        final Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack picks a track to play once the service connects or the adapter is
            // updated; -1 means none. autoPlayOnLoad is reset here, so only an explicit index from
            // the intent auto-plays.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayOnLoad = false;

        // If the PlaylistManager is already loading or expanding, no new request is sent here.
        // Otherwise an expandable playlist is requested from Podcast21307_playlist.json, and a
        // plain playlist is built straight from the four resource arrays.
        if (!Podcast21307_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast21307_track_types, R.array.Podcast21307_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The maximum age passed is one day (86,400,000 ms) normally, and 0 when track
                // info was showing or being fetched.
                requestPlaylistLoad(!trackInfoShowing && !trackInfoRequested ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Otherwise, load up the normal case.
                final Playlist.Builder builder = new Playlist.Builder(this);
                // expandPlaylist() uses the same id, so both paths name the same playlist.
                builder.id = "Podcast21307" + "/podcast_playlist_0";
                final Playlist.Builder resourceBuilder = builder.withResources(this, R.array.Podcast21307_track_files,
                        R.array.Podcast21307_track_titles,
                        R.array.Podcast21307_track_descriptions,
                        R.array.Podcast21307_track_types);
                resourceBuilder.type = Playlist.PlaylistType.MANUAL;
                resourceBuilder.shuffleMode = getPlayOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.itemClassName = "com.zalvolor.ad3yarsaadgamidimp3.Podcast21307_Episode";
                playlist = resourceBuilder.build();
                updateAdapter();
            }
        } else {
            // With saved state the flags were already restored above. Without it they are
            // recomputed, so the refresh item still appears.
            if (savedInstanceState == null) {
                // There's a load in progress and no saved state to restore the flags from
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast21307_track_types, R.array.Podcast21307_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Only an expansion shows the refresh animation; a plain load does not.
            if (Podcast21307_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout linearLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, linearLayout);

        final WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        final Display disp = wm.getDefaultDisplay();
        if (null != disp) {
            displayRotation = disp.getRotation();
        }
    }

    /**
     * Called to create a dialog managed by the activity
     * @param id the dialog ID, one of the ones we provide
     * @return the dialog object to be displayed
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Dialog 3 is the indeterminate progress dialog shown while details are fetched.
        // Cancelling it cancels the task and removes the dialog, so the next showDialog(3) builds
        // a fresh one. Dialog 2 shows the details; it is only inflated here, and onPrepareDialog()
        // fills it each time it is shown.
        switch (id) {
        case 3:
            final ProgressDialog pd = new ProgressDialog(this);
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(final DialogInterface dialog) {
                    if (null != trackInfoTask) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            dialog = pd;
            break;

        case 2:
        {
            final LayoutInflater factory = LayoutInflater.from(this);
            // The inflated view is kept in trackInfoView so onPrepareDialog() and
            // onSaveInstanceState() can reach its fields and scroll position.
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);

            final AlertDialog.Builder ab = new AlertDialog.Builder(this);
            ab.setTitle(R.string.track_info_dialog_title);
            ab.setView(trackInfoView);
            ab.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(final DialogInterface dialog, final int which) {
                    // Clearing trackInfoShowing on OK or cancel stops the dialog from being
                    // refilled or restored after a configuration change.
                    trackInfoShowing = false;
                }
            });
            ab.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(final DialogInterface dialog) {
                    trackInfoShowing = false;
                }
            });
            dialog = ab.create();
            break;
        }

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;

    }

    /**
     * Called to initialize the options menu for the activity
     * @param menu the menu
     * @return true if the menu should be displayed
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // Share is either promoted to an always-visible action with a fixed icon or removed
        // entirely.
        if (shareMenuVisible) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. Keeping the reference lets
        // startRefreshAnimation() expand it, and a start requested earlier is honoured now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Reloads the content ad into the same layout that onCreate() uses.
        final LinearLayout linearLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, linearLayout);
    }

    /**
     * Called when the activity is exiting altogether
     */
    @Override
    public void onDestroy() {
        // Cancels any running detail fetch and forgets the service reference. Unbinding is left to
        // onStop().
        if (null != trackInfoTask) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Called when a menu item is selected
     * @param item the menu item selected
     * @return true if it was one of ours and it got handled, false otherwise
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Each case either sets an intent, which is started once at the end, or acts directly.
        // handled stays true unless a case opts out, and unhandled ids go to the superclass.
        boolean handled = true;
        Intent intent = null;
        switch (item.getItemId()) {
        case R.id.preferences:
            intent = new Intent(this, PodcastPreferences.class);
            break;

        case R.id.goto_current_track:
            // Opens the episode screen for the current track only when the service holds this
            // playlist and it has a current index. This is the same test onPrepareOptionsMenu()
            // uses to show the item; otherwise a toast says there is no current track.
            if (null != playlist && null != audioService) {
                final boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                final int currentIndex = playlist.getCurrentIndex();
                if (isCurrentPlaylist && currentIndex != -1) {
                    intent = new Intent(this, Podcast21307_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentIndex);
                    // The playlist is set on the PlaylistManager before the episode screen starts,
                    // as in onItemClick().
                    Podcast21307_PlaylistManager.setCurrentPlaylist(playlist);
                }
            }
            if (null == intent) {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;

        case R.id.refresh:
            // Scroll and player state are saved first, so updateAdapter() can restore the position
            // when the expanded playlist arrives.
            saveScrollAndPlayerState();
            expandPlaylist();
            break;

        case R.id.share: {
            // When the service has a track, the text is the listening_to string for its title
            // followed by a space and the track URI. The title is skipped when it is empty or
            // equals the no_track string. Otherwise the playlist's current item is described, and
            // if everything is empty the theme name is used. For title X and URI a.mp3 the result
            // is the listening_to phrase for X, a space, then a.mp3.
            String nowPlayingStatus = "";
            if (null != audioService && audioService.hasTrack()) {
                String nowPlayingText = audioService.getTrackTitle();
                if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                    nowPlayingStatus = getString(R.string.listening_to, nowPlayingText);
                }
                final AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    if (nowPlayingStatus.length() > 0) {
                        nowPlayingStatus += " ";
                    }
                    nowPlayingStatus += currentItem.uri;
                }
            } else if (null != playlist && playlist.getCurrentIndex() != -1) {
                final AudioItem currentItem = playlist.getCurrentItem();
                nowPlayingStatus = buildNowPlayingText(currentItem);
            }
            if (nowPlayingStatus.length() == 0) {
                nowPlayingStatus = getString(R.string.listening_to, ActivityUtils.getThemeName(this, themeColor));
            }
            intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", nowPlayingStatus);
            break;
        }

        case R.id.stop:
            if (null != audioService) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;

        // Repeat items need a playlist; without one they go to the superclass. Passing a null text
        // means no toast is shown for menu changes.
        case R.id.repeat_mode_off:
            if (null != playlist) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_single:
            if (null != playlist) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_all:
            if (null != playlist) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
            break;

        // Shuffle menu items are not handled here and go to the superclass.
        case R.id.shuffle_mode_off:
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            handled = false;
            break;

        default:
            handled = false;
        }

        if (null != intent) {
            startActivity(intent);
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position, player state and current track every time the screen loses
        // the foreground.
        saveScrollAndPlayerState();

        configChanging = false;
    }

    /**
     * Called before displaying dialog
     * @param id the dialog ID
     * @param dialog the dialog to prepare
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // For dialog 2, each optional field (artist, album, year, server status, description)
        // shows its heading, divider and text only when it is non-empty, and hides all three
        // otherwise. The title always shows, with a placeholder string when empty. For dialog 3,
        // this method starts the detail fetch.
        if (id == 2) {
            // Nothing is filled unless trackInfoShowing is set, which showTrackInfo() does just
            // before calling showDialog(2).
            if (trackInfoShowing && null != trackInfoView) {
                TextView tv = trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                tv = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                tv = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                tv = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                tv = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text has been laid out;
                        // scrolling before layout would have no content height to move through.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            if (pendingTrackInfoItem != null) {
                final AudioItem audioItem = pendingTrackInfoItem;
                // Live streams fetch server metadata. A URI that is null or equal to lastFailedUri
                // skips the fetch and shows the dialog with empty metadata.
                if (audioItem.type.isLive()) {
                    if (!isNewUri(audioItem.uri)) {
                        showTrackInfo(audioItem, Download.empty());
                    } else {
                        final MetadataCallback callback = new MetadataCallback(this, audioItem);
                        final MetadataTask task = new MetadataTask(callback);
                        trackInfoTask = task;

                        task.execute(new String[]{audioItem.uri});
                    }
                } else {

                    // Non-live items use AssetTask on a file descriptor for bundled assets, or
                    // StreamTask on the URI otherwise.
                    final StreamCallback callback = new StreamCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        final AssetTask task = new AssetTask(callback);
                        trackInfoTask = task;

                        boolean thrown = false;
                        try {
                            // The asset path is the item URI, prefixed with the playlist folder
                            // when one is set. For example, folder audio and URI ep1.mp3 open
                            // audio/ep1.mp3.
                            String fileName = audioItem.uri;

                            // Prepend the playlist's folder, if one is set
                            final String directory = playlist.folder;
                            if (directory != null && !"".equals(directory)) {
                                fileName = directory + '/' + fileName;
                            }

                            final AssetFileDescriptor afd = getAssets().openFd(fileName);

                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (final IOException ioe) {
                            thrown = true;
                            ioe.printStackTrace();
                        }
                        // If the open fails, the fetch state is cleared and a fallback is posted,
                        // so it runs after this dialog preparation finishes rather than inside it.
                        if (thrown) {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (mainHandler != null) {
                                // Handle it after this method returns
                                mainHandler.post(new TrackInfoFallback(this, audioItem));
                            }
                            return;
                        }
                    } else {
                        final StreamTask task = new StreamTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // With no item to fetch, the dialog is dismissed by a runnable that runs after
                // this method returns.
                if (mainHandler != null) {
                    mainHandler.post(new DismissTrackInfoRunnable(this));
                }
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        // Shows goto_current_track only while the service holds this playlist and it has a current
        // index. The supportInvalidateOptionsMenu() calls elsewhere make this check run again.
        final MenuItem item = menu.findItem(R.id.goto_current_track);
        if (null != item) {
            boolean enable = false;
            if (null != playlist && null != audioService) {
                final boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                final int currentIndex = playlist.getCurrentIndex();
                if (isCurrentPlaylist && currentIndex != -1) {
                    enable = true;
                }
            }
            item.setVisible(enable);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called with the result of a request for permissions the user controls
     * @param requestCode the request code we passed in
     * @param permissions the list of permissions
     * @param grantResults user allows or deny
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults)
    {
        // Request codes 1, 2 and 3 are the sound kinds used by setRingtoneWithPermission(). On a
        // grant, the remembered track is set as ringtone, notification or alarm. The pending
        // fields are cleared afterwards in every case, including denial and unrelated codes.
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionType = -1;
        pendingTrackPosition = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // When returning to an expandable playlist, ads are resumed. An EXPANDED status runs the
        // expansion again, and a SAVED status requests a load from file with a one-day maximum
        // age; any other status does nothing.
        if (playlistExpandable) {
            AdLoader.resume();
            final ExpandStatus status = Podcast21307_PlaylistManager.readStatus(this);
            if (status == ExpandStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == ExpandStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Called when restoring the state of the activity after an orientation change
     * @param savedInstanceState the passed-in saved instance state
     */
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called to store the state of the activity before an orientation change
     * @param bundle the bundle to put the saved state in
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Keys match those read in onCreate(). The dialog's scroll offset is read from the view
        // only while the dialog is showing; otherwise no TrackInfoScrollY entry is written, and
        // onCreate() falls back to 0.
        if (null != pendingTrackInfoItem) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", lastFailedUri);

        bundle.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && null != trackInfoView) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressStartPending);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Called when the activity begins, before it comes into view.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        // Bind to the audio service so we can access its internals
        if (!audioServiceBound && !audioServiceBindRequested) {
            // BIND_AUTO_CREATE creates AudioService if needed, and the connection callback
            // completes the setup.
            audioServiceBindRequested = true;
            final Intent intent = new Intent("com.zalvolor.ad3yarsaadgamidimp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheServiceBindRequested) {
            cacheServiceBindRequested = true;

            // The cache service is both started and bound, so it keeps running after onStop()
            // unbinds it. BIND_IMPORTANT raises its priority while it is bound.
            final Intent intent = new Intent("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheServiceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);

        } else {
            // When the service is already bound, no connection callback will come, so the cache
            // file selection is reapplied here.
            if (cacheServiceBound && null != audioCacheService) {
                audioCacheService.loadFile("audio_cache.dat");
                audioCacheService.selectFile("Podcast21307_cache.dat");
            }
        }

        // Each receiver is registered only when its field is null, and onStop() unregisters it and
        // sets the field back to null, so each onStart()/onStop() pair registers once.
        if (null == audioCacheReceiver) {
            final IntentFilter intentFilter = new IntentFilter("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.broadcast.DOWNLOADED");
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

        // Set up a receiver that tells us when things happen in the AudioService
        if (null == audioServiceReceiver) {
            final IntentFilter intentFilter = new IntentFilter("com.zalvolor.ad3yarsaadgamidimp3.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.zalvolor.ad3yarsaadgamidimp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.zalvolor.ad3yarsaadgamidimp3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.zalvolor.ad3yarsaadgamidimp3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.zalvolor.ad3yarsaadgamidimp3.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (null == setRingtoneReceiver) {
            final IntentFilter intentFilter = new IntentFilter("com.zalvolor.ad3yarsaadgamidimp3.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.zalvolor.ad3yarsaadgamidimp3.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        // Set up to listen to PlaylistManager actions
        if (null == playlistManagerReceiver) {
            final IntentFilter intentFilter = new IntentFilter("com.zalvolor.ad3yarsaadgamidimp3.Podcast21307.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.zalvolor.ad3yarsaadgamidimp3.Podcast21307.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.zalvolor.ad3yarsaadgamidimp3.Podcast21307.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.zalvolor.ad3yarsaadgamidimp3.Podcast21307.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.zalvolor.ad3yarsaadgamidimp3.Podcast21307.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

    }

    /**
     * Called when the activity goes away
     */
    @Override
    public void onStop() {
        super.onStop();

        // If we should save, but it isn't happening, do it here
        if (playlistExpandable && !Podcast21307_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelled before the services go away, because the task reads both service fields.
        if (null != cacheSyncTask) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds whenever a bind was requested, matching the bindService() call in onStart() or
        // playTrack().
        if (audioServiceBound || audioServiceBindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBindRequested = false;
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (null != adapter) {
            adapter.setHolder(null);
        }

        // The save is requested while audioCacheService is still set; the field is cleared only
        // after unbinding below.
        AudioCacheService.requestSave(this, audioCacheService);
        if (cacheServiceBound || cacheServiceBindRequested) {
            unbindService(audioCacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBindRequested = false;
            audioCacheService = null;
        }
        if (null != audioCacheReceiver) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (null != audioServiceReceiver) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (null != setRingtoneReceiver) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // View references are dropped here and looked up again on demand.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(final int color, final int swatchIndex) {
        // A colour of -1 is ignored, which keeps the previous toolbar colour.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Save the current scroll position and player state
     */
    private void saveScrollAndPlayerState() {
        // Stores the first fully visible row under listIndex, using 0 when no row is fully visible
        // because the layout manager then returns -1. It also stores the playlist's player state
        // name and current track in this activity's private preferences. commit() writes
        // synchronously, and restoreScrollPosition() reads listIndex back.
        if (null != layoutManager) {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == -1) {
                first = 0;
            }
            final SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (null != sharedPreferences) {
                final SharedPreferences.Editor editor = sharedPreferences.edit();
                if (null != editor) {
                    editor.putInt("listIndex", first);

                    if (null != playlist) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }



    /**
     * Set the main layout
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    // These next methods are for loading the playlist from the file system
    // and saving it, then restoring the most recent in-memory representation.
    //   requestPlaylistLoad()
    //   expandPlaylist()
    //   updateAdapter()
    //   savePlaylist()

    /**
     * Get the play order to use
     * @return the play order value
     */
    private Playlist.ShuffleMode getPlayOrder() {
        // The shuffle mode comes from the playlist, then the service, then SEQUENTIAL when neither
        // exists. Callers that swap in a new playlist read this before replacing the field, so the
        // old playlist's mode carries over.
        Playlist.ShuffleMode shuffleMode;
        if (null != playlist) {
            shuffleMode = playlist.shuffleMode;
        } else if (null != audioService) {
            shuffleMode = audioService.getShuffleMode();
        } else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service is set and holds a playlist that isSamePlaylist() matches
        // with this one.
        return null != audioService && null != playlist && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * True for a non-null value that differs from lastFailedUri. Null always gives false.
     */
    boolean isNewUri(final String uri) {
        return uri != null && !uri.equals(lastFailedUri);
    }

    /**
     * Set the current repeat mode
     * @param repeatMode the repeat mode to set
     * @param toastText text to show, or null for none
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastText) {
        // Applies the mode to the service and the playlist, then writes its name to the preference
        // file named after SoundBoardActivity rather than to this activity's own preferences. A
        // null or empty text shows no toast, which keeps the options-menu path silent.
        if (null != audioService) {
            audioService.setRepeatMode(repeatMode);
        }
        if (null != playlist) {
            playlist.repeatMode = repeatMode;
        }
        final SharedPreferences sp = getSharedPreferences("com.zalvolor.ad3yarsaadgamidimp3.SoundBoardActivity", MODE_PRIVATE);
        if (null != sp) {
            final SharedPreferences.Editor spe = sp.edit();
            if (null != spe) {
                spe.putString("REPEAT_MODE", repeatMode.name()); // Persist across restarts
                spe.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != toast) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Set a track as the ringtone, but only if we have permission to write to external storage
     * @param whichKind either to set the alarm or notification instead of the ringtone
     * @param arrayIndex the index of the track in the array
     */
    private void setRingtoneWithPermission(final int whichKind, final int arrayIndex)
    {
        // This is the second permission step, after write-settings access. The kind and track are
        // remembered first so onRequestPermissionsResult() can finish the job. Without storage
        // permission, it explains first when the platform says a rationale should be shown, or
        // requests directly, using the kind (1, 2 or 3) as the request code. With permission, the
        // sound is set at once and the pending pair cleared.
        pendingPermissionType = whichKind;
        pendingTrackPosition = arrayIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialogInterface, final int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is read from pendingPermissionType at click
                                    // time; it holds the same kind stored above.
                                    ActivityCompat.requestPermissions(Podcast21307.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionType = -1;
                                    pendingTrackPosition = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackPosition = -1;
                            }
                        });
            } else {

                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, whichKind);

            }
        } else {

            // Kinds outside 1 to 3 set nothing but still clear the pending pair.
            switch (whichKind) {
            case 1:
                setAsSound(arrayIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsSound(arrayIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsSound(arrayIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingPermissionType = -1;
            pendingTrackPosition = -1;
        }

    }

    private void requestPlaylistLoad(final long expiredMillis)
    {
        // Asks the PlaylistManager to load Podcast21307_playlist.json, with the age limit in
        // milliseconds. PlaylistManagerReceiver handles PLAYLIST_LOADED, and handles
        // PLAYLIST_NOT_LOADED by expanding from resources instead.
        final Intent intent = new Intent("com.zalvolor.ad3yarsaadgamidimp3.Podcast21307.PlaylistManager.action.LOAD", null, this, Podcast21307_PlaylistManager.class);
        intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.PlaylistManager.extra.FILENAME", "Podcast21307_playlist.json");
        intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.PlaylistManager.extra.MAX_AGE_MILLISECS", expiredMillis);
        startService(intent);
    }

    /**
     * Display the metadata info dialog
     * @param audioItem the audio item we got the info for
     * @param download the retrieved metadata, or the empty Download to indicate error
     */
    void showTrackInfo(final AudioItem audioItem, final Download download) {
        // Clears the fetch state at once, then on the main thread replaces the progress dialog
        // with dialog 2. Artist, album and year are always blanked and the scroll offset reset, so
        // nothing from a previously shown track carries over.
        pendingTrackInfoItem = null;
        trackInfoTask = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                // Handler: Make changes to UI asynchronously in main thread
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcast = null;

                    // The empty Download is compared by identity. It stands for a failed or
                    // skipped fetch, and only the title is shown then.
                    if (download != null && download != Download.empty()) {
                        // With real metadata, the server-status block lists online state, current
                        // and unique listeners, peak, maximum and bitrate, one per line.
                        final String nl = System.getProperty("line.separator");

                        // For title T and description D the result is T, two line separators, then
                        // D. An empty description leaves just T.
                        trackInfoTitle = (download.getDescription().length() > 0) ? (audioItem.title + nl + nl + download.getDescription()) : audioItem.title;
                        shoutcast = getString(download.online != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline)
                                + nl + getString(R.string.metadata_current_listeners, download.currentListeners, download.uniqueListeners)
                                + nl + getString(R.string.metadata_peak_listeners, download.peakListeners)
                                + nl + getString(R.string.metadata_max_listeners, download.maxListeners)
                                + nl + getString(R.string.metadata_bitrate, download.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = "";
                    if (shoutcast != null) {
                        trackInfoShoutcast = shoutcast;
                    }
                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;

                    trackInfoShowing = true;
                    showDialog(2);

                }});
        }
    }

    /**
     * Show a dialog explaining why a permission is needed.
     * @param message the message to show
     * @param okListener button listener
     * @param cancelListener cancel listener
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener okListener, final DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share okListener, which tells them apart by its which argument. Back or an
        // outside touch goes to cancelListener instead.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_ok, okListener)
                .setNegativeButton(R.string.dialog_cancel, okListener)
                .setOnCancelListener(cancelListener);
        final Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Build the "listening to" text for an item
     * @return the text to share
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        // A titled item becomes its title, then an optional parenthesised part joining artist,
        // album and a short date with commas, then a space and the URI. For example, title Intro,
        // artist Band, album Live, no date and URI a.mp3 give "Intro (Band, Live) a.mp3". An
        // untitled item uses its URI alone, and a null item gives an empty string. The result is
        // then wrapped in the listening_to resource.
        String audioTitle = "";

        if (audioItem != null) {
            if (null != audioItem.title && audioItem.title.length() > 0) {
                audioTitle = audioItem.title;

                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String recordedDate = audioItem.pubDate;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasRecordedDate = recordedDate != null && recordedDate.length() > 0;

                if (hasArtist || hasAlbum || hasRecordedDate) {
                    audioTitle += " (";
                    String descr;
                    if (hasArtist) {
                        audioTitle += artist;
                        if (hasAlbum) {
                            audioTitle += ", " + album;
                        }
                        if (hasRecordedDate) {
                            // pubDate is parsed by DateParser and formatted by DateUtils as a date
                            // only, with abbreviated names.
                            final Date date = DateParser.parse(recordedDate);
                            descr = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            audioTitle += ", " + descr;
                        }
                    } else if (hasAlbum) {
                        audioTitle += album;
                        if (hasRecordedDate) {
                            final Date date = DateParser.parse(recordedDate);
                            descr = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            audioTitle += ", " + descr;
                        }
                    } else {
                        if (hasRecordedDate) {
                            final Date date = DateParser.parse(recordedDate);
                            descr = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            audioTitle += descr;
                        }
                    }
                    audioTitle += ")";
                }
                if (audioTitle.length() > 0)  {
                    audioTitle += " ";
                }
                audioTitle += audioItem.uri;
            } else if (null != audioItem.uri && audioItem.uri.length() > 0) {
                audioTitle = audioItem.uri;    // Better than nothing!
            }
        }
        return getString(R.string.listening_to, audioTitle);
    }

    /**
     * Set the specified track position as the ringtone
     * @param arrayIndex the index of the track in the tracks array
     */
    private void setAsSound(final int arrayIndex, final int ringtoneType) {
        // Checks, in order, that external storage is mounted, a playlist exists, the index is
        // valid, the item is not a live stream and, for ringtones only, that the device has phone
        // service. The first failing check shows a matching toast. When all pass,
        // SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
        if (isExternalStorageMounted()) {
            if (null != playlist) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(arrayIndex)) {
                    audioItem = playlist.getItem(arrayIndex);
                }
                if (null != audioItem) {
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneServiceAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Get some printable text about what kind of sound we're working with
     * @param kind the sound kind
     * @return printable text
     */
    private String getSoundTypeName(final int kind)
    {
        // Only the three RingtoneManager types used by setAsSound() are accepted; any other value
        // throws IllegalArgumentException.
        int id = -1;
        switch (kind) {
        case RingtoneManager.TYPE_RINGTONE:
            id = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            id = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            id = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + kind);
        }
        return getString(id);
    }

    private static boolean isExternalStorageMounted()
    {
        // Counts only fully mounted storage; read-only media report a different state and fail the
        // check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startRefreshAnimation()
    {
        // If the refresh menu item itself isn't current, let it know to do it at the right time
        if (null != refreshMenuItem) {
            // Expanding the refresh item's action view is the refresh animation. The pending flag
            // is cleared because the request has now been honoured.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    private void stopRefreshAnimation()
    {
        // The pending flag is cleared even without a menu item, so a later onCreateOptionsMenu()
        // does not start an animation that was already stopped.
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    // Sends an intent to the PlaylistManager service to save our current playlist
    private void savePlaylist()
    {
        // The intent carries only the file name. The playlist itself is handed over through
        // setCurrentPlaylist() just before the service is started.
        final Intent intent = new Intent("com.zalvolor.ad3yarsaadgamidimp3.Podcast21307.PlaylistManager.action.SAVE",
                null, this, Podcast21307_PlaylistManager.class);
        intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.PlaylistManager.extra.FILENAME", "Podcast21307_playlist.json");

        Podcast21307_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Called from the PlaylistAdapter if a list row got clicked
     * @param position the position of the row that got selected
     */
    @Override
    public final void onItemClick(final int position) {
        // Negative positions are ignored. The episode screen gets the index in TRACK_INDEX, the
        // playlist is published with setCurrentPlaylist() first, and the launch goes through
        // AdLoader.showInterstitial() with the intent wrapped.
        if (position >= 0) {
            final Intent intent = new Intent(this, Podcast21307_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);

            Podcast21307_PlaylistManager.setCurrentPlaylist(playlist);

            final IntentWrapper intentWrapper = new IntentWrapper(this, intent);
            AdLoader.showInterstitial(this, intentWrapper);
        }
    }

    /**
     * Build the context menu items for the specified track
     * @param menu the menu we're adding to
     * @param id the track position
     */
    @Override
    public final void onContextMenuCreated(final ContextMenu menu, final int id) {
        // Invalid indexes get no menu at all. The group ids added here are the ones dispatched in
        // onContextItemSelected(), and each item id is the track index. Apart from share, every
        // entry needs a bound cache service.
        if (null != playlist && playlist.isValidIndex(id)) {
            final AudioItem audioItem = playlist.getItem(id);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);    // header title
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);    // header title
            }

            if (null != audioCacheService) {
                boolean mayDownload = true;

                // Remote items that aren't downloaded yet can be downloaded or streamed
                if (null != audioItem && audioItem.isRemote() && !audioItem.isLocalFile() && !audioCacheService.isDownloaded(audioItem.uri)) {
                    // Example with downloadEnabled off: a remote, not-downloaded item that is not
                    // current, with status NONE and no saved progress, gets only Stream (14), plus
                    // Share when shareEnabled is set.
                    if (downloadEnabled) {
                        mayDownload = shouldEnableDownload(audioItem.uri);
                        if (mayDownload) {
                            final CacheItem.CacheState state = audioCacheService.getStatus(audioItem.uri);
                            // Download-and-play is hidden while the item is already streaming;
                            // plain download is still offered.
                            if (state != CacheItem.CacheState.STREAMING) {
                                menu.add(11, id, Menu.NONE, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, id, Menu.NONE, R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel is offered only while a download is running, whatever downloadEnabled
                    // says.
                    if (audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, id, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    }

                    final boolean mayStream = shouldEnableStream(audioItem.uri);
                    if (mayStream) {
                        menu.add(14, id, Menu.NONE, R.string.audio_context_menu_stream);
                    }

                    final boolean isCurrentTrack = null != audioService && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);

                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(16, id, Menu.NONE, R.string.audio_context_menu_pause);
                    }
                    // For the current track, rewind depends on the service's live position; for
                    // other tracks it depends on the progress stored in the cache.
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, id, Menu.NONE, R.string.audio_context_menu_stop);
                        if (null != audioService && audioService.getPosition() > 0 ) {
                            menu.add(18, id, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (audioCacheService.getProgress(audioItem.uri) > 0) {
                            menu.add(18, id, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    // Downloaded, local or non-remote items rely on the playlist's playerState,
                    // which syncServicePlaylist() copies from the service. Play is shown unless
                    // this track is currently playing, Pause while it is playing or preparing, and
                    // Stop unless it is stopped.
                    final boolean isCurrentTrack = null != audioService && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                    final AudioService.PlayerState playerState = playlist.playerState;
                    if (!isCurrentTrack || playerState != AudioService.PlayerState.Playing) {
                        menu.add(15, id, Menu.NONE, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        if (playerState == AudioService.PlayerState.Playing || playerState == AudioService.PlayerState.Preparing) {
                            menu.add(16, id, Menu.NONE, R.string.audio_context_menu_pause);
                        }
                        if (playerState != AudioService.PlayerState.Stopped) {
                            menu.add(17, id, Menu.NONE, R.string.audio_context_menu_stop);
                        }
                        if (null != audioService && audioService.getPosition() > 0) {
                            menu.add(18, id, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (audioCacheService.getProgress(audioItem.uri) > 0) {
                            menu.add(18, id, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete appears only for items the cache reports as downloaded.
                    if (null != audioItem && audioCacheService.isDownloaded(audioItem.uri)) {
                        menu.add(19, id, Menu.NONE, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                menu.add(4, id, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Give the audio service the new playlist, keeping its current track where possible
     * @param newPlaylist the playlist that was just loaded or expanded
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Moves the service onto a freshly loaded playlist without losing its place. If the
        // service queue already equals this.playlist, the index step is skipped. If the queue is a
        // different playlist, the method returns and the service is not touched. With no queue at
        // all, the new playlist is handed over directly.
        if (null != audioService && null != newPlaylist) {
            final Playlist serviceQueue = audioService.getPlaylist();
            if (null != serviceQueue) {
                Playlist.refresh();
                if (!serviceQueue.isEqualTo(playlist)) {
                    if (!serviceQueue.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Preserve the current track
                    int trackIndex = serviceQueue.getCurrentIndex();
                    // Example: the queue's current index is 4, but its item there is no longer the
                    // one playing. The playing item is searched for in the new list, first by item
                    // and then by URI; if it is found at 6, index 6 is set. If neither search
                    // finds it, -1 is kept and is applied only if isValidIndex() accepts it.
                    if (trackIndex == -1 || !AudioItem.isSame(serviceQueue.getItem(trackIndex), audioService.getCurrentItem())) {
                        final AudioItem currentTrack = audioService.getCurrentItem();
                        trackIndex = -1;
                        if (currentTrack != null) {
                            trackIndex = newPlaylist.indexOf(currentTrack);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOf(currentTrack.uri);
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes the service's player state, which onContextMenuCreated() then
                // reads.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Adopts the manager's results. LOADED and EXPANDED both take the manager's current playlist
     * with repeat OFF and the previous shuffle mode, sync it into the service and adapter, and
     * refresh the menu. NOT_LOADED falls back to expanding from resources, and an ERROR_EXPANDING
     * status stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.zalvolor.ad3yarsaadgamidimp3.Podcast21307.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service with the old
                // playlist. A service with no playlist counts as playing this one.
                final boolean playingThis = null != audioService && (null == audioService.getPlaylist() || audioService.getPlaylist().isSamePlaylist(Podcast21307.this.playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlayOrder();

                final Playlist savedPlaylist = Podcast21307_PlaylistManager.getCurrentPlaylist();
                if (null != savedPlaylist) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    // Keep it current
                    Podcast21307.this.updateAdapter();

                    Podcast21307.this.savePlaylist();
                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    Podcast21307.this.supportInvalidateOptionsMenu();
                }

            } else if ("com.zalvolor.ad3yarsaadgamidimp3.Podcast21307.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Podcast21307.this.expandPlaylist();

            } else if ("com.zalvolor.ad3yarsaadgamidimp3.Podcast21307.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                final boolean playingThis = null != audioService && (null == audioService.getPlaylist() || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlayOrder();

                final Playlist expandedPlaylist = Podcast21307_PlaylistManager.getCurrentPlaylist();
                if (null != expandedPlaylist) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // No savePlaylist() call follows, because expandPlaylist() already sends
                    // SAVE_AFTER_EXPANDING as true.
                    syncServicePlaylist(playlist);
                    // Keep it current
                    updateAdapter();

                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The animation stops even when the manager returned no playlist.
                stopRefreshAnimation();

            } else if ("com.zalvolor.ad3yarsaadgamidimp3.Podcast21307.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.zalvolor.ad3yarsaadgamidimp3.Podcast21307.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusString = intent.getStringExtra("com.zalvolor.ad3yarsaadgamidimp3.PlaylistManager.extra.STATUS");
                if (null != statusString) {
                    // valueOf throws IllegalArgumentException for a status name that is not an
                    // ExpandStatus constant.
                    final ExpandStatus status = ExpandStatus.valueOf(statusString);

                    switch (status) {
                    case ERROR_EXPANDING:
                        Podcast21307.this.stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Called when the system / other components send out a broadcast we're listening for
         * @param context the application context
         * @param intent the intent to process
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.zalvolor.ad3yarsaadgamidimp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.zalvolor.ad3yarsaadgamidimp3.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * STATUS_CHANGE redraws the rows. DELETED shows a toast when the file belonged to this
     * playlist, and ERROR shows a non-empty message. LOADED for either cache file reruns the
     * reconciliation and redraws.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if ("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.zalvolor.ad3yarsaadgamidimp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String audioUri = intent.getStringExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FROM_URI");
                if (audioUri != null && audioUri.length() > 0 && null != Podcast21307.this.playlist) {
                    Podcast21307.this.playlist.indexOf(audioUri);
                }
            }

            else if ("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.broadcast.DELETED".equals(action)) {
                final String audioUri = intent.getStringExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FROM_URI");
                if (audioUri != null && audioUri.length() > 0) {
                    final Playlist playlist = Podcast21307.this.playlist;
                    if (playlist != null && playlist.indexOf(audioUri) != -1) {
                        Toast.makeText(Podcast21307.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }

            else if ("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FILENAME");
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast21307_cache.dat"))) {
                    // The cache contents are now known, but we still need to find out if the files actually exist
                    cacheSyncTask = new CacheSyncTask();
                    cacheSyncTask.execute();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            else if ("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.broadcast.CANCELLED".equals(action)) {
            }

            else if ("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast21307.this, message, Toast.LENGTH_LONG).show();
                }
            }

        }
    }

    /**
     * Every service broadcast is ignored unless the service holds this playlist, so another
     * playlist's progress or errors never reach this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!Podcast21307.this.isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.zalvolor.ad3yarsaadgamidimp3.broadcast.STATE_CHANGED".equals(action)) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.zalvolor.ad3yarsaadgamidimp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0. Updates stop once onStop() sets seekBar
                    // to null.
                    final int position = intent.getIntExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (null == currentTimeView) {
                        currentTimeView = findViewById(R.id.time_current);
                    }
                    if (null != currentTimeView) {
                        currentTimeView.setText(FormatUtils.formatTime(position));
                    }
                }

            } else if ("com.zalvolor.ad3yarsaadgamidimp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.zalvolor.ad3yarsaadgamidimp3.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.zalvolor.ad3yarsaadgamidimp3.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.ERROR_MESSAGE");
                if (null != errorMessage) {
                    // The error text replaces the title and is kept in statusText, so it survives
                    // a configuration change.
                    Podcast21307.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    private boolean canWriteSettings()
    {
        // Write-settings access is a runtime grant only from API 23 (M); earlier releases always
        // return true.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    private boolean isPhoneServiceAvailable() {
        boolean result = false;

        // A device reporting PHONE_TYPE_NONE has no phone service, and setAsSound() then refuses
        // ringtones.
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Check that this is a phone
        if (null == tm || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            result = true;
        }
        return result;
    }

    private void requestWriteSettingsThenSet(final int whichKind, final int arrayIndex)
    {
        // This is the first step of setting a sound without write-settings access. After an
        // explanation, it opens the system write-settings screen for this package with request
        // code 50, and onActivityResult() picks up the remembered kind and track. The negative
        // button or back drops them.
        pendingPermissionType = whichKind;
        pendingTrackPosition = arrayIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialogInterface, final int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.zalvolor.ad3yarsaadgamidimp3"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackPosition = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingTrackPosition = -1;
                }
            });
    }

    /**
     * Reconciles the cache service's records with storage and playback off the main thread.
     * Tracked items marked pinned or downloaded have their files checked, queued items restart
     * downloading when allowed, and play states are aligned with what the service is doing. It
     * returns whether anything changed, and onPostExecute() redraws the rows only in that case.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object>
    {
        public CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(final Object[] args)
        {
            boolean changeNeedsRefresh = false;
            // Read once: onStop() and onDestroy() clear these fields on the main thread meanwhile.
            final AudioCacheService audioCacheService = Podcast21307.this.audioCacheService;
            final AudioService audioService = Podcast21307.this.audioService;

            if (null == Podcast21307.this.playlist || null == audioCacheService) {
                if (null != playlist) {
                    final AudioCacheService service = audioCacheService;
                }
            } else {
                // Storage availability and download permission are read once per run, not once per
                // item.
                boolean storageMounted = StorageUtils.isStorageAvailable();
                boolean cacheEnabled = StorageUtils.isDownloadAllowed();
                // Without an AudioService, only the file checks in the else branch run.
                if (null != audioService) {
                    final boolean isCurrentPlaylist = Podcast21307.this.playlist.isSamePlaylist(audioService.getPlaylist());
                    final AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    final int count = Podcast21307.this.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem audioItem = Podcast21307.this.playlist.getItem(i);
                        if (audioItem != null) {
                            final String audioUri = audioItem.uri;
                            final boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (audioCacheService.isTracked(audioUri)) {
                                final CacheItem cacheItem = audioCacheService.getItem(audioUri);
                                if (cacheItem.pinned) {
                                    // An item can be marked as downloaded even if the file got deleted out from under us,
                                    // so double check that the file really still exists
                                    boolean exists = false;
                                    // A pinned item whose file is gone is marked unavailable but
                                    // keeps its record. A missing file name or unmounted storage
                                    // counts as gone.
                                    if (storageMounted && null != audioCacheService && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        final File dataFile = new File(audioCacheService.getFilePath(audioUri));
                                        exists = dataFile.exists();
                                    }
                                    if (!exists) {
                                        audioCacheService.setAvailable(audioUri, false);
                                        changeNeedsRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (storageMounted && null != audioCacheService && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        final File dataFile = new File(audioCacheService.getFilePath(audioUri));
                                        exists = dataFile.exists();
                                    }
                                    if (exists) {
                                        audioCacheService.setAvailable(audioUri, true);
                                    } else {
                                        audioCacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
                                    }
                                    changeNeedsRefresh = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued items resume only when downloads are allowed and the item
                                // is remote and not live.
                                if (cacheEnabled && (state == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isRemote() && !audioItem.type.isLive()) {
                                        audioCacheService.downloadFile(audioItem.uri, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        audioCacheService.setStatus(audioUri, CacheItem.CacheState.STOPPED);
                                        changeNeedsRefresh = true;
                                    }
                                }
                            }

                            // The service's current item gets STREAMING or PLAYING while it plays,
                            // depending on isStreaming(), or PAUSED while paused. Any other
                            // service state leaves its record as it is.
                            if (isCurrentPlaylist) {
                                if (isCurrentItem) {
                                    if (audioService.isPlaying()) {
                                        if (audioService.isStreaming()) {
                                            audioCacheService.setStatus(audioUri, CacheItem.CacheState.STREAMING);
                                        } else {
                                            audioCacheService.setStatus(audioUri, CacheItem.CacheState.PLAYING);
                                        }
                                        changeNeedsRefresh = true;

                                    } else if (audioService.isPaused()) {
                                        audioCacheService.setStatus(audioUri, CacheItem.CacheState.PAUSED);
                                        changeNeedsRefresh = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    final int count = Podcast21307.this.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem audioItem = Podcast21307.this.playlist.getItem(i);
                        if (audioItem != null) {
                            final String audioUri = audioItem.uri;
                            if (audioCacheService.isTracked(audioUri)) {
                                final CacheItem cacheItem = audioCacheService.getItem(audioUri);
                                if (cacheItem.pinned) {
                                    // An item can be marked as downloaded even if the file got deleted out from under us,
                                    // so double check that the file really still exists
                                    boolean exists = false;
                                    if (storageMounted && null != audioCacheService && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        final File dataFile = new File(audioCacheService.getFilePath(audioUri));
                                        exists = dataFile.exists();
                                    }
                                    if (!exists) {
                                        audioCacheService.setAvailable(audioUri, false);
                                        changeNeedsRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (storageMounted && null != audioCacheService && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        final File dataFile = new File(audioCacheService.getFilePath(audioUri));
                                        exists = dataFile.exists();
                                    }
                                    if (exists) {
                                        audioCacheService.setAvailable(audioUri, true);
                                    } else {
                                        audioCacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
                                    }
                                    changeNeedsRefresh = true;
                                }
                            }
                        }
                    }

                }
            }
            // Autoboxed to Boolean; onPostExecute() casts it back.
            return changeNeedsRefresh;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object changeNeedsRefreshObject) {
            final Boolean changeNeedsRefresh = (Boolean) changeNeedsRefreshObject;
            if (!isCancelled() && changeNeedsRefresh) {
                if (recyclerView != null) {
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Seeds the manager with a playlist built without tracks but with the same id, type, modes and
     * item class as the one built in onCreate(). It then asks the manager to fill it from the four
     * resource arrays and save it to Podcast21307_playlist.json. The refresh animation starts at
     * once and is stopped by the EXPANDED or ERROR_EXPANDING broadcast, or by onStop().
     */
    private void expandPlaylist()
    {
        // Pass the resource IDs for the files/titles arrays,
        // and the following array which tells which ones to add
        final Intent intent = new Intent("com.zalvolor.ad3yarsaadgamidimp3.Podcast21307.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast21307_PlaylistManager.class);
        final Playlist.ShuffleMode shuffleMode = getPlayOrder();
        final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        final Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Podcast21307" + "/podcast_playlist_0";
        builder.type = Playlist.PlaylistType.MANUAL;
        builder.shuffleMode = shuffleMode;
        builder.repeatMode = repeatMode;
        builder.itemClassName = "com.zalvolor.ad3yarsaadgamidimp3.Podcast21307_Episode";
        Podcast21307_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast21307_track_files);
        intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast21307_track_titles);
        intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast21307_track_descriptions);
        intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast21307_track_types);
        intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.PlaylistManager.extra.FILENAME", "Podcast21307_playlist.json");
        intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Update the playlist adapter in the list
     */
    private void updateAdapter() {
        // Creates the PlaylistAdapter on the first call. Afterwards it only swaps in the new
        // playlist and, when bound, the cache service, so row views are reused. The saved scroll
        // position is restored each time.
        if (null != recyclerView) {
            if (null == recyclerView.getAdapter()) {
                final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                        playlist, audioCacheService, R.layout.podcast_list_row_podcast21307);
                recyclerView.setAdapter(adapter);
            } else {
                final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.setPlaylist(playlist);

                    if (null != audioCacheService) {
                        adapter.setHolder(audioCacheService);
                    }
                }
            }
            restoreScrollPosition();
            // Auto-play runs here only if the service is preparing, or is paused on a different
            // playlist. Both auto-play requests are cleared whenever the playlist and service are
            // present, so a later call does not replay.
            if (null != playlist && audioService != null) {
                if (autoPlayTrackIndex >= 0) {
                    final boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isPreparing() || (audioService.isPaused() && !isCurrentPlaylist)) {
                        playTrack(autoPlayTrackIndex);
                    }
                } else if (autoPlayOnLoad) {
                    final boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isPreparing() || (audioService.isPaused() && !isCurrentPlaylist)) {
                        playTrack(0);
                    }
                }
                autoPlayTrackIndex = -1;

                autoPlayOnLoad = false;
            }
        }
    }

    /**
     * Stream is offered unless the item is already streaming, downloading, downloaded or playing.
     * shouldEnableDownload() differs only in excluding QUEUED instead of STREAMING, so an item
     * that is streaming can still be downloaded.
     */
    private boolean shouldEnableStream(final String audioUri)
    {
        if (null == audioCacheService) {
            return false;
        }
        final CacheItem.CacheState state = audioCacheService.getStatus(audioUri);
        return state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING
                && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
    }

    private boolean shouldEnableDownload(final String audioUri)
    {
        if (null == audioCacheService) {
            return false;
        }
        final CacheItem.CacheState state = audioCacheService.getStatus(audioUri);
        return state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING
                && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
    }


    private void restoreScrollPosition()
    {
        // Restore the saved scroll position
        final SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (null != sharedPreferences) {
            final int first = sharedPreferences.getInt("listIndex", 0);
            if (null != layoutManager) {
                layoutManager.scrollToPosition(first);
            }
        }
    }

    /**
     * Set the track UI stuff
     * @param title the current track title
     */
    private void setTrackTitle(final String title) {
        // statusText is stored even when the view is missing, so onSaveInstanceState() keeps the
        // latest text.
        statusText = title;

        if (null == trackTitleView) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (null != trackTitleView) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Sets the playlist's current index before anything else, so the row moves even without a
     * service. Playback starts only when the adapter has an item at that index and audioService is
     * set.
     */
    private void playTrack(final int index) {
        // Have the AudioService prepare the AudioItem and start when it's ready
        if (null != playlist) {
            playlist.setCurrentIndex(index);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (null != adapter) {
            audioItem = adapter.getItem(index);
        }

        if (null != audioItem) {
            if (null != audioService) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setNotificationEnabled(true);

                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.TRACK_INDEX", index);

                // Resume from the cached position, if there is one
                if (null != audioCacheService) {
                    final int position = audioCacheService.getProgress(audioItem.uri);
                    if (position >= 0) {
                        intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.SEEK_TO", position);
                    }
                }
                startService(intent);

                // Cleared so the title view is looked up again later.
                trackTitleView = null;
                // If the connection had dropped, the play intent is reused to bind again, and
                // bindRequested is set so onStop() unbinds it.
                if (!audioServiceBound) {
                    audioServiceBindRequested = true;
                    bindService(intent, Podcast21307.this.audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }
}
