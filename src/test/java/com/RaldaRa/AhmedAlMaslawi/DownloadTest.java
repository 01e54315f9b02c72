/*
 * Tests downloads into the audio cache against a local HttpServer on a free port. The server sends
 * 40000 bytes for a.mp3, a short text for b.mp3, a 404 for gone.mp3, and an HTML page for any
 * other path. It also logs each path with its Accept header. Downloads are requested with DOWNLOAD
 * intents or service.download; the service starts FileDownloader, which the Host runs, and the
 * tests then check status broadcasts, file contents, paths, the progress notification and
 * foreground state. Network state is faked through the connectivity shadow plus a connectivity
 * broadcast.
 */
package com.RaldaRa.AhmedAlMaslawi;

import static com.RaldaRa.AhmedAlMaslawi.AudioCacheServiceTest.A;
import static com.RaldaRa.AhmedAlMaslawi.AudioCacheServiceTest.X;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    static final byte[] A_BYTES = new byte[40000];
    static final byte[] B_BYTES = "second file".getBytes();

    HttpServer server;
    final List<String> fetched = new ArrayList<>();
    Host host;
    AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // One non-zero byte among the zeros, so the content check fails if the downloaded file
        // comes out shifted or all zeros.
        A_BYTES[123] = 7;
        // Port 0 lets the system pick a free port; uri() reads back the real one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            fetched.add(path + " " + exchange.getRequestHeaders().getFirst("Accept"));
            final byte[] body = path.equals("/a.mp3") ? A_BYTES : path.equals("/b.mp3") ? B_BYTES : "<html/>".getBytes();
            // Every path not ending in .mp3 gets an HTML content type, which the service must
            // reject.
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
            // gone.mp3 gets a 404 status, with the HTML body.
            exchange.sendResponseHeaders(path.equals("/gone.mp3") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        host = new Host(A + "broadcast.DOWNLOADED", A + "broadcast.STATUS_CHANGE", A + "broadcast.SAVED",
                A + "broadcast.ALREADY_IN_CACHE", A + "broadcast.ERROR");
        service = AudioCacheServiceTest.start(host);
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Each test ends with the fake network connected.
        setOnline(true);
    }

    String uri(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    void download(String name, boolean overwrite) {
        // OVERWRITE true asks for a new fetch even when the file is already cached.
        service.onStartCommand(new Intent(A + "action.DOWNLOAD").putExtra(X + "FROM_URI", uri(name))
                .putExtra(X + "OVERWRITE", overwrite), 0, 2);
    }

    /**
     * Collects the STATUS values broadcast for one URI, in the order they arrived, for example
     * [QUEUED, DOWNLOADING, DOWNLOADED].
     */
    List<String> statuses(String name) {
        final List<String> statuses = new ArrayList<>();
        for (Intent intent : host.broadcasts) {
            if (uri(name).equals(intent.getStringExtra(X + "FILE")) && intent.getStringExtra(X + "STATUS") != null) {
                statuses.add(intent.getStringExtra(X + "STATUS"));
            }
        }
        return statuses;
    }

    void setOnline(boolean online) {
        final ConnectivityManager manager = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how offline is shown to the service.
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        // The connectivity broadcast is how the service learns of the change; idle() delivers it.
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.idle();
    }

    @Test
    public void twoFilesDownloadIntoTheCacheAndTheCacheIsSaved() throws Exception {
        // Loads a current cache file, so the download results have a file to be saved to.
        service.loadCache("downloads", false);
        host.runStartedServices();
        download("a.mp3", false);
        download("b.mp3", false);
        // Runs the first started downloader by hand, so the notification can be checked before the
        // remaining started services run.
        host.start(FileDownloader.class, shadowOf(host.app).getNextStartedService());
        final Notification progress = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
        assertEquals("a.mp3", progress.extras.getString(Notification.EXTRA_TEXT));
        // The progress extra equals the full 40000 bytes of a.mp3.
        assertEquals(A_BYTES.length, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        // The service stays in the foreground while downloads run and leaves it once they are all
        // done.
        assertFalse(shadowOf(service).isForegroundStopped());
        host.runStartedServices();

        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", statuses("a.mp3").toString());
        assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", statuses("b.mp3").toString());
        assertTrue(service.getItem(uri("a.mp3")).pinned && service.getItem(uri("b.mp3")).pinned);
        final List<String> paths = new ArrayList<>();
        for (Intent intent : host.broadcasts) {
            if (intent.getAction().endsWith("DOWNLOADED")) {
                paths.add(intent.getStringExtra(X + "TO_PATH"));
            }
        }
        assertEquals(2, paths.size());
        // Downloads are written straight into the cache directory.
        assertEquals(service.getCacheDirectory(), new File(paths.get(0)).getParent());
        assertArrayEquals(A_BYTES, Files.readAllBytes(new File(service.getItemPath(uri("a.mp3"))).toPath()));
        assertArrayEquals(B_BYTES, Files.readAllBytes(new File(service.getItemPath(uri("b.mp3"))).toPath()));
        assertTrue(host.actions().contains("SAVED"));
        assertEquals("/a.mp3 audio/*", fetched.get(0));
    }

    @Test
    public void autoplayIsSentOnceTheFileIsThere() throws Exception {
        final PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        // download returns true when the request is accepted. The play intent is not fired until
        // the downloader has run, which the empty broadcast list shows.
        assertTrue(service.download(uri("a.mp3"), false, true, play));
        assertTrue(shadowOf(host.app).getBroadcastIntents().isEmpty());
        host.runStartedServices();
        assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void aCachedFileIsFetchedAgainOnlyWithOverwrite() throws Exception {
        download("b.mp3", false);
        host.runStartedServices();
        download("b.mp3", false);
        // For a cached file and no overwrite, no downloader is started; the service answers
        // ALREADY_IN_CACHE and leaves the foreground.
        assertNull(shadowOf(host.app).getNextStartedService());
        host.idle();
        assertTrue(host.actions().contains("ALREADY_IN_CACHE"));
        assertTrue(shadowOf(service).isForegroundStopped());
        download("b.mp3", true);
        host.runStartedServices();
        assertEquals(2, fetched.size());
        // The fetch with overwrite makes a second request and saves under a new name, b-1.mp3,
        // next to the old file.
        assertTrue(service.getItemPath(uri("b.mp3")).endsWith("b-1.mp3"));
    }

    @Test
    public void missingAndHtmlAnswersAreErrorsAndOfflineStartsNothing() throws Exception {
        download("gone.mp3", false);
        download("page", false);
        host.runStartedServices();
        final List<String> messages = new ArrayList<>();
        for (Intent intent : host.broadcasts) {
            if (intent.getAction().endsWith("ERROR")) {
                messages.add(intent.getStringExtra(X + "ERROR_MESSAGE"));
            }
        }
        assertEquals(2, messages.size());
        // The 404 gives the first error; its message, which also labels the assertion, contains
        // the status code.
        assertTrue(messages.get(0), messages.get(0).contains("404"));
        // The HTML answer gives the second error; its message names the rejected content type.
        assertTrue(messages.get(1), messages.get(1).contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, service.getItem(uri("page")).status);
        // No file is left at the failed item's path.
        assertFalse(new File(service.getItemPath(uri("page"))).exists());

        setOnline(false);
        // When offline, download returns false, starts no service and leaves the foreground.
        assertFalse(service.download(uri("a.mp3"), false, false, null));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        service.loadCache("first", false);
        host.runStartedServices();
        final PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        // Both downloads are queued while "first" is the current cache file.
        service.download(uri("b.mp3"), false, true, play);
        service.download(uri("gone.mp3"), false, false, null);
        // The switch to "second" comes before the downloader runs.
        service.loadCache("second", false);
        host.runStartedServices();
        assertTrue(host.actions().contains("DOWNLOADED"));
        // Both queued downloads are finished: none is pending, the foreground is released and the
        // play intent has fired.
        assertTrue(shadowOf(service).isForegroundStopped() && !service.isPending(uri("gone.mp3")));
        assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        final AudioCacheMap first = new AudioCacheMap(10, null);
        first.load(host.app, "first", null);
        // Reading "first" back shows b.mp3 as DOWNLOADED, so the result was recorded in the file
        // that was current when it was queued.
        assertEquals(CacheItem.Status.DOWNLOADED, first.getItem(uri("b.mp3")).status);
    }
}
