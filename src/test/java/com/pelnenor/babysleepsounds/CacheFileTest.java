/*
 * Checks the cache file round trip: saving only after a change, a new service loading a saved
 * file, merging an older file into the current one and deleting it, and a download begun for one
 * file being recorded in that file after the current file has changed.
 */
package com.pelnenor.babysleepsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.util.List;

public class CacheFileTest extends ServiceTestBase {

    private Intent save(String filename) {
        return action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", filename);
    }

    @Test
    public void saveCacheWritesFileOnlyIfChanged() {
        // setStatus gives the map a change, so the first ONLY_IF_CHANGED save runs.
        service.setStatus(url("/rain.mp3"), CacheItem.Status.READY);

        start(save("saved.dat").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertEquals(List.of("AudioCacheSaver"), runStartedServices());
        assertTrue(app.getFileStreamPath("saved.dat").exists());
        // FILENAME comes back because replyTo copies the request's extras.
        assertEquals("saved.dat", received("SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));

        // Nothing has changed since the save, so no saver starts.
        start(save("saved.dat").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertTrue(runStartedServices().isEmpty());
    }

    @Test
    public void newServiceLoadsSavedFile() {
        String url = url("/rain.mp3");
        service.setCurrentFile("load.dat", false);
        String path = downloaded("/rain.mp3");

        // As in a new process: no map registered, a new service.
        controller.destroy();
        runStartedServices();
        // registerMap is static, so its registration would outlive the destroyed service; clearing
        // it forces the new service to read load.dat from disk.
        AudioCacheService.registerMap("load.dat", null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        start(action("START"));
        service = controller.get();
        broadcasts.clear();

        service.setCurrentFile("load.dat", false);
        // With no map registered, choosing the file starts AudioCacheLoader, which restores the
        // cached flag and the path.
        assertEquals(List.of("AudioCacheLoader"), runStartedServices());
        assertTrue(service.isCached(url));
        assertEquals(path, service.getPath(url));
        assertEquals("load.dat", received("LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));

        start(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing.dat"));
        runStartedServices();
        assertEquals(1, received("ERROR").size());
    }

    @Test
    public void oldCacheFileMergesIntoCurrentAndIsDeleted() {
        String oldUrl = url("/old.mp3");
        String url = url("/rain.mp3");
        service.setCurrentFile("old.dat", false);
        service.markDownloaded(oldUrl, true);
        // The save of old.dat is queued while it is current and runs after the switch, so old.dat
        // on disk holds oldUrl.
        start(save("old.dat"));
        service.setCurrentFile("current.dat", false);
        runStartedServices();
        service.markDownloaded(url, true);
        // Clearing the broadcasts means the LOADED below can only come from the merge load.
        broadcasts.clear();

        // The loader is started directly; MERGE_AND_DELETE returns on LOADED, and the assertions
        // expect old.dat's entries merged into the current map and the file deleted.
        app.startService(new Intent(app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "old.dat")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        runStartedServices();

        assertTrue(service.isCached(oldUrl));
        assertTrue(service.isCached(url));
        assertFalse(app.getFileStreamPath("old.dat").exists());
        assertTrue(AudioCacheService.isNotFound(app, "old.dat"));
        assertEquals("old.dat", received("LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void downloadForFormerCacheFileIsRecordedThere() throws IOException {
        String url = url("/rain.mp3");
        service.setCurrentFile("first.dat", false);
        runStartedServices();
        start(download(url)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent()));
        // Switching files before the queued download runs makes it finish for a file that is no
        // longer current, so AudioCacheUpdater records it.
        service.setCurrentFile("second.dat", false);

        assertTrue(runStartedServices().contains("AudioCacheUpdater"));

        String path = received("DOWNLOADED").get(0).getStringExtra(EXTRA + "TO_PATH");
        // Reading first.dat straight from disk proves the entry was written there, at the path the
        // DOWNLOADED reply carried.
        AudioCacheMap onDisk = AudioCacheLoader.read(app, "first.dat");
        assertTrue(onDisk.isCached(url));
        assertEquals(path, onDisk.getPath(url));
        assertTrue(autoplaySent());
        assertFalse(inForeground());
    }
}
