/*
 * Runs the same checks against three playlist managers, each an IntentService whose playlist sits
 * in static state reached through the setter, getter and readStatus given in its row. Each test
 * sets or clears the playlist, hands an intent straight to onHandleIntent through handle, and
 * idles the main looper so that LocalBroadcastManager delivers the broadcasts. It then compares
 * caught() with the expected actions and statuses and checks readStatus. Action and broadcast
 * names carry a per-manager prefix derived from the class name, while all extra keys share one
 * fixed prefix.
 */
package com.melbebex.djakusukadia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Runs each of the three playlist managers as the host would: an intent handed to the service,
 * its broadcasts caught with a LocalBroadcastManager receiver, its status read back with readStatus.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * One prefix for the extras of all three managers, unlike the per-manager action prefix.
     */
    private static final String EXTRA = "com.melbebex.djakusukadia.PlaylistManager.extra.";
    private static final String FILENAME = "playlist.dat";

    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // The third manager exposes its playlist as setLoadedPlaylist and getLoadedPlaylist, the
        // other two as setCurrentPlaylist and getCurrentPlaylist; each method reference is cast so
        // that the array holds the functional type the constructor takes.
        return Arrays.asList(
                new Object[] {Audioplayer_1624004941_81abd2085b_PlaylistManager.class,
                        (Consumer<Playlist>) Audioplayer_1624004941_81abd2085b_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audioplayer_1624004941_81abd2085b_PlaylistManager::getCurrentPlaylist,
                        (Function<ContextWrapper, PlaylistStatus>) Audioplayer_1624004941_81abd2085b_PlaylistManager::readStatus},
                new Object[] {Audioplayer_1624005373_e2ff1fe6d7_PlaylistManager.class,
                        (Consumer<Playlist>) Audioplayer_1624005373_e2ff1fe6d7_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audioplayer_1624005373_e2ff1fe6d7_PlaylistManager::getCurrentPlaylist,
                        (Function<ContextWrapper, PlaylistStatus>) Audioplayer_1624005373_e2ff1fe6d7_PlaylistManager::readStatus},
                new Object[] {Audioplayer_1624005884_de1529bab5_PlaylistManager.class,
                        (Consumer<Playlist>) Audioplayer_1624005884_de1529bab5_PlaylistManager::setLoadedPlaylist,
                        (Supplier<Playlist>) Audioplayer_1624005884_de1529bab5_PlaylistManager::getLoadedPlaylist,
                        (Function<ContextWrapper, PlaylistStatus>) Audioplayer_1624005884_de1529bab5_PlaylistManager::readStatus});
    }

    private final Class<? extends IntentService> manager;
    private final Consumer<Playlist> setPlaylist;
    private final Supplier<Playlist> getPlaylist;
    private final Function<ContextWrapper, PlaylistStatus> readStatus;
    private final String prefix;
    private final Application context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();

    public PlaylistManagerTest(Class<? extends IntentService> manager, Consumer<Playlist> setPlaylist,
            Supplier<Playlist> getPlaylist, Function<ContextWrapper, PlaylistStatus> readStatus) {
        this.manager = manager;
        this.setPlaylist = setPlaylist;
        this.getPlaylist = getPlaylist;
        this.readStatus = readStatus;
        // For example, Audioplayer_1624004941_81abd2085b_PlaylistManager gives
        // com.melbebex.djakusukadia.Audioplayer_1624004941_81abd2085b.PlaylistManager., to which
        // intent() adds action. and listen() adds broadcast..
        prefix = "com.melbebex.djakusukadia." + manager.getSimpleName().replace("_PlaylistManager", ".PlaylistManager.");
    }

    @Before
    public void listen() {
        // The playlist is static, so it is cleared first to keep one test's playlist from reaching
        // the next.
        setPlaylist.accept(null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // A broadcast matches only if every category it carries is in the filter, so DEFAULT is
        // added for broadcasts sent with that category; broadcasts without any category still
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Receivers run only when the main looper is idled, which handle does after each
                // intent.
                broadcasts.add(intent);
            }
        }, filter);
    }

    private Intent intent(String action, String filename) {
        // An explicit intent to the manager class; the filename extra may be null, as it is for
        // CANCEL.
        return new Intent(prefix + "action." + action, null, context, manager).putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent expandIntent() {
        // Points the expansion at the four resource arrays of one playlist and asks for a save
        // when it is done.
        return intent("EXPAND", FILENAME)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_de1529bab5_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_de1529bab5_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_de1529bab5_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_de1529bab5_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private void handle(Intent intent) {
        // handleIntent runs onHandleIntent on the test thread, so the work is finished when it
        // returns; the idle then delivers its broadcasts.
        Robolectric.buildIntentService(manager, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The broadcasts caught so far, each as its last action segment and, where it has one, its status. */
    private String caught() {
        StringBuilder text = new StringBuilder();
        for (Intent intent : broadcasts) {
            String action = intent.getAction();
            // For example, an action ending in broadcast.PLAYLIST_NOT_LOADED with status STALE
            // becomes "PLAYLIST_NOT_LOADED:STALE", and one without a status adds just a space; the
            // list is cleared so the next call reports only newer broadcasts.
            text.append(action.substring(action.lastIndexOf('.') + 1));
            String status = intent.getStringExtra(EXTRA + "STATUS");
            text.append(status == null ? " " : ":" + status + " ");
        }
        broadcasts.clear();
        return text.toString().trim();
    }

    private static String describe(Playlist playlist) {
        // A header of nine playlist fields joined by "|", then one line per track; String.join
        // writes a null field as "null", so unset fields still compare equal.
        StringBuilder text = new StringBuilder(String.join("|", playlist.id, playlist.name, playlist.description,
                playlist.copyright, playlist.author, playlist.artwork, playlist.source, playlist.folder, playlist.type));
        for (AudioItem track : playlist.tracks) {
            text.append('\n').append(String.join("|", track.filename, track.title, track.description, track.type));
        }
        return text.toString();
    }

    private void expandAndSaveTemplate() {
        Playlist template = new Playlist("de1529bab5", "Morning to Evening");
        template.description = "Three tracks";
        template.copyright = "(c) Djakusukadia";
        template.author = "The band";
        template.artwork = "cover.png";
        template.source = "resources";
        template.folder = "Music";
        template.type = "album";
        // The template is set as the held playlist before EXPAND, so its header fields can be
        // checked after the expansion fills in the tracks.
        setPlaylist.accept(template);
        handle(expandIntent());
    }

    @Test
    public void expandSavesThePlaylistAndLoadReadsItBack() {
        expandAndSaveTemplate();
        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", caught());
        assertEquals(PlaylistStatus.SAVED, readStatus.apply(context));
        String expanded = describe(getPlaylist.get());
        // The expanded playlist is also handed to AudioService, whose static playlist must
        // describe the same way.
        assertEquals(expanded, describe(AudioService.playlist));
        // The track lines after the header are the files, titles, descriptions and types arrays,
        // read in order.
        assertEquals("/sdcard/Music/Djakusukadia/morning_song.mp3|Morning Song|Opening track|audio/mpeg\n"
                        + "/sdcard/Music/Djakusukadia/river_crossing.mp3|River Crossing|Second track|audio/mpeg\n"
                        + "/sdcard/Music/Djakusukadia/evening_drums.mp3|Evening Drums|Closing track|audio/mpeg",
                expanded.substring(expanded.indexOf('\n') + 1));

        // With the held playlist cleared, only the saved file can supply a playlist that describes
        // as before, and a file that was just saved reads as FRESH.
        setPlaylist.accept(null);
        handle(intent("LOAD", FILENAME));
        assertEquals("PLAYLIST_LOADED", caught());
        assertEquals(PlaylistStatus.FRESH, readStatus.apply(context));
        assertEquals(expanded, describe(getPlaylist.get()));
    }

    @Test
    @Config(instrumentedPackages = "com.melbebex.djakusukadia") // so that the app's clock is Robolectric's
    public void loadOfAFileOlderThanTheMaxAgeIsStale() {
        expandAndSaveTemplate();
        // Discards the expansion's broadcasts so that only the load's are compared.
        caught();
        // The saved file is now 25 hours old, one hour past the allowed age.
        ShadowSystemClock.advanceBy(Duration.ofHours(25));
        handle(intent("LOAD", FILENAME)); // without a max age the manager allows one day
        assertEquals("PLAYLIST_NOT_LOADED:STALE", caught());
        assertEquals(PlaylistStatus.STALE, readStatus.apply(context));
    }

    @Test
    public void loadAndSaveFailuresAreReported() throws IOException {
        handle(intent("LOAD", "missing.dat"));
        // A file that does not exist gives NOT_FOUND.
        assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND", caught());
        assertEquals(PlaylistStatus.NOT_FOUND, readStatus.apply(context));

        // Eight bytes that are not a saved playlist make the load fail with ERROR_LOADING rather
        // than NOT_FOUND.
        try (OutputStream out = context.openFileOutput("foreign.dat", Context.MODE_PRIVATE)) {
            out.write(new byte[8]);
        }
        handle(intent("LOAD", "foreign.dat"));
        assertEquals("PLAYLIST_NOT_LOADED:ERROR_LOADING", caught());
        assertEquals(PlaylistStatus.ERROR_LOADING, readStatus.apply(context));

        // Unlike the two cases above, this one is reported through the generic ERROR broadcast,
        // though with the same ERROR_LOADING status.
        handle(intent("LOAD", ""));
        assertEquals("ERROR:ERROR_LOADING", caught());
        assertEquals(PlaylistStatus.ERROR_LOADING, readStatus.apply(context));

        // No playlist has been set in this test, and the save must fail with ERROR_SAVING.
        handle(intent("SAVE", FILENAME));
        assertEquals("ERROR:ERROR_SAVING", caught());
        assertEquals(PlaylistStatus.ERROR_SAVING, readStatus.apply(context));
    }

    @Test
    public void cancelBeforeExpandCancelsTheExpansion() {
        setPlaylist.accept(new Playlist("de1529bab5", "Morning to Evening"));
        // CANCEL reaches the instance through startCommand; the EXPAND is then passed straight to
        // onHandleIntent on that same instance and must end as CANCELLED_EXPANDING.
        IntentService service = Robolectric.buildService(manager, intent("CANCEL", null)).create().startCommand(0, 1).get();
        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, expandIntent()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ERROR:CANCELLED_EXPANDING", caught());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus.apply(context));
    }
}
