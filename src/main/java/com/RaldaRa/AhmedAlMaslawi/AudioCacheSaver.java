package com.RaldaRa.AhmedAlMaslawi;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to the app file of that name,
 * off the main thread, and answers with a local SAVED, CANCELLED or ERROR broadcast.
 */
public class AudioCacheSaver extends IntentService {
    static final String EXTRA_FILENAME = "com.example.audioplayer.extra.FILENAME";
    private volatile CancelToken cancelToken;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService must enter the foreground; this one shows a
     * quiet notification on the cache's channel while it works.
     */
    static void startForeground(Service service) {
        service.startForeground(R.id.audio_save_notification,
                new NotificationCompat.Builder(service.getApplicationContext(), "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setOnlyAlertOnce(true)
                        .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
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
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (cache != null) {
            cancelToken = new CancelTokenImpl();
            try {
                cache.save(this, filename, cancelToken);
                result = cancelToken.isCancelled() ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        final Intent broadcast = new Intent("com.example.audioplayer.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
