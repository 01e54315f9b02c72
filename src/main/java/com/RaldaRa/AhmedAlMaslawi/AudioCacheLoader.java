package com.RaldaRa.AhmedAlMaslawi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Caches audio files in the background and hands the finished cache to the {@link AudioCacheService},
 * so that no blocking IO has to be performed on the UI-Thread.
 *
 * To initiate a load, send an intent to this service with the extra {@link #EXTRA_FILENAME}.
 * This service will notify you of its states (completion, failure & cancellation) via Broadcast Intents, which can be received
 * through a {@link LocalBroadcastManager} registered receiver.
 *
 * Additionally, to prematurely stop the loading of a currently running service (if any) or to suppress pending requests, send
 * the service an intent with action {@link #ACTION_CACHE_STOP}, which will cause any currently running task to terminate.
 */
@SuppressWarnings({"DanglingJavadoc", "WeakerAccess"})
public class AudioCacheLoader extends IntentService {

    public static final String ACTION_CACHE_STOP = "com.example.audiobook.AudioCacheLoader.action.CANCEL";

    public static final String BROADCAST_LOADED = "com.example.audioplayer.AudioCacheLoader.broadcast.LOADED";

    public static final String BROADCAST_CANCELLED = "com.example.audioplayer.AudioCacheLoader.broadcast.CANCELLED";

    public static final String BROADCAST_ERROR = "com.example.audioplayer.AudioCacheLoader.broadcast.ERROR";

    public static final String BROADCAST_FILE_NOT_FOUND = "com.example.audioplayer.AudioCacheLoader.broadcast.FILE_NOT_FOUND";

    private static final String EXTRA_FILENAME = "com.example.audioplayer.extra.FILENAME";

    /**
     * Cancellation token that is defined during the caching process.
     * This supports prematurely cancelling the caching task.
     */
    private CancelToken cancelToken;

    /**
     * Broadcast manager that is used for broadcasting the result of this service's operations to any BroadcastReceiver's
     * that are registered locally (only accessible within the same process).
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Constructs a new instance of this class, which is started using an intent (sent using {@link android.content.Context#startService(Intent)}).
     */
    public AudioCacheLoader() {
        // The name is used for the worker thread that runs onHandleIntent.
        super("AudioCacheLoader");
    }

    /**
     * Called by the system when the service is first created.  Do not call this method directly.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called by the system to notify a Service that it is no longer used and is being removed.
     *
     * Cancels any caching task that is still running.
     * Do not call this method directly.
     */
    @Override
    public void onDestroy() {

        // onHandleIntent may still be running on the worker thread, so cancelling its token lets
        // the load stop early.
        if (cancelToken !=null) {
            cancelToken.cancel();
        }

        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process. Only one Intent is processed at a time, but the
     * processing happens on a worker thread that runs independently from other application logic. So, if this code takes a long time,
     * it will hold up other requests to the same IntentService, but it will not hold up anything else. When all requests have been handled,
     * the IntentService stops itself, so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        String filename = intent.getStringExtra(EXTRA_FILENAME);

        Intent broadcast;

        // A missing or empty filename skips loading and goes straight to the error broadcast at
        // the end.
        if (filename!=null && filename.length()>0) {
            // Each request gets a fresh token, so a stop request only cancels the load that is
            // currently running.
            cancelToken = new CancelTokenImpl();

            try {
                AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                cache.load(this, filename, cancelToken);
                // Cancellation is signalled through the token rather than an exception, and a
                // cancelled cache is discarded instead of being handed to the service.
                if (cancelToken.isCancelled()) {
                    broadcast = new Intent();
                    broadcast.setAction(BROADCAST_CANCELLED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    if (intent!=null) {
                        // The request's extras are copied so receivers can tell which request a
                        // broadcast answers.
                        broadcast.putExtras(intent.getExtras());
                    }
                    broadcast.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcast);

                } else {
                    /** Push to the service that is managing the readily built cache. */
                    AudioCacheService.putCache(filename, cache);

                    broadcast = new Intent();
                    broadcast.setAction(BROADCAST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    if (intent!=null) {
                        broadcast.putExtras(intent.getExtras());
                    }

                    broadcastManager.sendBroadcast(broadcast);
                }
                // Returning here keeps a successful or cancelled load from also sending the error
                // broadcast.
                return;
            } catch (FileNotFoundException e) {
                broadcast = new Intent();
                broadcast.setAction(BROADCAST_FILE_NOT_FOUND);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                if (intent!=null) {
                    broadcast.putExtras(intent.getExtras());
                    broadcastManager.sendBroadcast(broadcast);
                }
                else {
                    broadcastManager.sendBroadcast(broadcast);
                }
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent==null) {
            broadcastManager.sendBroadcast(broadcast);
        } else {
            // A request without extras has none to copy.
            broadcast.putExtras(intent);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    /**
     * Called on the main thread whenever the service receives an intent.
     * @param i The intent supplied to {@link android.content.Context#startService(Intent)}.
     * @param flags 0, {@link #START_FLAG_REDELIVERY} or {@link #START_FLAG_RETRY}.
     * @param id A unique integer representing this specific request to start (assigned by the system).
     * @return One of {@link #START_STICKY}, {@link #START_NOT_STICKY}, {@link #START_REDELIVER_INTENT}, or {@link #START_STICKY_COMPATIBILITY}.
     */
    @Override
    public int onStartCommand(Intent i, int flags, int id) {

        if (i!=null) {
            /** Support for terminating the cache process prematurely. */
            String action = i.getAction();

            // This runs on the main thread while the load runs on the worker thread, so only the
            // token of the current request can be cancelled here.
            if (action!=null && action.equals(ACTION_CACHE_STOP)) {
                // forward a cancellation signal to the currently running thread.
                if (cancelToken !=null) {
                    cancelToken.cancel();
                }
                // stop the entire service from being run later in the queue.
                stopSelf();
                // The stop request itself is not queued for onHandleIntent.
                return START_NOT_STICKY;
            }
        }

        // Every other intent is handed to the superclass, which queues it for onHandleIntent.
        return super.onStartCommand (i, flags, id);
    }

}
