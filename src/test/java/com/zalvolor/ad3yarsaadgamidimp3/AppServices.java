/*
 * Sets up the Android side that the screen tests need under Robolectric. The constructor starts
 * the PodcastHost, creates AudioCacheService and AudioService, and registers binders for the
 * intents the screens bind with. run drains the started-service queue, skipping bind intents; stop
 * destroys the services in the map and stops the host. The constructor must run before a screen is
 * created, so its bindings find a service.
 */
package com.zalvolor.ad3yarsaadgamidimp3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.zalvolor.ad3yarsaadgamidimp3.stubs.PodcastHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Android host's part for the screens under Robolectric: the stub podcast host, media info for
 * the player shadow, an AudioService and an AudioCacheService the screens bind to, and run() to
 * carry out the services the screens start.
 */
final class AppServices {
  /**
   * Non-IntentService services by class name, so each is created once and later start commands
   * reach the same instance.
   */
  private final Map<String, Service> services = new HashMap<>();
  /**
   * Every intent given a binder; run uses it to tell bind requests from real starts.
   */
  private final List<Intent> binds = new ArrayList<>();
  final Application app = RuntimeEnvironment.getApplication();
  final PodcastHost host = new PodcastHost();
  final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
  final AudioService audio;

  AppServices() throws Exception {
    host.start();
    // AudioService binds the cache service as it is created.
    bind(new Intent(app, AudioCacheService.class), cache.onBind(null));
    audio = Robolectric.buildService(AudioService.class).create().get();
    services.put(AudioService.class.getName(), audio);
    services.put(AudioCacheService.class.getName(), cache);
    // Each stand-in episode plays 3 s and is prepared at once.
    ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    bind(new Intent("com.zalvolor.ad3yarsaadgamidimp3.audio.action.START", null, app, AudioService.class), audio.onBind(null));
    bind(new Intent("com.zalvolor.ad3yarsaadgamidimp3.AudioCache.action.START", null, app, AudioCacheService.class), cache.onBind(null));
  }

  /**
   * Records the intent for isBind, then tells the shadow application which binder to hand out when
   * that intent is bound.
   */
  private void bind(Intent intent, android.os.IBinder binder) {
    binds.add(intent);
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
  }

  /**
   * Runs the started services and the main looper until both are idle. An IntentService's work
   * runs here at once; the other services get their start command.
   */
  void run() throws Exception {
    final ShadowApplication shadowApp = shadowOf(app);
    // onHandleIntent is protected, so reflection is used to call it directly on the test thread,
    // synchronously.
    final Method handleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
    handleIntent.setAccessible(true);
    // Idles first, so starts requested by work already posted to the main thread join the queue
    // before it is read.
    shadowOf(Looper.getMainLooper()).idle();
    // The main looper idles after each service, so anything that service posts runs, and may
    // enqueue further starts, before the next intent is taken.
    for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
      // Robolectric lists bound intents among the started ones; a bind starts nothing.
      if (isBind(intent)) {
        continue;
      }
      final Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
      if (IntentService.class.isAssignableFrom(type)) {
        // A new IntentService instance is built per intent and is not kept, so stop never destroys
        // it.
        handleIntent.invoke(Robolectric.buildService(type).create().get(), intent);
      } else {
        if (!services.containsKey(type.getName())) {
          services.put(type.getName(), Robolectric.buildService(type).create().get());
        }
        // flags 0 and startId 1 on every call; the services get no growing start id here.
        services.get(type.getName()).onStartCommand(intent, 0, 1);
      }
    }
    // Lets a frame pass, so the views are laid out.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
  }

  /**
   * Intent.filterEquals compares action, data, type, component and categories but not extras, so a
   * bind intent with extras still matches its recorded binding.
   */
  private boolean isBind(Intent intent) {
    for (Intent bind : binds) {
      if (bind.filterEquals(intent)) {
        return true;
      }
    }
    return false;
  }

  /** Destroys the services, so their receivers leave the shared LocalBroadcastManager. */
  void stop() {
    // Only the services in the map are destroyed; IntentServices run by run() were never added.
    for (Service service : services.values()) {
      service.onDestroy();
    }
    host.stop();
  }

  /**
   * Taps a list screen's repeat indicator through one track, all tracks and off, then its shuffle
   * indicator on and off, checking the playlist's modes and the shuffle message.
   */
  static void tapIndicators(Activity screen, Playlist playlist) {
    // The screen must itself implement View.OnClickListener, or the cast throws.
    final View.OnClickListener listener = (View.OnClickListener) screen;
    // A bare View carrying only the id is enough, since the listener tells controls apart by id;
    // the view never needs to be in the layout.
    final View repeat = new View(screen);
    repeat.setId(R.id.indicator_repeat);
    // The expected order needs the playlist to start where one tap yields ONE_TRACK. Each tap is
    // checked before the next.
    for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
      listener.onClick(repeat);
      assertEquals(mode, playlist.repeatMode);
    }
    final View shuffle = new View(screen);
    shuffle.setId(R.id.indicator_shuffle);
    // The first tap must turn shuffle on and show the shuffle toast; the second returns to
    // sequential.
    listener.onClick(shuffle);
    assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
    assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    listener.onClick(shuffle);
    assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);
  }
}
