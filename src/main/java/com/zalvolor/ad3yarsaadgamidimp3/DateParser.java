/*
 * Normalizes a feed date text, then tries each pattern in turn and returns the first parse that
 * consumes the whole text.
 */
package com.zalvolor.ad3yarsaadgamidimp3;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the dates of RSS feeds: RFC 822 (with or without weekday and seconds, numeric or named
 * zone) and the ISO 8601 forms some feeds use instead.
 */
public final class DateParser {
  /**
   * Order matters because the first full match wins, so each form with seconds or a weekday comes
   * before the shorter forms that follow it.
   */
  private static final String[] PATTERNS = {
      "EEE, dd MMM yyyy HH:mm:ss Z", "EEE, dd MMM yyyy HH:mm:ss zzz", "EEE, dd MMM yyyy HH:mm Z",
      "EEE, dd MMM yyyy HH:mm zzz", "dd MMM yyyy HH:mm:ss Z", "dd MMM yyyy HH:mm:ss zzz",
      "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd", "yyyy"};

  private DateParser() {
  }

  /** Returns null when the text fits none of the forms. */
  public static Date parse(String text) {
    if (text == null) {
      return null;
    }
    // "UT" and "Z" are RFC 822 and ISO names for GMT that SimpleDateFormat does not know.
    String s = text.trim().replaceAll(" UT$", " GMT").replaceAll("(\\d)Z$", "$1+0000")
        .replaceAll("([+-]\\d\\d):(\\d\\d)$", "$1$2");
    // After normalization, a trailing "+05:30" reads "+0530" and a digit followed by "Z" ends in
    // "+0000", both forms the Z pattern letter accepts.
    for (String pattern : PATTERNS) {
      // A new format is made for each attempt, with the US locale so that English month and day
      // names parse on any device.
      SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
      format.setLenient(false);
      ParsePosition position = new ParsePosition(0);
      Date date = format.parse(s, position);
      // The index check rejects partial matches; without it, a pattern that fits only the start of
      // the text, such as "yyyy", could win.
      if (date != null && position.getIndex() == s.length()) {
        return date;
      }
    }
    return null;
  }
}
