/*
 * Models a playlist as a fixed item list plus a movable current index and the repeat, shuffle and
 * player settings. Items come straight from parallel resource string arrays (Builder), from those
 * arrays with each feed entry replaced by the tracks of its fetched RSS (Expander), or from a JSON
 * snapshot in app storage (PlaylistFile). Only the constructor, setCurrentIndex, next() and
 * previous() move the index, and all of them keep it at -1 or a valid index. Shuffling draws from
 * one Random shared by every playlist and created lazily by refresh().
 */
package com.zalvolor.ad3yarsaadgamidimp3;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of {@link AudioItem}s with a current index, repeat and shuffle modes. Built from
 * the track resource arrays ({@link Builder}), from a feed ({@link Expander}) or from its JSON file
 * ({@link PlaylistFile}).
 */
public class Playlist {
  public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

  public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

  public enum PlaylistType {MANUAL}

  /** MANUAL is the user's next; COMPLETED is the end of a track, which ONE_TRACK repeats. */
  public enum AdvanceReason {MANUAL, COMPLETED}

  public final String id;
  public String title;
  public String description;
  public String author;
  public String imageUrl;
  public String category;
  /** Asset sub-folder of asset items. */
  public String folder;
  /** Detail screen of the items; ownerTag (the id up to its '/') also names its screens. */
  public String activityClassName;
  public final String ownerTag;
  public PlaylistType type = PlaylistType.MANUAL;
  public RepeatMode repeatMode = RepeatMode.OFF;
  public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
  /**
   * Saved in the JSON file by name and restored from it.
   */
  public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
  /** When the items were built or fetched; a saved and reloaded playlist keeps it. */
  long lastModifiedMillis = System.currentTimeMillis();
  /**
   * An unmodifiable copy made in the constructor, so changes to the caller's list never reach the
   * playlist and the index bounds stay fixed.
   */
  private final List<AudioItem> items;
  private int currentIndex;
  /**
   * Shared by all playlists and null until refresh() creates it; next() calls refresh() before
   * drawing.
   */
  private static Random random;

  Playlist(String id, String title, List<AudioItem> items) {
    this.id = id;
    this.title = title;
    this.items = Collections.unmodifiableList(new ArrayList<>(items));
    // The id up to its first '/', e.g. "news/daily" gives "news"; an id without '/' is its own
    // tag, and a null id gives "null".
    ownerTag = String.valueOf(id).split("/")[0];
    // An empty playlist starts with no current track, and any other starts on its first track.
    currentIndex = items.isEmpty() ? -1 : 0;
  }

  /** Prepares the shared state (the shuffle generator) before playlists are compared or moved. */
  public static synchronized void refresh() {
    // Synchronized, so concurrent first calls create only one generator; once it exists, the call
    // does nothing.
    if (random == null) {
      random = new Random();
    }
  }

  /** True when an entry of the track arrays is a feed, to be expanded by the playlist manager. */
  public static boolean isExpandable(Context context, int typesResId, int filesResId) {
    Resources res = context.getResources();
    String[] types = res.getStringArray(typesResId);
    String[] files = res.getStringArray(filesResId);
    // Stops at the shorter array, so an entry without a matching type never counts as a feed.
    for (int i = 0; i < types.length && i < files.length; i++) {
      // A feed entry with an empty file name is not counted.
      if (AudioItem.Type.fromToken(types[i]) == AudioItem.Type.FEED && !TextUtils.isEmpty(files[i])) {
        return true;
      }
    }
    return false;
  }

  public int size() {
    return items.size();
  }

  public boolean isValidIndex(int index) {
    return index >= 0 && index < items.size();
  }

  /** Null out of range. */
  public AudioItem getItem(int index) {
    return isValidIndex(index) ? items.get(index) : null;
  }

  public String uriAt(int index) {
    AudioItem item = getItem(index);
    // Null both for an index out of range and for an item whose uri is null.
    return item != null ? item.uri : null;
  }

