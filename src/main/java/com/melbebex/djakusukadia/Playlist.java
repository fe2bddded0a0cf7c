/*
 * Models a playlist and two jobs that produce one. PlaylistBuilder fills a playlist from parallel
 * arrays, and PlaylistFile writes it to or reads it from the app's private files in a binary
 * format. Both jobs share Job's state, which every step moves through beginStep and endStep. A
 * cancel set from another thread therefore makes later steps do nothing and turns their results
 * into null. On a PlaylistFile, read must run before getPlaylist, since read stores the file name
 * that getPlaylist opens.
 */
package com.melbebex.djakusukadia;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks with its details. PlaylistBuilder makes one from the app's resource
 * arrays; PlaylistFile saves it in the app's private files and reads it back.
 */
class Playlist {
    final String id;
    final String name;
    String description;
    String copyright;
    String author;
    String artwork;
    String source;
    String folder;
    String type;
    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * A step-by-step job whose state another thread may set to CANCELLED at any time. Each step
     * checks for that before it starts and again when it ends.
     */
    abstract static class Job {
        enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * volatile so that a CANCELLED set on another thread is seen by the thread running the
         * steps.
         */
        volatile State state = State.PENDING;

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        boolean hasFailed() {
            return state == State.FAILED;
        }

        /** Returns false, and leaves the state alone, when the job was cancelled. */
        final boolean beginStep() {
            // CANCELLED is final, because neither step method ever overwrites it, so once a job is
            // cancelled every later step returns false.
            if (isCancelled()) return false;
            state = State.RUNNING;
            return true;
        }

        /** Returns false, and leaves the state alone, when the job was cancelled during the step. */
        final boolean endStep(State result) {
            if (isCancelled()) return false;
            state = result;
            return true;
        }
    }

    /**
     * A playlist file: a header holding the time it was written, then the playlist. read takes
     * only the header, so a stale file is judged without reading its tracks.
     */
    static final class PlaylistFile extends Job {
        /**
         * The file starts with this int, then VERSION, then the write time as a long, making a
         * 16-byte header.
         */
        private static final int MAGIC = 0x504c5354;
        private static final int VERSION = 1;

        long timestamp;
        private Playlist playlist;
        private String filename;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the header into timestamp. A header it can't accept sets the file failed; so does
         * an exception, which reaches the caller.
         */
        void read(Context context, String filename) throws IOException {
            if (!beginStep()) return;
            this.filename = filename;
            // Starts as FAILED so the finally records failure unless readHeader accepted the file.
            State result = State.FAILED;
            try (DataInputStream in = open(context, filename)) {
                if (readHeader(in)) result = State.DONE;
            } finally {
                endStep(result);
            }
        }

        /**
         * Reads the playlist of the file that read accepted; null when cancelled or failed.
         */
        Playlist getPlaylist(Context context) throws IOException {
            if (!beginStep()) return null;
            Playlist result = null;
            try (DataInputStream in = open(context, filename)) {
                if (readHeader(in)) {
                    // Java evaluates arguments left to right, so the two readString calls take id
                    // and then name, matching the order write used.
                    result = new Playlist(readString(in), readString(in));
                    result.description = readString(in);
                    result.copyright = readString(in);
                    result.author = readString(in);
                    result.artwork = readString(in);
                    result.source = readString(in);
                    result.folder = readString(in);
                    result.type = readString(in);
                    // This is the track count that write stored; a count of zero or less adds no
                    // tracks.
                    for (int count = in.readInt(); count > 0; count--) {
                        // Again left to right: filename, title, description, type, which is the
                        // order writeStrings wrote them.
                        result.tracks.add(new AudioItem(readString(in), readString(in), readString(in), readString(in)));
                    }
                }
            } finally {
                // A playlist read in full is still dropped if the job was cancelled meanwhile,
                // since endStep then returns false.
                if (!endStep(result != null ? State.DONE : State.FAILED)) result = null;
            }
            return result;
        }

        /**
         * Stamps the time and writes the header and the playlist.
         */
        void write(Context context, String filename) throws IOException {
            if (!beginStep()) return;
            // Stamped before the file is opened, so timestamp changes even when the write then
            // fails.
            timestamp = System.currentTimeMillis();
            State result = State.FAILED;
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                out.writeInt(MAGIC);
                out.writeInt(VERSION);
                out.writeLong(timestamp);
                // These fields and the track loop below must stay in the order getPlaylist reads
                // them; there are no field tags, so a reorder misreads every later value.
                writeStrings(out, playlist.id, playlist.name, playlist.description, playlist.copyright, playlist.author,
                        playlist.artwork, playlist.source, playlist.folder, playlist.type);
                out.writeInt(playlist.tracks.size());
                for (AudioItem track : playlist.tracks) {
                    writeStrings(out, track.filename, track.title, track.description, track.type);
                }
                result = State.DONE;
            } finally {
                endStep(result);
            }
        }

        private static DataInputStream open(Context context, String filename) throws IOException {
            return new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        }

        private boolean readHeader(DataInputStream in) throws IOException {
            // The && stops after a wrong MAGIC, so VERSION is read only after a matching MAGIC,
            // and timestamp only when both match.
            if (in.readInt() != MAGIC || in.readInt() != VERSION) return false;
            timestamp = in.readLong();
            return true;
        }

        private static String readString(DataInputStream in) throws IOException {
            // Each string is stored as a presence flag followed, when true, by its writeUTF form,
            // so a null comes back as null.
            return in.readBoolean() ? in.readUTF() : null;
        }

        private static void writeStrings(DataOutputStream out, String... values) throws IOException {
            for (String value : values) {
                out.writeBoolean(value != null);
                // writeUTF throws UTFDataFormatException for a string whose encoded form exceeds
                // 65535 bytes, which fails the whole write.
                if (value != null) out.writeUTF(value);
            }
        }
    }

    /**
     * Makes a playlist from parallel arrays of files, titles, descriptions and track types,
     * carrying the details set on it over to the playlist.
     */
    static final class PlaylistBuilder extends Job {
        String description;
        String copyright;
        String author;
        String artwork;
        String source;
        String folder;
        String type;
        private final Playlist playlist;

        PlaylistBuilder(String id, String name) {
            playlist = new Playlist(id, name);
        }

        /**
         * Adds one track per file, with the title, description and type at the same index.
         */
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (beginStep()) {
                // titles, descriptions and trackTypes must be at least as long as files. A cancel
                // mid-loop stops adding tracks. Otherwise the state stays RUNNING, since no
                // endStep runs here.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
                }
            }
            return this;
        }

        /**
         * The playlist with the details and tracks; null when cancelled.
         */
        Playlist build() {
            // A cancel after addTracks lands here and gives null, even though tracks were already
            // added.
            if (!beginStep()) return null;
            playlist.description = description;
            playlist.copyright = copyright;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.source = source;
            playlist.folder = folder;
            playlist.type = type;
            // The builder's details are copied only at this point, so setting them after addTracks
            // still takes effect.
            return endStep(State.DONE) ? playlist : null;
        }

        void cancel() {
            state = State.CANCELLED;
        }
    }
}
