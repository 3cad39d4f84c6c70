/*
 * Names every state a playlist manager reports for its last job: loading and its outcomes,
 * expanding and saving with theirs, and UNKNOWN.
 */
package com.dalveto.ringtonesmlhero;

/**
 * Status of a playlist manager's last job. The managers store {@code name()} in their preferences
 * and send it in broadcasts, so the constant names must not change.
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
