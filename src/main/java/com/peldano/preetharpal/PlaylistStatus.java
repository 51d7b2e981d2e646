/*
 * Names the phases of loading, expanding and saving a playlist, each with its outcomes, including
 * cancelled for loading and expanding.
 */
package com.peldano.preetharpal;

/**
 * The status a playlist manager stores in its shared preferences by name, so renaming a constant
 * breaks stored values.
 */
enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
