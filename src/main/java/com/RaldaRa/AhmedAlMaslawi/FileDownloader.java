/*
 * Handles one intent at a time on the IntentService worker thread. The request is checked, a
 * connection is opened, the status code and content type are checked, and the body is streamed to
 * the target in 16 KiB chunks. The current cancelToken is polled between chunks, and onDestroy
 * cancels it. Every answer is built by result(), so it carries all of the request's extras.
 */
package com.RaldaRa.AhmedAlMaslawi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI over HTTP(S) to TO_PATH, one request at a time, and answers with local
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR broadcasts that carry the request's
 * extras. An answer of one of the UNACCEPTABLE_MIME_TYPES is an error; a failed or cancelled
 * download leaves no file. Without OVERWRITE an existing file at TO_PATH is kept.
 */
public class FileDownloader extends IntentService {
    private static final String BROADCAST = "com.example.audioplayer.FileDownloader.broadcast.";
    private static final String EXTRA = "com.example.audioplayer.extra.";
    private static final long PROGRESS_INTERVAL_MS = 250;

    /**
     * Replaced for each request, and onDestroy cancels whichever token is current.
     */
    private volatile CancelToken cancelToken;

    public FileDownloader() {
        super("FileDownloader");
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
        final String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        final String path = intent.getStringExtra(EXTRA + "TO_PATH");
        // These early errors are sent without a DOWNLOADING broadcast first and touch no file.
        if (uri == null || path == null) {
            send(result(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", "No address or target path"));
            return;
        }
        final File target = new File(path);
        if (target.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            send(result(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", "File exists: " + path));
            return;
        }
        // A new token, so a cancel aimed at an earlier request does not stop this one.
        cancelToken = new CancelTokenImpl();
        send(result(intent, "DOWNLOADING"));
        HttpURLConnection connection = null;
        boolean complete = false;
        try {
            // A URL that does not open an HttpURLConnection, such as a file: URL, throws
            // ClassCastException here, which is reported as ERROR.
            connection = (HttpURLConnection) new URL(uri).openConnection();
            final String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            // Only 2xx passes: 200 and 206 give 2, while 304 and 404 give 3 and 4.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
            }
            final String type = connection.getContentType();
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // "Audio/MPEG; charset=x" is compared as "audio/mpeg", so list entries must be lower
            // case to match.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable type " + type + ": " + uri);
            }
            // -1 when the length is unknown, and it is sent as TOTAL_BYTES unchanged.
            final long total = connection.getContentLengthLong();
            long done = 0;
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(target)) {
                final byte[] buffer = new byte[16384];
                int read = 0;
                // read starts at 0 so that the loop is entered at least once.
                while (!cancelToken.isCancelled() && read != -1) {
                    read = in.read(buffer);
                    if (read > 0) {
                        out.write(buffer, 0, read);
                        done += read;
                    }
                    // At most one PROGRESS per interval, and always one at the end.
                    final long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first chunk always sends PROGRESS.
                    if (read == -1 || now - lastProgress >= PROGRESS_INTERVAL_MS) {
                        lastProgress = now;
                        send(result(intent, "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
            // A cancelled download leaves complete false, so the finally block deletes the partial
            // file.
            if (cancelToken.isCancelled()) {
                send(result(intent, "CANCELLED"));
            } else {
                complete = true;
                send(result(intent, "DOWNLOADED"));
            }
        } catch (IOException | ClassCastException e) {
            // getMessage() may be null, in which case ERROR_MESSAGE is null.
            send(result(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // With OVERWRITE, any failure after the checks also deletes the file that was already
            // at the target, even when nothing was written.
            if (!complete) {
                target.delete();
            }
        }
    }

    private Intent result(Intent request, String name) {
        // Copying all request extras lets receivers match each answer to its request.
        return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
