/*
 * Tests the playlist manager service by starting it once per intent through Host. Each test then
 * checks the last local broadcast, the static current playlist and the status kept in shared
 * preferences. setUp makes a playlist with id p1 current. Save writes it to a named file, load
 * reads one back and can reject it for age, and expand fills its tracks from four array resources,
 * optionally saving afterwards. One test holds a load open on a named pipe while an expand and a
 * cancel are queued.
 */
package com.RaldaRa.AhmedAlMaslawi;

import static com.RaldaRa.AhmedAlMaslawi.Audioplayer_1602899570_2435696ea3_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    Host host;

    @Before
    public void setUp() {
        // The Host hears only the five playlist broadcasts, so last() is always one of them.
        host = new Host(BROADCAST_ERROR, BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_LOADED,
                BROADCAST_PLAYLIST_NOT_LOADED, BROADCAST_PLAYLIST_SAVED);
        final Playlist playlist = new Playlist();
        playlist.id = "p1";
        playlist.title = "Title";
        playlist.album = "Album";
        setCurrentPlaylist(playlist);
    }

    Intent last() {
        return host.broadcasts.get(host.broadcasts.size() - 1);
    }

    void run(Intent intent) {
        // Each call builds a new service instance, runs one command with startId 1 and idles the
        // loopers.
        host.start(Audioplayer_1602899570_2435696ea3_PlaylistManager.class, intent);
    }

    void assertError(EPlaylistStatus status) {
        // Failures come back as BROADCAST_ERROR, with the status name in EXTRA_STATUS.
        assertEquals(BROADCAST_ERROR, last().getAction());
        assertEquals(status.name(), last().getStringExtra(EXTRA_STATUS));
    }

    static Intent expand(Context context) {
        return new Intent(ACTION_EXPAND, null, context, Audioplayer_1602899570_2435696ea3_PlaylistManager.class)
                .putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
    }

    @Test
    public void loadGivesASavedPlaylistBackUnlessStaleOrMissing() {
        run(new Intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, "list"));
        assertEquals(BROADCAST_PLAYLIST_SAVED, last().getAction());
        // Clearing the current playlist makes the load's result visible.
        setCurrentPlaylist(null);
        run(createLoadIntent(host.app, "list"));
        assertEquals(BROADCAST_PLAYLIST_LOADED, last().getAction());
        assertEquals("list", last().getStringExtra(EXTRA_FILENAME));
        assertEquals("p1", last().getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals("Album", getCurrentPlaylist().album);
        // A successful load leaves FRESH as the stored status.
        assertEquals(EPlaylistStatus.FRESH, readStatus(host.app));

        ShadowSystemClock.advanceBy(Duration.ofMillis(10));
        // After 10 ms on the Robolectric clock, a maximum age of 5 ms makes the saved file too
        // old, so it is answered NOT_LOADED with STALE.
        run(createLoadIntent(host.app, "list").putExtra(EXTRA_MAX_AGE_MS, 5L));
        assertEquals(BROADCAST_PLAYLIST_NOT_LOADED, last().getAction());
        assertEquals("STALE", last().getStringExtra(EXTRA_STATUS));
        run(createLoadIntent(host.app, "none"));
        assertEquals("NOT_FOUND", last().getStringExtra(EXTRA_STATUS));
        // An empty filename is an error, ERROR_LOADING, not NOT_FOUND.
        run(createLoadIntent(host.app, ""));
        assertError(EPlaylistStatus.ERROR_LOADING);
    }

    @Test
    public void expandAddsTheTracksAndSavesThem() {
        run(expand(host.app).putExtra(EXTRA_SAVE_AFTER_EXPANDING, true).putExtra(EXTRA_FILENAME, "expanded"));
        // EXPANDED is the first broadcast and SAVED the last, so saving happens after expanding.
        assertEquals(BROADCAST_PLAYLIST_EXPANDED, host.broadcasts.get(0).getAction());
        assertEquals(BROADCAST_PLAYLIST_SAVED, last().getAction());
        final Playlist expanded = getCurrentPlaylist();
        // The expanded playlist is the same object as AudioService.playlist.
        assertSame(expanded, AudioService.playlist);
        assertEquals("Album", expanded.album);
        // The arrays give three tracks, and the second has the title "Track 2".
        assertEquals(3, expanded.tracks.size());
        assertEquals("Track 2", expanded.tracks.get(1).title);
        setCurrentPlaylist(null);
        run(createLoadIntent(host.app, "expanded"));
        // The saved file holds the expanded tracks, since loading it back gives the third track's
        // file.
        assertEquals("track03.mp3", getCurrentPlaylist().tracks.get(2).file);
        // A playlist that is already expanded can be expanded again.
        run(expand(host.app));
        assertEquals(BROADCAST_PLAYLIST_EXPANDED, last().getAction());

        setCurrentPlaylist(null);
        run(expand(host.app));
        // Expanding with no current playlist fails with ERROR_EXPANDING.
        assertError(EPlaylistStatus.ERROR_EXPANDING);
    }

    @Test
    public void saveNeedsAPlaylistAndAName() {
        run(new Intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, ""));
        assertError(EPlaylistStatus.ERROR_SAVING);
        setCurrentPlaylist(null);
        // A save with no current playlist fails and creates no file.
        run(new Intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, "x"));
        assertError(EPlaylistStatus.ERROR_SAVING);
        assertFalse(host.app.getFileStreamPath("x").exists());
    }

    @Test
    public void cancelStopsTheRunningLoadAndTheQueuedExpansion() throws Exception {
        // A valid saved file; its bytes are later fed through the pipe so the load can finish.
        run(new Intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, "saved"));
        final File fifo = host.app.getFileStreamPath("fifo");
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        // Built with the load intent, but the command only runs later, on this thread.
        final ServiceController<Audioplayer_1602899570_2435696ea3_PlaylistManager> manager =
                Robolectric.buildService(Audioplayer_1602899570_2435696ea3_PlaylistManager.class,
                        createLoadIntent(host.app, "fifo")).create();
        final Thread writer = new Thread(() -> {
            try (FileOutputStream out = new FileOutputStream(fifo)) {
                // The expand and the cancel are sent while the load waits for the pipe, since
                // opening for writing waits for the reader.
                manager.get().onStartCommand(expand(host.app), 0, 2);
                manager.get().onStartCommand(new Intent(ACTION_CANCEL), 0, 3);
                out.write(java.nio.file.Files.readAllBytes(host.app.getFileStreamPath("saved").toPath()));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        writer.start();
        manager.startCommand(0, 1);
        // Three broadcasts are expected: the earlier SAVED, then one for the cancelled load and
        // one for the cancelled expansion.
        host.await(() -> host.broadcasts.size() >= 3);
        writer.join();
        host.idle();
        // Exactly three, so neither the load nor the expansion sent anything else.
        assertEquals(3, host.broadcasts.size());
        assertEquals("CANCELLED_LOADING", host.broadcasts.get(1).getStringExtra(EXTRA_STATUS));
        assertEquals("CANCELLED_EXPANDING", host.broadcasts.get(2).getStringExtra(EXTRA_STATUS));
        // The last cancellation, CANCELLED_EXPANDING, is what stays in preferences.
        assertEquals(EPlaylistStatus.CANCELLED_EXPANDING, readStatus(host.app));
    }

    @Test
    public void statusHelpersReadThePreferencesThatGetPreferencesNameNames() {
        run(expand(host.app));
        // Statuses are stored as names under PREF_STATUS, in the preferences that
        // getPreferencesName names.
        assertEquals("EXPANDED", host.app.getSharedPreferences(getPreferencesName(), Context.MODE_PRIVATE)
                .getString(PREF_STATUS, null));
        // Each row gives a status and the expected isExpanding, isLoadingOrExpanding and
        // isSavingOrExpanding results; for example, LOADING gives false, true, false.
        final String[][] cases = {{"EXPANDING", "true", "true", "true"}, {"LOADING", "false", "true", "false"},
                {"SAVING", "false", "false", "true"}, {"SAVED", "false", "false", "false"}};
        for (String[] c : cases) {
            host.app.getSharedPreferences(getPreferencesName(), Context.MODE_PRIVATE).edit()
                    .putString(PREF_STATUS, c[0]).commit();
            assertEquals(c[0], readStatus(host.app).name());
            assertEquals(c[0], Boolean.parseBoolean(c[1]), isExpanding(host.app));
            assertEquals(c[0], Boolean.parseBoolean(c[2]), isLoadingOrExpanding(host.app));
            assertEquals(c[0], Boolean.parseBoolean(c[3]), isSavingOrExpanding(host.app));
        }
    }
}
