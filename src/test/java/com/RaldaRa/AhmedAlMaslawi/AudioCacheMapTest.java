/*
 * Runs AudioCacheMap under Robolectric against a map of size 2, with the application as the
 * context for app files. The tests check how saving paths avoid taken names, which statuses count
 * as cached, how trim and mergeFrom treat a full map, and that load tells a missing file from a
 * corrupt one. JUnit makes a new instance for each test, so each test starts with an empty map.
 */
package com.RaldaRa.AhmedAlMaslawi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Size 2, so a third removable item is dropped at once.
     */
    final AudioCacheMap map = new AudioCacheMap(2, null);

    @Test
    public void savingPathsSkipTakenFilesAndPaths() throws IOException {
        final String first = map.getSavingPath("http://host/dir/song.mp3?x=1");
        assertEquals(new File(map.getDirectory(), "song.mp3").getPath(), first);
        // The directory is created so that createNewFile can make song.mp3 on disk.
        new File(first).getParentFile().mkdirs();
        new File(first).createNewFile();
        final String second = map.getSavingPath("http://other/song.mp3");
        assertTrue(second, second.endsWith("/song-1.mp3"));
        // This path is held only by an item, with no file on disk, yet it still counts as taken.
        map.setItemPath("queued", second);
        assertTrue(map.getSavingPath("http://third/song.mp3").endsWith("/song-2.mp3"));
        assertTrue(map.getSavingPath("http://host/").endsWith("/audio"));
    }

    @Test
    public void onlyAFinishedDownloadWithAPathIsCached() {
        // The path is still "", so DOWNLOADED alone does not make the item cached.
        map.setItemStatus("k", CacheItem.Status.DOWNLOADED);
        assertFalse(map.isCached("k"));
        map.setItemPath("k", "/x/k.mp3");
        assertTrue(map.isCached("k"));
        map.setItemStatus("k", CacheItem.Status.READY);
        assertTrue(map.isCached("k"));
        map.setItemStatus("k", CacheItem.Status.QUEUED);
        assertFalse(map.isCached("k") || map.isCached("unknown"));
    }

    @Test
    public void aFullMapKeepsPinnedAndRunningItemsAndMergeKeepsItsOwn() {
        map.setPinned("pinned", true);
        map.setItemStatus("running", CacheItem.Status.DOWNLOADING);
        // Three items with size 2: trim skips "pinned" and "running" and drops "idle".
        map.setItemStatus("idle", CacheItem.Status.READY);
        assertTrue(map.isKnown("pinned") && map.isKnown("running"));
        assertFalse(map.isKnown("idle"));

        final AudioCacheMap other = new AudioCacheMap(10, null);
        other.setItemStatus("running", CacheItem.Status.ERROR);
        other.setItemStatus("new", CacheItem.Status.ERROR);
        // "new" is added and then dropped by trim, while "running" keeps this map's DOWNLOADING.
        map.mergeFrom(other);
        assertEquals(CacheItem.Status.DOWNLOADING, map.getItem("running").status);
        assertFalse(map.isKnown("new"));
    }

    @Test
    public void loadTellsAMissingFileFromABrokenOne() throws IOException {
        try {
            map.load(context, "absent", null);
            fail();
        } catch (FileNotFoundException expected) {
        }
        map.setItemPath("k", "/x/k.mp3");
        map.save(context, "broken", null);
        final byte[] bytes = java.nio.file.Files.readAllBytes(context.getFileStreamPath("broken").toPath());
        // The last record ends with status "READY" (a 2-byte length then 5 bytes), a 4-byte
        // progress and a 1-byte pin, so byte -10 is the 'R'. Making it "ZEADY" makes valueOf fail.
        bytes[bytes.length - 10] = 'Z';
        try (FileOutputStream out = new FileOutputStream(context.getFileStreamPath("broken"))) {
            out.write(bytes);
        }
        try {
            // Expected to fail as an IOException that is not FileNotFoundException.
            map.load(context, "broken", null);
            fail();
        } catch (FileNotFoundException e) {
            fail();
        } catch (IOException expected) {
        }
    }
}
