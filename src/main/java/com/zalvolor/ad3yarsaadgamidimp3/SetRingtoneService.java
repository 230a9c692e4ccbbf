/*
 * An IntentService that copies one AudioItem's audio into the public folder for the requested
 * sound kind. It opens the audio from an asset, a URL or a file and registers the copy in the
 * media store with the matching flags. It then makes the copy the default for that kind. Every
 * request ends with exactly one local broadcast, named by PREFIX plus the outcome.
 */
package com.zalvolor.ad3yarsaadgamidimp3;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound (RINGTONE_TYPE): the audio is
 * copied into the public folder for that kind, added to the media store and set as the default.
 * Broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
  /**
   * Shared by the extras' keys and the broadcast actions, so senders and receivers must build both
   * from the same prefix.
   */
  private static final String PREFIX = "com.zalvolor.ad3yarsaadgamidimp3.SetRingtoneService.";

  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
    final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
    // Without the extra, the request is treated as a ringtone.
    final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
    // The result stays ERROR unless every step below completes; only the last line of the try
    // block turns it into RINGTONE_SET.
    String result = "ERROR";
    try {
      // Notification and alarm types get their own folders. Any other type value falls through to
      // the ringtones folder.
      final File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_NOTIFICATION
          ? Environment.DIRECTORY_NOTIFICATIONS : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES);
      // The result of mkdirs is not checked. If the folder still does not exist, opening the
      // output stream throws and the request ends as ERROR.
      dir.mkdirs();
      // The copy is named after the last segment of the item's uri, so an earlier copy with the
      // same name is overwritten.
      final File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
      // Both streams are closed before the media store entry is made, so the copy is complete on
      // disk when it is registered.
      try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file)) {
        final byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
          out.write(buffer, 0, n);
        }
      }
      final ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
      values.put(MediaStore.MediaColumns.TITLE, item.title);
      // Exactly one of the three flags is true for the three known types, matching the folder
      // chosen above.
      values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
      values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
      values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
      // The content URI is picked from the file path, so the entry goes to the media store volume
      // that holds the folder.
      final Uri sound = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
      RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
      result = "RINGTONE_SET";
    } catch (Exception e) {
      Log.w("SetRingtoneService", "Unable to set the sound", e);
    }
    // Sent on success and failure alike, so a waiting screen always hears back.
    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + result));
  }

  /**
   * An asset is read from the playlist's folder, a remote item from its URL, anything else as a file.
   */
  private InputStream open(AudioItem item, String folder) throws IOException {
    if (item.isAsset()) {
      // With folder "sounds" and uri "a.mp3" the asset path is "sounds/a.mp3"; with a null or
      // empty folder it is just "a.mp3".
      return getAssets().open(folder != null && !folder.isEmpty() ? folder + '/' + item.uri : item.uri);
    }
    return item.isRemote() ? new URL(item.uri).openStream() : new FileInputStream(item.uri);
  }
}
