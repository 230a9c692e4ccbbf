package com.zalvolor.ad3yarsaadgamidimp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that manages the audio download cache.
 */
public class AudioCacheService extends Service implements PlaylistHolder {
    private String currentFileName = ""; // The name of the currently selected cache file
    private String savingFileName; // The name of the file currently being saved to local storage
    private String loadingFileName; // The name of the file currently being loaded from local storage
    /**
     * Cleared when a load for it starts.
     */
    private String pendingFileName = ""; // The name of the file pending loading from local storage when saving ends
    // Reports the result of deleting a cached file
    private AudioCacheMap.FileDeleteListener deleteCallback = new AudioCacheMap.FileDeleteListener() {
        @Override
        public final void onFileDeleted(String uri, String fullPath, boolean result) {
            if (result)
                broadcastDeleted(uri, fullPath);
            else
                broadcastError(uri, getString(R.string.unable_to_delete_file, fullPath));
        }
    };
    /**
     * Field initializers run in declaration order, so deleteCallback must stay above this line or
     * the map would get null. cacheListener is declared further down, so it is attached in
     * onCreate instead.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(cacheSize(), deleteCallback); // The map currently in use by this service
    /**
     * Static, so maps outlive a service instance within the process. Created lazily by
     * registerMap.
     */
    private static Map<String, AudioCacheMap> registry; // Cache maps of this session by file name
    LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private PlaylistHolder.AudioCacheListener externalListener;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Counts downloads started through downloadFile. Reaching zero saves the cache and leaves the
     * foreground state.
     */
    private int activeDownloads; // The number of downloads currently active
    private long lastSaveTime; // The last time this cache file was saved
    private long lastChangeTime; // The last time the cache file was modified

    /**
     * Handles results from AudioCacheLoader. A plain load is applied only when it is for the
     * current file. A merge-and-delete load folds the loaded map into the current one and removes
     * the source file. Results for other names are ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalvolor.ad3yarsaadgamidimp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // A merge of the current file into itself is skipped.
                        if (fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            AudioCacheMap map = AudioCacheService.getMap(fileName);
                            // Nothing happens when no map is registered under the loaded name.
                            if (map != null) {
                                map.deleteCallback = deleteCallback;
                                map.listener = cacheListener;
                                // Merge the new map into the current one
                                if (map != cacheMap && cacheMap != null)
                                    map.mergeFrom(cacheMap);
                                // mergeFrom runs before the swap, so the old current map's entries
                                // are already in map when it becomes current.
                                cacheMap = map;
                                // Register the merged map and delete the source cache file
                                AudioCacheService.registerMap(currentFileName, cacheMap);
                                File existingFile = getFileStreamPath(fileName);
                                String fullPath = existingFile.getAbsolutePath();
                                if (existingFile.exists()) {
                                    // The deletion result is not checked. The file is marked not
                                    // found below either way, so loadFile will not try it again.
                                    new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                                        @Override
                                        public final void onResult(boolean result) {
                                            // The result is ignored
                                        }
                                    }).execute(fullPath);
                                }
                                // Remember that the cached file has been merged into this one
                                AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                                // The merged map now lives under currentFileName, so the registry
                                // entry under the source file's name is dropped.
                                if (fileName.length() > 0 && registry != null)
                                    registry.remove(fileName);
                                // Notify listeners that the file has been loaded
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                            }
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // With isNew true, a map already registered under this name takes in the
                        // current map's entries before it becomes current.
                        switchTo(fileName, true);
                        if (fileName.equals(pendingFileName))
                            pendingFileName = "";
                        // Notify listeners that the file has been loaded
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            } else if ("com.zalvolor.ad3yarsaadgamidimp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FILENAME");
                // Only the load this service is tracking is reported. Stale results from an
                // earlier load are dropped.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.zalvolor.ad3yarsaadgamidimp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // A missing merge source is recorded so later loadFile calls skip it. No error
                    // is broadcast, since the current map is not touched.
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.zalvolor.ad3yarsaadgamidimp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.MERGE_AND_DELETE", false);
                // A failed merge is not recorded as not found, so a later loadFile call tries the
                // file again.
                if (mergeAndDelete) {
                    // Do nothing
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Every map this service creates uses this size.
     */
    static int cacheSize() {return 1024;}

