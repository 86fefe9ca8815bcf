/*
 * Runs downloads against the test server from ServiceTestBase, checking queueing, separate paths
 * for urls with the same file name, the already-cached and overwrite cases, failures, cancellation
 * and deletion; most tests end by checking that the service has left the foreground.
 */
package com.pelnenor.babysleepsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class DownloadTest extends ServiceTestBase {

    private static String contentOf(String path) throws IOException {
        // Decodes with the platform default charset, which is enough for the ASCII bodies compared
        // here.
        return new String(Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void downloadsTwoSoundsThenSavesAndLeavesForeground() throws IOException {
        service.setCurrentFile("downloads.dat", false);
        runStartedServices();
        final List<String> statuses = new ArrayList<>();
        // Records every status change, in order, across both urls.
        service.setStatusListener((key, status) -> statuses.add(status.name()));
        // Both urls end in rain.mp3: the second path must not be the first.
        String first = url("/one/rain.mp3");
        // The query is not part of the last path segment, so createPath starts both from rain.mp3
        // and the second gets a numbered name.
        String second = url("/two/rain.mp3?v=2");

        start(download(first).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent()));
        // The second url is accepted while the first still waits, and the service is already in
        // the foreground before anything runs.
        assertTrue(service.queueDownload(second));
        assertTrue(inForeground());

        // The downloader handles the two requests in turn, and one saver follows them.
        assertEquals(List.of("FileDownloader", "FileDownloader", "AudioCacheSaver"), runStartedServices());

        assertTrue(service.isCached(first));
        assertTrue(service.isCached(second));
        assertNotEquals(service.getPath(first), service.getPath(second));
        assertEquals("sound /one/rain.mp3", contentOf(service.getPath(first)));
        assertEquals("sound /two/rain.mp3", contentOf(service.getPath(second)));
        // Both QUEUED come first because both requests are queued before either runs; then each
        // download reports DOWNLOADING and DOWNLOADED in turn.
        assertEquals(List.of("QUEUED", "QUEUED", "DOWNLOADING", "DOWNLOADED", "DOWNLOADING", "DOWNLOADED"), statuses);
        assertEquals(2, received("DOWNLOADED").size());
        assertEquals(first, received("DOWNLOADED").get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(autoplaySent());
        assertFalse(inForeground());
        assertEquals(1, received("SAVED").size());
    }

    @Test
    public void cachedSoundIsReadyUnlessOverwritten() throws IOException {
        String url = url("/rain.mp3");
        String oldPath = downloaded("/rain.mp3");

        // A url already cached is answered at once with ALREADY_IN_CACHE, stays READY and starts
        // no downloader.
        start(download(url));
        assertEquals(url, received("ALREADY_IN_CACHE").get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(CacheItem.Status.READY, service.getItem(url).getStatus());
        assertTrue(runStartedServices().isEmpty());
        assertFalse(inForeground());

        start(download(url).putExtra(EXTRA + "OVERWRITE", true));
        // With OVERWRITE the old file is deleted first and reported by DELETED with its path, and
        // the new download gets a different path.
        assertEquals(oldPath, received("DELETED").get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(oldPath).exists());
        assertEquals(List.of("FileDownloader"), runStartedServices());
        assertNotEquals(oldPath, service.getPath(url));
        assertEquals("sound /rain.mp3", contentOf(service.getPath(url)));
        assertFalse(inForeground());
    }

    @Test
    public void failedDownloadsAreErrorsOrCancelled() throws IOException {
        for (String path : new String[] {"/missing.mp3", "/page.mp3"}) {
            String url = url(path);
            start(download(url));
            runStartedServices();
            assertEquals(CacheItem.Status.ERROR, service.getItem(url).getStatus());
            // ERROR replies add up over the loop, so the last one belongs to this url.
            Intent error = received("ERROR").get(received("ERROR").size() - 1);
            assertEquals(url, error.getStringExtra(EXTRA + "FILE"));
            assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").length() > 0);
            // No file is left at the entry's path after a failure.
            assertFalse(new File(service.getPath(url)).exists());
        }

        // The downloader is stopped while the sound is half sent.
        String url = url("/slow.mp3");
        start(download(url));
        // The service's request to FileDownloader is taken off the queue and run by hand, so the
        // test holds the instance whose onDestroy it calls.
        Intent request = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
        // The response declares 20000 bytes and sends 10000; onDestroy sets cancelled before the
        // second half is written, so the copy loop cannot reach end of stream first and exits on
        // the flag.
        server.createContext("/slow.mp3", exchange -> {
            exchange.sendResponseHeaders(200, 20000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[10000]);
                out.flush();
                downloader.onDestroy();
                out.write(new byte[10000]);
            }
        });
        downloader.onHandleIntent(request);
        idle();
        // The CANCELLED reply becomes the entry's status, and the partial file is gone.
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(url).getStatus());
        assertFalse(new File(service.getPath(url)).exists());
        assertFalse(inForeground());
    }

    @Test
    public void deleteRemovesDownloadedSound() {
        String url = url("/rain.mp3");
        String path = downloaded("/rain.mp3");

        // DELETE removes the file, clears the cached flag, leaves the status READY and reports the
        // path in DELETED.
        start(action("DELETE").putExtra(EXTRA + "FROM_URI", url));

        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url));
        assertEquals(CacheItem.Status.READY, service.getItem(url).getStatus());
        assertEquals(path, received("DELETED").get(0).getStringExtra(EXTRA + "TO_PATH"));
        // An untracked url has nothing to delete, so delete returns false.
        assertFalse(service.delete(url("/unknown.mp3")));
    }
}
