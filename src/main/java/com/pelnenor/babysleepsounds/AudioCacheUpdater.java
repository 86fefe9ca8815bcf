/*
 * Makes the record in whichever map is freshest: a registered map is changed in place so memory
 * and disk agree, otherwise the file's own map is read, or a new one is built when the file is
 * absent. A failed read or write leaves the result ERROR, and the foreground period and reply
 * follow the same steps as AudioCacheSaver.
 */
package com.pelnenor.babysleepsounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
AudioCacheUpdater
-----------------

Records a download that ended for a cache file that is no longer current:
KEY is marked downloaded at PATH in AUDIO_CACHE_FILENAME, in its registered map
when there is one, else in the map read from the file, and the file is
written. Replies SAVED, or ERROR when the write fails, with the request's
extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.enterForeground(this);

        String filename = intent.getStringExtra("com.pelnenor.babysleepsounds.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.pelnenor.babysleepsounds.extra.KEY");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error: the new map gets the one entry, and the
                    // write creates the file.
                    map = new AudioCacheMap(null);
                }
            }
            // setPath runs first: if the entry held a different existing file, setPath deletes it,
            // and a map read from disk here has no delete callback, so that deletion goes
            // unreported.
            map.setPath(key, intent.getStringExtra("com.pelnenor.babysleepsounds.extra.PATH"));
            map.markDownloaded(key, true);
            AudioCacheSaver.write(this, filename, map);
            result = "SAVED";
        } catch (IOException e) {
            // Reported as ERROR.
        }

        stopForeground(true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                FileDownloader.replyTo(intent, "com.pelnenor.babysleepsounds.AudioCacheUpdater.broadcast." + result));
    }
}