    private void showForeground(Notification notification) {
        activeDownloads++;
        // Progress updates use the same id, so they change this notification.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A bound instance saves directly. Otherwise a SAVE_CACHE start command is sent. It carries no
     * FILENAME, so the receiving instance falls back to its own current file. With no current
     * file, startSaver skips the save.
     */
    static void requestSave(Context context, AudioCacheService service) {
        if (service != null) {
            service.saveIfChanged();
        } else {
            Intent message = new Intent("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
            message.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.ONLY_IF_CHANGED", true);
            context.startService(message);
        }
    }

    /**
     * A null map removes the entry. Null or empty names are ignored. Together these keep null keys
     * and values out of the ConcurrentHashMap, which rejects them.
     */
    public static void registerMap(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (registry == null)
                registry = new ConcurrentHashMap<>();
            if (map != null)
                registry.put(fileName, map);
            else
                registry.remove(fileName);
        }
    }

    /**
     * Returns null for a null or empty name, before the first registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getMap(String fileName) {
        AudioCacheMap map = null;
        if (fileName != null && fileName.length() > 0 && registry != null) {
            map = registry.get(fileName);
        }
        return map;
    }

    // Keeps track of files that have not been found and merged
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // The key prefix must match the one loadFile reads. Nothing here clears the
                    // flag, so a marked file stays skipped by loadFile while the preference
                    // exists.
                    editor.putBoolean("notfound_" + String.valueOf(fileName), true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Every status change from the current map marks the cache as changed, so the next
     * saveIfChanged writes it. The change is also broadcast and passed to any external listener.
     */
    private PlaylistHolder.AudioCacheListener cacheListener = new PlaylistHolder.AudioCacheListener() {
        @Override
        public final void onStatusChanged(String uri, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            // Notify listeners that the status has changed
            broadcastStatusChange(uri, status);
            if (externalListener != null)
                externalListener.onStatusChanged(uri, status);
        }
    };

    /**
     * Handles FileDownloader broadcasts. An event is applied when it is for the current cache file
     * or the current map tracks the uri. DOWNLOADED, CANCELLED and ERROR also count down
     * activeDownloads when the download was counted here.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.AUDIO_CACHE_FILENAME");
            // downloadFile sends the cache file name with each download request, set to
            // currentFileName at that moment. After a switch, broadcasts for downloads started
            // under the previous file are not current. They are still handled here if the current
            // map tracks the uri.
            boolean isCurrent = fileName != null && fileName.equals(currentFileName);
            if ("com.zalvolor.ad3yarsaadgamidimp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || cacheMap.isTracked(uri))) {
                    String toPath = intent.getStringExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.TO_PATH");
                    cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
                    // Adding to a set is idempotent, so a uri already queued by downloadFile stays
                    // a single entry.
                    addPending(uri);
                    broadcastDownloading(uri, toPath);
                }
            }
            if ("com.zalvolor.ad3yarsaadgamidimp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cacheMap.isTracked(uri)) {
                        // Update the cache map
                        String toPath = intent.getStringExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.TO_PATH");
                        cacheMap.setAvailable(uri, true);
                        cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                        // Handle autoplay
                        boolean autoplay = intent.getBooleanExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pi = intent.getParcelableExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                // A cancelled PendingIntent is swallowed, and the item stays
                                // marked downloaded.
                                try {pi.send();}
                                catch (PendingIntent.CanceledException e) {}
                            }
                        }
                        // This must be worked out before the uri is removed from pendingDownloads
                        // below. Once it is removed, isPending is false and the download would
                        // never be counted down.
                        boolean decrement = isCurrent || isPending(uri);
                        // Remove the item from pending and clean up the pending list
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            // An empty set is replaced by null. isPending treats null as no
                            // pending downloads.
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        // Notify listeners
                        broadcastDownloaded(uri, toPath);
                        // Decrement the active downloads
                        if (decrement) {
                            activeDownloads--;
                            // The count is clamped at zero so end broadcasts for downloads that
                            // were never counted cannot drive it negative. Example: two downloads
                            // started give 2. The first finishing leaves 1 and the notification
                            // stays. The second reaches 0, which saves the cache and leaves the
                            // foreground state.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // Save the cache
                                saveIfChanged();
                                // Saving is requested before leaving the foreground state. Passing
                                // true also removes the download notification.
                                stopForeground(true);
                            }
                        }
                    }
                    // A download that belongs to another cache file is also recorded in that file
                    // through AudioCacheUpdater. If the current map tracks the uri, it has already
                    // been updated above.
                    if (!isCurrent) {
                        // Add the item to the other cache file (if the intent is valid)
                        String toPath = intent.getStringExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.TO_PATH");
                        if (fileName != null && !fileName.isEmpty() && uri != null && !uri.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {
                            Intent message = new Intent("com.zalvolor.ad3yarsaadgamidimp3.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // All extras of the downloader broadcast are copied, so any autoplay
                            // extras it carries reach the updater. The name, key and path are then
                            // set explicitly.
                            if (intent != null) message.putExtras(intent.getExtras());
                            message.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.AUDIO_CACHE_FILENAME", fileName);
                            message.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.KEY", uri);
                            message.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, message);
                        }
                    }
                }
            } else if ("com.zalvolor.ad3yarsaadgamidimp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Update the notification with the progress
                String uri = intent.getStringExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || cacheMap.isTracked(uri))) {
                    // Missing extras default to 0, giving setProgress(0, 0, false).
                    long progress = intent.getLongExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.TO_PATH");
                    String displayName = "";
                    if (toPath != null) {
                        // Display only the file name
                        int separatorPosition = toPath.lastIndexOf('/');
                        // A backslash is tried only when no forward slash is present. Examples:
                        // "/sdcard/audio/001.mp3" gives "001.mp3", "a\b.mp3" gives "b.mp3", and
                        // "b.mp3" stays as it is.
                        if (separatorPosition < 0)
                            separatorPosition = toPath.lastIndexOf('\\');
                        if (separatorPosition >= 0)
                            displayName = toPath.substring(separatorPosition + 1);
                        else
                            displayName = toPath;
                    }
                    // This local shadows the field, but getNotificationBuilder returns the shared
                    // builder. Its setters change it in place, so content text and progress carry
                    // over between updates.
                    NotificationCompat.Builder notificationBuilder = getNotificationBuilder();
                    Notification notification = notificationBuilder.setContentText(displayName)
                            .setProgress((int) total, (int) progress, false).build();
                    // Uses the same id as the foreground notification, so this updates it in
                    // place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.zalvolor.ad3yarsaadgamidimp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || cacheMap.isTracked(uri))) {
                    cacheMap.setStatus(uri, CacheItem.CacheState.CANCELLED);
                    // Here pending cleanup happens only for counted downloads. DOWNLOADED cleans
                    // up the pending set whether or not the download was counted.
                    boolean decrement = isCurrent || isPending(uri);
                    if (decrement) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.zalvolor.ad3yarsaadgamidimp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || cacheMap.isTracked(uri))) {
                    cacheMap.setStatus(uri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.ERROR_MESSAGE");
                    // The downloader's error text is passed on in the ERROR_MESSAGE extra of this
                    // service's own error broadcast, with the uri in FILE.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // Broadcast the error message
                        broadcastError(uri, errorMessage);
                    } else {
                        // Broadcast a generic error
                        broadcastError();
                    }
                    boolean decrement = isCurrent || isPending(uri);
                    if (decrement) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheSaver. Only a broadcast for savingFileName counts. Every
     * outcome clears savingFileName and then starts the load waiting in pendingFileName, so a
     * failed or cancelled save does not hold it back.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalvolor.ad3yarsaadgamidimp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // isChanged compares lastChangeTime against this stamp, which is taken when
                    // the saved broadcast arrives.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.zalvolor.ad3yarsaadgamidimp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.zalvolor.ad3yarsaadgamidimp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater for downloads recorded in another cache file. Only
     * uris still in pendingDownloads adjust the count. A SAVED for any other uri is still
     * broadcast as downloaded.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalvolor.ad3yarsaadgamidimp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String toPath = intent.getStringExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.AUTOPLAY", false);
                    // A cancelled PendingIntent is ignored, and the download still counts as
                    // finished.
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException x) {
                        }
                    }
                    // isPending being true guarantees pendingDownloads is non-null for the remove
                    // below.
                    if (isPending(uri)) {
                        // Remove the item from pending and clean up the pending list
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                        // Notify listeners
                        broadcastDownloaded(uri, toPath);
                        // Decrement the active downloads
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Save the cache
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(uri, toPath);
                    }
                }
            } else if ("com.zalvolor.ad3yarsaadgamidimp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.KEY");
                if (uri != null && uri.length() > 0 && isPending(uri)) {
                    // Remove the item from pending and clean up the pending list
                    pendingDownloads.remove(uri);
                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                    // Decrement the active downloads
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        // Save the cache
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.zalvolor.ad3yarsaadgamidimp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.KEY");
                if (uri != null && uri.length() > 0 && isPending(uri)) {
                    // Remove the item from pending and clean up the pending list
                    pendingDownloads.remove(uri);
                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                    // Decrement the active downloads
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        // Save the cache
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    private void saveIfChanged() {
        if (isChanged()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * A save for the file already being saved is dropped, not queued. The map is registered first
     * so it can be found under the file name through getMap. savingFileName is set so the saver's
     * result broadcast is recognised.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(savingFileName)) {
            Intent fileSaver = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.registerMap(fileName, map);
            fileSaver.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FILENAME", fileName);
            savingFileName = fileName;
            ContextCompat.startForegroundService(this, fileSaver);
        }
    }

    /**
     * Starts loading the requested cache file.
     * @param fileName The cache file to load.
     */
    final void startLoader(String fileName) {
        // A repeat request for the file already loading is ignored. Starting a load also clears a
        // matching pendingFileName, so that file is not loaded again when the current save ends.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent fileLoader = new Intent(this, AudioCacheLoader.class);
            fileLoader.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(fileLoader);
            if (fileName.equals(pendingFileName))
                pendingFileName = "";
        }
    }

