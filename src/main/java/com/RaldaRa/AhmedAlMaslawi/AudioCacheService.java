/*
 * Keeps the in-memory map of cached audio items for the current cache file and coordinates the
 * background services that download items and load, save and update cache files. Requests arrive
 * through the AudioCacheController methods, a binder or start intents, and are handed to
 * FileDownloader, AudioCacheLoader, AudioCacheSaver or AudioCacheUpdater. Their results come back
 * as local broadcasts to four inner receivers registered in onCreate. Those receivers update the
 * map and re-broadcast AudioCache events to the rest of the app. Maps are published by file name
 * in a static registry, and the helper intents refer to them only by that name. A count of started
 * downloads keeps the service in the foreground with a progress notification, and when the count
 * falls to zero the map is saved if a status change came after the last completed save.
 */
package com.RaldaRa.AhmedAlMaslawi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

 /**
  * Each public accessor and setter goes to the field cache, which onDestroy sets to null. After
  * that they return empty or false defaults, or do nothing.
  */
 public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Counts foreground requests that are still open. showForegroundNotification adds one for each
     * download that really starts. The completion, cancel and error handlers subtract one, clamp
     * the count at zero, and at zero save if changed and drop the notification.
     */
    private int downloadCount;
    /**
     * Built lazily and then reused, so progress updates and new downloads change one notification
     * instead of creating another.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Assigned in onCreate, so every broadcast helper and receiver registration needs onCreate to
     * have run first. All events stay within the app process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * The capacity handed to every AudioCacheMap this service constructs.
     */
    static int getDefaultCacheSize (){
        return 1024;
    }
    /**
     * Every call raises the count by one. Reusing one notification id makes several concurrent
     * downloads share a single foreground notification, which progress updates later replace
     * through notificationManager.notify.
     */
    private void showForegroundNotification (Notification notification){
        downloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Static, so it outlives any one service instance and is seen by anything calling getCache. It
     * is created on the first putCache. ConcurrentHashMap accepts no null keys or values, so
     * putCache filters empty names and turns a null map into a removal.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * An empty or null name is ignored. A null map removes the entry, and any other map replaces
     * what was stored under that name.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() == 0){
            return;
        }
        if (caches == null) {
            caches = new ConcurrentHashMap<>();
        }
        if (caches == null) {
            return;
        }
        if (cache == null) {
            caches.remove(filename);
        } else {
            caches.put(filename, cache);
        }
    }
    /**
     * Records a per-file flag under the key "notfound_" plus the file name in the private
     * preferences file "AudioCacheService". It is called after a merge-and-delete load has
     * absorbed a file, or when such a load finds no file.
     */
    private static void markNotFound (Context context, String filename){
        if (filename == null || filename.length() == 0){
            return;
        }
        final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",Context.MODE_PRIVATE);
        if (prefs == null){
            return;
        }
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor == null){
            return;
        }
        editor.putBoolean("notfound_" + filename, true);
        // apply() commits to memory at once and writes to disk in the background, so the caller is
        // not blocked.
        editor.apply();
    }
    /**
     * Publishes the map in the registry under the file name before starting the saver, because the
     * intent carries only that name.
     */
    private void saveCache(String filename, AudioCacheMap cache){
        if (filename == null || filename.length() == 0){
            return;
        }
        if (cache == null){
            return;
        }
        // Only one save per file can be in flight. A second request for the same file is dropped,
        // not queued, until a saver broadcast clears savingFileName.
        if (filename.equals(savingFileName)){
            // currently saving to that file
            return;
        }
        Intent cacheSaver = new Intent(this, AudioCacheSaver.class);
        putCache(filename, cache);
        cacheSaver.putExtra("com.example.audioplayer.extra.FILENAME", filename);
        // The start time is recorded so that a SAVED result moves lastSaveTime only to this
        // moment. For example, a change at 100, a save starting at 200, another change at 250 and
        // SAVED at 300 leave lastSaveTime at 200, so 250 still counts as unsaved.
        savingFileName = filename;
        savingStartTime = System.currentTimeMillis();
        // Started as a foreground service so the save can still start on platform versions that
        // restrict background service starts.
        ContextCompat.startForegroundService(this, cacheSaver);
    }
    /**
     * Returns null for an empty name, before any putCache has run, or when nothing is stored under
     * the name.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename == null || filename.length() == 0 || caches == null) {
            return null;
        }
        return caches.get(filename);
    }

    /**
     * The name under which the active map is registered and saved. Downloads are tagged with it,
     * and downloader broadcasts compare against it to decide whether an event belongs to the
     * active map. It is empty until loadCache runs.
     */
    String currentFileName = "";
    /**
     * A cache file name that is loaded after the in-flight save ends, whatever its outcome.
     * loadFile and a LOADED broadcast for the same name both clear it.
     */
    private String pendingSaveName = "";
    /**
     * Saves the active map under currentFileName only when a status change is newer than the last
     * completed save. It does nothing while the name is empty or a save of that file is running.
     */
    private void saveIfChanged (){
        if (hasChanges()) {
            saveCache(currentFileName, cache);
        }
    }
    /**
     * Tells listeners that the requested URI already has a file on disk, giving the URI and that
     * file's path.
     */
    private void broadcastAlreadyInCache (String uri, String path){
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.FROM_URI", uri);
        intent.putExtra("com.example.audioplayer.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Attached to every map this service adopts. It turns the map's deletion results into a
     * DELETED broadcast, or into an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.DeleteListener cacheDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(final String key, final String path, final boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * All three hold System.currentTimeMillis values and start at 0, so hasChanges is false until
     * the first status change or load.
     */
    private long lastChangeTime, lastSaveTime, savingStartTime;

    /**
     * The comparison is strict, so a change stamped in the same millisecond as the start of a
     * successful save counts as saved.
     */
    private boolean hasChanges () {
        return lastChangeTime > lastSaveTime;
    }
    /**
     * Reacts only to the save in flight. Only SAVED advances lastSaveTime, to the time that save
     * started, so changes made while it ran and after CANCELLED or ERROR still count as unsaved.
     * Any outcome clears savingFileName and starts a load if pendingSaveName holds a name.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.audioplayer.AudioCacheSaver.broadcast.SAVED".equals(action)){
                final String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    lastSaveTime = savingStartTime;
                    broadcastSaved (filename);
                    savingFileName = "";
                    if (pendingSaveName != null && pendingSaveName.length() > 0){
                        // Runs only after savingFileName is cleared, so a queued load never
                        // overlaps the bookkeeping of the save that just ended.
                        loadFile(pendingSaveName);
                        // Cleared here as well, because loadFile returns early without clearing it
                        // when the same name is already loading.
                        pendingSaveName = "";
                    }
                }
            } else if ("com.example.audioplayer.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled (filename);
                    savingFileName = "";
                    if (pendingSaveName != null && pendingSaveName.length() > 0){
                        loadFile(pendingSaveName);
                        pendingSaveName = "";
                    }
                }
            } else if ("com.example.audioplayer.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingSaveName != null && pendingSaveName.length() > 0){
                        loadFile(pendingSaveName);
                        pendingSaveName = "";
                    }
                }
            }
        }
    }
    /**
     * Handles results from AudioCacheUpdater, which receives downloads finished for a cache file
     * other than the active one. Keys are download URIs. SAVED is re-broadcast as DOWNLOADED for
     * any key, and each outcome releases the foreground count only for keys that are pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.audioplayer.AudioCacheUpdater.broadcast.SAVED".equals(action)){
                final String key = intent.getStringExtra("com.example.audioplayer.extra.KEY");
                if (key == null || key.length()==0){
                    return;
                }
                final String path = intent.getStringExtra("com.example.audioplayer.extra.PATH");
                // The autoplay intent is fired before any bookkeeping. A CanceledException is
                // swallowed, so a stale PendingIntent cannot stop the count from being released.
                if (intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false)) {
                    final PendingIntent autoPlay = intent.getParcelableExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT");
                    if (autoPlay != null) {
                        try {
                            autoPlay.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }
                // Only keys this instance is tracking move the count, so updater results for
                // downloads started elsewhere cannot end the foreground state early.
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(key, path);

                    // This is the shared release pattern. The count is clamped at zero so extra
                    // results cannot drive it negative, and at zero any unsaved change is saved
                    // and stopForeground(true) removes the notification.
                    downloadCount--;
                    if (downloadCount <= 0) {
                        downloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, path);
                }
            } else if ("com.example.audioplayer.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.example.audioplayer.extra.KEY");
                if (key == null || key.length()==0){
                    return;
                }
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    downloadCount--;
                    if (downloadCount <= 0) {
                        downloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.example.audioplayer.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.example.audioplayer.extra.KEY");
                if (key == null || key.length()==0){
                    return;
                }
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    downloadCount--;
                    if (downloadCount <= 0) {
                        downloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
    /**
     * Built once on the "audio_cache" channel that onCreate creates on Android O and later. With
     * setOnlyAlertOnce, frequent progress rebuilds do not alert the user again, and setOngoing
     * keeps the notification from being swiped away.
     */
    private NotificationCompat.Builder getNotificationBuilder (){
        if (notificationBuilder==null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);

        }
        return notificationBuilder;
    }
    /**
     * The set is created on first use and set back to null whenever it empties, so null means
     * nothing is pending and isPending checks for that. Adding a URI that is already present
     * changes nothing.
     */
    private void addPendingDownload (String uri){
        if (pendingDownloads==null){
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }
    /**
     * Handles FileDownloader events. Each event carries the cache file name that was current when
     * the download was requested. isCurrent compares it with the name current now, so after a
     * switch of cache file, events for older downloads are treated as foreign unless the active
     * map knows the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrent = ((filename != null) && (filename.equals(currentFileName)));

            if ("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if (uri == null || uri.length() == 0) {
                    return;
                }
                // A foreign file's event still updates the active map when that map already knows
                // the URI. Otherwise the event is ignored.
                if (!isCurrent && !cache.isKnown(uri)) {
                    return;
                }
                final String filePath = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
                // The URI is added to the pending set here too, which covers downloads this
                // service did not start itself. The foreground count is left unchanged.
                cache.setItemStatus(uri, CacheItem.Status.DOWNLOADING);
                addPendingDownload(uri);
                broadcastDownloading(uri, filePath);
            } else if ("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String uri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if (uri == null || uri.length() == 0) {
                    return;
                }
                // The active map is updated for the current file or for any URI it knows. The
                // forwarding step below can also run for the same event.
                if (isCurrent || cache.isKnown(uri)) {
                    final String filePath = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
                    cache.setPinned(uri, true);
                    cache.setItemStatus(uri, CacheItem.Status.DOWNLOADED);
                    if (intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false)) {
                        final PendingIntent autoPlay = intent.getParcelableExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT");
                        if (autoPlay != null) {
                            try {
                                autoPlay.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Computed before the URI is removed from the pending set, because isPending
                    // would report false afterwards.
                    boolean decrement = isCurrent || isPending(uri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // Listeners hear of the completion before any final save and before the
                    // notification is removed.
                    broadcastDownloaded(uri, filePath);
                    if (decrement) {
                        downloadCount--;
                        if (downloadCount <= 0) {
                            downloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // Downloads tagged with another cache file are handed to AudioCacheUpdater so that
                // the named file records them. Its result returns through
                // AudioCacheUpdaterReceiver, which then broadcasts DOWNLOADED.
                if (!isCurrent){
                    // if not current, forward to updater
                    final String filePath = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
                    if (filename != null && !filename.isEmpty() &&
                            uri != null && !uri.isEmpty() &&
                            filePath != null && !filePath.isEmpty()) {
                        final Intent updaterIntent = new Intent("com.example.audioplayer.AudioCacheUpdater.action.SET_DOWNLOADED");
                        updaterIntent.setClass(getApplicationContext(), AudioCacheUpdater.class);
                        if (intent !=null){
                            // Copies every original extra, including the autoplay ones, before the
                            // explicit extras below overwrite the keys they share.
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME", filename);
                        updaterIntent.putExtra("com.example.audioplayer.extra.KEY", uri);
                        updaterIntent.putExtra("com.example.audioplayer.extra.PATH", filePath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            } else if ("com.example.audioplayer.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String uri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if (uri == null || uri.length() == 0) {
                    return;
                }
                if (!isCurrent && !cache.isKnown(uri)) {
                    return;
                }
                // Missing extras read as 0.
                final long progressBytes = intent.getLongExtra("com.example.audioplayer.extra.PROGRESS_BYTES", 0);
                final long totalBytes = intent.getLongExtra("com.example.audioplayer.extra.TOTAL_BYTES", 0);
                final String target = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");

                // The notification shows only the last path segment. For example, "/data/a/b.mp3"
                // becomes "b.mp3". A backslash is searched only when no slash exists, and a path
                // with neither separator is shown whole.
                String targetDisplay = "";
                if (target != null) {
                    targetDisplay = target;
                    int pos = targetDisplay.lastIndexOf('/');
                    if (pos < 0) {
                        pos = targetDisplay.lastIndexOf('\\');
                    }
                    if (pos >= 0) {
                        targetDisplay = targetDisplay.substring(pos + 1);
                    }
                }
                final Notification notification = getNotificationBuilder()
                        .setContentText(targetDisplay)
                        .setProgress((int) totalBytes, (int) progressBytes, false)
                        .build();
                // Reuses the foreground notification id, so the running notification is updated in
                // place and the count is untouched.
                notificationManager.notify(R.id.audio_download_notification, notification);
            } else if ("com.example.audioplayer.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if (uri == null || uri.length() == 0) {
                    return;
                }
                // A cancel is ignored only when the URI is foreign to the current file, unknown to
                // the map and not pending here.
                if (!isCurrent && !cache.isKnown(uri) && !isPending(uri)) {
                    return;
                }
                // Status is recorded for the current file or any known URI. The count only moves
                // for current-file or pending URIs, so unrelated cancels do not end the foreground
                // state.
                if (isCurrent || cache.isKnown(uri)) {
                    cache.setItemStatus(uri, CacheItem.Status.CANCELLED);
                }
                if (isCurrent || isPending(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    downloadCount--;
                    if (downloadCount <= 0) {
                        downloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.example.audioplayer.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if (uri == null || uri.length() == 0) {
                    return;
                }
                // Error events use the same filter as cancels, so a pending URI from another file
                // still releases its count.
                if (!isCurrent && !cache.isKnown(uri) && !isPending(uri)) {
                    return;
                }
                if (isCurrent || cache.isKnown(uri)) {
                    cache.setItemStatus(uri, CacheItem.Status.ERROR);
                }
                // Listeners get the URI and the downloader's message when one is given, otherwise
                // the generic error with an empty FILE extra.
                final String message = intent.getStringExtra("com.example.audioplayer.extra.ERROR_MESSAGE");
                if (message !=null && message.length() > 0){
                    final Intent errorIntent = new Intent();
                    errorIntent.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.example.audioplayer.extra.ERROR_MESSAGE", message);
                    errorIntent.putExtra("com.example.audioplayer.extra.FILE", uri);
                    broadcastManager.sendBroadcast(errorIntent);
                }else {
                    broadcastError();
                }
                // The count is released after listeners have been told of the error, so a final
                // save follows the error broadcast.
                if (isCurrent || isPending(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    downloadCount--;
                    if (downloadCount <= 0) {
                        downloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A normal LOADED is accepted only for the current or the
     * loading file name. A LOADED flagged MERGE_AND_DELETE makes the loaded map absorb the active
     * one, deletes the file it came from and marks it not found. Cancel and error results are
     * accepted only for the load in flight.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.audioplayer.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if (filename == null || filename.length() == 0) {
                    return;
                }
                // In merge mode, a file that equals the current name is left alone: nothing is
                // merged, deleted or broadcast.
                if (intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false)) {
                    // load was for purposes of merging and then deleting
                    AudioCacheMap cache = null;
                    if (filename != null && filename.length() > 0 && !filename.equals(AudioCacheService.this.currentFileName)) {
                        cache = getCache(filename);
                        // The merged map is looked up in the registry by name, and the event is
                        // dropped if no map is stored there.
                        if (cache==null){
                            return;
                        }
                        cache.deleteListener = cacheDeleteListener;
                        cache.statusListener = cacheStatusListener;
                        // The loaded map takes in the active map via mergeFrom, unless both are
                        // the same object or no active map exists.
                        if (cache != AudioCacheService.this.cache && AudioCacheService.this.cache!=null) {
                            cache.mergeFrom(AudioCacheService.this.cache);
                        }
                        AudioCacheService.this.cache = cache;
                        // The combined map is registered under the current name and becomes
                        // active. Together with the lastChangeTime bump below, the next
                        // saveIfChanged writes it under that name.
                        putCache(AudioCacheService.this.currentFileName, AudioCacheService.this.cache);
                        final File cacheFile = getFileStreamPath(filename);
                        final String cacheFilePath = cacheFile.getAbsolutePath();
                        if (cacheFile.exists()){
                            // The result is ignored. The file is flagged not found and dropped
                            // from the registry whether or not the delete succeeds.
                            final DeleteFileTask deleteFileTask = new DeleteFileTask(new DeleteFileTask.ResultListener() {
                                @Override
                                public void onResult(final boolean deleted) {}
                            });
                            deleteFileTask.execute(cacheFilePath);
                        }
                        markNotFound(AudioCacheService.this, filename);
                        if (filename != null && filename.length() > 0 && caches != null) {
                            caches.remove(filename);
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        return;
                    }
                } else if (filename.equals(AudioCacheService.this.currentFileName)
                        || filename.equals(AudioCacheService.this.loadingFileName)) {
                    // Called with reload true, so a map the loader placed in the registry takes in
                    // the active map before it becomes the active one, and currentFileName
                    // switches to this name.
                    AudioCacheService.this.loadCache(filename, true);
                    if (filename.equals(AudioCacheService.this.pendingSaveName)) {
                        AudioCacheService.this.pendingSaveName = "";
                    }
                    // Marks the loaded state as changed, so the next saveIfChanged writes it back.
                    lastChangeTime = System.currentTimeMillis();

                    broadcastLoaded(filename);
                    // Cleared only after the load is handled, so a later loadFile for the same
                    // name is no longer rejected.
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.example.audioplayer.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                // A cancel for a load that is no longer in flight is ignored.
                if (filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
                    broadcastCancelled(filename);
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.example.audioplayer.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                // In merge mode a missing file is only flagged. loadingFileName is not touched and
                // nothing is broadcast.
                if (intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
                        broadcastError();
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            } else if ("com.example.audioplayer.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                // Errors from merge-mode loads are ignored.
                if (!intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
                        broadcastError();
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            }
        }
    }
    /**
     * Name of the save in flight, and name of the load in flight. Both are set to "" in onCreate
     * and onDestroy, and empty means none.
     */
    private String savingFileName;
    private String loadingFileName;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Saves the active map under the given name, not necessarily currentFileName.
     */
    final void saveFile (String filename){
        saveCache(filename, cache);
    }

    /**
     * Makes the named file's map the active one. A map already in the registry is adopted, and
     * with reload true it first takes in the previous active map. Otherwise a fresh empty map is
     * registered and a load is started. currentFileName switches in both cases.
     */
    final void loadCache (String filename, boolean reload){
        AudioCacheMap map = getCache(filename);
        if (map==null){
            // Registered at once, so getCache returns this map for the name while the file loads.
            cache = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);
            cache.statusListener = cacheStatusListener;
            putCache(filename, cache);
            loadFile(filename);
        } else {
            // Listeners are reattached because a map taken from the registry may have been created
            // without them.
            map.deleteListener = cacheDeleteListener;
            map.statusListener = cacheStatusListener;
            if (reload && cache !=null && map !=cache) {
                map.mergeFrom(cache);
            }
            cache = map;
        }
        currentFileName = filename;
    }

    /**
     * Starts AudioCacheLoader for a file. Only one name is tracked, so asking for a different file
     * while another loads replaces loadingFileName, and the earlier load's broadcasts then match
     * nothing.
     */
    final void loadFile (String filename){
        if (filename == null || filename.length() == 0){
            return;
        }
        if (filename.equals(loadingFileName)){
            // currently loading from that file
            return;
        }
        Intent cacheLoader = new Intent(this, AudioCacheLoader.class);
        cacheLoader.putExtra("com.example.audioplayer.extra.FILENAME", filename);
        loadingFileName = filename;
        // Started with startService, unlike the saver and updater, which are started as foreground
        // services.
        startService(cacheLoader);
        if (filename.equals(pendingSaveName)) {
            pendingSaveName = "";
        }
    }
    /**
     * Each broadcast helper builds a local intent with CATEGORY_DEFAULT, to match receivers that
     * filter on that category.
     */
    final void broadcastDeleted(final String key, final String targetPath){
        final Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.FROM_URI", key);
        intent.putExtra("com.example.audioplayer.extra.TO_PATH", targetPath);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastCancelled(String filename){
        final Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastLoaded(String filename){
        final Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    private void broadcastSaved(String filename){
        final Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastDownloaded(String uri, String targetPath){
        final Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.FROM_URI", uri);
        intent.putExtra("com.example.audioplayer.extra.TO_PATH", targetPath);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * The FILE extra is empty, which separates this generic error from the per-URI errors of
     * broadcastErrorMessage.
     */
    final void broadcastError(){
        final Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastErrorMessage(String uri, String msg){
        final Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.ERROR_MESSAGE", msg);
        intent.putExtra("com.example.audioplayer.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }
    private void broadcastDownloading(String uri, String targetPath){
        final Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.FROM_URI", uri);
        intent.putExtra("com.example.audioplayer.extra.TO_PATH", targetPath);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Extra listener that, when non-null, is told of each status change after the broadcast.
     */
    private StatusListener statusListener;

    /**
     * URIs whose completion this service waits for. It is null when empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Every status change of the active map stamps lastChangeTime. This is what makes hasChanges
     * true and lets saveIfChanged write. Each change is also broadcast with the status name and
     * the item key.
     */
    private AudioCacheController.StatusListener cacheStatusListener = new AudioCacheController.StatusListener() {
        @Override
        public void onStatusChange(final String key, final CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            final Intent intent = new Intent();
            intent.setAction("com.example.audioplayer.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.audioplayer.extra.STATUS", status.name());
            intent.putExtra("com.example.audioplayer.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChange(key, status);
            }
        }
    };
    /**
     * Initialized when the instance is created, before onCreate. cacheDeleteListener is already
     * set at this point because fields are initialized in declaration order.
     */
    AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);

    /**
     * Starts a plain download: no overwrite and no autoplay.
     */
    public final boolean saveItem(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Returns true whenever the key is cached, the network check passes and a map exists, even
     * when the file deletion is still running or the stored path is empty. It returns false
     * otherwise.
     */
    public final boolean deleteItem(final String key) {
        if (cache !=null) {
            if (key!=null && key.length() > 0 && NetworkChecker.isOnline()) {
                if (cache.isCached(key)){
                    final String path = cache.getItemPath(key);
                    if (path!=null && path.length() > 0) {
                        final File file = new File(path);
                        if (file.exists()){
                            // The field is null once onDestroy ran, so the callback keeps the map.
                            final AudioCacheMap itemCache = cache;
                            final DeleteFileTask deleteFileTask = new DeleteFileTask(new DeleteFileTask.ResultListener() {
                                @Override
                                public void onResult(final boolean deleted) {
                                    // Only a successful delete unpins the item, resets it to READY
                                    // and broadcasts DELETED. A failure broadcasts an error naming
                                    // the path.
                                    if (deleted) {
                                        itemCache.setPinned(key, false);
                                        itemCache.setItemStatus(key, CacheItem.Status.READY);
                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            deleteFileTask.execute(path);
                        } else {
                            cache.setPinned(key, false);
                            cache.setItemStatus(key, CacheItem.Status.READY);
                        }
                    }
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * After onDestroy the accessors return CacheItem.empty(), false or "" instead of reaching a
     * null map.
     */
    public final CacheItem getItem(final String key) {
        if (cache!=null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean isItemKnown(final String key) {
        if (cache != null) {
            return cache.isKnown(key);
        }
        return false;
    }

    public final boolean isItemCached(final String key) {
        if (cache != null) {
            return cache.isCached(key);
        }
        return false;
    }

    public final String getItemPath(final String key) {
        if (cache != null) {
            return cache.getItemPath(key);
        }
        return "";
    }

    public final String getItemFileName(final String key) {
        if (cache != null) {
            return cache.getItemFileName(key);
        }
        return "";
    }

    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    /**
     * Returns true when the URI is already pending, when a cached file exists on disk, or when a
     * download is started. It returns false for a null or empty URI, for a missing map, or when
     * offline. The overwrite argument only skips the cached-file shortcut, and the downloader
     * itself is sent OVERWRITE false.
     */
    public final boolean download (final String uri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
        // Checked first, so a repeated request for a URI in flight neither starts a second
        // download nor raises the foreground count.
        if (isPending(uri)) {
            return true;
        }

        if (cache !=null && uri !=null && uri.length() > 0){
            // A cache entry whose file is gone from disk falls through to a new download.
            if (!overwrite && cache.isCached(uri)) {
                final String cachePath = cache.getItemPath(uri);
                if (new File(cachePath).exists()) {
                    cache.setItemStatus(uri, CacheItem.Status.READY);
                    broadcastAlreadyInCache (uri, cachePath);
                    return true;
                }
            }
            if (NetworkChecker.isOnline()) {
                cache.setItemStatus(uri, CacheItem.Status.QUEUED);
                // Creates the cache directory if needed. The result is ignored, and a failure
                // shows up as a downloader error.
                new File(cache.getDirectory()).mkdirs();
                final String savingPath = cache.getSavingPath(uri);
                // The item path is stored before the intent is built, so TO_PATH is read back from
                // the map.
                cache.setItemPath(uri, savingPath);
                Intent downloader = new Intent (this, FileDownloader.class);
                downloader.putExtra("com.example.audioplayer.extra.FROM_URI", uri);
                downloader.putExtra("com.example.audioplayer.extra.TO_PATH", cache.getItemPath(uri));
                downloader.putExtra("com.example.audioplayer.extra.ACCEPT_HEADER", "audio/*");//$NON-NLS-1$
                downloader.putExtra("com.example.audioplayer.extra.AUTOPLAY", autoplay);
                // Tags the request with the current cache file, so FileDownloaderReceiver can tell
                // later whether the result belongs to the active map.
                downloader.putExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloader.putExtra("com.example.audioplayer.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloader.putExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloader.putExtra("com.example.audioplayer.extra.OVERWRITE", false);
                final ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");//$NON-NLS-1$
                downloader.putStringArrayListExtra("com.example.audioplayer.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                // Only a download really started counts as a foreground request.
                showForegroundNotification(getNotificationBuilder()
                        .setContentText("") //$NON-NLS-1$
                        .build());
                // The URI enters the pending set only after the notification and the service
                // start, so an early return above never leaves a pending entry behind.
                startService(downloader);
                addPendingDownload(uri);
                return true;
            }
        }
        return false;
    }

    /**
     * A null set or a null name counts as not pending.
     */
    final boolean isPending (String filename){
        return ((pendingDownloads!=null) && (filename!=null) && pendingDownloads.contains(filename));
    }

    /**
     * Sets up everything the other methods rely on: the broadcast manager, the notification
     * channel, a usable map with its status listener, and the four receivers. Each receiver is
     * registered only if not registered yet.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        int importance = NotificationManager.IMPORTANCE_LOW;
        // Notification channels exist only on Android O and later. This one is low importance,
        // hidden on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    importance);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // A null map or the shared EMPTY_CACHE is replaced, so status changes are never recorded
        // on the shared empty instance.
        if (cache==null || cache == AudioCacheMap.EMPTY_CACHE) {
            cache = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);
        }
        cache.statusListener = cacheStatusListener;
        // Registering a receiver also resets its in-flight name. A saver or loader result from
        // before this point then matches nothing.
        if (downloaderReceiver ==null){
            final IntentFilter intentFilter = new IntentFilter ("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.example.audioplayer.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.example.audioplayer.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.audioplayer.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver !=null){
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.example.audioplayer.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.example.audioplayer.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.example.audioplayer.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.example.audioplayer.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.example.audioplayer.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.example.audioplayer.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.example.audioplayer.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder around this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Tears down in a set order. Receivers are unregistered first so that no late result acts on a
     * half-destroyed service. The last unsaved state is then saved. Only then are listeners
     * detached and the map dropped, since saveCache returns early on a null map.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver !=null){
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Cleared before saveIfChanged runs, so an unfinished save of the same file cannot
            // block the final save.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The saver is started and its result arrives after the receivers are gone, so SAVED is
        // not processed by this instance.
        saveIfChanged();

        // Listeners are detached so the map, which may still sit in the registry, no longer calls
        // into the destroyed service.
        if (cache!=null){
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * The item setters pass through to the active map and do nothing after onDestroy.
     */
    public final void setItemStatus (String uri, CacheItem.Status status){
        if (cache !=null){
            cache.setItemStatus(uri, status);
        }
    }
    public final void setItemProgress (String uri, int progressPercent){
        if (cache !=null){
            cache.setProgress(uri, progressPercent);
        }
    }
    public final void setItemProgressStatus (String uri, int progressPercent, CacheItem.Status status){
        if (cache !=null){
            cache.setProgressStatus(uri, progressPercent, status);
        }
    }
    public final void setItemPinned (String uri, boolean pinned){
        if (cache !=null){
            cache.setPinned(uri, pinned);
        }
    }

    /**
     * Dispatches start intents by action. START and SET_ITEM only start the service. SAVE_CACHE
     * and LOAD_CACHE fall back to currentFileName when no name is given.
     */
    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        String action = i.getAction();
        if (action.equals("com.example.audioplayer.AudioCache.action.START")){
        } else if (action.equals("com.example.audioplayer.AudioCache.action.SAVE_CACHE")) {
            String filename = i.getStringExtra("com.example.audioplayer.extra.FILENAME");
            if ((filename==null || filename.length() == 0) &&
                    (currentFileName != null && currentFileName.length() > 0) ){
                filename = currentFileName;
            }
            boolean onlyIfChanged = i.getBooleanExtra("com.example.audioplayer.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED the save runs even when nothing changed. With it, the save
            // follows the same rule as saveIfChanged.
            if (!onlyIfChanged || hasChanges()) {
                saveFile(filename);
            }
        } else if (action.equals("com.example.audioplayer.AudioCache.action.LOAD_CACHE")){
            String filename = i.getStringExtra("com.example.audioplayer.extra.FILENAME");
            if ((filename==null || filename.length() == 0) &&
                    (currentFileName != null && currentFileName.length() > 0) ){
                filename = currentFileName;
            }
            loadFile(filename);
        } else if (action.equals("com.example.audioplayer.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.example.audioplayer.AudioCache.action.DOWNLOAD")) {
            download (i.getStringExtra("com.example.audioplayer.extra.FROM_URI"),
                i.getBooleanExtra("com.example.audioplayer.extra.OVERWRITE", false),
                i.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false),
                i.getParcelableExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.example.audioplayer.AudioCache.action.DELETE")) {
            deleteItem (i.getStringExtra("com.example.audioplayer.extra.FROM_URI"));
        }
        // The system does not restart the service after killing it, so in-memory state is lost
        // unless it was saved.
        return START_NOT_STICKY;
    }

}
