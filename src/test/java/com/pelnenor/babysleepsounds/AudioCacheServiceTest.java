/*
 * Drives a started AudioCacheService directly and through its binder, checking answers for an
 * unknown url, that only setStatus reaches the listener and a STATUS_CHANGE broadcast, and that
 * downloads and deletes are refused while ConnectivityChecker reports no network.
 */
package com.pelnenor.babysleepsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class AudioCacheServiceTest extends ServiceTestBase {

    private AudioCacheApi bind() {
        // The service is cast to AudioCacheApi, so the tests use the same interface a client
        // would.
        return (AudioCacheApi) ((ServiceBinder<?>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
    }

    @Test
    public void boundServiceAnswersForUrl() {
        AudioCacheApi api = bind();
        String url = url("/rain.mp3");

        assertFalse(api.isTracked(url));
        assertFalse(api.isCached(url));
        assertEquals("", api.getPath(url));
        assertEquals(CacheItem.Status.READY, api.getItem(url).getStatus());

        // markDownloaded on an unknown url creates its entry, so one call makes it both tracked
        // and cached.
        api.markDownloaded(url, true);
        assertTrue(api.isTracked(url));
        assertTrue(api.isCached(url));
    }

    @Test
    public void statusListenerAndBroadcastHearSetters() {
        AudioCacheApi api = bind();
        String url = url("/rain.mp3");
        final List<String> heard = new ArrayList<>();
        api.setStatusListener((key, status) -> heard.add(key + " " + status));

        api.setStatus(url, CacheItem.Status.DOWNLOADING);
        // setProgress2 is not a status change: heard ends with only the DOWNLOADING entry, yet the
        // progress is stored.
        api.setProgress2(url, 40);
        idle();

        assertEquals(List.of(url + " DOWNLOADING"), heard);
        // The broadcast carries the enum name under STATUS and the url under FILE.
        Intent change = received("STATUS_CHANGE").get(0);
        assertEquals("DOWNLOADING", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals(url, change.getStringExtra(EXTRA + "FILE"));
        assertEquals(CacheItem.Status.DOWNLOADING, api.getItem(url).getStatus());
        assertEquals(40, api.getItem(url).getProgress());
    }

    @Test
    public void noConnectivityRefusesDownloadAndDelete() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        String url = url("/rain.mp3");
        service.markDownloaded(url, true);
        try {
            // With no active network, the broadcast makes ConnectivityChecker record that there is
            // no connection.
            shadowOf(manager).setActiveNetworkInfo(null);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            idle();

            assertFalse(service.download(url("/wind.mp3"), false, false, null));
            assertFalse(service.delete(url));
            // Refused requests start no service and never enter the foreground.
            assertTrue(runStartedServices().isEmpty());
            assertFalse(inForeground());
        } finally {
            // The static flag outlives this test, so the network is restored and the broadcast
            // resent for later tests; the assertion after the block checks that this took effect.
            shadowOf(manager).setActiveNetworkInfo(network);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            idle();
        }
        assertTrue(ConnectivityChecker.isConnected());
    }
}
