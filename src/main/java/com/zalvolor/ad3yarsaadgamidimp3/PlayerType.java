/*
 * Enumerates the two default play modes; renaming one leaves earlier stored settings without a
 * match.
 */
package com.zalvolor.ad3yarsaadgamidimp3;

/**
 * How a track is played by default: streamed from its URL, or downloaded into the cache first.
 * PodcastPreferences stores the constant's name under DEFAULT_PLAY_MODE.
 */
public enum PlayerType {
  STREAM,
  DOWNLOAD
}
