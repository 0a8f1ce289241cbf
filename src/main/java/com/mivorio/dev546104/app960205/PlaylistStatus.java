/*
 * Names the phases a manager moves through, loading, expanding and saving, each followed by its
 * success, failure or cancel outcome.
 */
package com.mivorio.dev546104.app960205;

/**
 * The step a PlaylistManager is at. Managers store name() in their shared preferences and send it
 * as the STATUS extra, and readers parse it back with valueOf, so the names must not change.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
