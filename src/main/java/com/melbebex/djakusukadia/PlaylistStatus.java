/*
 * Lists the states a playlist manager reports while loading, expanding and saving a playlist, with
 * each step's error and cancel outcome.
 */
package com.melbebex.djakusukadia;

/**
 * The steps of a playlist manager's LOAD, EXPAND and SAVE. The managers store the names, so a
 * renamed constant no longer reads back.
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
