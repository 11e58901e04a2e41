/*
 * Drives PlaylistManager through intents on a Robolectric host and checks, for each action, the
 * actions and status extras it broadcasts, the playlist it makes current and shares with
 * AudioService, and the status it stores in shared preferences. The constructor clears the current
 * playlist and writes fresh.json so that every test starts from the same state. run and
 * broadcastsSince turn the host's broadcast log into "action status" strings so whole outcomes
 * compare as plain lists.
 */
package com.cyvaro;

import static com.cyvaro.PlaylistManager.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

// The PlaylistManager as Android runs it: LOAD, EXPAND, SAVE, CANCEL and the stored status
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    final IntentsExample host = new IntentsExample();
    /**
     * This is the array the EXPAND test passes as files, titles and track types, so the expected
     * track count and titles come from the same values the manager reads.
     */
    final String[] types = host.app.getResources().getStringArray(android.R.array.emailAddressTypes);

    public PlaylistManagerTest() throws Exception {
        // The current playlist is set through a static method, so it is cleared here; otherwise a
        // playlist loaded earlier would change the NOT_FOUND and ERROR_SAVING outcomes.
        setCurrentPlaylist(null);
        Playlist.Expander expander = new Playlist.Expander("p1", "Morning");
        expander.position = 1;
        // Saves a one-track playlist with id p1, name Morning and position 1 to fresh.json in app
        // storage; the LOAD test expects exactly these values back.
        new Playlist.Storage(expander.addTracks(new String[]{"a.mp3"}, new String[]{"A"}, new String[]{"first"},
                new String[]{"music"}).build()).save(host.app, "fresh.json");
    }

    private Intent intent(String action, String filename) {
        // The filename extra is always put, even when null, so the null cases reach the manager
        // rather than being left out of the intent.
        return new Intent(action).setClassName(host.app, PlaylistManager.class.getName())
                .putExtra(EXTRA_FILENAME, filename);
    }

    // Sends the intent and returns what the manager broadcasts, as action and status
    private List<String> run(Intent intent) throws Exception {
        // The host's log keeps every earlier broadcast, so only entries from this index on belong
        // to this intent.
        int first = host.broadcasts.size();
        host.send(intent);
        // Settling before reading lets broadcasts sent by the manager's work reach the log.
        host.settle();
        return broadcastsSince(first);
    }

    private List<String> broadcastsSince(int first) {
        List<String> results = new ArrayList<>();
        for (Intent broadcast : host.broadcasts.subList(first, host.broadcasts.size())) {
            // Strips the package prefix so an entry reads e.g. "broadcast.PLAYLIST_LOADED null",
            // where "null" is string concatenation of a missing status extra.
            results.add(broadcast.getAction().substring(getPackagePrefix().length()) + " "
                    + broadcast.getStringExtra(EXTRA_STATUS));
        }
        return results;
    }

    @Test
    public void loadHandsThePlaylistToThePlayer() throws Exception {
        // A successful load broadcasts no status and leaves the stored status as FRESH.
        assertEquals(asList("broadcast.PLAYLIST_LOADED null"), run(createLoadIntent(host.app, "fresh.json")));
        assertEquals("p1", host.broadcast(ACTION_PLAYLIST_LOADED).getStringExtra(EXTRA_PLAYLIST_ID));
        Playlist playlist = getCurrentPlaylist();
        assertEquals(asList("Morning", 1, "A", "first", "music"), asList(playlist.name, playlist.position,
                playlist.tracks.get(0).title, playlist.tracks.get(0).description, playlist.tracks.get(0).trackType));
        assertSame(playlist, AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, readStatus(host.app));
    }

    @Test
    public void loadReportsStaleMissingUnreadableAndUnnamedFiles() throws Exception {
        try (FileOutputStream out = host.app.openFileOutput("old.json", Context.MODE_PRIVATE)) {
            // With timestamp 1000 this file is reported STALE, while broken.json stops mid-object
            // so it can't be parsed.
            out.write("{\"id\":\"old\",\"timestamp\":1000,\"tracks\":[]}".getBytes());
        }
        try (FileOutputStream out = host.app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("{\"id\":".getBytes());
        }
        assertEquals(asList("broadcast.PLAYLIST_NOT_LOADED STALE"), run(intent(ACTION_LOAD, "old.json")));
        assertEquals(asList("broadcast.PLAYLIST_NOT_LOADED NOT_FOUND"), run(intent(ACTION_LOAD, "missing.json")));
        // An unparseable file gives NOT_LOADED with status LOADING, whereas a null filename gives
        // an ERROR broadcast instead.
        assertEquals(asList("broadcast.PLAYLIST_NOT_LOADED LOADING"), run(intent(ACTION_LOAD, "broken.json")));
        assertEquals(asList("broadcast.ERROR ERROR_LOADING"), run(intent(ACTION_LOAD, null)));
        assertNull(getCurrentPlaylist());
    }

    @Test
    public void expandAddsTheResourceTracksThenSaves() throws Exception {
        run(createLoadIntent(host.app, "fresh.json"));
        // SAVE_AFTER_EXPANDING makes the manager save to expanded.json right after expanding,
        // hence two broadcasts; descriptions come from a different array than files, titles and
        // types.
        Intent expand = intent(ACTION_EXPAND, "expanded.json").putExtra(EXTRA_SAVE_AFTER_EXPANDING, true)
                .putExtra(EXTRA_FILES_RES_ID, android.R.array.emailAddressTypes)
                .putExtra(EXTRA_TITLES_RES_ID, android.R.array.emailAddressTypes)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, android.R.array.postalAddressTypes)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, android.R.array.emailAddressTypes);

        assertEquals(asList("broadcast.PLAYLIST_EXPANDED null", "broadcast.PLAYLIST_SAVED null"), run(expand));
        Playlist expanded = getCurrentPlaylist();
        // The result keeps id p1 and position 1 and has exactly types.length tracks, not one more
        // for a.mp3, and track 1 is titled types[1].
        assertEquals(asList("p1", types.length, types[1], 1), asList(expanded.id, expanded.tracks.size(),
                expanded.tracks.get(1).title, expanded.position));
        assertSame(expanded, AudioService.playlist);
        // Reading expanded.json back through Storage shows the save wrote every track.
        Playlist.Storage saved = new Playlist.Storage();
        saved.load(host.app, "expanded.json");
        assertEquals(types.length, new Playlist(saved, host.app).tracks.size());
    }

    @Test
    public void saveWritesTheLoadedPlaylist() throws Exception {
        // Before any load, SAVE reports ERROR_SAVING and an EXPAND without a filename reports
        // ERROR_EXPANDING.
        assertEquals(asList("broadcast.ERROR ERROR_SAVING"), run(intent(ACTION_SAVE, "copy.json")));
        assertEquals(asList("broadcast.ERROR ERROR_EXPANDING"), run(intent(ACTION_EXPAND, null)));

        run(createLoadIntent(host.app, "fresh.json"));
        assertEquals(asList("broadcast.PLAYLIST_SAVED null"), run(intent(ACTION_SAVE, "copy.json")));
        // Even with a playlist loaded, SAVE without a filename fails.
        assertEquals(asList("broadcast.ERROR ERROR_SAVING"), run(intent(ACTION_SAVE, null)));
        // Loading the copy back shows SAVE wrote the loaded playlist, id p1.
        run(createLoadIntent(host.app, "copy.json"));
        assertEquals("p1", getCurrentPlaylist().id);
    }

    // A CANCEL reaches onStartCommand while the worker still runs a LOAD, then an EXPAND, on that instance
    @Test
    public void cancelEndsLoadsAndExpands() throws Exception {
        // The sent intent yields the service instance, so onHandleIntent can be called directly on
        // the one that received the CANCEL.
        PlaylistManager manager = (PlaylistManager) host.send(intent(ACTION_CANCEL, null)).get();
        manager.onHandleIntent(createLoadIntent(host.app, "fresh.json"));
        // The pending cancel stops the load before any playlist becomes current.
        assertNull(getCurrentPlaylist());
        // An empty playlist is set by hand so the EXPAND isn't rejected for lacking one and ends
        // as a cancel instead.
        setCurrentPlaylist(new Playlist(new Playlist.Storage(), host.app));
        manager.onHandleIntent(intent(ACTION_EXPAND, null));
        host.settle();
        // No run call recorded a start index, so the log is read from 0; the stored status keeps
        // the last cancel.
        assertEquals(asList("broadcast.ERROR CANCELLED_LOADING", "broadcast.ERROR CANCELLED_EXPANDING"),
                broadcastsSince(0));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus(host.app));
    }

    @Test
    public void helpersReadTheStoredStatus() {
        assertEquals(PlaylistStatus.UNKNOWN, readStatus(host.app));
        // The preferences file name is the package prefix without its last character.
        String prefs = getPackagePrefix().substring(0, getPackagePrefix().length() - 1);
        host.app.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("STATUS", "EXPANDING").commit();
        // A stored EXPANDING counts as loading, expanding and saving at once, while SAVING counts
        // only as saving.
        assertTrue(isLoading(host.app) && isExpanding(host.app) && isSaving(host.app));
        host.app.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("STATUS", "SAVING").commit();
        assertTrue(isSaving(host.app));
        assertFalse(isLoading(host.app) || isExpanding(host.app));
    }
}
