/*
 * Each request passes checks before any byte is written: an existing target without OVERWRITE, a
 * status outside 2xx and a listed content type each end in ERROR with a message and leave the file
 * alone. After that, DOWNLOADING is sent, the body is copied in reads of up to 8192 bytes with a
 * PROGRESS reply after each, and DOWNLOADED or CANCELLED follows; onDestroy sets the flag the copy
 * loop polls. An IOException anywhere in the transfer deletes the target file and replies ERROR.
 */
package com.pelnenor.babysleepsounds;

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
import java.util.Locale;

/*
FileDownloader
--------------

Downloads FROM_URI into the file TO_PATH, one request at a time, and reports
DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR by local broadcasts.
Every reply carries the request's extras back.
 */
public class FileDownloader extends IntentService {

    // Set when the service is stopped; the transfer in progress then ends as CANCELLED.
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    /* replyTo: A reply in category DEFAULT that carries the request's extras. */
    static Intent replyTo(Intent request, String action) {
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null)
            reply.putExtras(request.getExtras());
        return reply;
    }

    private void reply(Intent request, String what) {
        send(replyTo(request, "com.pelnenor.babysleepsounds.FileDownloader.broadcast." + what));
    }

    private void send(Intent reply) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    private void replyError(Intent request, String message) {
        send(replyTo(request, "com.pelnenor.babysleepsounds.FileDownloader.broadcast.ERROR")
                .putExtra("com.pelnenor.babysleepsounds.extra.ERROR_MESSAGE", message));
    }

    @Override
    public void onDestroy() {
        // Runs on the main thread while onHandleIntent may still be copying on the worker thread;
        // volatile makes the change visible there. The flag is never cleared.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.pelnenor.babysleepsounds.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.pelnenor.babysleepsounds.extra.TO_PATH"));

        // The check comes before connecting, so an existing file is never touched without
        // OVERWRITE.
        if (file.exists() && !intent.getBooleanExtra("com.pelnenor.babysleepsounds.extra.OVERWRITE", false)) {
            replyError(intent, "File already exists: " + file);
            return;
        }

        HttpURLConnection connection = null;
        try {
            // A null or malformed FROM_URI throws MalformedURLException, an IOException, so it
            // ends as ERROR.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.pelnenor.babysleepsounds.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);

            // getResponseCode sends the request and reads the status line; the -1 it gives for a
            // response that is not valid HTTP also falls outside 200 to 299.
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                replyError(intent, "HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
                return;
            }

            // The content type is compared without its parameters, such as the charset.
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.pelnenor.babysleepsounds.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null &&
                    unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                replyError(intent, "Unacceptable content type " + contentType + ": " + fromUri);
                return;
            }

            // getContentLengthLong gives -1 when the length is unknown, so a TOTAL_BYTES of 0
            // means unknown.
            long totalBytes = Math.max(connection.getContentLengthLong(), 0);
            reply(intent, "DOWNLOADING");

            long progressBytes = 0;
            // FileOutputStream creates or truncates the file only now, after all checks; both
            // streams are closed before the cancelled test below.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                // cancelled is tested before each read, so a stop is noticed after at most one
                // more chunk, or once a blocked read returns.
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // One PROGRESS per read, with a running total: a 20000-byte body gives at
                    // least 3 replies, the last carrying 20000.
                    send(replyTo(intent, "com.pelnenor.babysleepsounds.FileDownloader.broadcast.PROGRESS")
                            .putExtra("com.pelnenor.babysleepsounds.extra.PROGRESS_BYTES", progressBytes)
                            .putExtra("com.pelnenor.babysleepsounds.extra.TOTAL_BYTES", totalBytes));
                }
            }

            if (cancelled) {
                // The partial file is removed so it is never taken for a finished one.
                file.delete();
                reply(intent, "CANCELLED");
            } else {
                reply(intent, "DOWNLOADED");
            }
        } catch (IOException e) {
            // Also reached for failures before the copy, such as a refused connection, so with
            // OVERWRITE an existing target is removed then too.
            file.delete();
            replyError(intent, e.toString());
        } finally {
            // Runs after the early returns as well, so the connection is released on every path.
            if (connection != null)
                connection.disconnect();
        }
    }
}
