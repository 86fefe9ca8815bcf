/*
 * Runs a background service that keeps, for one selected cache file, a map from audio URLs to
 * local files and their download status. It hands downloads, deletions, loads and saves of that
 * map to other services, and it reports outcomes as in-process local broadcasts. Requests arrive
 * as start-command actions or as direct calls to the AudioCacheApi methods. Replies come back to
 * four inner receivers registered in onCreate, and those receivers update the shared state:
 * currentMap, currentFilename, pendingUrls and the activeDownloads counter. A download that starts
 * adds to the counter and pendingUrls, and its reply takes them away again; when the counter
 * reaches zero, the map is saved if it changed and the foreground notification is dropped.
 * savingFile and loadingFile stop the same file from being saved or loaded twice at once, and a
 * static registry of maps keyed by filename is filled before a save starts and is read when a
 * loaded file is adopted.
 */
package com.pelnenor.babysleepsounds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/*
AudioCacheService
-----------------

A service that manages downloads of audio files and keeps track of them.

Keeps an in-memory cache of audio data using a key/value pair. The key is the
URL to the audio, the value tracks the local file info and download status.

Broadcasts many different types of events.
 */

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Name of the cache file whose map is currentMap. It is empty until setCurrentFile runs.
     * download stamps it into each request, and the downloader receiver compares the echoed name
     * with it to decide whether a reply belongs to the current file.
     */
    String currentFilename = "";

    /**
     * Assigned in onCreate. All events of this class, and all replies it listens for, travel
     * through this in-process broadcast manager.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Created on first use by getNotificationBuilder and then reused, so progress updates and
     * startForeground all edit the same notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Downloads started by download whose finish, cancel or error has not yet been handled. Each
     * reply path clamps it at zero, and reaching zero triggers saveIfChanged and stopForeground.
     */
    private int activeDownloads;
    /**
     * Time of the most recent in-memory change: a status change, a load, or a merge. hasChanged
     * compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * The TIMESTAMP echoed in the saver's SAVED reply, which is the moment startSaving sent the
     * request, not the moment the write finished.
     */
    private long lastSaveTime;
    /**
     * When non-empty, the saver receiver loads this file as soon as the save in progress ends,
     * whether it succeeds, is cancelled or fails. It is cleared once that load starts or once this
     * file has loaded.
     */
    private String queuedFilename = "";
    /**
     * Filename the saver is working on, or empty when idle. startSaving refuses a second save of
     * the same name, and saver replies for any other name are ignored.
     */
    private String savingFile;
    /**
     * Filename the loader is working on, or empty when idle. load refuses to start the same name
     * twice, and cancel, not-found and error replies for other names are ignored.
     */
    private String loadingFile;

    /**
     * A non-null receiver means it is registered with broadcastManager. onCreate registers only
     * null ones, and onDestroy unregisters them and nulls them again.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * URLs handed to the downloader whose outcome has not yet been seen. The set is created lazily
     * and reset to null when it empties, so null means nothing is pending.
     */
    private Set<String> pendingUrls;

    // mapCache: Static registry of AudioCacheMaps by filename.
    private static Map<String, AudioCacheMap> mapCache;


    /**
     * Given to each map this class creates or adopts. It turns a per-entry delete outcome into a
     * DELETED broadcast, or into an ERROR broadcast whose message is formatted with the file path.
     */
    private AudioCacheMap.Callback deleteCallback = new AudioCacheMap.Callback() {
        @Override
        public void onFileDeleted(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Built at construction so it already carries deleteCallback. onCreate replaces it only if it
     * is null or the shared EMPTY map, and then attaches the status listener; onDestroy sets it to
     * null.
     */
    AudioCacheMap currentMap = new AudioCacheMap(deleteCallback);

    /**
     * Optional listener set through setStatusListener. It is called after the broadcast for every
     * status change that currentMap reports.
     */
    private AudioCacheApi.StatusListener externalListener;


    // broadcastStatusListener is a simple class that sends a local broadcast
    // and also calls api caller's listener if they provide one. (Defined in
    // AudioCacheApi).
    private AudioCacheApi.StatusListener broadcastStatusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {

            // Stamping the time here is what makes hasChanged true after any status change, so the
            // next saveIfChanged writes the map.
            lastChangeTime = System.currentTimeMillis();

            /* Send the broadcast */
            Intent intent = new Intent();
            // The STATUS extra carries the enum constant's name as a string, for example
            // DOWNLOADING, and FILE carries the URL key, not a filename.
            intent.setAction("com.pelnenor.babysleepsounds.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.pelnenor.babysleepsounds.extra.STATUS", status.name());
            intent.putExtra("com.pelnenor.babysleepsounds.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            /* Notify any external listener of the status change */
            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };


    /**
     * Stores map under filename, or removes the entry when map is null, and ignores a null or
     * empty name. The registry is created on the first registration as a ConcurrentHashMap, so
     * registrations and lookups from different threads need no extra locking.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (mapCache == null) {
                mapCache = new ConcurrentHashMap<>();
            }
            if (mapCache != null) {
                if (map != null)
                    mapCache.put(filename, map);

                else
                    mapCache.remove(filename);

            }
        }
    }

    /**
     * Reads the flag that markNotFound writes to this class's private preferences, under the key
     * "notfound_" plus the filename. It returns false for an empty name and for a name that was
     * never flagged.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean isNotFound = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(),
                    Context.MODE_PRIVATE);
            if (prefs != null)
                isNotFound = prefs.getBoolean("notfound_" + filename, false);
        }
        return isNotFound;
    }
    /*
    saveIfChanged: Start saving the currentMap if it's changed since last save.
    */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaving(currentFilename, currentMap);
        }
    }


    /**
     * The saver intent carries only the filename and a timestamp, so the map must be registered
     * under that name first, because getMap is the only way to reach it. The call does nothing for
     * an empty name, a null map, or a name already being saved. ContextCompat starts the saver as
     * a foreground service on Android O and later, and as a plain service before that.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFile)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            /* Add the filename and map to registry **/
            AudioCacheService.registerMap(filename, map);

            saverIntent.putExtra("com.pelnenor.babysleepsounds.extra.FILENAME", filename);
            saverIntent.putExtra("com.pelnenor.babysleepsounds.extra.TIMESTAMP", System.currentTimeMillis());
            // savingFile is set before the service starts, so a second request for the same name
            // during this save is refused by the guard above.
            savingFile = filename;
            android.support.v4.content.ContextCompat.startForegroundService(this, saverIntent);
        }
    }


    /*
    getMap: Returns the registered AudioCacheMap for the given filename.
    */
    public static AudioCacheMap getMap(String fileName) {
        // Returns null for a null or empty name, when nothing has been registered yet, or when the
        // name has no entry.
        AudioCacheMap map = null;
        if (fileName != null && fileName.length() > 0 && mapCache != null)
            map = mapCache.get(fileName);

        return map;
    }

    /**
     * Writes the persistent "notfound_" flag that isNotFound reads. apply() commits it
     * asynchronously, so the call returns before the write reaches disk.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(),
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }
    /*
    hasChanged: Returns true if any in-memory data has been updated or changed after
    the last time it was successfully saved to disk, as tracked by timestamps.
    */
    private boolean hasChanged() {
        // The comparison is strict, so equal stamps count as unchanged. For example, a change at
        // 1000 followed by a save started at 1000 reports false, while a change at 1001 reports
        // true.
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * The builder targets the "audio_cache" channel created in onCreate. It is ongoing and alerts
     * only once, so frequent progress updates replace the notification silently.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set keeps one copy of each URL, so a URL reported twice, by download and again by a
     * DOWNLOADING reply, is still removed by a single remove call.
     */
    private void addPendingUrl(String url) {
        if (pendingUrls == null)
            pendingUrls = new android.support.v4.util.ArraySet<>();

        pendingUrls.add(url);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients that bind receive a ServiceBinder built around this instance, through which they
        // can call the public methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O onward. The channel is low importance,
        // hidden on the lock screen, and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The map built at construction is kept. Only a missing map or the shared EMPTY instance
        // is replaced, so no shared map gets this service's callbacks.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY)
            currentMap = new AudioCacheMap(deleteCallback);

        // Without this listener, status changes in currentMap would neither broadcast nor stamp
        // lastChangeTime, and hasChanged would stay false.
        currentMap.statusListener = broadcastStatusListener;

        // Each receiver is registered only when its field is null, so a second onCreate on the
        // same instance cannot register it twice.
        if (downloaderReceiver == null) {
            IntentFilter dlFilter = new IntentFilter("com.pelnenor.babysleepsounds.FileDownloader.broadcast.DOWNLOADED");
            dlFilter.addAction("com.pelnenor.babysleepsounds.FileDownloader.broadcast.DOWNLOADING");
            dlFilter.addAction("com.pelnenor.babysleepsounds.FileDownloader.broadcast.PROGRESS");
            dlFilter.addAction("com.pelnenor.babysleepsounds.FileDownloader.broadcast.CANCELLED");
            dlFilter.addAction("com.pelnenor.babysleepsounds.FileDownloader.broadcast.ERROR");
            dlFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, dlFilter);
        }

        if (saverReceiver == null) {
            IntentFilter saveFilter = new IntentFilter("com.pelnenor.babysleepsounds.AudioCacheSaver.broadcast.SAVED");
            saveFilter.addAction("com.pelnenor.babysleepsounds.AudioCacheSaver.broadcast.CANCELLED");
            saveFilter.addAction("com.pelnenor.babysleepsounds.AudioCacheSaver.broadcast.ERROR");
            saveFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saveFilter);
                // Starting with an empty savingFile lets the first startSaving call through its
                // guard.
                savingFile = "";

            }
        }
        if (loaderReceiver == null) {
            IntentFilter loadFilter = new IntentFilter("com.pelnenor.babysleepsounds.AudioCacheLoader.broadcast.LOADED");
            loadFilter.addAction("com.pelnenor.babysleepsounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loadFilter.addAction("com.pelnenor.babysleepsounds.AudioCacheLoader.broadcast.CANCELLED");
            loadFilter.addAction("com.pelnenor.babysleepsounds.AudioCacheLoader.broadcast.ERROR");
            loadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loadFilter);
                // Starting with an empty loadingFile lets the first load call through its guard.
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.pelnenor.babysleepsounds.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.pelnenor.babysleepsounds.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.pelnenor.babysleepsounds.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }

    }

    @Override
    public void onDestroy() {
        // The receivers are removed before the final save, so no receiver in this instance hears
        // the reply to that save, and pending downloads no longer update this service.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The save starts only if the map changed since the last confirmed save. The map stays in
        // the static registry under currentFilename for the saver to read.
        this.saveIfChanged();

        // The callbacks are detached so that a map still held in the static registry no longer
        // calls back into this destroyed service.
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteCallback = null;
        }
        currentMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Handles loader replies. LOADED in merge mode folds the current map into the registered map
     * of another file, adopts that map, and then removes the other file from storage and from the
     * registry. Plain LOADED for the current file makes its registered map current. Cancel,
     * not-found and error replies act only for the name in loadingFile, except in merge mode.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        //catches any broadcast sent back by AudioCacheLoader.java
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.pelnenor.babysleepsounds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // this case is for when there is a file successfully loaded from disk

                String filename = intent.getStringExtra("com.pelnenor.babysleepsounds.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    //This block is called for EXTRA_MERGE_AND_DELETE case
                    if (intent.getBooleanExtra("com.pelnenor.babysleepsounds.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;

                        // The merge happens only when the loaded name differs from the current
                        // file and a map is registered under that name. Otherwise merged stays
                        // false and nothing is broadcast.
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            // Try to get an existing map by this name
                            AudioCacheMap map = AudioCacheService.getMap(filename);

                            if (map != null) {
                                merged = true;

                                map.deleteCallback = deleteCallback;
                                map.statusListener = broadcastStatusListener;

                                // The entries of currentMap are merged into the loaded map, unless
                                // both are already the same object, in which case merging would
                                // feed a map into itself.
                                if (map != currentMap && currentMap != null)
                                    map.mergeFrom(currentMap);

                                currentMap = map;

                                // Registering the adopted map under currentFilename makes the
                                // current name resolve to the merged data, so the next save of the
                                // current file writes it.
                                AudioCacheService.registerMap(currentFilename, currentMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs asynchronously, and its result
                                // is not acted on.
                                File file = getFileStreamPath(filename);

                                final String path = file.getAbsolutePath();

                                if (file.exists()) {
                                    // Delete the file that was loaded
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteFinished(boolean deleted) {
                                            // Nothing to do once the loaded file is deleted.
                                        }
                                    });
                                    task.execute(path);
                                }

                                // Mark the file as not found.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);

                                // Remove existing from map
                                if (filename.length() > 0 && mapCache != null)
                                    mapCache.remove(filename);
                            }
                        }

                        // The change stamp makes hasChanged true, so the next saveIfChanged
                        // persists the merged map.
                        if (merged) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }

                    } else if (filename.equals(currentFilename)) {
                        // This adopts the map registered under this name and merges the previous
                        // currentMap into it. If no map is registered, setCurrentFile calls load,
                        // and while loadingFile still holds this name that load is skipped by
                        // load's guard, because loadingFile is cleared only after this call.
                        setCurrentFile(filename, true);

                        if (filename.equals(queuedFilename))
                            queuedFilename = "";

                        lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }

            } else if ("com.pelnenor.babysleepsounds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                //The case where standard load is cancelled.
                String filename = intent.getStringExtra("com.pelnenor.babysleepsounds.extra.FILENAME");
                // A cancel for any name other than loadingFile is ignored and produces no
                // broadcast.
                if (filename != null && filename.equals(loadingFile)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    loadingFile = "";
                }

            } else if ("com.pelnenor.babysleepsounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                //The case where the file is not found.
                String filename = intent.getStringExtra("com.pelnenor.babysleepsounds.extra.FILENAME");
                // In merge mode a missing file only records the not-found flag: nothing is
                // broadcast and loadingFile is left as is. Otherwise, for the file being loaded, a
                // generic error is broadcast.
                if (intent.getBooleanExtra("com.pelnenor.babysleepsounds.extra.MERGE_AND_DELETE", false)) {

                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {

                    AudioCacheService.this.broadcastError();
                    loadingFile = "";
                }

            } else if ("com.pelnenor.babysleepsounds.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.pelnenor.babysleepsounds.extra.FILENAME");
                // Errors in merge mode are deliberately dropped. Only an error for the file in
                // loadingFile produces a broadcast and frees the loader guard.
                if (intent.getBooleanExtra("com.pelnenor.babysleepsounds.extra.MERGE_AND_DELETE", false)) {


                } else if (filename != null && filename.equals(loadingFile)) {

                    AudioCacheService.this.broadcastError();
                    loadingFile = "";
                }
            }

        }
    }

    /**
     * Announces that filename's map is now in memory, in merged or current form.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.pelnenor.babysleepsounds.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelnenor.babysleepsounds.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by load and save cancellations; the FILENAME extra tells listeners which one was
     * cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.pelnenor.babysleepsounds.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelnenor.babysleepsounds.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Each of the three outcomes for the file being saved clears savingFile and then starts any
     * queued load. A load that waits on a save therefore runs whether the save succeeds, is
     * cancelled or fails.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        //catches any broadcast sent back by AudioCacheSaver.java
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pelnenor.babysleepsounds.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String filename = intent.getStringExtra("com.pelnenor.babysleepsounds.extra.FILENAME");
                // Replies for any file other than the one being saved are ignored. lastSaveTime is
                // stamped only on success, so after a cancel or error hasChanged stays true. It is
                // the time the save started, so a change made while the save ran still counts.
                if (filename != null && filename.equals(savingFile)) {
                    // A reply without TIMESTAMP yields 0, so any recorded change still counts. For
                    // example, lastChangeTime 5000 is greater than 0, so hasChanged stays true.
                    lastSaveTime = intent.getLongExtra("com.pelnenor.babysleepsounds.extra.TIMESTAMP", 0);
                    AudioCacheService.this.broadcastSaved(filename);

                    savingFile = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        // load itself clears queuedFilename when it starts. Clearing it here also
                        // covers the case where load skipped the name because it was already
                        // loading.
                        AudioCacheService.this.load(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.pelnenor.babysleepsounds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.pelnenor.babysleepsounds.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        AudioCacheService.this.load(queuedFilename);
                        queuedFilename = "";
                    }
                }

            } else if ("com.pelnenor.babysleepsounds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.pelnenor.babysleepsounds.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    AudioCacheService.this.broadcastError();
                    savingFile = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        AudioCacheService.this.load(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Sent only after the saver confirms the file that was being saved.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.pelnenor.babysleepsounds.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelnenor.babysleepsounds.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles downloader replies. A reply is processed when its echoed cache filename is current,
     * or when currentMap still tracks the URL. A DOWNLOADED reply for another cache file is also
     * forwarded to the updater service so that file's map can record the download.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        //catches any broadcast sent back by FileDownloader.java
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            String audioCacheFilename = intent.getStringExtra("com.pelnenor.babysleepsounds.extra.AUDIO_CACHE_FILENAME");
            // The downloader echoes the AUDIO_CACHE_FILENAME that download stamped in, so this
            // tells whether the reply belongs to the cache file that is current now.
            boolean isCurrent = (audioCacheFilename != null && audioCacheFilename.equals(currentFilename));

            if ("com.pelnenor.babysleepsounds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUrl = intent.getStringExtra("com.pelnenor.babysleepsounds.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0 && (isCurrent || currentMap.isTracked(fromUrl))) {
                    String toPath = intent.getStringExtra("com.pelnenor.babysleepsounds.extra.TO_PATH");
                    currentMap.setStatus(fromUrl, CacheItem.Status.DOWNLOADING);
                    // The URL is added again in case this download was not started through
                    // download in this instance; the set keeps it only once.
                    addPendingUrl(fromUrl);

                    broadcastDownloading(fromUrl, toPath);
                }
            }

            if ("com.pelnenor.babysleepsounds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                //This is the case for when a file was successfully downloaded from a URL.
                String fromUrl = intent.getStringExtra("com.pelnenor.babysleepsounds.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0 && (isCurrent || currentMap.isTracked(fromUrl))) {
                    String toPath = intent.getStringExtra("com.pelnenor.babysleepsounds.extra.TO_PATH");

                    // The entry is flagged as downloaded and then given DOWNLOADED status, so the
                    // map records the file before the status change is announced.
                    currentMap.markDownloaded(fromUrl, true);
                    currentMap.setStatus(fromUrl, CacheItem.Status.DOWNLOADED);

                    //Check if file should be automatically played after downloading successfully
                    if (intent.getBooleanExtra("com.pelnenor.babysleepsounds.extra.AUTOPLAY", false)) {
                        // The autoplay PendingIntent is fired only after a successful download. A
                        // cancelled PendingIntent is ignored and does not stop the rest of the
                        // bookkeeping.
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.pelnenor.babysleepsounds.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // The autoplay intent was cancelled; ignore.
                            }
                        }
                    }

                    // This must be computed before the URL is removed from pendingUrls below,
                    // because afterwards isPending would always be false.
                    boolean shouldDecrement = isCurrent || isPending(fromUrl);
                    //Remove the url from pending urls and broadcast that a file has
                    //been downloaded.
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUrl);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }
                    broadcastDownloaded(fromUrl, toPath);
                    // Only downloads that are current or were pending are counted down. At zero
                    // the counter is clamped, the map is saved if changed, and
                    // stopForeground(true) removes the download notification.
                    if (shouldDecrement) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }



                // This runs whenever the reply belongs to another cache file, whether or not the
                // block above ran. A forward needs a non-empty cache filename, URL and path.
                if (!isCurrent) {
                    String toPath = intent.getStringExtra("com.pelnenor.babysleepsounds.extra.TO_PATH");

                    if (audioCacheFilename != null && !audioCacheFilename.isEmpty() &&
                        fromUrl != null && !fromUrl.isEmpty() &&
                        toPath != null && !toPath.isEmpty()) {

                        Intent bgIntent = new Intent("com.pelnenor.babysleepsounds.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                AudioCacheService.this.getApplicationContext(),
                                AudioCacheUpdater.class);

                        // All of the downloader's extras, including any autoplay fields, are
                        // copied first. The three explicit extras then set the keys the updater
                        // reads.
                        if (intent != null)
                            bgIntent.putExtras(intent.getExtras());

                        bgIntent.putExtra("com.pelnenor.babysleepsounds.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                        bgIntent.putExtra("com.pelnenor.babysleepsounds.extra.KEY", fromUrl);
                        bgIntent.putExtra("com.pelnenor.babysleepsounds.extra.PATH", toPath);

                        android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, bgIntent);
                    }
                }

            } else if ("com.pelnenor.babysleepsounds.FileDownloader.broadcast.PROGRESS".equals(action)) {
                //This is the case for a progress update to a download
                String fromUrl = intent.getStringExtra("com.pelnenor.babysleepsounds.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0 && (isCurrent || currentMap.isTracked(fromUrl))) {

                    // Missing extras default to 0. When both values are 0, the notification shows
                    // no progress bar.
                    long progressBytes = intent.getLongExtra("com.pelnenor.babysleepsounds.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.pelnenor.babysleepsounds.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.pelnenor.babysleepsounds.extra.TO_PATH");

                    String fileName = "";

                    if (toPath != null) {
                        // Strip path and just send file name
                        int pos = toPath.lastIndexOf('/');
                        if (pos < 0)
                            pos = toPath.lastIndexOf('\\');

                        if (pos >= 0) {
                            fileName = toPath.substring(pos + 1);
                        } else {
                            fileName = toPath;
                        }
                    }

                    // The byte counts are cast to int for the progress bar. Each call rebuilds the
                    // shared builder and posts under the same id, replacing the earlier progress.
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();

                    // Update the notification with the download progress
                    notificationManager.notify(
                            R.id.audio_download_notification,
                            notification);
                }

            } else if ("com.pelnenor.babysleepsounds.FileDownloader.broadcast.CANCELLED".equals(action)) {
                //This is the case for when a download was cancelled
                String fromUrl = intent.getStringExtra("com.pelnenor.babysleepsounds.extra.FROM_URI");

                // A cancel only sets the entry's status, and that status change is the sole
                // broadcast. The counter and pendingUrls are updated only for current or pending
                // downloads.
                if (fromUrl != null && fromUrl.length() > 0 && (isCurrent || currentMap.isTracked(fromUrl))) {
                    currentMap.setStatus(fromUrl, CacheItem.Status.CANCELLED);

                    if (isCurrent || isPending(fromUrl)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUrl);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }



            } else if ("com.pelnenor.babysleepsounds.FileDownloader.broadcast.ERROR".equals(action)) {
                //This is the case for when some error occurs in a download

                String fromUrl = intent.getStringExtra("com.pelnenor.babysleepsounds.extra.FROM_URI");
                // When the downloader supplies a message, the error is broadcast under the URL;
                // otherwise a generic error with an empty FILE is sent.
                if (fromUrl != null && fromUrl.length() > 0 && (isCurrent || currentMap.isTracked(fromUrl))) {
                    currentMap.setStatus(fromUrl, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.pelnenor.babysleepsounds.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorFor(fromUrl, errorMessage);
                    } else {
                        broadcastError();
                    }

                    if (isCurrent || isPending(fromUrl)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUrl);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }


        }
    }

    /**
     * Handles replies from the updater service, which records downloads that finished for a cache
     * file other than the current one. Only URLs still in pendingUrls affect the counter, while a
     * successful save always announces the download.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.pelnenor.babysleepsounds.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.pelnenor.babysleepsounds.extra.KEY");

                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.pelnenor.babysleepsounds.extra.PATH");

                    // Autoplay fires here for forwarded downloads, because the forward copied the
                    // downloader's AUTOPLAY extras.
                    if (intent.getBooleanExtra("com.pelnenor.babysleepsounds.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.pelnenor.babysleepsounds.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // The autoplay intent was cancelled; ignore.
                            }
                        }
                    }

                    //Remove the url from pending urls and broadcast that a file has
                    //been downloaded.
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.pelnenor.babysleepsounds.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.pelnenor.babysleepsounds.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A cancelled or failed update broadcasts nothing. It only releases the
                    // pending URL and its count.
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            } else if ("com.pelnenor.babysleepsounds.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.pelnenor.babysleepsounds.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

        }
    }

    @Override
    public int onStartCommand(Intent intent, int startFlags, int startId) {

        // START and SET_ITEM do nothing beyond creating the service if it is not running.
        // SAVE_CACHE and LOAD_CACHE fall back to currentFilename when no name is given.
        // START_NOT_STICKY means the system does not restart the service after killing it.
        final String action = intent.getAction();

        if (action.equals("com.pelnenor.babysleepsounds.AudioCache.action.START")) {

        } else if (action.equals("com.pelnenor.babysleepsounds.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.pelnenor.babysleepsounds.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0)
                    fileName = currentFilename;
            }

            // When ONLY_IF_CHANGED is absent or false, the save always starts. When it is true,
            // the save starts only if hasChanged.
            if (!intent.getBooleanExtra("com.pelnenor.babysleepsounds.extra.ONLY_IF_CHANGED", false) ||
                    hasChanged()) {
                // If both the extra and currentFilename are empty, startSaving's guard makes this
                // do nothing.
                saveFile(fileName);
            }


        } else if (action.equals("com.pelnenor.babysleepsounds.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.pelnenor.babysleepsounds.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0)
                    fileName = currentFilename;
            }

            // load ignores an empty name, so only a non-null name needs checking here.
            if (fileName != null)
                load(fileName);

        } else if (action.equals("com.pelnenor.babysleepsounds.AudioCache.action.SET_ITEM")) {
            // Nothing to do here.

        } else if (action.equals("com.pelnenor.babysleepsounds.AudioCache.action.DOWNLOAD")) {
            // download's boolean result is not used here, so an offline or empty request ends
            // silently.
            download(intent.getStringExtra("com.pelnenor.babysleepsounds.extra.FROM_URI"),
                    intent.getBooleanExtra("com.pelnenor.babysleepsounds.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.pelnenor.babysleepsounds.extra.AUTOPLAY", false),
                    intent.<PendingIntent>getParcelableExtra("com.pelnenor.babysleepsounds.extra.AUTOPLAY_INTENT")
            );

        } else if (action.equals("com.pelnenor.babysleepsounds.AudioCache.action.DELETE")) {
            // The FROM_URI extra is passed on as the key to delete; delete's result is not used.
            delete(intent.getStringExtra("com.pelnenor.babysleepsounds.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again after all had
        // unbound.
        return true;
    }

    /**
     * FILE carries whatever key the caller passes, either a URL or a filename.
     */
    final void broadcastErrorFor(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.pelnenor.babysleepsounds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelnenor.babysleepsounds.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.pelnenor.babysleepsounds.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE is set to an empty string, so listeners cannot tie this error to a particular file.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.pelnenor.babysleepsounds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelnenor.babysleepsounds.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String fromUrl, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.pelnenor.babysleepsounds.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelnenor.babysleepsounds.extra.FROM_URI", fromUrl);
        intent.putExtra("com.pelnenor.babysleepsounds.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUrl, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.pelnenor.babysleepsounds.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelnenor.babysleepsounds.extra.FROM_URI", fromUrl);
        intent.putExtra("com.pelnenor.babysleepsounds.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUrl, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.pelnenor.babysleepsounds.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelnenor.babysleepsounds.extra.FROM_URI", fromUrl);
        intent.putExtra("com.pelnenor.babysleepsounds.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * These setters delegate to currentMap and do nothing after onDestroy has set it to null.
     */
    public final void markDownloaded(String url, boolean isDownloaded) {
        if (currentMap != null) {
            currentMap.markDownloaded(url, isDownloaded);
        }
    }

    public final void setStatus(String url, CacheItem.Status status) {
        if (currentMap != null) {
            currentMap.setStatus(url, status);
        }
    }

    /**
     * Replaces any earlier listener; passing null stops external notifications.
     */
    public final void setStatusListener(AudioCacheApi.StatusListener listener) {
        externalListener = listener;
    }

    public final void setProgress2(String url, int percent) {
        if (currentMap != null) {
            currentMap.setProgress(url, percent);
        }
    }

    /**
     * When no map is registered under filename, a fresh empty map becomes current, is registered,
     * and a load is requested; its data arrives later through the LOADED reply. When a map is
     * registered, it is adopted with this service's callbacks, after optionally merging the old
     * current map into it. currentFilename changes last, after currentMap is in place.
     */
    final void setCurrentFile(String filename, boolean mergeFromCurrent) {
        AudioCacheMap map = getMap(filename);
        if (map == null) {
            currentMap = new AudioCacheMap(deleteCallback);
            currentMap.statusListener = broadcastStatusListener;
            AudioCacheService.registerMap(filename, currentMap);
            load(filename);
        } else {
            map.deleteCallback = deleteCallback;
            map.statusListener = broadcastStatusListener;
            if (mergeFromCurrent && currentMap != null && map != currentMap) {
                map.mergeFrom(currentMap);
            }
            currentMap = map;
        }
        currentFilename = filename;
    }

    public final boolean isTracked(String url) {
        // These readers report not tracked, not cached, an empty path, or CacheItem.empty() once
        // currentMap is null.
        return (currentMap != null ? currentMap.isTracked(url) : false);

    }

    public final boolean isCached(String url) {
        return (currentMap != null ? currentMap.isCached(url) : false);
    }

    public final String getPath(String url) {
        return (currentMap != null ? currentMap.getPath(url) : "");
    }

    /**
     * This is null-safe for both the set and the URL, because pendingUrls is null whenever nothing
     * is pending.
     */
    final boolean isPending(String fromUrl) {
        return (pendingUrls != null && fromUrl != null && pendingUrls.contains(fromUrl));

    }

    public final CacheItem getItem(String url) {
        return (currentMap != null ? currentMap.getItem(url) : CacheItem.empty());

    }

    /**
     * Queues a plain download with no overwrite and no autoplay.
     */
    public final boolean queueDownload(String url) {
        return download(url, false, false, null);

    }

    /**
     * Returns true when the URL is already pending, without a second request or count; when it is
     * served from cache, with ALREADY_IN_CACHE and READY status but no count; or when a download
     * starts. Returns false for an empty URL, no map, or no connection; the offline case leaves
     * the status unchanged.
     */
    public final boolean download(String url, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        if (isPending(url))
            return true;

        if (currentMap != null && url != null && url.length() > 0) {

            // The cache counts only if the file still exists at its recorded path. An entry whose
            // file is gone falls through and is downloaded again.
            if (!overwrite && currentMap.isCached(url)) {
                String path = currentMap.getPath(url);
                File file = new File(path);
                if (file.exists()) {
                    currentMap.setStatus(url, CacheItem.Status.READY);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.pelnenor.babysleepsounds.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.pelnenor.babysleepsounds.extra.FROM_URI", url);
                    broadcastIntent.putExtra("com.pelnenor.babysleepsounds.extra.TO_PATH", path);

                    broadcastManager.sendBroadcast(broadcastIntent);

                    return true;
                }
            }

            if (!ConnectivityChecker.isConnected())
                return false;

            // QUEUED is set before the directory and path are prepared. The intent then reads the
            // path back from the map, so the downloader writes where the map points.
            currentMap.setStatus(url, CacheItem.Status.QUEUED);

            File file = new File(currentMap.getDirectory());
            // mkdirs ensures the cache directory exists; its result is not checked.
            file.mkdirs();

            String path = currentMap.createPath(url);
            currentMap.setPath(url, path);

            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.pelnenor.babysleepsounds.extra.FROM_URI", url);
            intent.putExtra("com.pelnenor.babysleepsounds.extra.TO_PATH", currentMap.getPath(url));
            intent.putExtra("com.pelnenor.babysleepsounds.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.pelnenor.babysleepsounds.extra.AUTOPLAY", autoPlay);
            intent.putExtra("com.pelnenor.babysleepsounds.extra.AUDIO_CACHE_FILENAME", currentFilename);
            intent.putExtra("com.pelnenor.babysleepsounds.extra.TIMESTAMP", System.currentTimeMillis());

            if (autoPlayIntent != null) {
                intent.putExtra("com.pelnenor.babysleepsounds.extra.AUTOPLAY_INTENT", autoPlayIntent);
            }

            intent.putExtra("com.pelnenor.babysleepsounds.extra.OVERWRITE", false);

            ArrayList<String> unacceptableTypes = new ArrayList<>();
            unacceptableTypes.add("text/html");
            intent.putStringArrayListExtra("com.pelnenor.babysleepsounds.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

            // Only a download that really starts is counted and keeps the service in the
            // foreground.
            NotificationCompat.Builder builder = getNotificationBuilder();
            Notification notification = builder.setContentText("")
                    .build();

            // The counter rises before startForeground and startService, and the URL is added to
            // pendingUrls after them. Each started download reposts the same notification id.
            activeDownloads++;

            startForeground(R.id.audio_download_notification, notification);

            startService(intent);

            addPendingUrl(url);
            return true;
        }

        return false;

    }

    /**
     * Works only for a cached entry and only while connected. It returns true for any such entry:
     * an existing file is deleted asynchronously, a missing file is marked not downloaded and
     * READY at once without a DELETED broadcast, and an empty path changes nothing.
     */
    public final boolean delete(final String filename) {
        // Only files in the cache can be deleted.
        if (currentMap != null && filename != null && filename.length() > 0 && ConnectivityChecker.isConnected() && currentMap.isCached(filename)) {
            final String path = currentMap.getPath(filename);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleteFinished(final boolean success) {

                            // The callback runs after the delete finishes and updates whatever
                            // currentMap is at that moment.
                            if (success) {
                                currentMap.markDownloaded(filename, false);
                                currentMap.setStatus(filename, CacheItem.Status.READY);
                                broadcastDeleted(filename, path);
                            } else {

                                String message = getString(R.string.unable_to_delete_file, path);
                                broadcastErrorFor(filename, message);
                            }
                        }
                    });

                    task.execute(path);
                    return true;
                } else {
                    currentMap.markDownloaded(filename, false);
                    currentMap.setStatus(filename, CacheItem.Status.READY);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Saves currentMap under the given name. An empty name, or a save of that name already
     * running, is ignored by startSaving.
     */
    final void saveFile(String filename) {
        if (currentMap != null)
            startSaving(filename, currentMap);
    }

    /**
     * A load is refused for an empty name or a name already loading. loadingFile is set before the
     * loader starts, and the LOADED, cancel, not-found or error reply clears it again.
     */
    final void load(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)
                ) {

            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.pelnenor.babysleepsounds.extra.FILENAME", filename);
            loadingFile = filename;
            startService(loaderIntent);

            // Starting the queued file's load directly removes it from the queue, so the saver
            // receiver will not load it a second time.
            if (filename.equals(queuedFilename))
                queuedFilename = "";
        }
    }



}
