/*
 * Carries four tag strings from TagInfoLoader to the track-info listener.
 */
package com.melbebex.djakusukadia;

/**
 * The tags of a track's file; a tag the file lacks is null.
 */
class TagInfo {
    String artist;
    String album;
    String year;
    String genre;
}
