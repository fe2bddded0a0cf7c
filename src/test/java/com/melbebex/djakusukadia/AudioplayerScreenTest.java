/*
 * Runs every check below once for each player screen listed in screens(), launching it through
 * Robolectric and letting Host hand the intents it starts to their services. Before each test,
 * AsyncTasks are made to run their background work inline, so a track lookup's result waits only
 * on the main looper, which the tests idle themselves. A test that needs a lookup to hang swaps in
 * an executor that drops it. Dialogs are read back through ShadowDialog, and the screen's
 * picture-error field is read by reflection.
 */
package com.melbebex.djakusukadia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs both player screens as the host would: Robolectric launches the activity and Host hands
 * the intents it starts to their services.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioplayerScreenTest {

    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each row holds the screen class, its titles array, the name of the field where it
        // records a picture error, and one tag line that only that screen's info dialog is
        // expected to show; the class name labels the run.
        return Arrays.asList(
                new Object[] {Audioplayer_1624005884_de1529bab5.class, R.array.playlist_de1529bab5_titles, "lastPhotoError", "Genre: Folk"},
                new Object[] {Audioplayer_1624005373_e2ff1fe6d7.class, R.array.playlist_e2ff1fe6d7_titles, "trackInfoError", "Year: 2019"});
    }

    private final Class<? extends AudioplayerScreen> screenClass;
    private final int titlesResId;
    /**
     * Read by reflection, so it must match the field's name in that screen exactly.
     */
    private final String photoErrorField;
    private final String screenTagLine;
    private final Host host = new Host();
    private ActivityController<? extends AudioplayerScreen> controller;
    private AudioplayerScreen screen;

    public AudioplayerScreenTest(Class<? extends AudioplayerScreen> screenClass, int titlesResId, String photoErrorField, String screenTagLine) {
        this.screenClass = screenClass;
        this.titlesResId = titlesResId;
        this.photoErrorField = photoErrorField;
        this.screenTagLine = screenTagLine;
    }

    @Before
    public void runLookupsAtOnce() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void close() {
        // Destroys whichever activity launch() created last; a test that launches twice destroys
        // the first one itself.
        controller.destroy();
    }

    private void launch() {
        controller = Robolectric.buildActivity(screenClass).setup();
        screen = controller.get();
        // Runs after setup, so the services started while the screen was created have handled
        // their intents before the test looks at the list.
        host.handOn();
    }

    private ListView trackList() {
        return screen.findViewById(R.id.track_list);
    }

    private List<Object> listedTitles() {
        List<Object> titles = new ArrayList<>();
        for (int i = 0; i < trackList().getCount(); i++) titles.add(trackList().getItemAtPosition(i));
        return titles;
    }

    private AudioItem longClickTrack(int position) {
        AudioItem track = screen.getManagerPlaylist().tracks.get(position);
        // Calls the listener directly, with no row view and id 0; the progress dialog is still
        // showing because the lookup's result has not yet been delivered on the main looper.
        trackList().getOnItemLongClickListener().onItemLongClick(trackList(), null, position, 0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return track;
    }

    private String shownTrackInfo() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The progress dialog must have given way to the info dialog by now.
        assertFalse(dialog instanceof ProgressDialog);
        assertTrue(dialog.isShowing());
        return shadowOf((AlertDialog) dialog).getMessage().toString();
    }

    @Test
    public void firstLaunchExpandsTheArraysAndSavesThePlaylist() {
        launch();
        assertEquals(Arrays.asList((Object[]) screen.getResources().getStringArray(titlesResId)), listedTitles());
        // The expanded playlist must also be written to the file the screen names, in its private
        // files directory.
        assertTrue(screen.getFileStreamPath(screen.getPlaylistFilename()).exists());
    }

    @Test
    public void laterLaunchLoadsTheSavedPlaylist() {
        launch();
        controller.destroy();
        // Clearing the held playlist makes the second launch go to the saved file instead of
        // reusing what the first launch left in memory; clearing the actions makes the count below
        // cover only the second launch.
        screen.setManagerPlaylist(null);
        host.actions.clear();
        launch();
        assertEquals(Arrays.asList((Object[]) screen.getResources().getStringArray(titlesResId)), listedTitles());
        assertEquals(1, host.actions.size());
        // Exactly one intent, a LOAD, and no expansion this time.
        assertTrue(host.actions.get(0).endsWith(".action.LOAD"));
    }

    @Test
    public void clickPlaysTheTrackAndRecordsThatItHasNoPicture() {
        launch();
        AudioItem track = screen.getManagerPlaylist().tracks.get(1);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track.filename), new ShadowMediaPlayer.MediaInfo(180000, 0));
        shadowOf(trackList()).performItemClick(1);
        host.handOn();
        AudioService audioService = host.service(AudioService.class);
        assertTrue(audioService.player.isPlaying());
        assertEquals(DataSource.toDataSource(track.filename), shadowOf(audioService.player).getDataSource());
        // The shadow retriever has no picture for the file, so the screen stores the filename
        // followed by ": no picture" in that field.
        assertEquals(track.filename + ": no picture", ReflectionHelpers.getField(screen, photoErrorField));
    }

    private AudioItem lookUpTaggedFirstTrack() {
        String file = screen.getManagerPlaylist().tracks.get(0).filename;
        // Tags for the first track's file, picked up by the lookup that the long click starts.
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Album");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_GENRE, "Folk");
        AudioItem track = longClickTrack(0);
        // Idling delivers the lookup's result to the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return track;
    }

    @Test
    public void longClickShowsTheTrackTags() {
        launch();
        AudioItem track = lookUpTaggedFirstTrack();
        String info = shownTrackInfo();
        for (String line : new String[] {"Title: " + track.title, "Artist: The Band", "Album: First Album", screenTagLine}) {
            assertTrue(info, info.contains(line));
        }
    }

    @Test
    public void aLookupThatTakesTooLongAfterAnEarlierOneShowsOnlyItsOwnTitle() {
        launch();
        lookUpTaggedFirstTrack();
        ShadowDialog.getLatestDialog().dismiss();
        // From here on lookups are dropped, so the one for the third track never finishes and only
        // the timeout can end it.
        ShadowPausedAsyncTask.overrideExecutor(lookup -> { });
        AudioItem track = longClickTrack(2);
        // Advancing by exactly TRACK_INFO_TIMEOUT_MILLIS fires the timeout; the dialog must then
        // hold only the third track's title and nothing left over from the first track's tags.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AudioplayerScreen.TRACK_INFO_TIMEOUT_MILLIS));
        String info = shownTrackInfo();
        assertTrue(info, info.startsWith("Title: " + track.title));
        assertFalse(info, info.contains("Artist:"));
    }

    @Test
    public void aFailingLookupShowsAToastAndNoInfo() {
        launch();
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(screen.getManagerPlaylist().tracks.get(0).filename),
                new IllegalArgumentException("unreadable"));
        longClickTrack(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AudioplayerScreen.TRACK_INFO_TIMEOUT_MILLIS));
        // The lookup throws for the file, so the screen shows the unable_to_get_track_info toast
        // and neither managed dialog is left to find by id.
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(AudioplayerScreen.DIALOG_READING_TRACK_INFO));
        assertNull(shadowOf(screen).getDialogById(AudioplayerScreen.DIALOG_TRACK_INFO));
    }
}
