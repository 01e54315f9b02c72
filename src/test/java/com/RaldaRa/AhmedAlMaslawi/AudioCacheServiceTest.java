/*
 * Tests the audio cache service under Robolectric by starting it through a Host, driving it with
 * start-command intents and direct client calls, and then checking the local broadcasts the Host
 * recorded and the files in the app's private storage. setUp registers the Host for eight cache
 * broadcasts before the service starts, so each test sees every broadcast from START onward.
 * Saving, loading and merging are done by helper services that the cache service starts. Most
 * tests run them with runStartedServices, but some build one by hand so that a stop or a
 * concurrent change can happen at a chosen moment. One test uses a named pipe to hold a load open
 * until a stop has been sent.
 */
package com.RaldaRa.AhmedAlMaslawi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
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
public class AudioCacheServiceTest {
    /**
     * Prefix of the cache's action and broadcast names; Host.actions keeps only the text after the
     * last dot, so broadcasts are compared by their final word, such as SAVED.
     */
    static final String A = "com.example.audioplayer.AudioCache.";
    static final String X = "com.example.audioplayer.extra.";
    /**
     * Item key used as a download URI throughout; clientReadsAndSetsItems shows that its file name
     * is taken as a.mp3.
     */
    static final String KEY = "http://127.0.0.1/a.mp3";

    Host host;
    AudioCacheService service;

    @Before
    public void setUp() {
        // The Host is built before the service starts, so its receiver is registered when the
        // first broadcast goes out; DownloadTest reuses start() with its own shorter list of
        // broadcasts.
        host = new Host(A + "broadcast.SAVED", A + "broadcast.LOADED", A + "broadcast.CANCELLED",
                A + "broadcast.ERROR", A + "broadcast.DELETED", A + "broadcast.STATUS_CHANGE",
                A + "broadcast.DOWNLOADED", A + "broadcast.ALREADY_IN_CACHE");
        service = start(host);
    }

    /** The service as Android starts it with START, seen by a client bound through ServiceBinder. */
    @SuppressWarnings("unchecked")
    static AudioCacheService start(Host host) {
        // The START intent creates the service and runs one command, with startId 1. onBind then
        // gives the ServiceBinder, whose getService is what the tests call directly, as a bound
        // client would; the cast is unchecked, hence the suppression.
        final AudioCacheService started = host.start(AudioCacheService.class, new Intent(A + "action.START"));
        return ((ServiceBinder<AudioCacheService>) started.onBind(new Intent())).getService();
    }

    static Intent action(String name, String filename) {
        // For example, action("SAVE_CACHE", "saved") gives the action with the prefix followed by
        // action.SAVE_CACHE, carrying FILENAME "saved".
        return new Intent(A + "action." + name).putExtra(X + "FILENAME", filename);
    }

    void saveAs(String filename) throws Exception {
        // The request only starts a saver service; runStartedServices then runs it so the file
        // exists before this helper returns.
        service.onStartCommand(action("SAVE_CACHE", filename), 0, 2);
        host.runStartedServices();
        AudioCacheService.putCache(filename, null);
    }

    @Test
    public void startCreatesTheChannel() {
        final NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Audio downloads", manager.getNotificationChannel("audio_cache").getName().toString());
    }

    @Test
    public void saveWritesTheFileAndOnlyIfChangedSkipsAnUnchangedCache() throws Exception {
        // Gives the cache an item, so the first save has a change to write.
        service.setItemStatus(KEY, CacheItem.Status.READY);
        saveAs("saved");
        assertTrue(host.actions().contains("SAVED"));
        final File file = host.app.getFileStreamPath("saved");
        // Deleting the file lets the next request show whether it rewrote it.
        assertTrue(file.delete());
        ShadowSystemClock.advanceBy(Duration.ofMillis(5));
        service.onStartCommand(action("SAVE_CACHE", "saved").putExtra(X + "ONLY_IF_CHANGED", true), 0, 3);
        host.runStartedServices();
        // No file means the ONLY_IF_CHANGED request wrote nothing, because nothing changed after
        // the save.
        assertFalse(file.exists());

        // A change made while the saver writes is still unsaved once the save is confirmed.
        service.onStartCommand(action("SAVE_CACHE", "saved"), 0, 4);
        // Builds the saver from the intent the service just started, so its write can run while
        // its result is still held back.
        Robolectric.buildService(AudioCacheSaver.class, shadowOf(host.app).getNextStartedService()).create().startCommand(0, 1);
        // Runs only the worker loopers: the saver writes, but its confirmation stays queued on the
        // main looper.
        host.idleWorkers();
        assertTrue(file.delete());
        ShadowSystemClock.advanceBy(Duration.ofMillis(5));
        // This change lands before the save is confirmed.
        service.setItemStatus(KEY, CacheItem.Status.ERROR);
        // Idling the main looper now delivers the confirmation, after the ERROR change.
        host.idle();
        service.onStartCommand(action("SAVE_CACHE", "saved").putExtra(X + "ONLY_IF_CHANGED", true), 0, 5);
        host.runStartedServices();
        // The file is written again, so the confirmation did not mark the ERROR change as saved.
        assertTrue(file.exists());
    }

