/*
 * Names the stages a playlist passes through while it is loaded, expanded and saved, including
 * failures and cancellations.
 */
package com.Beldevel.internationalsound;

/**
 * Where the playlist manager stands; persisted by name, so constants keep their names.
 */
enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
