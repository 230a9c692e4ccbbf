/*
 * Parses one status line into listener counts, bitrate and description, and one shared EMPTY
 * instance marks missing statistics.
 */
package com.zalvolor.ad3yarsaadgamidimp3;

/**
 * A live stream's server statistics, read from its Shoutcast status line
 * "current,online,peak,max,unique,bitrate,description". empty() stands for none and is compared
 * by identity.
 */
final class Download {
  /**
   * Built from a line of seven fields with zero counts, so it goes through the same parsing as any
   * other line.
   */
  private static final Download EMPTY = new Download("0,0,0,0,0,0,");

  int currentListeners;
  int online;
  int peakListeners;
  int maxListeners;
  int uniqueListeners;
  int bitrate;
  private final String description;

  /**
   * @throws NumberFormatException or ArrayIndexOutOfBoundsException for a line of another form
   */
  Download(String statusLine) {
    // The limit of 7 keeps commas inside the description, e.g. "5,1,9,50,7,128,News, live" gives
    // the description "News, live".
    final String[] fields = statusLine.trim().split(",", 7);
    currentListeners = Integer.parseInt(fields[0].trim());
    online = Integer.parseInt(fields[1].trim());
    peakListeners = Integer.parseInt(fields[2].trim());
    maxListeners = Integer.parseInt(fields[3].trim());
    uniqueListeners = Integer.parseInt(fields[4].trim());
    bitrate = Integer.parseInt(fields[5].trim());
    description = fields[6].trim();
  }

  static Download empty() {
    return EMPTY;
  }

  String getDescription() {
    return description;
  }
}
