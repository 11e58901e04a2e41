/*
 * Robolectric tests that drive AudioCacheService through IntentsExample, the same host the example
 * uses. Each test sends intents or calls the bound service, settles the host, and then checks
 * files, the service's items and the recorded local broadcasts. The AudioCacheMap tests build maps
 * directly to check least-recently-used eviction, merging and the saved file format. JUnit creates
 * a new instance per test, and the host's constructor clears the broadcast manager and the static
 * cache maps, so no state carries over between tests.
 */
package com.cyvaro;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.cyvaro.CacheItem.ItemStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

// AudioCacheService as Android runs it: start, bound calls, DELETE, eviction, onDestroy; then the map's rules
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the service's local broadcast actions; tests append the event name, such as
     * DELETED or ERROR.
     */
    static final String BROADCAST = "com.cyvaro.AudioCache.broadcast.";
    /**
     * Extra key for the source URI, shared with AudioCacheTransfersTest.
     */
    static final String FROM_URI = "com.cyvaro.extra.FROM_URI";
    final IntentsExample host = new IntentsExample();

    static Intent intent(IntentsExample host, String action) {
        // Builds an explicit intent for AudioCacheService, e.g. "DELETE" becomes the action
        // com.cyvaro.AudioCache.action.DELETE.
        return new Intent("com.cyvaro.AudioCache.action." + action).setClassName(host.app, AudioCacheService.class.getName());
    }

    // Starts the service and binds to it as a client does
    static AudioCacheService start(IntentsExample host) throws Exception {
        // START creates the service through the host, and onBind's result is cast to reach the
        // instance, as a bound client would.
        ServiceBinder<?> binder = (ServiceBinder<?>) host.send(intent(host, "START")).get().onBind(new Intent());
        return (AudioCacheService) binder.getService();
    }

    /**
     * Gives a URI a real empty file at the path the map derives for it, records that path and
     * flags the item cached.
     */
    private File cachedFile(AudioCacheService service, String uri) throws Exception {
        File file = new File(service.currentMap.createFilePath(uri));
        // The non-short-circuit | makes createNewFile run even when the directory already exists;
        // the assertion passes if either call created something.
        assertTrue(file.getParentFile().mkdirs() | file.createNewFile());
        service.currentMap.setPath(uri, file.getPath());
        service.setItemFlag(uri, true);
        return file;
    }

    @Test
    public void startMakesTheChannelAndBindingHandsTheService() throws Exception {
        AudioCacheService service = start(host);
        // The controller that the host keeps for the class must hold the same instance that the
        // binder handed out.
        assertSame(host.services.get(AudioCacheService.class.getName()).get(), service);
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Starting the service registers the audio_cache notification channel.
        assertNotNull(manager.getNotificationChannel("audio_cache"));
    }

    @Test
    public void boundCallsChangeTheItemAndReportEachStatus() throws Exception {
        AudioCacheService service = start(host);
        List<String> heard = new ArrayList<>();
        service.setStatusListener((uri, status) -> heard.add(uri + " " + status));
        service.setItemStatusAt("u1", 10, ItemStatus.QUEUED);
        service.setItemStatus("u1", ItemStatus.DOWNLOADING);
        service.setItemSize("u1", 20);
        assertFalse(service.isCached("u1"));
        service.setItemFlag("u1", true);
        // Settling lets posted work and broadcasts run before anything is checked.
        host.settle();

        // The listener heard only the two status calls; the size and flag changes did not reach
        // it.
        assertEquals(asList("u1 QUEUED", "u1 DOWNLOADING"), heard);
        // The last STATUS_CHANGE broadcast carries the latest status for the item.
        Intent changed = host.broadcast(BROADCAST + "STATUS_CHANGE");
        assertEquals("u1", changed.getStringExtra("com.cyvaro.extra.FILE"));
        assertEquals("DOWNLOADING", changed.getStringExtra("com.cyvaro.extra.STATUS"));
        CacheItem item = service.getItem("u1");
        assertEquals(20, item.size);
        assertEquals(ItemStatus.DOWNLOADING, item.status);
        assertTrue(service.hasItem("u1") && service.isCached("u1") && !service.hasItem("u2"));
        // An unknown URI yields an empty path rather than null.
        assertEquals("", service.getItemPath("u2"));
        assertTrue(service.getCurrentPath().startsWith(android.os.Environment.getExternalStorageDirectory().getPath()));
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheItem() throws Exception {
        AudioCacheService service = start(host);
        File file = cachedFile(service, "http://host/a.mp3");
        // DELETE arrives as a start intent carrying the URI, the way a client sends it.
        host.send(intent(host, "DELETE").putExtra(FROM_URI, "http://host/a.mp3"));
        host.settle();

        assertFalse(file.exists());
        // The DELETED broadcast reports the removed file's path under TO_PATH.
        assertEquals(file.getPath(), host.broadcast(BROADCAST + "DELETED").getStringExtra("com.cyvaro.extra.TO_PATH"));
        // The item stays in the map but is reset to READY and no longer counts as cached.
        assertEquals(ItemStatus.READY, service.getItem("http://host/a.mp3").status);
        assertFalse(service.isCached("http://host/a.mp3"));
    }

    @Test
    public void itemsPushedOutOfTheFullMapHaveTheirFilesDeleted() throws Exception {
        AudioCacheService service = start(host);
        File first = cachedFile(service, "u0");
        // File.delete cannot remove a non-empty directory, so recording this folder as u1's path
        // makes u1's delete fail.
        File undeletable = new File(service.getCurrentPath(), "folder");
        assertTrue(new File(undeletable, "inside").mkdirs());
        service.currentMap.setPath("u1", undeletable.getPath());
        // Adds MAX_CACHE_SIZE more items after u0 and u1, so the map overflows by two and drops
        // both oldest entries; with a capacity of 3, adding u0 to u4 would drop u0 and u1.
        for (int i = 2; i <= AudioCacheService.MAX_CACHE_SIZE + 1; i++) {
            service.setItemFlag("u" + i, true);
        }
        host.settle();

        assertFalse(first.exists());
        assertFalse(service.hasItem("u0") || service.hasItem("u1"));
        assertTrue(service.hasItem("u2"));
        // u0's file was deleted and reported, and it is the last DELETED broadcast because u1's
        // delete failed.
        assertEquals("u0", host.broadcast(BROADCAST + "DELETED").getStringExtra(FROM_URI));
        // u1's failed delete becomes an ERROR broadcast whose message is unable_to_delete_file
        // formatted with the folder path.
        assertEquals(service.getString(R.string.unable_to_delete_file, undeletable.getPath()),
                host.broadcast(BROADCAST + "ERROR").getStringExtra("com.cyvaro.extra.ERROR_MESSAGE"));
    }

    @Test
    public void destroySavesAChangedMap() throws Exception {
        AudioCacheService service = start(host);
        // Switching to the file named cache and settling lets that switch finish before the map is
        // changed.
        service.setCurrentFile("cache", false);
        host.settle();
        service.setItemFlag("u1", true);
        service.setItemStatus("u1", ItemStatus.READY);
        // Destroying through the controller runs onDestroy, which must write the changed map under
        // that name.
        host.services.get(AudioCacheService.class.getName()).destroy();
        host.settle();

        assertTrue(AudioCacheMap.load(host.app, "cache").isCached("u1"));
    }

    @Test
    public void mapDropsTheLeastRecentlyUsedItem() throws Exception {
        List<String> deleted = new ArrayList<>();
        // A capacity of 2, with a listener that records each removal's URI and result.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, result) -> deleted.add(uri + " " + result));
        File a = new File(host.app.getFilesDir(), "a.mp3");
        File b = new File(host.app.getFilesDir(), "b.mp3");
        assertTrue(a.createNewFile() && b.createNewFile());
        map.setPath("a", a.getPath());
        map.setPath("b", b.getPath());
        // Reading a makes it recently used, so adding c evicts b instead.
        map.getItem("a");
        map.setSaved("c", true);
        host.settle();

        // The listener got b with result true, and b's file is gone.
        assertEquals(asList("b true"), deleted);
        assertTrue(map.hasItem("a") && a.exists());
        assertFalse(map.hasItem("b") || b.exists());
    }

    @Test
    public void mergeKeepsTheItemsThisMapHoldsAsSaved() {
        // A null listener is enough when nothing is evicted.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setPath("saved", "mine");
        map.setSaved("saved", true);
        map.setPath("unsaved", "mine");
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setPath("saved", "theirs");
        other.setPath("unsaved", "theirs");
        other.setPath("new", "theirs");
        // Saved items keep this map's path, while unsaved and new items take other's: saved stays
        // mine, and unsaved and new become theirs.
        map.mergeFrom(other);

        assertEquals("mine", map.getPath("saved"));
        assertEquals("theirs", map.getPath("unsaved"));
        assertEquals("theirs", map.getPath("new"));
    }

    @Test
    public void mapFileRoundTripsAndNewPathsAvoidExistingFiles() throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        // The file name comes from the URI's path with the query dropped: ...song.mp3?x=1 gives
        // song.mp3 in the map's directory.
        String path = map.createFilePath("http://host/music/song.mp3?x=1");
        assertEquals(new File(map.getDirectory(), "song.mp3").getPath(), path);
        assertTrue(new File(path).getParentFile().mkdirs() && new File(path).createNewFile());
        // Once song.mp3 exists, another URI with the same file name must get a different path.
        assertFalse(map.createFilePath("http://other/song.mp3").equals(path));

        map.setPath("u", path);
        map.setSaved("u", true);
        map.setSizeAndStatus("u", 7, ItemStatus.DOWNLOADED);
        map.save(host.app, "round");
        CacheItem item = AudioCacheMap.load(host.app, "round").getItem("u");
        // Path, status, size and saved flag are compared as one list, so a mismatch shows all four
        // at once.
        assertEquals(asList(path, ItemStatus.DOWNLOADED, 7, true), asList(item.path, item.status, item.size, item.saved));
        try {
            // A missing name makes load throw FileNotFoundException.
            AudioCacheMap.load(host.app, "missing");
            throw new AssertionError("loaded a missing file");
        } catch (FileNotFoundException expected) {
            // a missing file is told apart from an unreadable one
        }
    }
}
