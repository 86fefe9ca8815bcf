/*
 * Runs on the IntentService worker thread, one request at a time: the file's map is read and
 * handed to AudioCacheService.registerMap, and the outcome goes out as a local broadcast built by
 * FileDownloader.replyTo, so the request's extras come back unchanged.
 */
package com.pelnenor.babysleepsounds;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/*
AudioCacheLoader
----------------

Reads the app's private file FILENAME into a new AudioCacheMap, registers it
under that name (AudioCacheService.registerMap) and broadcasts LOADED;
FILE_NOT_FOUND when there is no such file, ERROR when it cannot be read. Every
reply carries FILENAME and MERGE_AND_DELETE as asked.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /* read: The map in the app's private file; FileNotFoundException when there is none. */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        // openFileInput throws FileNotFoundException when the private file is absent; a read or
        // JSON failure leaves map.read as IOException, and try-with-resources closes the stream
        // either way.
        try (InputStream in = context.openFileInput(filename)) {
            map.read(in);
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.pelnenor.babysleepsounds.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheService.registerMap(filename, read(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(
                FileDownloader.replyTo(intent, "com.pelnenor.babysleepsounds.AudioCacheLoader.broadcast." + result));
    }
}