    /**
     * Sets the current progress and download status
     * for the specified cache entry.
     * @param uri The cached URI.
     * @param progress The current progress for the cache entry,
     *                 as the playback position in milliseconds.
     * @param status The current download status for the cache entry.
     */
    public final void setProgress(String uri, int progress, CacheItem.CacheState status) {
        if (cacheMap != null)
            cacheMap.setProgress(uri, progress, status);
    }

    /**
     * Sets the current progress (the playback position in milliseconds)
     * for the specified cache entry.
     * @param uri The cached URI.
     * @param progress The current progress for the cache entry,
     *                 as the playback position in milliseconds.
     */
    public final void setProgress(String uri, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(uri, progress);
    }

    /**
     * Gets the current progress for the specified cache entry,
     * as the playback position in milliseconds.
     * @param uri The cached URI.
     * @return The current progress for the cache entry, as the playback
     * position in milliseconds, or -1 if there is none.
     */
    @Override
    public final int getProgress(String uri) {return cacheMap != null ? cacheMap.getProgress(uri) : -1;}

    /**
     * Sets the current download status for the specified cache entry.
     * @param uri The cached URI.
     * @param status The current download status for the cache entry.
     */
    public final void setStatus(String uri, CacheItem.CacheState status) {
        if (cacheMap != null)
            cacheMap.setStatus(uri, status);
    }

