/*
 * Tracks, per URI key, each audio item's path, status, progress and pin in memory, and writes the
 * whole index to an app file in a fixed binary order that load reads back. Every setter creates
 * the item on first use through item(), changes it under the map's lock, and then calls trim()
 * after the lock is released. trim() removes the oldest items it may drop and hands their files to
 * DeleteFileTask, which reports each result to deleteListener. getSavingPath chooses a new file
 * path that no file on disk and no item already uses. mergeFrom copies another map's entries under
 * that map's lock, then inserts them under this map's lock.
 */
package com.RaldaRa.AhmedAlMaslawi;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The index of audio files, keyed by URI, oldest entry first. Holding more than its size, it
 * drops the oldest unpinned items that are not being downloaded and deletes their files.
 * Synchronized, since the loader, saver and updater services use maps on their worker threads.
 */
public class AudioCacheMap {
    /**
     * Called from DeleteFileTask's onPostExecute, and only for dropped items whose file existed
     * when trim ran. Items without a file are removed with no call.
     */
    public interface DeleteListener {
        void onDelete(String key, String path, boolean deleted);
    }

    /**
     * Size 0, so trim drops at once any item set here that is not pinned, queued or downloading.
     */
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    /**
     * setItemStatus reads this into a local and calls it on the caller's thread, outside the lock,
     * so the listener can call back into the map.
     */
    public AudioCacheController.StatusListener statusListener;
    public DeleteListener deleteListener;

    /**
     * The target that trim works toward. Pinned, queued and downloading items are never dropped,
     * so the count can stay above it.
     */
    private final int size;
    /**
     * Insertion order: putting an existing key again does not move it, so "oldest" means first
     * added, not least recently used.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean isKnown(String key) {
        return items.containsKey(key);
    }

    /**
     * True for an item with a path whose download finished and that was not deleted since.
     */
    public synchronized boolean isCached(String key) {
        // A plain get, so asking about an unknown key adds no item.
        final CacheItem item = items.get(key);
        return item != null && item.path.length() > 0
                && (item.status == CacheItem.Status.DOWNLOADED || item.status == CacheItem.Status.READY);
    }

    public synchronized CacheItem getItem(String key) {
        final CacheItem item = items.get(key);
        // The empty item is not stored, so changing it leaves the map unchanged.
        return item == null ? CacheItem.empty() : item;
    }

    public synchronized String getItemPath(String key) {
        return getItem(key).path;
    }

    public synchronized String getItemFileName(String key) {
        // An unknown key has path "", and new File("").getName() is "".
        return new File(getItemPath(key)).getName();
    }

    public void setItemPath(String key, String path) {
        synchronized (this) {
            // A null path is stored as "", the value isCached and trim treat as "no file".
            item(key).path = path == null ? "" : path;
        }
        // A new key can push the count over size. trim then drops older items first, and drops
        // this one only if no older item can go.
        trim();
    }

