/*
 * Names each stage of loading, saving and expanding a playlist, with its success, error and
 * cancelled outcomes.
 */
package com.velsafen.ajmal.adan;

/** The playlist manager's status, kept in its preferences under "STATUS". */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	SAVING,
	SAVED,
	ERROR_SAVING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING
}
