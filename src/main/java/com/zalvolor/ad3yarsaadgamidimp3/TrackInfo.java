/*
 * A plain holder of three tag strings that callers set directly; each stays null until set.
 */
package com.zalvolor.ad3yarsaadgamidimp3;

/**
 * A track's tags.
 */
final class TrackInfo {
  String artist;
  String album;
  String year;
}
