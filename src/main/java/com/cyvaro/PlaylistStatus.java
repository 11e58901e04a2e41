/*
 * Each line lists one operation's in-progress value first, then the outcomes it can end in.
 */
package com.cyvaro;

// Status of the PlaylistManager's last load, expand or save
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
