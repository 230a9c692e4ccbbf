/*
 * Lists the states a playlist manager reports; because they are stored by name, renaming a
 * constant leaves earlier stored names without a match.
 */
package com.zalvolor.ad3yarsaadgamidimp3;

/**
 * Status of a playlist manager's last load, expand or save. It travels by name() in the managers'
 * preferences and broadcasts.
 */
public enum ExpandStatus {
  UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
  EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