  public int indexOf(AudioItem item) {
    for (int i = 0; i < items.size(); i++) {
      // Matching uses AudioItem.isSameAs and returns the first hit, so duplicates after it are
      // never found.
      if (items.get(i).isSameAs(item)) {
        return i;
      }
    }
    return -1;
  }

  public int indexOf(String uri) {
    for (int i = 0; i < items.size(); i++) {
      // TextUtils.equals accepts nulls, so a null uri finds the first item without a uri.
      if (TextUtils.equals(items.get(i).uri, uri)) {
        return i;
      }
    }
    return -1;
  }

  /** -1 means no current track. */
  public int getCurrentIndex() {
    return currentIndex;
  }

  public void setCurrentIndex(int index) {
    // Other values are ignored without error, e.g. 5 on a three-item list leaves the index as it
    // was.
    if (index == -1 || isValidIndex(index)) {
      currentIndex = index;
    }
  }

  public boolean isCurrentIndex(int index) {
    return index == currentIndex;
  }

  public AudioItem getCurrentItem() {
    return getItem(currentIndex);
  }

  /** Same playlist (same id), whatever its items; other may be null. */
  public boolean isSamePlaylist(Playlist other) {
    return other != null && TextUtils.equals(id, other.id);
  }

  /** Same playlist with the same items in the same order. */
  public boolean isEqualTo(Playlist other) {
    if (!isSamePlaylist(other) || other.size() != size()) {
      return false;
    }
    for (int i = 0; i < items.size(); i++) {
      if (!items.get(i).isSameAs(other.items.get(i))) {
        return false;
      }
    }
    return true;
  }

