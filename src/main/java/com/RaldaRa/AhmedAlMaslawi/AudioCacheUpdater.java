package com.RaldaRa.AhmedAlMaslawi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that ended for a cache file other than the service's current one: KEY is
 * marked downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else the one
 * in its file), and that file is saved. Answers with a local SAVED, CANCELLED or ERROR broadcast
 * that carries the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    public static final String ACTION_SET_DOWNLOADED = "com.example.audioplayer.AudioCacheUpdater.action.SET_DOWNLOADED";
    private volatile CancelToken cancelToken;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    public void onDestroy() {
        if (cancelToken != null) {
            cancelToken.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.example.audioplayer.extra.KEY");
        final String path = intent.getStringExtra("com.example.audioplayer.extra.PATH");
        cancelToken = new CancelTokenImpl();
        String result = "ERROR";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try {
                    cache.load(this, filename, cancelToken);
                } catch (FileNotFoundException e) {
                    // A cache file not saved yet starts out empty.
                }
            }
            if (!cancelToken.isCancelled()) {
                cache.setItemPath(key, path);
                cache.setPinned(key, true);
                cache.setItemStatus(key, CacheItem.Status.DOWNLOADED);
                cache.save(this, filename, cancelToken);
            }
            result = cancelToken.isCancelled() ? "CANCELLED" : "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        final Intent broadcast = new Intent("com.example.audioplayer.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