    public void setItemStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            item(key).status = status;
        }
        // Read once, so a concurrent change to the field cannot null it between the check and the
        // call.
        final AudioCacheController.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChange(key, status);
        }
        trim();
    }

    public void setProgress(String key, int progress) {
        synchronized (this) {
            item(key).progress = progress;
        }
        trim();
    }

    public void setProgressStatus(String key, int progress, CacheItem.Status status) {
        // Progress is set before status, so a status listener that reads the item sees the new
        // progress.
        setProgress(key, progress);
        setItemStatus(key, status);
    }

    public void setPinned(String key, boolean pinned) {
        synchronized (this) {
            item(key).pinned = pinned;
        }
        trim();
    }

    /**
     * The app's own folder on external storage, which needs no permission.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/"
                + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getAbsolutePath();
    }

    /**
     * A path in getDirectory(), named after the URI's last segment, that neither a file nor
     * another item holds: "song.mp3", then "song-1.mp3" and so on.
     */
    public synchronized String getSavingPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        // dot > 0 keeps a leading dot in the base: ".mp3" gives base ".mp3" with no extension,
        // while "song.mp3" gives "song" and ".mp3".
        final int dot = name.lastIndexOf('.');
        final String base = dot > 0 ? name.substring(0, dot) : name;
        final String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        // Paths held by items count as taken too, because a queued download holds its path before
        // its file exists.
        for (int i = 1; file.exists() || holdsPath(file.getAbsolutePath()); i++) {
            file = new File(getDirectory(), base + "-" + i + extension);
        }
        return file.getAbsolutePath();
    }

    /**
     * Takes in the items of other that this map does not know.
     */
    public void mergeFrom(AudioCacheMap other) {
        final Map<String, CacheItem> copy;
        // The other map is copied under its own lock, and that lock is released before this map's
        // lock is taken, so no thread ever holds both.
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    // The CacheItem objects themselves are put in, so both maps then share them,
                    // and a setter on one shows in the other.
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
        trim();
    }

    /**
     * Reads the app file written by save. A missing file throws FileNotFoundException; a cancelled
     * read stops between items.
     */
    public void load(Context context, String filename, CancelToken cancelToken) throws IOException {
        // Format: an int count, then for each item key, path, status name (all writeUTF), progress
        // as an int and pinned as a boolean. This is the same order save writes.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                context.openFileInput(filename)))) {
            final int count = in.readInt();
            // Cancellation is checked before each item, and the items read so far stay in the map.
            for (int i = 0; i < count && (cancelToken == null || !cancelToken.isCancelled()); i++) {
                final String key = in.readUTF();
                final CacheItem item = new CacheItem();
                item.path = in.readUTF();
                // valueOf throws IllegalArgumentException for a name it does not know, which
                // becomes the IOException below. FileNotFoundException from openFileInput passes
                // through unchanged.
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.progress = in.readInt();
                item.pinned = in.readBoolean();
                // The lock is held only around each put. load never calls trim, so a loaded map
                // can exceed size until the next setter runs.
                synchronized (this) {
                    items.put(key, item);
                }
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Unknown status in " + filename, e);
        }
    }

    /**
     * Writes all items to the app file; a save cancelled before it starts writes nothing.
     */
    public void save(Context context, String filename, CancelToken cancelToken) throws IOException {
        final Map<String, CacheItem> copy;
        synchronized (this) {
            // A snapshot taken under the lock, so the file I/O below blocks no other thread using
            // the map.
            copy = new LinkedHashMap<>(items);
        }
        // Checked only once; writing that has started runs to the end.
        if (cancelToken != null && cancelToken.isCancelled()) {
            return;
        }
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            // writeUTF throws UTFDataFormatException for a key or path over 65535 encoded bytes.
            out.writeInt(copy.size());
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                final CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.path);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
                out.writeBoolean(item.pinned);
            }
        }
    }

    /**
     * Callers must hold the lock.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * A linear scan over all items; callers must hold the lock.
     */
    private boolean holdsPath(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removal happens under the lock, and file deletion runs after it is released. Example: with
     * size 2 and items [pinned, downloading, idle], only idle is removed.
     */
    private void trim() {
        final List<String> keys = new ArrayList<>();
        final List<String> paths = new ArrayList<>();
        synchronized (this) {
            final Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
            // Re-checked after each removal, so it stops as soon as the count reaches size.
            while (items.size() > size && it.hasNext()) {
                final Map.Entry<String, CacheItem> entry = it.next();
                final CacheItem item = entry.getValue();
                if (!item.pinned && item.status != CacheItem.Status.QUEUED
                        && item.status != CacheItem.Status.DOWNLOADING) {
                    // Removed through the iterator, so iteration can go on without
                    // ConcurrentModificationException.
                    it.remove();
                    keys.add(entry.getKey());
                    paths.add(item.path);
                }
            }
        }
        for (int i = 0; i < keys.size(); i++) {
            final String key = keys.get(i);
            final String path = paths.get(i);
            // Each existing file gets its own DeleteFileTask; key and path are captured for the
            // listener.
            if (path.length() > 0 && new File(path).exists()) {
                new DeleteFileTask(new DeleteFileTask.ResultListener() {
                    @Override
                    public void onResult(boolean deleted) {
                        final DeleteListener listener = deleteListener;
                        if (listener != null) {
                            listener.onDelete(key, path, deleted);
                        }
                    }
                }).execute(path);
            }
        }
    }
}
