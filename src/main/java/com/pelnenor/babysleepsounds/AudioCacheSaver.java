/*
 * Each save runs on the IntentService worker thread inside a foreground period opened by
 * enterForeground and closed before the reply. The map is serialized straight from the registry,
 * and ConcurrentHashMap iteration is weakly consistent, so entries the main thread changes during
 * the write may or may not be included.
 */
package com.pelnenor.babysleepsounds;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/*
AudioCacheSaver
---------------

Writes the map registered under FILENAME (AudioCacheService.getMap) to the
app's private file of that name, then broadcasts SAVED, or ERROR when there is
no such map or the write fails.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /*
    enterForeground: A service started with startForegroundService must call startForeground.
    The notification goes on the "audio_cache" channel that AudioCacheService creates.
    */
    static void enterForeground(Service service) {
        // Shared with AudioCacheUpdater; both use the audio_cache_notification id and leave with
        // stopForeground(true).
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .build());
    }

    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any earlier content of the file rather than appending to it.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            map.write(out);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        enterForeground(this);

        String filename = intent.getStringExtra("com.pelnenor.babysleepsounds.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(filename);
        String result = "ERROR";
        // A null map means nothing is registered under that name; the file is then left as it was.
        if (map != null) {
            try {
                write(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                // Reported as ERROR.
            }
        }

        // true also removes the notification; it runs on every path before the broadcast, so no
        // notification outlives the request.
        stopForeground(true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                FileDownloader.replyTo(intent, "com.pelnenor.babysleepsounds.AudioCacheSaver.broadcast." + result));
    }
}