    /**
     * Gets the current download status for the specified cache entry.
     * @param uri The cached URI.
     * @return The current download status for the cache entry.
     */
    @Override
    public final CacheItem.CacheState getStatus(String uri) {
        return cacheMap != null ? cacheMap.getStatus(uri) : CacheItem.CacheState.NONE;
    }

    /**
     * Gets the directory where the cached files are stored.
     * @return The cache directory as a full path.
     */
    public final String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getCacheDirectory() : "";
    }

    /**
     * Gets the cache file path for the specified URI.
     * @param uri The URI.
     * @return The file path for the cached item,
     * or an empty string if there is no cache map.
     */
    public final String getFilePath(String uri) {
        return cacheMap != null ? cacheMap.getFilePath(uri) : "";
    }

    /**
     * Gets the cache file name for the specified URI.
     * @param uri The URI.
     * @return The file name for the cached item,
     * or an empty string if there is no cache map.
     */
    public final String getFileName(String uri) {
        return cacheMap != null ? cacheMap.getFileName(uri) : "";
    }

    /**
     * Determines whether the map contains the specified item.
     * @param uri The URI of the cached item.
     * @return true if the URI is contained in the cache, false
     * otherwise.
     */
    public final boolean isTracked(String uri) {
        return cacheMap != null ? cacheMap.isTracked(uri) : false;
    }

    /**
     * Determines whether the specified item has been downloaded.
     * @param uri The URI of the cached item.
     * @return true if the URI has been downloaded, false
     * otherwise.
     */
    public final boolean isDownloaded(String uri) {return cacheMap != null ? cacheMap.isDownloaded(uri) : false;}

    /**
     * Deletes the downloaded file of the specified URI. The file is
     * deleted in the background; once it is gone the item is marked
     * as not available and ready. If no file exists at the path, the
     * item is marked as not available immediately.
     * @param uri The URI of the cached item to delete.
     * @return true if the item has been downloaded and storage is
     * available, false otherwise.
     */
    public final boolean deleteCachedFile(String uri) {
        String fullPath;
        // Returns true once the item is known as downloaded and storage is available, whether or
        // not a path or file exists. The outcome of the background delete arrives later through
        // the callback.
        if (cacheMap != null && uri != null && uri.length() > 0 && StorageUtils.isStorageAvailable()
                && cacheMap.isDownloaded(uri)) {
            fullPath = cacheMap.getFilePath(uri);
            if (fullPath != null && fullPath.length() > 0) {
                File existingFile = new File(fullPath);
                if (existingFile.exists()) {
                    FileDeleteTask fileDeleter = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                        @Override
                        public final void onResult(boolean result) {
                            // The callback reads cacheMap when it runs, so the update goes to
                            // whichever map is current at that time.
                            if (result) {
                                // Mark the item as not available & ready for download
                                cacheMap.setAvailable(uri, false);
                                cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                                // Notify listeners that the file has been deleted
                                broadcastDeleted(uri, fullPath);
                            } else {
                                broadcastError(uri, getString(R.string.unable_to_delete_file, fullPath));
                            }
                        }
                    });
                    fileDeleter.execute(fullPath);
                } else {
                    // File not found; mark the item as not available & ready for download
                    cacheMap.setAvailable(uri, false);
                    cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Downloads the specified item without overwriting an existing file.
     * @param uri The URI of the file to download.
     * @param autoplay A value indicating whether the file should be
     * played after it is downloaded.
     * @return true if the item is already cached or being downloaded,
     * or the download was queued, false otherwise.
     */
    public final boolean downloadFile(String uri, boolean autoplay) {
        return downloadFile(uri, false, autoplay, null);
    }

    /**
     * Downloads the specified item into the cache directory,
     * optionally overwriting an existing file.
     * @param uri The URI of the file to download.
     * @param overwrite A value indicating whether to download again even
     *                  if the file is already cached.
     * @param autoplay A value indicating whether the file should be
     * played after it is downloaded.
     * @param autoplayIntent The PendingIntent to send to autoplay the file.
     * @return true if the item is already cached or being downloaded,
     * or the download was queued, false otherwise.
     */
    public final boolean downloadFile(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A uri already pending returns true at once, without touching the notification or
        // activeDownloads.
        if (isPending(uri)) {
            return true;
        }
        if (cacheMap != null && uri != null && uri.length() > 0) {
            if (!overwrite) {
                // Check that the file doesn't already exist
                if (cacheMap.isDownloaded(uri)) {
                    // The downloaded flag alone is not trusted. The file must also exist,
                    // otherwise the item is downloaded again.
                    String itemPath = cacheMap.getFilePath(uri);
                    File existingFile = new File(itemPath);
                    if (existingFile.exists()) {
                        cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(uri, itemPath);
                        return true;
                    }
                }
            }
            if (StorageUtils.isStorageAvailable()) {
                // Set the status to queued for this cache item
                cacheMap.setStatus(uri, CacheItem.CacheState.QUEUED);
                // The result of mkdirs is not checked. It returns false when the directory already
                // exists.
                new File(cacheMap.getCacheDirectory()).mkdirs();
                String tempPath = cacheMap.getTempPath(uri);
                cacheMap.setTempPath(uri, tempPath);
                Intent downloader = new Intent(this, FileDownloader.class);
                downloader.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FROM_URI", uri);
                downloader.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.TO_PATH", cacheMap.getFilePath(uri));
                downloader.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.ACCEPT_HEADER", "audio/*");
                downloader.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.AUTOPLAY", autoplay);
                // Records which cache file asked for the download. FileDownloaderReceiver compares
                // it with currentFileName.
                downloader.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloader.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    downloader.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.AUTOPLAY_INTENT", autoplayIntent);
                downloader.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.OVERWRITE", overwrite);
                // Set any unacceptable mime types
                ArrayList<String> badMimeTypes = new ArrayList<>();
                badMimeTypes.add("text/html");
                downloader.putStringArrayListExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
                // Display an indeterminate progress notification indicating that the file is being downloaded
                NotificationCompat.Builder notificationBuilder = getNotificationBuilder();
                Notification notification = notificationBuilder.setContentText("").build();
                // Only a download that is started counts one active download and puts the service
                // in the foreground: the downloader's end broadcast counts it down.
                showForeground(notification);
                // Queue the file for download
                startService(downloader);
                // The uri is marked pending only after the downloader is started. The DOWNLOADING
                // broadcast adds it too.
                addPending(uri);
                return true;
            }
        }
        return false;
    }

    /**
     * Null when no download is pending. Every place that removes an entry sets it back to null
     * once it is empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Determines whether the cache item with the specified URL is
     * currently being downloaded.
     * @param uri The URL for the cache item.
     * @return true if the item is currently being downloaded, and false
     * otherwise.
     */
    final boolean isPending(String uri) {return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);}

    /**
     * Adds the specified item to the list of pending downloads for
     * the current playlist.
     * @param uri The URI of the item being downloaded.
     */
    private void addPending(String uri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(uri);
    }

    /**
     * Cancels a download for the specified cache entry if it is
     * queued for loading or currently loading.
     * @param uri The URI for the cache entry.
     */
    public final void cancelDownload(String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState status = cacheMap.getStatus(uri);
            // Only queued or downloading items are cancelled. The map status is not changed here.
            // FileDownloaderReceiver sets CANCELLED when the downloader reports it.
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                // Cancel the download
                Intent cancel = new Intent("com.zalvolor.ad3yarsaadgamidimp3.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                cancel.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FROM_URI", uri);
                cancel.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.TIMESTAMP", System.currentTimeMillis());
                cancel.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.AUDIO_CACHE_FILENAME", currentFileName);
                // Send the cancel request to the downloader
                startService(cancel);
            }
        }
    }

    /**
     * Gets the downloading notification builder, creating it on first use.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The channel id must match the one created in onCreate. setOnlyAlertOnce keeps
            // repeated progress updates from alerting again.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("").setOnlyAlertOnce(true).setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the cache file: the current map for the current file, else the map registered under
     * that name, if any.
     * @param fileName The cache file to save.
     */
    private void startSave(String fileName) {
        startSaver(fileName, currentFileName.equals(fileName) ? cacheMap : AudioCacheService.getMap(fileName));
    }

    /**
     * Loads the specified cache file to merge it into the current one
     * and delete it.
     * @param fileName The cache file to load.
     */
    public final void loadFile(String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;
            if (fileName != null && fileName.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + String.valueOf(fileName), false);
                }
            }
            // The current file and files marked not found are skipped. MERGE_AND_DELETE makes the
            // loader receiver fold the file into the current map and delete it.
            if (!notFound && !fileName.equals(currentFileName)) {
                Intent load = new Intent(this, AudioCacheLoader.class);
                load.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FILENAME", fileName);
                load.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.MERGE_AND_DELETE", true);
                startService(load);
            }
        }
    }

    /**
     * Selects the specified cache file.
     * @param fileName The cache file to select.
     */
    public final void selectFile(String fileName) {
        // fileName must not be null. Moving between two named files saves the old map first and
        // keeps the maps separate. Only the first selection merges.
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                // Exit if the file is already selected
                if (fileName.equals(currentFileName))
                    return;
                // With no current file yet, the working map is merged into the selected file's
                // map, so entries gathered before any selection are kept.
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchTo(fileName, true);
                    return;
                }
                // Save the current map before switching
                AudioCacheService.registerMap(currentFileName, cacheMap);
                startSave(currentFileName);
            }
            // Set up the current file
            switchTo(fileName, false);
        }
    }

    /**
     * Switches to the specified cache file.
     * @param fileName The cache file to switch to.
     * @param isNew true to merge the current map into the map
     *             of the selected file, if one is registered.
     */
    private void switchTo(String fileName, boolean isNew) {
        // With no map registered, the current map (isNew) or a fresh empty one becomes current and
        // is registered at once, so getMap finds it while the loader runs. On LOADED the loaded
        // map takes in its entries.
        AudioCacheMap map = AudioCacheService.getMap(fileName);
        if (map == null) {
            if (!isNew || cacheMap == null)
                cacheMap = new AudioCacheMap(cacheSize(), deleteCallback);
            cacheMap.listener = cacheListener;
            AudioCacheService.registerMap(fileName, cacheMap);
            startLoader(fileName);
        } else {
            // onDestroy clears these on the current map, so they are set again before a registered
            // map becomes current.
            map.deleteCallback = deleteCallback;
            map.listener = cacheListener;
            // Merge the current map into the selected one
            if (isNew && map != cacheMap && cacheMap != null)
                map.mergeFrom(cacheMap);
            cacheMap = map;
        }
        currentFileName = fileName;
    }

    /**
     * Gets the cache item for the specified URI.
     * @param uri The URI.
     * @return The cache item for the specified URI, or an empty item
     * if there is no cache map.
     */
    public final CacheItem getItem(String uri) {
        return cacheMap != null ? cacheMap.getItem(uri) : CacheItem.createEmpty();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set variables and objects
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from Android 8.0 on. With importance LOW this channel makes
        // no sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The shared EMPTY_MAP is replaced so the listener is never attached to it.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP)
            cacheMap = new AudioCacheMap(cacheSize(), deleteCallback);
        cacheMap.listener = cacheListener;

        // Register for intents from the file downloader
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalvolor.ad3yarsaadgamidimp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.zalvolor.ad3yarsaadgamidimp3.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.zalvolor.ad3yarsaadgamidimp3.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.zalvolor.ad3yarsaadgamidimp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.zalvolor.ad3yarsaadgamidimp3.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        // Register for intents from the file saver
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalvolor.ad3yarsaadgamidimp3.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.zalvolor.ad3yarsaadgamidimp3.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.zalvolor.ad3yarsaadgamidimp3.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            savingFileName = "";
        }

        // Register for intents from the file loader
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalvolor.ad3yarsaadgamidimp3.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.zalvolor.ad3yarsaadgamidimp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.zalvolor.ad3yarsaadgamidimp3.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.zalvolor.ad3yarsaadgamidimp3.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFileName = "";
        }

        // Register for intents from the file updater
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalvolor.ad3yarsaadgamidimp3.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.zalvolor.ad3yarsaadgamidimp3.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.zalvolor.ad3yarsaadgamidimp3.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The receivers are already unregistered, so this instance never sees the result of this
        // save.
        saveIfChanged();
        if (cacheMap != null) {
            // The map can stay reachable through the static registry, so its listener and delete
            // callback are cleared to drop their references to this service.
            cacheMap.listener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.action.START")) {
            // Do nothing
        } else if (action.equals("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.action.SAVE_CACHE")) {
            // Save the requested cache file if it has been modified
            String fileName = intent.getStringExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFileName. If both are empty,
            // startSaver ignores the request.
            if (fileName == null || fileName.length() == 0)
                if (currentFileName != null && currentFileName.length() > 0)
                    fileName = currentFileName;
            boolean onlyIfChanged = intent.getBooleanExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED the save runs even when nothing has changed.
            if (!onlyIfChanged || isChanged())
                startSave(fileName);
        } else if (action.equals("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.action.LOAD_CACHE")) {
            // Load the requested cache file
            String fileName = intent.getStringExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FILENAME");
            if (fileName == null || fileName.length() == 0)
                if (currentFileName != null && currentFileName.length() > 0)
                    fileName = currentFileName;
            startLoader(fileName);
        } else if (action.equals("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.action.SET_ITEM")) {
            // Do nothing
        } else if (action.equals("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.action.DOWNLOAD")) {
            // Download the specified file from the internet
            String fromUri = intent.getStringExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.AUTOPLAY_INTENT");
            downloadFile(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.action.DELETE")) {
            // Delete the requested cache item
            String fromUri = intent.getStringExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    /**
     * Determines whether the current cache has been modified
     * since the last save.
     * @return true if there are unsaved changes, false otherwise.
     */
    private boolean isChanged() {return lastChangeTime > lastSaveTime;}

    // Messaging

    void broadcastDownloading(String uri, String toPath) {
        Intent message = new Intent();
        message.setAction("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.broadcast.DOWNLOADING");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FROM_URI", uri);
        message.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(message);
    }

    final void broadcastDownloaded(String uri, String toPath) {
        Intent message = new Intent();
        message.setAction("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.broadcast.DOWNLOADED");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FROM_URI", uri);
        message.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(message);
    }

    /**
     * The three error broadcasts share one action but fill their extras differently. This one
     * sends an empty FILE. The one-argument form puts the message in FILE. The two-argument form
     * puts the uri in FILE and the message in ERROR_MESSAGE.
     */
    final void broadcastError() {
        Intent message = new Intent();
        message.setAction("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.broadcast.ERROR");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FILE", "");
        localBroadcastManager.sendBroadcast(message);
    }

    void broadcastError(String errorMessage) {
        Intent message = new Intent();
        message.setAction("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.broadcast.ERROR");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FILE", errorMessage);
        localBroadcastManager.sendBroadcast(message);
    }

    final void broadcastError(String uri, String errorMessage) {
        Intent message = new Intent();
        message.setAction("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.broadcast.ERROR");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.ERROR_MESSAGE", errorMessage);
        message.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FILE", uri);
        localBroadcastManager.sendBroadcast(message);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent message = new Intent();
        message.setAction("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.broadcast.ALREADY_IN_CACHE");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FROM_URI", fromUri);
        message.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(message);
    }

    final void broadcastDeleted(String uri, String fullPath) {
        Intent message = new Intent();
        message.setAction("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.broadcast.DELETED");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FROM_URI", uri);
        message.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.TO_PATH", fullPath);
        localBroadcastManager.sendBroadcast(message);
    }

    /**
     * Sets whether the specified cache entry is available.
     * @param uri The cached URI.
     * @param value A value indicating whether the item is
     *              available.
     */
    public final void setAvailable(String uri, boolean value) {
        if (cacheMap != null)
            cacheMap.setAvailable(uri, value);
    }

    void broadcastSaved(String fileName) {
        Intent message = new Intent();
        message.setAction("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.broadcast.SAVED");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(message);
    }

    final void broadcastLoaded(String fileName) {
        Intent message = new Intent();
        message.setAction("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.broadcast.LOADED");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(message);
    }

    final void broadcastCancelled(String fileName) {
        Intent message = new Intent();
        message.setAction("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.broadcast.CANCELLED");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(message);
    }

    void broadcastStatusChange(String uri, CacheItem.CacheState status) {
        Intent message = new Intent();
        message.setAction("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.broadcast.STATUS_CHANGE");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        // Sent as the enum constant's name, so renaming a CacheState constant changes what
        // receivers get. A null status throws here.
        message.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.STATUS", status.name());
        message.putExtra("com.zalvolor.ad3yarsaadgamidimp3.extra.FILE", uri);
        localBroadcastManager.sendBroadcast(message);
    }

}