    @Test
    public void loadMakesASavedFileCurrentAndReloads() throws Exception {
        // Progress 40 and CANCELLED are the values the load must bring back.
        service.setItemProgressStatus(KEY, 40, CacheItem.Status.CANCELLED);
        saveAs("loaded");
        // This change after the save must be replaced by the load.
        service.setItemStatus(KEY, CacheItem.Status.ERROR);
        service.loadCache("loaded", false);
        host.runStartedServices();
        assertTrue(host.actions().contains("LOADED"));
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(KEY).status);
        assertEquals(40, service.getItem(KEY).progress);
        host.broadcasts.clear();
        // An empty filename reloads the current cache file, here "loaded", and gives exactly one
        // LOADED.
        service.onStartCommand(action("LOAD_CACHE", ""), 0, 3);
        host.runStartedServices();
        assertEquals("[LOADED]", host.actions().toString());

        // A separate map saves its own file with one item, "other", so a different file can be
        // loaded.
        final AudioCacheMap other = new AudioCacheMap(10, null);
        other.setItemStatus("other", CacheItem.Status.READY);
        other.save(host.app, "other", null);
        service.onStartCommand(action("LOAD_CACHE", "other"), 0, 4);
        host.runStartedServices();
        assertEquals("[LOADED, LOADED]", host.actions().toString());
        // Both keys are known after loading "other", so loading another file keeps the items the
        // service already held.
        assertTrue(service.isItemKnown("other") && service.isItemKnown(KEY));
    }

    @Test
    public void loadOfAMissingFileEndsInError() throws Exception {
        // There is no file named "missing", so the only broadcast is ERROR.
        service.loadCache("missing", false);
        host.runStartedServices();
        assertEquals("[ERROR]", host.actions().toString());
    }

    @Test
    public void stopCancelsARunningLoad() throws Exception {
        final File fifo = host.app.getFileStreamPath("fifo");
        fifo.getParentFile().mkdirs();
        // mkfifo makes a named pipe. A reader opening it waits for a writer, and its reads wait
        // for data, which keeps the load open.
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        service.loadCache("fifo", false);
        // The loader is built by hand so that its command can run on this thread while the writer
        // thread calls it too.
        final ServiceController<AudioCacheLoader> loader = Robolectric.buildService(
                AudioCacheLoader.class, shadowOf(host.app).getNextStartedService()).create();
        final Thread writer = new Thread(() -> {
            // Opening the pipe for writing waits until the loader has opened it for reading, so
            // the stop and destroy arrive while the load is under way.
            try (FileOutputStream out = new FileOutputStream(fifo)) {
                loader.get().onStartCommand(new Intent(AudioCacheLoader.ACTION_CACHE_STOP), 0, 2);
                loader.get().onDestroy();
                // These bytes end the loader's wait on the pipe, so it can finish and report
                // CANCELLED.
                out.write(new byte[4]);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        writer.start();
        loader.startCommand(0, 1);
        // The cancellation comes back through the loopers and may lag behind the loader thread, so
        // the test polls for it.
        host.await(() -> host.actions().contains("CANCELLED"));
        writer.join();
    }

    @Test
    public void mergeAndDeleteTakesInAnotherSavedFile() throws Exception {
        service.setItemStatus("other", CacheItem.Status.READY);
        // Saves a file that holds the item "other", which the merge will take in.
        saveAs("other");
        service.loadCache("current", false);
        host.runStartedServices();
        service.setItemStatus(KEY, CacheItem.Status.READY);
        host.broadcasts.clear();
        // The loader is started directly with MERGE_AND_DELETE rather than through the service.
        host.start(AudioCacheLoader.class, new Intent().putExtra(X + "FILENAME", "other")
                .putExtra(X + "MERGE_AND_DELETE", true));
        assertTrue(host.actions().contains("LOADED"));
        // The merge adds the file's item and keeps KEY, which was set in the current cache before
        // the merge.
        assertTrue(service.isItemKnown("other") && service.isItemKnown(KEY));
        // The merged file is removed after LOADED and off the test thread, so the test waits for
        // it.
        host.await(() -> !host.app.getFileStreamPath("other").exists());
    }

    @Test
    public void clientReadsAndSetsItems() {
        // Once the main looper idles, the change goes out as one STATUS_CHANGE carrying the key in
        // FILE and the status name in STATUS.
        service.setItemProgressStatus(KEY, 50, CacheItem.Status.DOWNLOADING);
        host.idle();
        final Intent change = host.broadcasts.get(0);
        assertEquals(KEY, change.getStringExtra(X + "FILE"));
        assertEquals("DOWNLOADING", change.getStringExtra(X + "STATUS"));
        assertTrue(service.isItemKnown(KEY));
        // An item that is still downloading is known but not yet cached.
        assertFalse(service.isItemCached(KEY));
        final String path = service.cache.getSavingPath(KEY);
        // Points the item at a path inside the cache directory; after that, a DOWNLOADED status
        // makes it count as cached.
        service.cache.setItemPath(KEY, path);
        service.setItemStatus(KEY, CacheItem.Status.DOWNLOADED);
        service.setItemProgress(KEY, 100);
        service.setItemPinned(KEY, true);
        final CacheItem item = service.getItem(KEY);
        assertTrue(service.isItemCached(KEY) && item.pinned);
        assertEquals(100, item.progress);
        assertEquals(path, service.getItemPath(KEY));
        assertEquals("a.mp3", service.getItemFileName(KEY));
        // The saving path lies directly in the cache directory.
        assertEquals(new File(path).getParent(), service.getCacheDirectory());
    }

    /** Makes KEY a downloaded item whose file is at path; returns that file. */
    File downloaded(String path) throws Exception {
        // Creates the parent directories and an empty file, so the path exists on disk for the
        // later delete.
        final File file = new File(path);
        file.getParentFile().mkdirs();
        file.createNewFile();
        service.cache.setItemPath(KEY, path);
        service.setItemStatus(KEY, CacheItem.Status.DOWNLOADED);
        // Pinned, so the tests can show that deletion clears the pin.
        service.setItemPinned(KEY, true);
        return file;
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() throws Exception {
        final File file = downloaded(service.cache.getSavingPath(KEY));
        // DELETE names the item by its URI in FROM_URI.
        service.onStartCommand(new Intent(A + "action.DELETE").putExtra(X + "FROM_URI", KEY), 0, 2);
        // The delete finishes on another thread, so the test polls for DELETED.
        host.await(() -> host.actions().contains("DELETED"));
        assertFalse(file.exists() || service.getItem(KEY).pinned);
        // After deletion the item stays known, goes back to READY and is no longer pinned.
        assertEquals(CacheItem.Status.READY, service.getItem(KEY).status);

        final File folder = new File(file.getPath() + "-folder");
        // java.io.File.delete fails on a directory that is not empty, so this path cannot be
        // deleted.
        folder.mkdirs();
        new File(folder, "inside").createNewFile();
        downloaded(folder.getPath());
        // deleteItem accepts the request, returning true, even though the delete itself will fail
        // and report ERROR.
        assertTrue(service.deleteItem(KEY));
        host.await(() -> host.actions().contains("ERROR"));
        assertEquals("Unable to delete file " + folder.getPath(),
                host.broadcasts.get(host.broadcasts.size() - 1).getStringExtra(X + "ERROR_MESSAGE"));
    }

    @Test
    public void aFullMapDeletesItsOldestUnpinnedFile() throws Exception {
        final File file = downloaded(service.cache.getSavingPath(KEY));
        // Unpinned, so KEY can be evicted.
        service.setItemPinned(KEY, false);
        // Adding the default cache size in new keys overfills the map, which removes the oldest
        // unpinned item: KEY, together with its file.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            service.setItemStatus("key" + i, CacheItem.Status.READY);
        }
        host.await(() -> host.actions().contains("DELETED"));
        assertFalse(file.exists() || service.isItemKnown(KEY));
    }
}
