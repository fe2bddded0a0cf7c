/*
 * Holds one playlist track's fields, fixed at construction: AudioService and the tag and photo
 * loaders use filename, and the screens list title.
 */
package com.melbebex.djakusukadia;

/**
 * A track of a playlist: the file it plays from, its title, a description and its type.
 */
class AudioItem {
    final String filename;
    final String title;
    final String description;
    final String type;

    AudioItem(String filename, String title, String description, String type) {
        this.filename = filename;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
