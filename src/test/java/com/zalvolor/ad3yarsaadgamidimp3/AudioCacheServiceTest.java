/*
 * Robolectric tests for AudioCacheService against the PodcastHost and a local slow server. They
 * cover download, cancel, error, delete, and saving, loading and merging cache maps. Each test
 * registers one receiver for every cache broadcast. It then drives the device by hand, with
 * runUntil idling the main looper and starting the queued services until an awaited action arrives
 * or 10 s pass. Services are created on first start and reused through the services map, and
 * tearDown destroys only AudioCacheService.
 */
package com.zalvolor.ad3yarsaadgamidimp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;
import com.zalvolor.ad3yarsaadgamidimp3.stubs.PodcastHost;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  private static final String P = "com.zalvolor.ad3yarsaadgamidimp3.";
  private static final String EPISODE = "http://localhost:8097/podcast21307/episode3.wav";
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Collects every broadcast for the whole test and is never cleared, so awaiting an action
   * received earlier returns at once.
   */
  private final List<Intent> received = new ArrayList<>();
  /**
   * Controllers by class name; start reuses an existing one, so a second start of the same service
   * reaches the same instance.
   */
  private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      received.add(intent);
    }
  };
  private final PodcastHost host = new PodcastHost();
  private AudioCacheService service;

  @Before
  public void setUp() throws Exception {
    // Storage is mounted, so StorageUtils.isDownloadAllowed is true for the downloads below.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    host.start();
    IntentFilter filter = new IntentFilter();
    for (String action : new String[] {"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE",
        "AudioCache.broadcast.ERROR", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.LOADED",
        "FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.CANCELLED", "AudioCacheSaver.broadcast.SAVED",
        "AudioCacheLoader.broadcast.LOADED", "AudioCacheLoader.broadcast.FILE_NOT_FOUND"})
      filter.addAction(P + action);
    // The filter also lists the default category, so a broadcast that carries it still matches.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    // Only created, not started; the tests call its methods directly, and later start intents
    // reuse this controller.
    ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
    services.put(AudioCacheService.class.getName(), controller);
    service = controller.get();
  }

  @After
  public void tearDown() {
    LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    services.get(AudioCacheService.class.getName()).destroy();
    host.stop();
  }

  @Test
  public void downloadFileCachesTheFileAndLeavesTheForeground() {
    String uri = EPISODE;
    // true here means the request was accepted; completion is known only from the DOWNLOADED
    // broadcast.
    assertTrue(service.downloadFile(uri, false));
    Intent downloaded = await("AudioCache.broadcast.DOWNLOADED");

    File file = new File(service.getFilePath(uri));
    assertEquals(file.getPath(), downloaded.getStringExtra(P + "extra.TO_PATH"));
    assertEquals(service.getCacheDirectory(), file.getParent());
    // The expected size is 3 * 4000 + 44 = 12044 bytes.
    assertEquals(3 * 4000 + 44, file.length());
    assertTrue(service.isDownloaded(uri));
    assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(uri));
    // The service must leave the foreground once the download ends, not just on destroy.
    assertTrue(shadowOf(service).isForegroundStopped());

    // Asking again finds it in the cache and starts nothing
    assertTrue(service.downloadFile(uri, false));
    await("AudioCache.broadcast.ALREADY_IN_CACHE");
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void cancelDownloadStopsARunningDownload() throws Exception {
    // The stub host's files come at once, so this server sends a file slowly: 1000 bytes per 50 ms
    HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    slow.createContext("/", exchange -> {
      exchange.sendResponseHeaders(200, 0);
      try (OutputStream out = exchange.getResponseBody()) {
        // 200 writes of 1000 bytes, each followed by 50 ms, take about 10 s in all, far longer
        // than the cancel check allows.
        for (int i = 0; i < 200; i++, Thread.sleep(50))
          out.write(new byte[1000]);
      } catch (Exception e) {
        // the client went away
      }
    });
    slow.start();
    String uri = "http://localhost:" + slow.getAddress().getPort() + "/slow.wav";
    service.downloadFile(uri, false);
    // Waits for the first progress, so the cancel hits a download that is really running.
    await("FileDownloader.broadcast.PROGRESS");
    long start = System.currentTimeMillis();

    service.cancelDownload(uri);
    await("FileDownloader.broadcast.CANCELLED");

    // The cancel must finish within 3000 ms, well before the roughly 10 s the server would need to
    // send everything.
    assertTrue(System.currentTimeMillis() - start < 3000);
    assertEquals(CacheItem.CacheState.CANCELLED, service.getStatus(uri));
    assertFalse(new File(service.getFilePath(uri)).exists());
    // Neither the final file nor the .tmp file beside it may remain after a cancel.
    assertFalse(new File(service.getFilePath(uri) + ".tmp").exists());
    assertTrue(shadowOf(service).isForegroundStopped());
    slow.stop(0);
  }

  @Test
  public void notFoundGivesErrorWithItsMessage() {
    String uri = "http://localhost:8097/podcast21307/missing.wav";
    service.downloadFile(uri, false);
    Intent error = await("AudioCache.broadcast.ERROR");

    // The message must carry the HTTP status, so the user sees why the file failed.
    assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
    assertEquals(CacheItem.CacheState.ERROR, service.getStatus(uri));
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void deleteCachedFileRemovesTheFile() {
    String uri = EPISODE;
    service.downloadFile(uri, false);
    await("AudioCache.broadcast.DOWNLOADED");
    File file = new File(service.getFilePath(uri));

    // true means a file was removed; the DELETED broadcast carries the removed path.
    assertTrue(service.deleteCachedFile(uri));
    Intent deleted = await("AudioCache.broadcast.DELETED");

    assertEquals(file.getPath(), deleted.getStringExtra(P + "extra.TO_PATH"));
    assertFalse(file.exists());
    assertFalse(service.isDownloaded(uri));
    // A second delete finds nothing and returns false.
    assertFalse(service.deleteCachedFile(uri));
  }

  @Test
  public void savedMapLoadsWithTheSameItems() {
    // A new map is built with the service's cache size, so it has the same limits as the ones the
    // service builds.
    AudioCacheMap map = new AudioCacheMap(AudioCacheService.cacheSize(), null);
    map.setProgress("http://a/1.mp3", 61000, CacheItem.CacheState.PAUSED);
    map.setAvailable("http://a/1.mp3", true);
    map.setStatus("http://b/2.mp3", CacheItem.CacheState.QUEUED);
    // The saver reads the map registered under the file name, so registration must come before the
    // start.
    AudioCacheService.registerMap("roundtrip.dat", map);
    start(new Intent(app, AudioCacheSaver.class).putExtra(P + "extra.FILENAME", "roundtrip.dat"));
    await("AudioCacheSaver.broadcast.SAVED");
    // The registration is replaced with null before loading, so the map compared below comes from
    // the loader and is not map itself.
    AudioCacheService.registerMap("roundtrip.dat", null);

    start(new Intent(app, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", "roundtrip.dat"));
    await("AudioCacheLoader.broadcast.LOADED");

    AudioCacheMap loaded = AudioCacheService.getMap("roundtrip.dat");
    for (String uri : new String[] {"http://a/1.mp3", "http://b/2.mp3"}) {
      // Each tracked uri must come back with the same path, state, downloaded flag and position.
      assertEquals(map.getFilePath(uri), loaded.getFilePath(uri));
      assertEquals(map.getStatus(uri), loaded.getStatus(uri));
      assertEquals(map.isDownloaded(uri), loaded.isDownloaded(uri));
      assertEquals(map.getProgress(uri), loaded.getProgress(uri));
    }
    // An uri never added stays untracked after the round trip.
    assertFalse(loaded.isTracked("http://c/3.mp3"));
  }

  @Test
  public void loadFileMergesTheSharedFileAndDeletesIt() throws Exception {
    AudioCacheMap shared = new AudioCacheMap(AudioCacheService.cacheSize(), null);
    shared.setProgress("http://a/1.mp3", 5000, CacheItem.CacheState.STOPPED);
    // Written straight to the app's files under the name loadFile reads below.
    AudioCacheSaver.save(app, "audio_cache.dat", shared);
    // Selecting a file that does not exist yet gives FILE_NOT_FOUND and an empty current map for
    // merge_cache.dat.
    service.selectFile("merge_cache.dat");
    await("AudioCacheLoader.broadcast.FILE_NOT_FOUND");
    // This state is set after selection, so the merge has to keep it while adding the file's
    // items.
    service.setStatus("http://b/2.mp3", CacheItem.CacheState.PLAYING);

    service.loadFile("audio_cache.dat");
    Intent loaded = await("AudioCache.broadcast.LOADED");

    assertEquals("audio_cache.dat", loaded.getStringExtra(P + "extra.FILENAME"));
    assertEquals(5000, service.getProgress("http://a/1.mp3"));
    // The value from the file is merged in, and the uri set in memory keeps PLAYING.
    assertEquals(CacheItem.CacheState.PLAYING, service.getStatus("http://b/2.mp3"));
    // The merged items land in the map of the selected file, not of the loaded one.
    assertEquals(5000, AudioCacheService.getMap("merge_cache.dat").getProgress("http://a/1.mp3"));
    // The loaded file is removed later, so this waits for the deletion instead of checking once.
    runUntil(() -> !app.getFileStreamPath("audio_cache.dat").exists());
  }

  @Test
  public void cacheFilesKeepTheirOwnItems() throws Exception {
    // What is tracked before the first selection stays
    service.setProgress("http://a/1.mp3", 7000);
    service.selectFile("own_cache.dat");
    await("AudioCacheLoader.broadcast.FILE_NOT_FOUND");
    assertEquals(7000, service.getProgress("http://a/1.mp3"));

    // Saving another file writes that file's map, not the current one
    AudioCacheMap other = new AudioCacheMap(AudioCacheService.cacheSize(), null);
    other.setProgress("http://b/2.mp3", 3000);
    // The map is registered under its own name, so SAVE_CACHE for that name can find it while
    // own_cache.dat stays current.
    AudioCacheService.registerMap("other_cache.dat", other);
    // The action and file name travel in the start intent, the same way a client asks the service
    // to save.
    start(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
        .putExtra(P + "extra.FILENAME", "other_cache.dat"));
    await("AudioCacheSaver.broadcast.SAVED");
    AudioCacheMap saved = AudioCacheLoader.load(app, "other_cache.dat");
    assertTrue(saved.isTracked("http://b/2.mp3"));
    // Only other's item is in the saved file, proving the current map's item was not written into
    // it.
    assertFalse(saved.isTracked("http://a/1.mp3"));
  }

  private Intent await(String action) {
    // A one-slot array, because the lambda cannot assign a local variable.
    Intent[] found = new Intent[1];
    runUntil(() -> {
      // Scans the whole list each time and keeps the last match, so a repeated action yields its
      // newest intent.
      for (Intent intent : received)
        if ((P + action).equals(intent.getAction()))
          found[0] = intent;
      return found[0] != null;
    });
    return found[0];
  }

  // Plays the device: runs the main looper and the services that were started, until done
  private void runUntil(BooleanSupplier done) {
    // 10 s limit. Each round idles the looper, starts the queued services and sleeps 10 ms, so
    // background downloads get time to run.
    long end = System.currentTimeMillis() + 10000;
    while (!done.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      shadowOf(Looper.getMainLooper()).idle();
      Intent next;
      // Queued starts are drained in the same round, so a start made by another service's start
      // runs before the next check.
      while ((next = shadowOf(app).getNextStartedService()) != null)
        start(next);
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    }
  }

  @SuppressWarnings("unchecked")
  private void start(Intent intent) {
    String name = intent.getComponent().getClassName();
    ServiceController<? extends Service> controller = services.get(name);
    try {
      // The first start of a class creates its controller, and later starts of that class reuse
      // it.
      if (controller == null)
        services.put(name, controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create());
    } catch (ClassNotFoundException e) {
      throw new RuntimeException(e);
    }
    // The start id is the number of controllers so far, so it grows only when a new service class
    // appears.
    controller.withIntent(intent).startCommand(0, services.size());
  }
}
