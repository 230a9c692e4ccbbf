/*
 * Holds one playlist track in public fields and carries it between components as a Parcelable. The
 * Type decides how it is treated: a remote file or stream, a local file, an asset, or a feed entry
 * with nothing to play.
 */
package com.zalvolor.ad3yarsaadgamidimp3;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a {@link Playlist}: its uri (the cache and download key), texts and track type.
 */
public class AudioItem implements Parcelable {
  /** Track type, spelled in the R.array.*_track_types resources by its token. */
  public enum Type {
    FILE("file"), LIVE("live"), ASSET("asset"), LOCAL("local"), FEED("feed");

    final String token;

    Type(String token) {
      this.token = token;
    }

    public boolean isLive() {
      return this == LIVE;
    }

    /** An empty or unknown token is a remote file. */
    static Type fromToken(String token) {
      for (Type type : values()) {
        // Matching ignores case and surrounding spaces, so " Live " gives LIVE; a null or blank
        // token matches none of the tokens and falls through to FILE.
        if (type.token.equalsIgnoreCase(token == null ? "" : token.trim())) {
          return type;
        }
      }
      return FILE;
    }
  }

  public String uri;
  public String title;
  public String description;
  public String artist;
  public String album;
  public String pubDate;
  /** Seconds, 0 when unknown. */
  public int duration;
  public Type type;

  public AudioItem(String uri, String title, String description, Type type) {
    this.uri = uri;
    this.title = title;
    this.description = description;
    this.type = type;
  }

  private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

  /** A shared item that is the same as no real track. */
  public static AudioItem empty() {
    return EMPTY;
  }

  /** An http(s) file or live stream. */
  public boolean isRemote() {
    return type == Type.FILE || type == Type.LIVE;
  }

  public boolean isLocalFile() {
    return type == Type.LOCAL;
  }

  public boolean isAsset() {
    return type == Type.ASSET;
  }

  /** A feed entry not yet expanded into its episodes: nothing to play. */
  public boolean isDisabled() {
    return type == Type.FEED;
  }

  public boolean isSameAs(AudioItem other) {
    // Compares only uri and title, either of which may be null; all other fields are ignored.
    return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
  }

  public static boolean isSame(AudioItem a, AudioItem b) {
    // Two nulls count as the same; a single null does not.
    return a == b || (a != null && a.isSameAs(b));
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeString(uri);
    out.writeString(title);
    out.writeString(description);
    out.writeString(artist);
    out.writeString(album);
    out.writeString(pubDate);
    out.writeInt(duration);
    // The type is written by enum name and read back with valueOf, so the name must match a
    // constant when the parcel is read.
    out.writeString(type.name());
  }

  public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
    @Override
    public AudioItem createFromParcel(Parcel in) {
      // Reads must follow writeToParcel's order exactly: uri, title, description, then artist,
      // album, pubDate, duration and type.
      AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
      item.artist = in.readString();
      item.album = in.readString();
      item.pubDate = in.readString();
      item.duration = in.readInt();
      item.type = Type.valueOf(in.readString());
      return item;
    }

    @Override
    public AudioItem[] newArray(int size) {
      return new AudioItem[size];
    }
  };
}
