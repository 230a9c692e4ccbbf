/*
 * Shows one podcast episode from the shared playlist and lets the user play, pause, seek, stream,
 * download, cancel, delete and share it. The activity binds to AudioService for playback and to
 * AudioCacheService for download state and saved positions, binding both in onStart and unbinding
 * in onStop. Each connection callback reconciles this screen's playlist and track with what the
 * service already holds. Three local broadcast receivers, registered in onStart and removed in
 * onStop, push playback state, positions, download progress and cache status into the status text,
 * the seek bar and the menus. The playlist, trackIndex and the two service references are the
 * shared state that most methods check for null or -1 before acting.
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
 * Detail screen built on AndromoActivity, whose hooks it overrides for the toolbar, parent
 * navigation, analytics and content view. Service references and receivers are cleared in onStop
 * and rebuilt in the next onStart, so they are valid only between those two calls.
 */
public class Podcast21308_Episode extends AndromoActivity {
    /**
     * Stays -1 until onCreate looks up this screen's index through ActivityUtils; onCreate only
     * fills it in while it is still -1.
     */
    int activityId = -1;

    /**
     * Static, so every instance of this screen shares one helper; isParentReachable asks it with
     * the "material" key.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * Posts the delayed status refresh that follows a cache deletion. Created with the activity,
     * it runs its tasks on the thread that constructed it, which for an activity is the main
     * thread.
     */
    private final Handler handler = new Handler();

    /**
     * Obtained in onCreate. The three receivers are registered on it in onStart and unregistered
     * in onStop, so onCreate must run before any of that.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Tint for the play and pause icons and the colour of the time, status, track and date texts.
     * applyThemeColor overwrites it either with a theme-derived contrast colour or with a swatch
     * colour.
     */
    private int accentColor = 0xDFFFFFFF;

    /**
     * Set only by onToolbarSwatchReady when it gets a real colour, then painted onto the controls
     * panel and the episode header.
     */
    private int toolbarColor;

    /**
     * One shared instance; updateControls swaps it onto buttonsView whenever playback is not
     * running on this track.
     */
    private PlayClickListener playClickListener = new PlayClickListener();

    /**
     * One shared instance; updateControls puts it on buttonsView while this track plays, so a tap
     * anywhere on the buttons area pauses.
     */
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * While false, onCreateOptionsMenu removes the share item; when true, it pins the item to the
     * toolbar with a share icon.
     */
    private boolean shareEnabled = false;

    /**
     * Static gate for the download items. In onPrepareOptionsMenu a false value hides download and
     * cancel-download and leaves delete depending only on whether the file is downloaded;
     * onCreateContextMenu drops both download entries.
     */
    private static boolean downloadEnabled;

    /**
     * The playlist shown here. onServiceConnected may replace it with the service's own instance
     * when the two match, after which this screen and the service share one object and its current
     * index.
     */
    private Playlist playlist;

    /**
     * Index of the shown episode in playlist, -1 when none is shown. showTrack sets it only for an
     * index that yields an item; onCreate also reads it back from saved state.
     */
    private int trackIndex = -1;

    /**
     * True from onServiceConnected until disconnect or onStop; startAndBindAudio binds again only
     * while it is false.
     */
    private boolean audioBound;

    /**
     * Null until the binding connects and again after onStop; nearly every playback check guards
     * against that.
     */
    private AudioService audioService;

    /**
     * Handles the AudioService binding, started from onStart or startAndBindAudio.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // Callback that takes the service out of the binder and decides whose playlist wins, this
        // screen's or the service's.
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // serviceRef.get() can return null; then nothing is marked bound and the method stops
            // here.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            if (audioService == null)
                return;
            audioBound = true;
            // Seek bar is set up before the playlist work. If the playlist is replaced below,
            // refreshed playback views come later through showTrack or broadcasts.
            setupSeekBar();
            // Own playlist present. An empty service gets ours; an identical one is adopted so
            // state is shared; a different one is replaced only when the service is not preparing,
            // playing or paused. Example: this screen opens while the service plays another
            // podcast; the lists differ and the state is Playing, so the service keeps its own
            // playlist.
            if (playlist != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // The value 2 for playerType is what this screen also sends as PLAYER_TYPE and
                    // what the receivers test for, so the service and this screen agree on
                    // ownership.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // From here on, playlist.getCurrentIndex() and playerState read the
                        // service's live values.
                        playlist = servicePlaylist;
                    }
                    else
                    if (servicePlaylist.playerState != AudioService.PlayerState.Preparing
                            && servicePlaylist.playerState != AudioService.PlayerState.Playing
                            && servicePlaylist.playerState != AudioService.PlayerState.Paused)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                // Forces onPrepareOptionsMenu to run again, so the go-to-current-track item
                // reflects the playlist chosen above.
                supportInvalidateOptionsMenu();
                // If the service sits paused on this very track, the elapsed-time label starts
                // blinking at once, rather than waiting for a later state broadcast.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex
                        && audioService.getState() == AudioService.PlayerState.Paused)
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem()))
                    {
                        startBlink();
                    }
                }
            }
            else
            {
                // No playlist of our own. The service's list is adopted only if the service holds
                // one with playerType 2 and this class name equals the list's activityClassName or
                // contains its ownerTag; then its current track is shown.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.playerType == 2)
                {
                    String activityClassName = Podcast21308_Episode.this.getClass().getName();
                    if (activityClassName.equals(servicePlaylist.activityClassName)
                            || activityClassName.contains(servicePlaylist.ownerTag))
                    {
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        // Only the reference and flag are dropped; audioBindPending stays set, so onStop still
        // calls unbindService on this connection.
        public void onServiceDisconnected(ComponentName name)
        {
            audioBound = false;
            audioService = null;
        }
    };

    /**
     * True between bindService and onStop, which unbinds while it is set; it guards against
     * binding twice.
     */
    private boolean audioBindPending;

    /**
     * Handles the AudioCacheService binding made in onStart; it drives status text, saved
     * positions and the download menu items.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // cacheBound is set even when get() returns null, but everything after it needs a
            // non-null service.
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            if (cacheService != null)
            {
                // loadFile on the shared cache file, then selectFile on this podcast's own file,
                // in that order; onStart repeats the same pair when the service is already bound.
                cacheService.loadFile("audio_cache.dat");
                cacheService.selectFile("Podcast21308_cache.dat");
                if (playlist != null)
                {
                    // The shown track's status and saved position can only be read once the cache
                    // is here.
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        updateStatusFor(item.uri);
                        // When the audio service is playing this same track, the saved position is
                        // skipped, because setupSeekBar and progressUpdater supply the live one.
                        boolean serviceOnThisTrack = false;
                        if (audioService != null)
                        {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            serviceOnThisTrack = playlist.isSamePlaylist(servicePlaylist)
                                    && audioService.currentTrackIndex == trackIndex;
                        }
                        if (!serviceOnThisTrack)
                            restoreSeekPosition(item.uri);
                    }
                    // Download, cancel and delete visibility depend on the cache, so they are
                    // recomputed now that it is available.
                    updateMenuItems();
                }
            }
        }

        // Clears the reference; cacheBindPending stays set so onStop still unbinds.
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheService = null;

        }
    };

    private boolean cacheBound;

    /**
     * Set just before bindService in onStart and cleared in onStop after unbinding; it stops a
     * second bind while the first is outstanding.
     */
    private boolean cacheBindPending;

