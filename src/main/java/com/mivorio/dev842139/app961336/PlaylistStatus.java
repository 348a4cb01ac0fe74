/*
 * Lists each stage of loading, expanding and saving a playlist, with its outcomes; stored and sent
 * by name.
 */
package com.mivorio.dev842139.app961336;

/**
 * The state of a screen's playlist as its playlist manager last left it; the managers persist the
 * name in their shared preferences and send it in the STATUS extra.
 */
public enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
