/*
 * Names each phase of a playlist's life (loading from a file, expanding from arrays and saving),
 * each with an in-progress value and its outcomes, plus UNKNOWN.
 */
package com.nordeto.vengaboysmusicalbum;

/**
 * What a PlaylistManager is doing or last did. The managers store the name of the constant in
 * their preferences, so a renamed constant no longer reads back.
 */
public enum PlaylistStatus {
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