  /**
   * Moves to the next track: a random other one when shuffling, else the following one, wrapping
   * to the first with ALL_TRACKS. A COMPLETED track stays current with ONE_TRACK.
   * @return false when there is no next track (the current index is unchanged).
   */
  public boolean next(AdvanceReason reason) {
    int size = items.size();
    if (size == 0) {
      return false;
    }
    // Only the end of a track repeats under ONE_TRACK: a MANUAL next moves on as usual, and a
    // playlist without a current track falls through to the moves below.
    if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
      return true;
    }
    // A single-item list cannot shuffle to another track, so it takes the sequential branch below.
    if (shuffleMode == ShuffleMode.SHUFFLE && size > 1) {
      refresh();
      int index;
      // Draws again until the pick differs from the current index, e.g. with two items and index 0
      // it always lands on 1, and with index -1 the first draw stands; shuffling therefore always
      // succeeds, whatever the repeat mode.
      do {
        index = random.nextInt(size);
      } while (index == currentIndex);
      currentIndex = index;
    } else if (currentIndex + 1 < size) {
      currentIndex++;
    } else if (repeatMode == RepeatMode.ALL_TRACKS) {
      currentIndex = 0;
    } else {
      return false;
    }
    return true;
  }

  /** Moves to the track before, wrapping to the last with ALL_TRACKS; false at the start otherwise. */
  public boolean previous() {
    // Ignores the shuffle mode and steps back one position; index -1 counts as the start.
    if (currentIndex > 0) {
      currentIndex--;
    } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
      currentIndex = items.size()-1;
    } else {
      return false;
    }
    return true;
  }

  private static String at(String[] array, int i) {
    // A missing or short array gives an empty text, so titles, descriptions and types may be
    // shorter than files.
    return array != null && i < array.length ? array[i] : "";
  }

  /** Entry i of the parallel track arrays. */
  static AudioItem resourceItem(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
    // files must hold index i, and the type token becomes an AudioItem.Type through fromToken.
    return new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.Type.fromToken(at(types, i)));
  }

  /** Builds a playlist from the track resource arrays, each entry as it stands. */
  public static class Builder {
    public String id;
    public PlaylistType type = PlaylistType.MANUAL;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String itemClassName;
    private final Resources resources;
    private final List<AudioItem> items = new ArrayList<>();

    public Builder(Context context) {
      resources = context.getResources();
    }

    public Builder withResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
      // A null context falls back to the resources taken in the constructor.
      Resources res = context != null ? context.getResources() : resources;
      String[] files = res.getStringArray(filesResId);
      String[] titles = res.getStringArray(titlesResId);
      String[] descriptions = res.getStringArray(descriptionsResId);
      String[] types = res.getStringArray(typesResId);
      // The files array sets the count, and each call appends, so several resource sets can be
      // chained into one playlist.
      for (int i = 0; i < files.length; i++) {
        items.add(resourceItem(files, titles, descriptions, types, i));
      }
      return this;
    }

    public Playlist build() {
      // A built playlist has no title, and the Playlist constructor copies the items, so the
      // builder may keep adding afterwards.
      Playlist playlist = new Playlist(id, null, items);
      playlist.type = type;
      playlist.shuffleMode = shuffleMode;
      playlist.repeatMode = repeatMode;
      playlist.activityClassName = itemClassName;
      return playlist;
    }
  }

  /**
   * Expands the track arrays on the caller's (worker) thread: each feed entry is fetched over HTTP
   * and its RSS 2.0 items become tracks; other entries are kept. cancel() may come from any thread
   * and stops a running fetch.
   */
  public static class Expander {
    /**
     * QUEUED until addTracks starts, EXPANDING while it runs, and DONE afterwards, even on failure
     * or cancellation.
     */
    private enum State {QUEUED, EXPANDING, DONE}

    public String description;
    public String author;
    public String imageUrl;
    public String category;
    private final String id;
    private final String title;
    private final List<AudioItem> items = new ArrayList<>();
    private volatile State state = State.QUEUED;
    private volatile boolean cancelled;
    private volatile boolean failed;
    /**
     * The open feed connection, published so that cancel() on another thread can close it.
     */
    private volatile HttpURLConnection connection;

    public Expander(String id, String title) {
      this.id = id;
      this.title = title;
    }

    public boolean isQueued() {
      return state == State.QUEUED;
    }

    public boolean isExpanding() {
      return state == State.EXPANDING;
    }

    public boolean isCancelled() {
      return cancelled;
    }

    /**
     * Disconnecting makes a blocked read throw; addTracks then ends through its catch, and build()
     * returns null because cancelled is set.
     */
    public void cancel() {
      cancelled = true;
      HttpURLConnection c = connection;
      if (c != null) {
        c.disconnect();
      }
    }

    public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
      state = State.EXPANDING;
      try {
        // Cancellation is checked before each entry, so entries after a cancel are never fetched.
        for (int i = 0; i < files.length && !cancelled; i++) {
          AudioItem item = resourceItem(files, titles, descriptions, types, i);
          // A feed entry is replaced by all tracks of its feed, in feed order and at the entry's
          // place in the list.
          if (item.type == AudioItem.Type.FEED) {
            readFeed(item.uri);
          } else {
            items.add(item);
          }
        }
      } catch (IOException | XmlPullParserException e) {
        // The first failed feed stops the whole expansion, and failed then makes build() return
        // null, so partial results are discarded.
        failed = true;
        // A failure caused by cancel() is expected and is not printed.
        if (!cancelled) {
          e.printStackTrace();
        }
      } finally {
        // Cleared so that a later cancel() does not touch a finished connection.
        connection = null;
        state = State.DONE;
      }
      return this;
    }

    /** Null when the expansion failed or was cancelled. */
    public Playlist build() {
      if (cancelled || failed) {
        return null;
      }
      // The constructor copies the items, and the title comes from the expander, never from the
      // feed.
      Playlist playlist = new Playlist(id, title, items);
      playlist.description = description;
      playlist.author = author;
      playlist.imageUrl = imageUrl;
      playlist.category = category;
      return playlist;
    }

    private void readFeed(String url) throws IOException, XmlPullParserException {
      HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
      // Published before connecting, so a cancel() during connect or read can disconnect it.
      connection = c;
      c.setConnectTimeout(15000);
      c.setReadTimeout(30000);
      // A cancel that came before the publish found no connection to close; returning here ends
      // the fetch, and build() still yields null.
      if (cancelled) {
        return;
      }
      try (InputStream in = c.getInputStream()) {
        XmlPullParser parser = Xml.newPullParser();
        // With namespaces off, prefixed names such as "itunes:duration" are reported whole, which
        // the name checks below rely on.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(in, null);
        AudioItem item = null;
        // Reset at every start tag, so at an end tag it holds the text read since the most recent
        // start tag.
        String text = "";
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
          String name = parser.getName();
          if (event == XmlPullParser.START_TAG) {
            text = "";
            if ("item".equals(name)) {
              // The uri stays null until an enclosure sets it.
              item = new AudioItem(null, "", "", AudioItem.Type.FILE);
            } else if ("enclosure".equals(name) && item != null) {
              // Null when the enclosure has no url attribute, and a later enclosure in the same
              // item replaces an earlier one.
              item.uri = parser.getAttributeValue(null, "url");
            }
          } else if (event == XmlPullParser.TEXT) {
            text = parser.getText();
          } else if (event == XmlPullParser.END_TAG && item != null) {
            if ("title".equals(name)) {
              item.title = text.trim();
            } else if ("description".equals(name)) {
              item.description = text.trim();
            } else if ("pubDate".equals(name)) {
              item.pubDate = text.trim();
            } else if ("itunes:duration".equals(name)) {
              item.duration = parseDuration(text);
            } else if ("item".equals(name)) {
              // Items without an enclosure url are dropped.
              if (!TextUtils.isEmpty(item.uri)) {
                items.add(item);
              }
              item = null;
            }
          }
        }
      } finally {
        c.disconnect();
      }
    }

    /** "h:mm:ss", "mm:ss" or seconds; 0 when unreadable. */
    static int parseDuration(String text) {
      int seconds = 0;
      try {
        // Each part shifts the total by 60, e.g. "1:02:03" gives (1*60+2)*60+3 = 3723 and "90"
        // gives 90, while a non-numeric part such as "1:xx" makes the result 0.
        for (String part : text.trim().split(":")) {
          seconds = seconds*60+Integer.parseInt(part.trim());
        }
      } catch (NumberFormatException e) {
        return 0;
      }
      return seconds;
    }
  }

  /**
   * A playlist's JSON file in the app's files directory. state may be set to CANCELLED from another
   * thread: a running load then stops and returns.
   */
  public static class PlaylistFile {
    public enum FileState {IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED}

    public volatile FileState state = FileState.IDLE;
    /** When the saved playlist's items were built or fetched. */
    public long lastModifiedMillis;
    /**
     * The snapshot written by save() and read by createPlaylist(); it stays null until toJson or a
     * load succeeds.
     */
    private JSONObject json;

    public PlaylistFile() {
    }

    /**
     * Takes a JSON snapshot now, so later changes to the playlist are not saved; on a JSON error
     * json stays null and save() throws.
     */
    public PlaylistFile(Playlist playlist) {
      try {
        json = toJson(playlist);
        lastModifiedMillis = playlist.lastModifiedMillis;
      } catch (JSONException e) {
        state = FileState.FAILED;
      }
    }

    public boolean isLoading() {
      return state == FileState.LOADING;
    }

    public boolean isSaving() {
      return state == FileState.SAVING;
    }

    public boolean isCancelled() {
      return state == FileState.CANCELLED;
    }

    public boolean hasFailed() {
      return state == FileState.FAILED;
    }

    /** @throws java.io.FileNotFoundException when there is no such file */
    public void load(Context context, String filename) throws IOException {
      state = FileState.LOADING;
      // openFileInput reads from the app's private files directory.
      try (InputStream in = context.openFileInput(filename)) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
          // Checked for each chunk; a cancel returns at once, keeping CANCELLED and leaving json
          // as it was.
          if (state == FileState.CANCELLED) {
            return;
          }
          out.write(buffer, 0, n);
        }
        json = new JSONObject(out.toString("UTF-8"));
        // A file without lastModified fails as a JSON error.
        lastModifiedMillis = json.getLong("lastModified");
        // A cancel that came during parsing keeps CANCELLED, although json already holds the new
        // data.
        if (state != FileState.CANCELLED) {
          state = FileState.LOADED;
        }
      } catch (JSONException e) {
        // Only JSON errors mark FAILED, and they reach the caller as an IOException naming the
        // file.
        state = FileState.FAILED;
        throw new IOException(filename+": "+e.getMessage());
      }
    }

    public void save(Context context, String filename) throws IOException {
      // Also refuses after a cancel, so a cancelled save writes nothing.
      if (json == null || state == FileState.CANCELLED) {
        throw new IOException("Nothing to save to "+filename);
      }
      state = FileState.SAVING;
      // MODE_PRIVATE replaces any existing file of that name.
      try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
        out.write(json.toString().getBytes("UTF-8"));
      }
      state = FileState.SAVED;
    }

    /** The loaded playlist, or null when nothing was loaded. */
    public Playlist createPlaylist(Context context) throws IOException {
      if (json == null) {
        return null;
      }
      try {
        List<AudioItem> items = new ArrayList<>();
        // items, type, repeatMode, shuffleMode, playerState and currentIndex are required, and a
        // missing one fails the whole file.
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
          JSONObject o = array.getJSONObject(i);
          // Type names must match AudioItem.Type constants; an unknown name throws
          // IllegalArgumentException, which is caught below like a JSON error.
          AudioItem item = new AudioItem(text(o, "uri"), text(o, "title"), text(o, "description"),
              AudioItem.Type.valueOf(o.getString("type")));
          item.artist = text(o, "artist");
          item.album = text(o, "album");
          item.pubDate = text(o, "pubDate");
          // A missing duration reads as 0.
          item.duration = o.optInt("duration");
          items.add(item);
        }
        Playlist playlist = new Playlist(text(json, "id"), text(json, "title"), items);
        playlist.description = text(json, "description");
        playlist.author = text(json, "author");
        playlist.imageUrl = text(json, "imageUrl");
        playlist.category = text(json, "category");
        playlist.folder = text(json, "folder");
        playlist.activityClassName = text(json, "activityClassName");
        playlist.type = PlaylistType.valueOf(json.getString("type"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.playerState = AudioService.PlayerState.valueOf(json.getString("playerState"));
        // A stored index outside the item range is ignored, leaving the constructor's 0 or -1.
        playlist.setCurrentIndex(json.getInt("currentIndex"));
        // Keeps the saved timestamp rather than the load time that the constructor set.
        playlist.lastModifiedMillis = lastModifiedMillis;
        return playlist;
      } catch (JSONException | IllegalArgumentException e) {
        state = FileState.FAILED;
        throw new IOException("Bad playlist file: "+e.getMessage());
      }
    }

    private static String text(JSONObject o, String key) {
      // Missing keys and JSON nulls both read as null; org.json's put drops the key for a null
      // value, so null fields saved by toJson come back as null.
      return o.isNull(key) ? null : o.optString(key);
    }

    /**
     * Reads the private item list and index directly, and stores enums by name to match the
     * valueOf calls in createPlaylist.
     */
    private static JSONObject toJson(Playlist playlist) throws JSONException {
      JSONArray items = new JSONArray();
      for (AudioItem item : playlist.items) {
        items.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
            .put("artist", item.artist).put("album", item.album).put("pubDate", item.pubDate)
            .put("duration", item.duration).put("type", item.type.name()));
      }
      return new JSONObject().put("id", playlist.id).put("title", playlist.title)
          .put("description", playlist.description).put("author", playlist.author)
          .put("imageUrl", playlist.imageUrl).put("category", playlist.category).put("folder", playlist.folder)
          .put("activityClassName", playlist.activityClassName).put("type", playlist.type.name())
          .put("repeatMode", playlist.repeatMode.name()).put("shuffleMode", playlist.shuffleMode.name())
          .put("playerState", playlist.playerState.name()).put("currentIndex", playlist.currentIndex)
          .put("lastModified", playlist.lastModifiedMillis).put("items", items);
    }
  }
}
