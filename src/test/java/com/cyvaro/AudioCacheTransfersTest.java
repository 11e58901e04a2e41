/*
 * Robolectric tests of the work that AudioCacheService hands off. Each test starts the service
 * through IntentsExample, which also runs every service the app starts itself, then settles and
 * checks the order of broadcasts, the files and the maps. A loopback HTTP server answers every
 * path with the same bytes: text/html for paths ending in .html and audio/mpeg for anything else,
 * so one download can succeed while another fails. Firing the autoplay PendingIntent sends a
 * broadcast that a receiver on the app collects into autoplayed.
 */
package com.cyvaro;

import static com.cyvaro.AudioCacheServiceTest.BROADCAST;
import static com.cyvaro.AudioCacheServiceTest.FROM_URI;
import static com.cyvaro.AudioCacheServiceTest.intent;
import static com.cyvaro.AudioCacheServiceTest.start;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cyvaro.CacheItem.ItemStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

// The services that AudioCacheService starts, run as the example runs them: loader, saver,
// downloader (from a loopback server) and updater
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTransfersTest {
    /**
     * Body of every response; downloaded files are compared with it byte for byte.
     */
    static final byte[] SONG = "not really audio".getBytes();
    final IntentsExample host = new IntentsExample();
    /**
     * Started for each test instance and stopped in stopServer.
     */
    final HttpServer server = serve();
    final String url = "http://localhost:" + server.getAddress().getPort();
    final List<Intent> autoplayed = new ArrayList<>();
    /**
     * Firing it sends test.AUTOPLAY to the receiver registered in the constructor, which counts
     * each firing.
     */
    final PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("test.AUTOPLAY"),
            PendingIntent.FLAG_IMMUTABLE);

    public AudioCacheTransfersTest() {
        // Registered on the app rather than the local manager, because PendingIntent.getBroadcast
        // sends an ordinary broadcast.
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                autoplayed.add(intent);
            }
        }, new IntentFilter("test.AUTOPLAY"), Context.RECEIVER_NOT_EXPORTED);
    }

    private static HttpServer serve() {
        try {
            // Port 0 lets the system choose a free port; url is built from the address the server
            // is bound to.
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                boolean html = exchange.getRequestURI().getPath().endsWith(".html");
                exchange.getResponseHeaders().add("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
                // The length is sent up front, so the client reads a fixed-length body.
                exchange.sendResponseHeaders(200, SONG.length);
                exchange.getResponseBody().write(SONG);
                exchange.close();
            });
            server.start();
            return server;
        } catch (Exception e) {
            // Wrapped as unchecked so that a field initializer can call it.
            throw new IllegalStateException(e);
        }
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Action suffixes of the recorded broadcasts that have this prefix, in order of arrival, e.g.
     * the LOADED action under BROADCAST gives LOADED.
     */
    private List<String> actions(String prefix) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : host.broadcasts) {
            if (intent.getAction().startsWith(prefix)) {
                actions.add(intent.getAction().substring(prefix.length()));
            }
        }
        return actions;
    }

    @Test
    public void switchedFileIsSavedThenTheQueuedLoadMergesIntoIt() throws Exception {
        AudioCacheService service = start(host);
        service.setCurrentFile("songs", false);
        host.settle();
        assertEquals(asList("ERROR"), actions(BROADCAST)); // no such file yet

        service.setItemFlag("u1", true);
        service.setItemStatus("u1", ItemStatus.READY);
        // SAVE_CACHE, with ONLY_IF_CHANGED set, and LOAD_CACHE are sent back to back, and u2 is
        // flagged before either of them has run.
        host.send(intent(host, "SAVE_CACHE").putExtra("com.cyvaro.extra.ONLY_IF_CHANGED", true));
        host.send(intent(host, "LOAD_CACHE"));
        // Kept to show that the load replaced the map instead of editing it in place.
        AudioCacheMap before = service.currentMap;
        service.setItemFlag("u2", true);
        host.settle();

        // The save runs before the load; afterwards both u1 from the saved file and u2 from the
        // replaced map are cached.
        assertEquals(asList("ERROR", "STATUS_CHANGE", "SAVED", "LOADED"), actions(BROADCAST));
        assertEquals("songs", host.broadcast(BROADCAST + "LOADED").getStringExtra("com.cyvaro.extra.FILENAME"));
        assertFalse(before == service.currentMap);
        assertTrue(service.isCached("u1") && service.isCached("u2"));
    }

    @Test
    public void downloadStoresTheFileInTheCacheAndAutoplays() throws Exception {
        AudioCacheService service = start(host);
        String song = url + "/music/song.mp3";
        host.send(intent(host, "DOWNLOAD").putExtra(FROM_URI, song)
                .putExtra("com.cyvaro.extra.AUTOPLAY", true).putExtra("com.cyvaro.extra.AUTOPLAY_INTENT", autoplay));
        host.settle();

        File file = new File(service.getItemPath(song));
        // The file lands in the current cache directory, named after the last segment of the URI.
        assertEquals(new File(service.getCurrentPath(), "song.mp3"), file);
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertTrue(service.isCached(song));
        assertEquals("song.mp3", service.getItemName(song));
        List<String> statuses = new ArrayList<>();
        for (Intent intent : host.broadcasts) {
            statuses.add(intent.getAction().replace(BROADCAST, "") + " " + intent.getStringExtra("com.cyvaro.extra.STATUS"));
        }
        // Each step posts a STATUS_CHANGE before its own broadcast, and no CANCELLED or ERROR
        // broadcast appears.
        assertEquals(asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING null",
                "STATUS_CHANGE DOWNLOADED", "DOWNLOADED null"), statuses);
        assertEquals(1, autoplayed.size());

        // A second request for a cached item still returns true but only reports ALREADY_IN_CACHE
        // with the existing path.
        assertTrue(service.downloadItem(song));
        host.settle();
        assertEquals(file.getPath(), host.broadcast(BROADCAST + "ALREADY_IN_CACHE").getStringExtra("com.cyvaro.extra.TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped()); // no download notification is left
    }

    @Test
    public void anHtmlAnswerEndsInErrorAndLeavesNoFile() throws Exception {
        AudioCacheService service = start(host);
        String page = url + "/page.html";
        // The request is accepted; the failure only shows after settling.
        assertTrue(service.downloadItem(page));
        host.settle();

        assertEquals(ItemStatus.ERROR, service.getItem(page).status);
        assertFalse(new File(service.getItemPath(page)).exists());
        // The error message names the content type that was refused.
        assertTrue(host.broadcast(BROADCAST + "ERROR").getStringExtra("com.cyvaro.extra.ERROR_MESSAGE").contains("text/html"));
    }

    @Test
    public void downloadForAFileThatIsNoLongerCurrentIsWrittenIntoThatFile() throws Exception {
        AudioCacheService service = start(host);
        service.setCurrentFile("first", false);
        host.settle();
        String song = url + "/song.mp3";
        assertTrue(service.download(song, false, true, autoplay));
        String page = url + "/page.html"; // fails
        assertTrue(service.downloadItem(page));
        // Switching files before settling means both downloads finish after their map has stopped
        // being current.
        service.setCurrentFile("second", false);
        host.settle();

        // The song was recorded in the first file's map on disk, not in the map that is now
        // current.
        AudioCacheMap first = AudioCacheMap.load(host.app, "first");
        assertTrue(first.isCached(song));
        assertEquals(ItemStatus.DOWNLOADED, first.getItem(song).status);
        assertEquals(first.getPath(song), host.broadcast(BROADCAST + "DOWNLOADED").getStringExtra("com.cyvaro.extra.TO_PATH"));
        assertFalse(service.hasItem(song));
        assertEquals(1, autoplayed.size());
        assertFalse(service.isPending(page)); // the failed download has ended too
        // Once both downloads have ended, no foreground notification is left.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void mergeAndDeleteTakesInTheOldFile() throws Exception {
        // Writes a map file named old that holds one saved item.
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.MAX_CACHE_SIZE, null);
        old.setSaved("old song", true);
        old.save(host.app, "old");
        AudioCacheService service = start(host);
        service.setCurrentFile("current", false);
        host.settle();
        service.setItemFlag("new song", true);
        // Starts AudioCacheLoader directly with MERGE_AND_DELETE, to fold the old file into the
        // current map.
        host.send(new Intent().setClassName(host.app, AudioCacheLoader.class.getName())
                .putExtra("com.cyvaro.extra.FILENAME", "old").putExtra("com.cyvaro.extra.MERGE_AND_DELETE", true));
        host.settle();

        assertNotNull(host.broadcast(BROADCAST + "LOADED"));
        assertTrue(service.isCached("old song") && service.isCached("new song"));
        // After the merge the old file is removed, and the loader sets notfound_old to true in the
        // service's preferences.
        assertFalse(host.app.getFileStreamPath("old").exists());
        assertTrue(host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_old", false));
    }
}