    private AudioCacheService cacheService;

    /**
     * STREAM until the first onStart, which reads the stored play mode from PodcastPreferences
     * each time the screen starts.
     */
    private PlayerType playMode = PlayerType.STREAM;

    /**
     * Each receiver field is null while unregistered. onStart registers only null ones and onStop
     * unregisters and nulls them, so no receiver is registered twice.
     */
    private AudioServiceReceiver audioReceiver;

    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Each tick shows or hides the elapsed-time label and flips blinkVisible, so the label
     * alternates while paused; startBlink and stopBlink start and stop the ticks.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
                public void run() {
                    if (timeCurrentView != null) {
                        timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    private boolean blinkVisible;

    /**
     * Looked up lazily and set to null in onStop, so the next status update finds the view again.
     */
    private TextView statusView;

    /**
     * Cached view, set to null in onStop; getSeekBar and setupSeekBar look it up again.
     */
    private SeekBar seekBar;

    private ProgressBar downloadProgress;

    private TextView timeCurrentView;

    private TextView timeTotalView;

    /**
     * Refreshes the bar and time label once a second. It re-posts itself only while the service is
     * playing, so after a pause it runs once more and stops. Only a service on this playlist and
     * track moves the bar; a position of 0 or less shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run() {
            if (seekBar != null && audioService != null)
            {
                if (audioService.isPlaying() || audioService.isPaused())
                {
                    boolean serviceOnThisTrack = false;
                    if (playlist != null)
                    {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        serviceOnThisTrack = playlist.isSamePlaylist(servicePlaylist) && audioService.currentTrackIndex == trackIndex;
                    }
                    if (serviceOnThisTrack)
                    {
                        int sliderPosition = audioService.getPosition();
                        if (sliderPosition > 0)
                        {
                            seekBar.setProgress(sliderPosition);
                            setCurrentTime(FormatUtils.formatTime(sliderPosition));
                        }
                        else
                        {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    private ImageButton playButton;

    private ImageButton pauseButton;

    private View buttonsView;

    /**
     * The four menu item references come from onCreateOptionsMenu and are null until the options
     * menu is first built, so each user checks them.
     */
    private MenuItem gotoTrackMenuItem;

    private MenuItem downloadMenuItem;

    private MenuItem cancelDownloadMenuItem;

    private MenuItem deleteMenuItem;

    /**
     * Looks the bar up only when the cached reference is null, for example after onStop cleared
     * it.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null)
            seekBar = findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * The cache's state wins unless it is NONE or no cache is bound. Example: default PLAYING with
     * a cache state of DOWNLOADED gives DOWNLOADED; with NONE it gives PLAYING.
     */
    private CacheItem.CacheState statusFor(String uri, CacheItem.CacheState defStatus)
    {
        CacheItem.CacheState status = (cacheService != null ? cacheService.getStatus(uri) : CacheItem.CacheState.NONE);
        if (status != CacheItem.CacheState.NONE)
            return status;
        return defStatus;
    }

    /**
     * -1 means no colour was given. The accent then comes from the contrast of the toolbar theme's
     * colour, and a theme id of 0 leaves the previous accent in place. Either way the result is
     * applied to two icons and five text views.
     */
    private void applyThemeColor(int color)
    {

        if (color == -1)
        {
            int themeResId = ThemeHelper.getThemeResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                accentColor = ThemeHelper.getContrastColor(ThemeHelper.getThemeColor(this, themeResId));
            }
        }
        else
        {
            accentColor = color;
        }
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageView = findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView textView = findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(accentColor);
        textView = findViewById(R.id.status_text);
        if (textView != null)
            textView.setTextColor(accentColor);
        textView = findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(accentColor);
        textView = findViewById(R.id.track_text);
        if (textView != null)
            textView.setTextColor(accentColor);
        textView = findViewById(R.id.date_text);
        if (textView != null)
            textView.setTextColor(accentColor);
    }

    @Override
    protected boolean isDetailActivity() { return true; }

    @Override
    protected boolean isParentReachable()
    {
        // Parent navigation is answered by the shared helper for the "material" style.
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Names of the classes treated as possible parents come from a string-array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()  { return true; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast21308_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // Fixed label reported to analytics for every episode screen.
        return "Podcast Episode";
    }

    @Override
    public void onBackPressed()
    {
        // finish() runs before the default back handling, so this screen closes even if the base
        // class would do something else on back.
        finish();
        super.onBackPressed();
    }

    /**
     * Inflates the controls, wires the buttons, restores the track index and applies the default
     * theme colour. The playlist is usually shown later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast21308_activity_title);
        // The stub becomes the episode controls layout. setInflatedId(NO_ID) lets the inflated
        // root keep the id from its own layout. A stub that inflates nothing is hidden.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }
        // Play, pause and the buttons area each get a long-press context menu, handled by
        // onCreateContextMenu.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            registerForContextMenu(buttonsView);
        if (activityId == -1)
            activityId = ActivityUtils.getActivityIndex(this, "com.zalvolor.ad3yarsaadgamidimp3.Podcast21308");
        // After recreation the saved index comes back under "Track". It is shown here only if a
        // playlist already exists; otherwise onStart shows it after fetching the playlist.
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
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast21308_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }
        AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));
        // Lets the hardware volume keys control the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Starts with the theme-derived accent; onToolbarSwatchReady may replace it when a swatch
        // arrives.
        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * A background of -1 means no swatch colour and leaves the panels alone; the accent is passed
     * on as is, so -1 there falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int accentColor)
    {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
            layout = findViewById(R.id.episode_header);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyThemeColor(accentColor);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // Saved so onCreate can restore the same episode after recreation.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView()
    {
        this.setContentView(R.layout.audio_episode_main);
    }

    /**
     * Plays with the current playMode, which onStart refreshes from the preferences.
     */
    final class PlayClickListener implements View.OnClickListener
    {
        private PlayClickListener()
        {
        }

        public final void onClick(View v)
        {
            playItem(playMode);
        }
    }

    /**
     * Rebuilt on each long press. The ids 11 to 19 match the cases in onContextItemSelected.
     * Without both the cache service and a playlist, only the header title is set.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null)
            return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (cacheService != null && playlist != null)
        {
            AudioItem currentItem = playlist.getItem(trackIndex);
            // A remote item that is not downloaded yet gets the streaming and download branch;
            // local, bundled and downloaded items get the plain play branch.
            boolean canStream = (currentItem != null && (currentItem.isRemote() && !cacheService.isDownloaded(getCurrentUri())));
            if (canStream)
            {
                // Download entries need downloadEnabled and a state canDownload accepts; cancel
                // appears while the item is queued or downloading.
                if (downloadEnabled && canDownload(getCurrentUri()))
                {
                    addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentUri()))
                {
                    addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                String streamUri = getCurrentUri();
                boolean enableStream = false;
                // Stream is offered only when the item is not already streaming, downloading,
                // downloaded, playing or paused, for example in NONE, QUEUED or ERROR.
                if (cacheService != null)
                {
                    CacheItem.CacheState status = cacheService.getStatus(streamUri);
                    enableStream = status != CacheItem.CacheState.STREAMING &&
                            status != CacheItem.CacheState.DOWNLOADING &&
                            status != CacheItem.CacheState.DOWNLOADED &&
                            status != CacheItem.CacheState.PLAYING &&
                            status != CacheItem.CacheState.PAUSED;
                }
                if (enableStream)
                {
                    addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
                }
                // Pause needs the service on this track and playing; stop also accepts a paused
                // service.
                if (isCurrentTrackPlaying() && audioService.isPlaying())
                {
                    addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                {
                    addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            else
            {
                // Covers local, bundled and downloaded items.
                if (audioService == null)
                {
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                    {
                        addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                    }
                }
                else
                {
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                    {
                        addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackPlaying() && audioService.isPlaying())
                    {
                        addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }
            // Rewind is listed only while the bar is past 0.
            if (seekBar != null && seekBar.getProgress() > 0)
            {
                addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
            }
            // Delete depends only on a downloaded file, whichever branch ran above.
            if (cacheService.isDownloaded(getCurrentUri()))
            {
                addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Handles the ids added in onCreateContextMenu; anything else goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent;
        switch (item.getItemId())
        {
            case 12: // download
                // A bound cache service takes the request directly. Otherwise a DOWNLOAD intent
                // with the uri and AUTOPLAY false starts the service to do it.
                if (cacheService != null)
                {
                    cacheService.downloadFile(getCurrentUri(), false);
                }
                else
                {
                    intent = new Intent("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case 15: // play
                playItem(playMode);
                return true;

            // Download and then play. The PendingIntent carries the playlist, track and title,
            // plus a new id from IdGenerator, and is handed over with the download so playback can
            // start when it ends.
            case 11: // download and play
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        int requestId = IdGenerator.nextId();
                        PendingIntent autoplayIntent = Podcast21308.createPendingIntent(
                                this, playlist, trackIndex, audioItem.title, requestId);
                        if (cacheService != null)
                        {
                            cacheService.downloadFile(getCurrentUri(), false, true, autoplayIntent);
                        }
                        else
                        {
                            intent = new Intent("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.AUTOPLAY", true);
                            intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }
                    }
                }
                return true;

            case 14: // stream
                playItem(PlayerType.STREAM);
                return true;

            // Cancel has no intent fallback; without a bound cache service it does nothing.
            case 13: // cancel download
                if (cacheService != null)
                {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;

            case 16: // pause
                if (isCurrentTrackPlaying())
                {
                    pausePlayback();
                }
                return true;

            case 17: // stop
                // Stops the service whenever it holds this playlist, even if a different track of
                // it is playing.
                if (isPlaylistPlaying())
                {
                    intent = new Intent("com.zalvolor.ad3yarsaadgamidimp3.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case 18: // rewind
                // The service seeks to 0 and the stored position of the playlist's current item is
                // reset. The bar here is reset only if the shown track is the one playing.
                if (isPlaylistPlaying())
                {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                            cacheService.setProgress(currentItem.uri, 0);
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case 19: // delete
                if (cacheService != null)
                {
                    cacheService.deleteCachedFile(getCurrentUri());
                }
                else
                {
                    intent = new Intent("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Keeps a second entry with the same id out, for example when the base class already added
     * one.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int id, int textResId)
    {
        if (menu.findItem(id) == null)
            menu.add(Menu.NONE, id, Menu.NONE, textResId);
    }

    /**
     * True whenever the service holds a playlist that matches this one, whatever the player state
     * and whichever track it is on.
     */
    private boolean isPlaylistPlaying()
    {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Adds to isPlaylistPlaying that the service's track index equals the shown one; it does not
     * test for playing or paused.
     */
    private boolean isCurrentTrackPlaying()
    {
        return audioService != null
            && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist())
            && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * False without a cache service. Otherwise true in any state but QUEUED, DOWNLOADING,
     * DOWNLOADED or PLAYING; NONE, STREAMING, PAUSED or ERROR all allow a new download.
     */
    private boolean canDownload(String uri)
    {
        if (cacheService == null)
            return false;
        CacheItem.CacheState state = cacheService.getStatus(uri);
        return state != CacheItem.CacheState.QUEUED &&
                state != CacheItem.CacheState.DOWNLOADING &&
                state != CacheItem.CacheState.DOWNLOADED &&
                state != CacheItem.CacheState.PLAYING;
    }

    /**
     * Drives the cancel-download entries: true for QUEUED or DOWNLOADING, false without a cache
     * service.
     */
    private boolean isQueuedOrDownloading(String uri)
    {
        if (cacheService == null)
            return false;
        CacheItem.CacheState state = cacheService.getStatus(uri);
        return state == CacheItem.CacheState.QUEUED ||
                state == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Unlike isQueuedOrDownloading, a QUEUED item gives false here.
     */
    private boolean isDownloading(String uri)
    {
        if (cacheService == null)
            return false;
        CacheItem.CacheState state = cacheService.getStatus(uri);
        return state == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Plays the shown track. Bundled and local files play directly; cached remote items play from
     * the cache. Uncached remote items either stream or are downloaded, depending on playerType;
     * live streams, which can't be downloaded, always stream.
     * An invalid trackIndex does nothing.
     */
    private void playItem(PlayerType playerType)
    {
        // A missing playlist or an index the playlist rejects stops before the service is touched.
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;
        // The service gets this playlist and is activated before any PLAY intent is sent, so a
        // bound service already holds the list its TRACK_INDEX refers to.
        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null)
            return;
        // Bundled and local files start from the bar's current position. That position is also
        // stored in the cache so it survives leaving the screen.
        if (item.isAsset() || item.isLocalFile())
        {
            Intent intent = new Intent("com.zalvolor.ad3yarsaadgamidimp3.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.PLAYER_TYPE", 2);
            int progress = getSeekProgress();
            intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.SEEK_TO", progress);
            if (cacheService != null)
                cacheService.setProgress(item.uri, progress);
            setStatusText(CacheItem.CacheState.PLAYING);
            startAndBindAudio(intent);
            return;
        }
        // Disabled items, and items that are neither local nor remote, fall through and nothing
        // happens.
        if (!item.isDisabled() && item.isRemote())
        {
            if (cacheService == null)
            {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                return;
            }
            // Cached copy: the status shows STREAMING only if the service is already on this uri
            // and streaming; otherwise PLAYING.
            if (cacheService.isDownloaded(item.uri))
            {
                Intent intent = new Intent("com.zalvolor.ad3yarsaadgamidimp3.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);
                intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.PLAYER_TYPE", 2);
                int progress = getSeekProgress();
                intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.SEEK_TO", progress);
                cacheService.setProgress(item.uri, progress);
                setStatusText(audioService != null &&
                        isNowPlaying(audioService.getCurrentItem().uri) &&
                        audioService.isStreaming()
                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                startAndBindAudio(intent);
            }
            else
            {
                // Live items are always streamed, whatever playMode asks. The status shows PLAYING
                // only if the service is on this uri and plays from cache.
                if (playerType == PlayerType.STREAM || item.type.isLive())
                {
                    Intent intent = new Intent("com.zalvolor.ad3yarsaadgamidimp3.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.PLAYER_TYPE", 2);
                    int progress = getSeekProgress();
                    intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.SEEK_TO", progress);
                    cacheService.setProgress(item.uri, progress);
                    setStatusText(audioService != null &&
                            isNowPlaying(audioService.getCurrentItem().uri) &&
                            audioService.isPlayingFromCache()
                                ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                    startAndBindAudio(intent);
                }
                else if (canDownload(item.uri))
                {
                    String itemUri = item.uri;
                    if (itemUri != null && itemUri.length() > 0)
                    {
                        if (StorageUtils.isStorageAvailable())
                        {
                            // The bar position is stored first, so playback started by the
                            // autoplay intent can read it back from the cache.
                            cacheService.setProgress(itemUri, getSeekProgress());
                            if (!cacheService.downloadFile(itemUri, false, true, Podcast21308.createPendingIntent(this, playlist, trackIndex, item.title, IdGenerator.nextId())))
                                Toast.makeText(this, R.string.error_unable_to_start_download,
                                        Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_external_storage_not_available,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * The service is started on every call, so it keeps running after this screen unbinds. A new
     * bind is made only while not bound; an existing binding just refreshes the seek bar.
     */
    private void startAndBindAudio(Intent intent)
    {
        startService(intent);
        if (!audioBound)
        {
            audioBindPending = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            setupSeekBar();
        }
    }

    /**
     * STOPPED and READY clear the text; every other state shows its display text.
     */
    private void setStatusText(CacheItem.CacheState status)
    {
        if (statusView == null)
            statusView = findViewById(R.id.status_text);
        if (statusView != null)
        {
            if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY)
            {
                statusView.setText("");
            }
            else
            {
                statusView.setText(status.getDisplayText(this));
            }
        }
    }

    /**
     * Does nothing without a cache service, so the status stays as it was.
     */
    private void updateStatusFor(String uri)
    {
        if (cacheService != null)
        {
            CacheItem.CacheState status = cacheService.getStatus(uri);
            setStatusText(status);
        }
    }

    private void setStatusMessage(String message)
    {
        if (statusView == null)
            statusView = findViewById(R.id.status_text);
        if (statusView != null)
        {
            statusView.setText(message);
        }
    }

    /**
     * Fills the episode views for index. A missing playlist or an index without an item returns
     * early and leaves trackIndex unchanged.
     */
    private void showTrack(int index)
    {
        if (playlist == null)
            return;
        AudioItem item = playlist.getItem(index);
        if (item == null)
            return;
        trackIndex = index;
        String title = item.title;
        String description = item.description;
        String artist = "";
        String dateText = "";
        Date date = null;
        // A parseable pubDate becomes a relative span with minute resolution and abbreviated
        // wording; an unparseable one is shown as the raw string.
        if (item.pubDate != null && item.pubDate.length() > 0)
        {
            Date now = new Date();
            date = DateParser.parse(item.pubDate);
            if (date != null)
                dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            else
                dateText = item.pubDate;
        }
        TextView titleView = findViewById(R.id.title_text);
        if (titleView != null)
            titleView.setText(title);
        String trackText;
        TextView trackView = findViewById(R.id.track_text);
        // Shows a 1-based position. Example: trackIndex 2 in a 10-item playlist gives the x_of_y
        // string with 3 and 10.
        if (trackIndex != -1 && playlist != null)
        {
            trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (trackView != null)
            {
                trackView.setText(trackText);
                trackView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (trackView != null)
                trackView.setVisibility(View.GONE);
        }
        TextView dateView = findViewById(R.id.date_text);
        if (dateText != null && dateText.length() > 0)
        {
            if (dateView != null)
            {
                dateView.setText(dateText);
                dateView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (dateView != null)
                dateView.setVisibility(View.GONE);
        }
        TextView descriptionView = findViewById(R.id.description_text);
        if (descriptionView != null)
        {
            descriptionView.setText(description != null ? description : getString(R.string.no_description));
        }
        TextView artistHeading = findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistView = findViewById(R.id.artist_text);
        boolean includeArtist = artist.length() > 0;
        if (includeArtist)
        {
            if (artistHeading != null)
                artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null)
                artistLine.setVisibility(View.VISIBLE);
            if (artistView != null)
            {
                artistView.setText("");
                artistView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (artistHeading != null)
                artistHeading.setVisibility(View.GONE);
            if (artistLine != null)
                artistLine.setVisibility(View.GONE);
            if (artistView != null)
                artistView.setVisibility(View.GONE);
        }
        // Status first. The download bar is hidden unless a download is running. Then the saved
        // position and the duration are applied, and finally the menus and controls follow the
        // service's state.
        updateStatusFor(item.uri);
        if (getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING)
            hideDownloadProgress();
        restoreSeekPosition(item.uri);
        // Item durations are multiplied by 1000 for the bar maximum, so 300 gives 300000;
        // setupSeekBar later uses the service's own duration when this track is prepared.
        if (item.duration > 0)
        {
            setTotalTime(FormatUtils.formatDuration(item.duration));
            if (getSeekBar() != null)
                seekBar.setMax(item.duration * 1000);
        }
        updateGotoMenuItem();
        updateMenuItems();
        refreshPlaybackState();
    }

    /**
     * Visibility is changed only where it differs, and the menu is invalidated only then, which
     * runs onPrepareOptionsMenu and recomputes these items. Without cache or playlist, all three
     * are hidden.
     */
    private void updateMenuItems()
    {
        boolean invalidate = false;
        if (cacheService != null && playlist != null)
        {
            String currentUri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean enableDownload = (item != null && item.isRemote() && !cacheService.isDownloaded(currentUri));
            if (downloadMenuItem != null)
            {
                boolean itemVisible = downloadMenuItem.isVisible();
                boolean shouldShow = enableDownload && canDownload(currentUri);
                if (itemVisible != shouldShow)
                {
                    invalidate = true;
                    downloadMenuItem.setVisible(shouldShow);
                }
            }
            if (cancelDownloadMenuItem != null)
            {
                boolean itemVisible = cancelDownloadMenuItem.isVisible();
                boolean shouldShow = enableDownload && isDownloading(currentUri);
                if (itemVisible != shouldShow)
                {
                    invalidate = true;
                    cancelDownloadMenuItem.setVisible(shouldShow);
                }
            }
            if (deleteMenuItem != null)
            {
                boolean itemVisible = deleteMenuItem.isVisible();
                boolean shouldShow = cacheService.isDownloaded(getCurrentUri());
                if (itemVisible != shouldShow)
                {
                    invalidate = true;
                    deleteMenuItem.setVisible(shouldShow);
                }
            }
        }
        else
        {
            if (downloadMenuItem != null && downloadMenuItem.isVisible())
            {
                invalidate = true;
                downloadMenuItem.setVisible(false);
            }
            if (cancelDownloadMenuItem != null && cancelDownloadMenuItem.isVisible())
            {
                invalidate = true;
                cancelDownloadMenuItem.setVisible(false);
            }
            if (deleteMenuItem != null && deleteMenuItem.isVisible())
            {
                invalidate = true;
                deleteMenuItem.setVisible(false);
            }
        }
        if (invalidate)
            supportInvalidateOptionsMenu();
    }

    /**
     * Compares with the shown track's uri, not with the service; null or empty gives false.
     */
    private boolean isNowPlaying(String uri)
    {
        return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
    }

    private CacheItem.CacheState getCacheStatus(String uri)
    {
        return (cacheService != null ? cacheService.getStatus(uri) : CacheItem.CacheState.NONE);
    }

    /**
     * Gives "" when there is no playlist or no item at trackIndex, so callers comparing uris never
     * match in that case.
     */
    private String getCurrentUri()
    {
        String uri = "";
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                uri = item.uri;
        }
        return uri;
    }

    /**
     * The bar's progress, or 0 when the bar can't be found; playItem sends it as SEEK_TO.
     */
    private int getSeekProgress()
    {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    final class PauseClickListener implements View.OnClickListener
    {
        private PauseClickListener()
        {
        }

        public final void onClick(View v)
        {
            pausePlayback();
        }
    }

    /**
     * Acts only when the service is on this track. The cache is marked PAUSED first, then a PAUSE
     * intent goes to the service.
     */
    private void pausePlayback()
    {
        if (audioService == null || playlist == null || !isCurrentTrackPlaying())
            return;
        if (cacheService != null)
            cacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
        Intent intent = new Intent("com.zalvolor.ad3yarsaadgamidimp3.audio.action.PAUSE", null,
                getApplicationContext(), AudioService.class);
        startService(intent);
    }

    /**
     * Maps a broadcast state onto the controls, blink and status. Preparing shows the buffering
     * message only for a remote item that is not downloaded.
     */
    private void updatePlaybackState(AudioService.PlayerState state)
    {
        updateControls(state == AudioService.PlayerState.Playing);
        if (state == AudioService.PlayerState.Playing)
        {
            setupSeekBar();
            stopBlink();
            // statusFor keeps a cache state such as DOWNLOADED in view instead of PLAYING when the
            // cache has one.
            setStatusText(statusFor(getCurrentUri(), CacheItem.CacheState.PLAYING));
        }
        else if (state == AudioService.PlayerState.Paused)
        {
            startBlink();
            setStatusText(CacheItem.CacheState.PAUSED);
        }
        else if (state == AudioService.PlayerState.Stopped)
        {
            resetSeekBar();
            stopBlink();
            setStatusText(statusFor(getCurrentUri(), CacheItem.CacheState.STOPPED));
        }
        else if (state == AudioService.PlayerState.Preparing)
        {
            stopBlink();
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isRemote() && (cacheService == null || !cacheService.isDownloaded(item.uri)))
                {
                    setStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Same mapping as updatePlaybackState, but the state is read from the bound service. The
     * play/pause buttons follow isPlaying even when the service is on another track.
     */
    private void refreshPlaybackState()
    {
        if (audioService == null)
            return;
        updateControls(audioService.isPlaying());
        AudioService.PlayerState state = audioService.getState();
        if (state == AudioService.PlayerState.Playing)
        {
            setupSeekBar();
            stopBlink();
            setStatusText(statusFor(getCurrentUri(), CacheItem.CacheState.PLAYING));
        }
        else if (state == AudioService.PlayerState.Paused)
        {
            startBlink();
            setStatusText(CacheItem.CacheState.PAUSED);
        }
        else if (state == AudioService.PlayerState.Stopped)
        {
            resetSeekBar();
            stopBlink();
            setStatusText(statusFor(getCurrentUri(), CacheItem.CacheState.STOPPED));
        }
        else if (state == AudioService.PlayerState.Preparing)
        {
            stopBlink();
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isRemote() && (cacheService == null || !cacheService.isDownloaded(item.uri)))
                {
                    setStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Order: take the playlist, show the track, read playMode, bind both services, register
     * receivers, set up the seek bar.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        // Keeps a playlist already held, for example one adopted from the service, and only asks
        // the manager when there is none.
        if (playlist == null)
            playlist = Podcast21308_PlaylistManager.getCurrentPlaylist();
        if (playlist != null)
        {
            if (trackIndex != -1)
            {
                showTrack(trackIndex);
            }
            else
            {
                Intent intent = getIntent();
                if (intent != null)
                {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1)
                        showTrack(index);
                }
            }
        }
        playMode = PodcastPreferences.getPlayMode(this);
        // The audio service is bound with a START action but not started here, so it is created
        // only for the binding.
        if (!audioBound && !audioBindPending)
        {
            audioBindPending = true;
            Intent intent = new Intent("com.zalvolor.ad3yarsaadgamidimp3.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindPending)
        {
            cacheBindPending = true;
            Intent intent = new Intent("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is started and also bound, so it keeps running after onStop
            // unbinds; BIND_IMPORTANT raises its priority while bound.
            startService(intent);
            bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
        else if (cacheBound && cacheService != null)
        {
            cacheService.loadFile("audio_cache.dat");
            cacheService.selectFile("Podcast21308_cache.dat");
        }
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.zalvolor.ad3yarsaadgamidimp3.broadcast.STATE_CHANGED");
            filter.addAction("com.zalvolor.ad3yarsaadgamidimp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zalvolor.ad3yarsaadgamidimp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.zalvolor.ad3yarsaadgamidimp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.zalvolor.ad3yarsaadgamidimp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.zalvolor.ad3yarsaadgamidimp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.zalvolor.ad3yarsaadgamidimp3.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.zalvolor.ad3yarsaadgamidimp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.zalvolor.ad3yarsaadgamidimp3.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (cacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.broadcast.LOADED");
            filter.addAction("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.broadcast.DELETED");
            filter.addAction("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }
        // The seek bar is found here, but it is filled only if audioService is already set;
        // otherwise onServiceConnected calls setupSeekBar again.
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

    @Override
    public void onStop()
    {
        super.onStop();
        // Save is requested while cacheService is still held, before the unbind below clears it.
        AudioCacheService.requestSave(this, cacheService);
        // Unbinds only when a bind was made. Both flags and the reference are cleared, so the next
        // onStart binds afresh.
        if (audioBindPending)
        {
            unbindService(audioConnection);
            audioBound = false;
            audioBindPending = false;
            audioService = null;
        }
        if (cacheBindPending)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindPending = false;
            cacheService = null;
        }
        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (cacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Views are dropped so later lookups find them again; the time labels stay cached.
        statusView = null;
        seekBar = null;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Lazily finds the label; does nothing if the layout has no such view.
     */
    private void setCurrentTime(String text)
    {
        if (timeCurrentView == null)
            timeCurrentView = findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    private void setTotalTime(String text)
    {
        if (timeTotalView == null)
            timeTotalView = findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setText(text);
    }

    /**
     * Always looks the bar up again and needs the audio service. When the service has this track
     * prepared, max, position and total come from it; otherwise the position saved in the cache is
     * shown. A new change listener is attached each time.
     */
    private void setupSeekBar()
    {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null)
        {
            boolean serviceOnThisTrack = false;
            if (playlist != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                serviceOnThisTrack = playlist.isSamePlaylist(servicePlaylist) && audioService.currentTrackIndex == trackIndex;
            }
            String timeStr = "0:00";
            if (audioService.isPrepared() && serviceOnThisTrack)
            {
                seekBar.setMax(audioService.getDuration());
                int sliderPosition = audioService.getPosition();
                if (sliderPosition > 0)
                {
                    seekBar.setProgress(sliderPosition);
                    timeStr = FormatUtils.formatTime(sliderPosition);
                }
                else
                    seekBar.setProgress(0);
                setCurrentTime(timeStr);
                timeStr = "0:00";
                int total = audioService.getDuration();
                if (total > 0)
                    timeStr = FormatUtils.formatTime(total);
                setTotalTime(timeStr);
                // Starts the one-second updater only while playing; a paused track shows a still
                // position.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else
            {
                AudioItem item = null;
                if (playlist != null)
                    item = playlist.getItem(trackIndex);
                if (cacheService != null && item != null)
                {
                    int itemPos = cacheService.getProgress(item.uri);
                    if (itemPos > 0)
                    {
                        seekBar.setProgress(itemPos);
                        timeStr = FormatUtils.formatTime(itemPos);
                    }
                    else
                        seekBar.setProgress(0);
                    setCurrentTime(timeStr);
                }
                else
                    seekBar.setProgress(0);
            }
            // A drag by the user moves playback only when the service is on this track, but the
            // label and the cached position always change. Example: dragging to 90000 while
            // stopped stores 90000, and the next playItem sends it as SEEK_TO.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                public void onStopTrackingTouch(SeekBar sb)
                {
                }

                public void onStartTrackingTouch(SeekBar sb)
                {
                }

                public void onProgressChanged(SeekBar sb, int pos, boolean byUser)
                {
                    if (byUser && audioService != null)
                    {
                        boolean serviceOnThisTrack = false;
                        if (playlist != null)
                        {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            serviceOnThisTrack = playlist.isSamePlaylist(servicePlaylist) && audioService.currentTrackIndex == trackIndex;
                        }
                        if (serviceOnThisTrack)
                            audioService.seekTo(pos);
                        setCurrentTime(FormatUtils.formatTime(pos));
                        if (cacheService != null)
                            cacheService.setProgress(getCurrentUri(), pos);
                    }
                }
            });
            // The pause button shows only when the service is playing this track.
            updateControls(audioService.isPlaying() && serviceOnThisTrack);
        }
    }

    /**
     * Used when playback stops: bar and label go back to 0:00.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    private void hideDownloadProgress()
    {
        if (downloadProgress == null)
            downloadProgress = findViewById(R.id.download_progress);
        if (downloadProgress != null)
        {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Positions of 0 or less, or a missing cache service, leave the bar as it is.
     */
    private void restoreSeekPosition(String uri)
    {
        if (cacheService != null)
        {
            int position = cacheService.getProgress(uri);
            if (position > 0 && getSeekBar() != null)
            {
                seekBar.setProgress(position);
                setCurrentTime(FormatUtils.formatTime(position));
            }
        }
    }

    /**
     * The label is made visible again, so stopping mid-blink never leaves it hidden. Nothing
     * happens before the label has been looked up.
     */
    private void stopBlink()
    {
        if (blinkTimer != null && timeCurrentView != null)
        {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink()
    {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Exactly one of play and pause is visible, and the buttons area's tap handler matches it.
     */
    private void updateControls(boolean playing)
    {
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        if (playButton != null)
            playButton.setVisibility(!playing ? View.VISIBLE : View.GONE);
        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * Shown when the service holds this playlist and its current index differs from the shown
     * track; the menu is invalidated only on a change.
     */
    private void updateGotoMenuItem()
    {
        if (gotoTrackMenuItem == null)
            return;
        boolean itemVisible = gotoTrackMenuItem.isVisible();
        boolean shouldShow = audioService != null &&
                trackIndex != -1 &&
                isPlaylistPlaying() &&
                !isCurrentTrack();
        if (itemVisible != shouldShow)
        {
            gotoTrackMenuItem.setVisible(shouldShow);
            supportInvalidateOptionsMenu();
        }
    }

    private boolean isCurrentTrack()
    {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * The item references kept here are what updateMenuItems and onPrepareOptionsMenu later
     * toggle.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackMenuItem = menu.findItem(R.id.goto_current_track);
        downloadMenuItem = menu.findItem(R.id.download);
        cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
        deleteMenuItem = menu.findItem(R.id.delete);
        if (shareEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Go-to-current-track appears when the service holds this playlist, the playlist has a current
     * index and that index is not the shown one.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (gotoTrackMenuItem != null)
        {
            if (playlist != null && audioService != null)
            {
                boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                gotoTrackMenuItem.setVisible(
                        isPlaylistPlaying &&
                                currentIndex != -1 &&
                                currentIndex != trackIndex);
            }
            else
                gotoTrackMenuItem.setVisible(false);
        }
        // Download shows for a remote, not-downloaded item that canDownload accepts; cancel shows
        // while it is queued or downloading.
        if (downloadEnabled && cacheService != null && playlist != null)
        {
            String currentUri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean enableDownload = (item != null && item.isRemote() && !cacheService.isDownloaded(currentUri));
            if (downloadMenuItem != null)
            {
                downloadMenuItem.setVisible(enableDownload && canDownload(currentUri));
            }
            if (cancelDownloadMenuItem != null)
            {
                cancelDownloadMenuItem.setVisible(enableDownload && isQueuedOrDownloading(currentUri));
            }
            if (deleteMenuItem != null)
            {
                deleteMenuItem.setVisible(cacheService.isDownloaded(getCurrentUri()));
            }
        }
        else
        {
            if (downloadMenuItem != null)
                downloadMenuItem.setVisible(false);
            if (cancelDownloadMenuItem != null)
                cancelDownloadMenuItem.setVisible(false);
            if (deleteMenuItem != null)
            {
                // Delete needs no download setting, only a downloaded file
                deleteMenuItem.setVisible(cacheService != null && cacheService.isDownloaded(getCurrentUri()));
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share and preferences break out to the startActivity call at the end; every other handled
     * item returns on its own.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;
        switch (item.getItemId())
        {
            case R.id.share:
            {
                String currentLink = "";
                String pageTitle = getTitle().toString();
                if (playlist != null)
                {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null)
                    {
                        String currentTitle = currentItem.title;
                        final String currentArtist = currentItem.artist;
                        final String currentAlbum = currentItem.album;
                        final String currentPubDate = currentItem.pubDate;
                        boolean includeArtist = currentArtist != null && currentArtist.length() > 0;
                        boolean includeAlbum = currentAlbum != null && currentAlbum.length() > 0;
                        boolean includePubDate = currentPubDate != null && currentPubDate.length() > 0;
                        // Builds "title (artist, album, date) uri" from whatever parts exist.
                        // Example: title T, no artist, album B and a parseable date give "T (B,
                        // date) " followed by the uri. A date that doesn't parse is left out.
                        if (includeArtist || includeAlbum || includePubDate)
                        {
                            currentTitle = currentTitle + " (";
                            if (includeArtist)
                            {
                                currentTitle = currentTitle + currentArtist;
                                if (includeAlbum)
                                {
                                    currentTitle = currentTitle + ", " + currentAlbum;
                                }
                                if (includePubDate)
                                {
                                    Date date = DateParser.parse(currentPubDate);
                                    if (date != null)
                                    {
                                        String dateText = DateUtils.formatDateTime(
                                                this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE |
                                                        DateUtils.FORMAT_ABBREV_ALL);
                                        currentTitle += ", " + dateText;
                                    }
                                }
                            }
                            else if (includeAlbum)
                            {
                                currentTitle = currentTitle + currentAlbum;
                                if (includePubDate)
                                {
                                    Date date = DateParser.parse(currentPubDate);
                                    if (date != null)
                                    {
                                        String dateText = DateUtils.formatDateTime(
                                                this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE |
                                                        DateUtils.FORMAT_ABBREV_ALL);
                                        currentTitle += ", " + dateText;
                                    }
                                }
                            }
                            else if (includePubDate)
                            {
                                Date date = DateParser.parse(currentPubDate);
                                if (date != null)
                                {
                                    String dateText = DateUtils.formatDateTime(
                                            this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                                    DateUtils.FORMAT_ABBREV_ALL);
                                    // No leading comma here, because the date is the first part
                                    // inside the brackets.
                                    currentTitle += dateText;
                                }
                            }
                            currentTitle += ")";
                        }
                        currentTitle += " ";
                        currentLink = currentTitle + currentItem.uri;
                    }
                    // Even when no item is found the share text uses currentLink, which is then
                    // empty.
                    pageTitle = currentLink;
                }

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The share text is the listening_to string with the episode text filled in, sent
                // as plain text.
                intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, pageTitle));
                break;
            }
            // Jumps to the playlist's current track; -1 means there is none and a toast says so.
            case R.id.goto_current_track:
            {
                if (playlist != null)
                {
                    int currentPlaylistIndex = playlist.getCurrentIndex();
                    if (currentPlaylistIndex != -1)
                    {
                        showTrack(currentPlaylistIndex);
                        return true;
                    }
                    else
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return true;
            }
            // Same two paths as the context menu download: direct call when bound, otherwise a
            // DOWNLOAD intent with AUTOPLAY false.
            case R.id.download:
                if (cacheService != null)
                {
                    cacheService.downloadFile(getCurrentUri(), false);
                }
                else
                {
                    intent = new Intent("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case R.id.cancel_download:
                if (cacheService != null)
                {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;

            case R.id.delete:
                if (cacheService != null)
                {
                    cacheService.deleteCachedFile(getCurrentUri());
                }
                else
                {
                    intent = new Intent("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;

            case R.id.stop:
                if (isPlaylistPlaying())
                {
                    intent = new Intent("com.zalvolor.ad3yarsaadgamidimp3.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case R.id.rewind:
                // Same as the context menu rewind: the service seeks to 0, the current item's
                // stored position is reset, and the bar only if this track is playing.
                if (isPlaylistPlaying())
                {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                            cacheService.setProgress(currentItem.uri, 0);
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }

    /**
     * Reuses this screen for a new episode. The manager's current playlist replaces ours when it
     * exists, and a TRACK_INDEX of -1 leaves the shown track alone.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            setIntent(intent);
            Playlist currentPlaylist = Podcast21308_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null)
                playlist = currentPlaylist;
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1)
                showTrack(index);
        }
    }

    /**
     * Receives playback broadcasts from AudioService while the screen is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.zalvolor.ad3yarsaadgamidimp3.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.STATE");
                int type = intent.getIntExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.CURRENT_ITEM");
                // A state change applies to this screen only for player type 2, and only when the
                // playlist's current index is the shown track and the broadcast item is that same
                // item. Any other state change gives the controls here the not-playing look, at
                // the episode's stored position.
                boolean forThisTrack = type == 2 &&
                        playlist != null &&
                        currentItem != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        currentItem.isSameAs(playlist.getCurrentItem());
                if (forThisTrack)
                {
                    // The STATE extra must be the exact name of a PlayerState constant;
                    // Enum.valueOf throws for any other value.
                    updatePlaybackState(AudioService.PlayerState.valueOf(state));
                    if (AudioService.PlayerState.valueOf(state) == AudioService.PlayerState.Playing)
                    {
                        // Playing may mean the service moved to a new current track, so the go-to
                        // item is re-checked.
                        updateGotoMenuItem();
                    }
                }
                else
                {
                    // The shown track is not the one affected, so its controls show not playing,
                    // its saved position is restored and blinking stops.
                    restoreSeekPosition(getCurrentUri());
                    updateControls(false);
                    stopBlink();
                }
            }
            else if ("com.zalvolor.ad3yarsaadgamidimp3.broadcast.POSITION_CHANGED".equals(action))
            {
                // Only updates for the shown track's uri. The new position also goes into the
                // cache, so it survives leaving the screen.
                String uri = intent.getStringExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FILE");
                if (isNowPlaying(uri))
                {
                    int position = intent.getIntExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(FormatUtils.formatTime(position));
                    }
                    if (cacheService != null)
                    {
                        cacheService.setProgress(uri, position);
                    }
                }
            }
            else if ("com.zalvolor.ad3yarsaadgamidimp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Nothing to update on this screen.
            }
            else if ("com.zalvolor.ad3yarsaadgamidimp3.broadcast.TRACK_CHANGED".equals(action))
            {
                int track = intent.getIntExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.TRACK_INDEX", -1);
                // Follows the service to a new track index when it plays this screen's playlist.
                // The same index is skipped so the screen is not rebuilt for nothing.
                if (track != trackIndex && isPlaylistPlaying())
                {
                    showTrack(track);
                }
            }
            else if ("com.zalvolor.ad3yarsaadgamidimp3.broadcast.ERROR".equals(action))
            {
                // The error status is shown only while an audio service is bound.
                if (audioService != null)
                {
                    setStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Receives file download broadcasts; each one handled is filtered to the shown track's uri.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.zalvolor.ad3yarsaadgamidimp3.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                {
                    long progress = intent.getLongExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.TOTAL_BYTES", 0);
                    // With a known total, a formatted "x of y" message and a progress bar are
                    // shown. Both byte counts pass through toProgressValue so they fit the bar's
                    // int range. The bar hides once progress reaches total. An unknown total shows
                    // only the size downloaded so far.
                    if (total > 0)
                    {
                        String status = FormatUtils.formatDownloadProgress(context, progress, total,
                                context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(status);
                        int progressInt = FormatUtils.toProgressValue(progress);
                        int totalInt = FormatUtils.toProgressValue(total);
                        if (downloadProgress == null)
                            downloadProgress = findViewById(R.id.download_progress);
                        if (downloadProgress != null)
                        {
                            downloadProgress.setMax(totalInt);
                            downloadProgress.setProgress(progressInt);
                            downloadProgress.setVisibility(
                                    progressInt < totalInt ? View.VISIBLE : View.GONE);
                        }
                    }
                    else
                    {
                        String status = FormatUtils.formatDownloadedSize(context, progress,
                                context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(status);
                    }
                    updateMenuItems();
                }
            }
            else if ("com.zalvolor.ad3yarsaadgamidimp3.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                // A cancelled download of this track shows CANCELLED, hides the bar and refreshes
                // the menus.
                String fromUri = intent.getStringExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else if ("com.zalvolor.ad3yarsaadgamidimp3.FileDownloader.broadcast.ERROR".equals(action))
            {
                // A non-empty error message from the downloader is shown in the error_message
                // template; otherwise the generic ERROR status text appears.
                String fromUri = intent.getStringExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                {
                    String errorMessage = intent.getStringExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else
                    {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Receives AudioCacheService broadcasts: loaded files, download states, deletions and status
     * changes.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FILENAME");
                // Only a load of the shared file or this podcast's own file refreshes the menus.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast21308_cache.dat")))
                {
                    updateMenuItems();
                }
            }
            else if ("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                // A download starting for this track only changes which menu items show.
                String fromUri = intent.getStringExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentUri()))
                    {
                        updateMenuItems();
                    }
                }
            }
            else if ("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.zalvolor.ad3yarsaadgamidimp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                // Finished and already-cached files are treated alike: bar hidden, menus
                // refreshed, DOWNLOADED shown, then the cache entry updated.
                String fromUri = intent.getStringExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentUri()))
                    {
                        hideDownloadProgress();
                        updateMenuItems();
                        setStatusText(CacheItem.CacheState.DOWNLOADED);
                        if (fromUri != null && cacheService != null && playlist != null)
                        {
                            // -1 marks "no audio service bound, or one on another item". In that
                            // case only the status is stored, and the saved position is left
                            // untouched.
                            int progress = -1;
                            if (audioService != null && isNowPlaying(audioService.getCurrentItem().uri))
                                progress = audioService.getPosition();
                            if (progress != -1)
                            {
                                cacheService.setProgress(fromUri, progress, CacheItem.CacheState.DOWNLOADED);
                            }
                            else
                            {
                                cacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            }
            else if ("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.broadcast.DELETED".equals(action))
            {
                // After a deletion the status shows the deleted message. About 4.5 seconds later
                // it returns to the playback or cache state as it is at that moment, and the menus
                // are refreshed.
                String fromUri = intent.getStringExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentUri()))
                    {
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null)
                        {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null)
                                    {
                                        if (audioService.isPlaying())
                                        {
                                            setStatusText(CacheItem.CacheState.PLAYING);
                                        }
                                        else if (audioService.isPaused())
                                        {
                                            setStatusText(CacheItem.CacheState.PAUSED);
                                        }
                                        else
                                        {
                                            if (cacheService != null)
                                                setStatusText(cacheService.getStatus(getCurrentUri()));
                                        }
                                    }
                                    else if (cacheService != null)
                                    {
                                        setStatusText(cacheService.getStatus(getCurrentUri()));
                                    }
                                    updateMenuItems();
                                }
                            }, 4500L);
                        }
                        // The toast is shown at once, independent of the delayed status restore
                        // above.
                        Toast.makeText(Podcast21308_Episode.this, context.getString(R.string.downloaded_file_deleted),
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.broadcast.CANCELLED".equals(action))
            {
                // Unlike the downloader's CANCELLED, this one does not hide the progress bar.
                String fromUri = intent.getStringExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentUri()))
                    {
                        setStatusText(CacheItem.CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }
            }
            else if ("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.broadcast.ERROR".equals(action))
            {
                // Same message choice as the downloader error, but the progress bar is left as it
                // is.
                String fromUri = intent.getStringExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentUri()))
                    {
                        String errorMessage = intent.getStringExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        }
                        else
                        {
                            setStatusText(CacheItem.CacheState.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            }
            else if ("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // STATUS must be the exact name of a CacheState constant, or valueOf throws; a
                // null status is skipped.
                String fileUri = intent.getStringExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FILE");
                if (fileUri != null && fileUri.length() > 0)
                {
                    if (fileUri.equals(getCurrentUri()))
                    {
                        String status = intent.getStringExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.STATUS");
                        if (status != null)
                        {
                            CacheItem.CacheState cacheStatus = CacheItem.CacheState.valueOf(status);
                            setStatusText(cacheStatus);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }
}
