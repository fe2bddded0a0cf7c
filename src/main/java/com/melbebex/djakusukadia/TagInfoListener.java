/*
 * The callback that a TagInfoLoader calls with a finished lookup's tags.
 */
package com.melbebex.djakusukadia;

/**
 * Told, on the main thread, the tags that a lookup read.
 */
interface TagInfoListener {
    void onTrackInfoLoaded(TagInfo tagInfo);
}
