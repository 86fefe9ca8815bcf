/*
 * Keeps per-url entries in a ConcurrentHashMap so the main thread's setters and a worker's write
 * or mergeFrom can iterate and change it at once without ConcurrentModificationException. Setters
 * create an entry on first use, lookups never do, and only setStatus tells the statusListener.
 * setPath and createPath tie entries to files in one external folder, deleting a replaced file and
 * avoiding names already taken, while write and read turn each path and downloaded flag into JSON
 * and back.
 */
package com.pelnenor.babysleepsounds;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/*
AudioCacheMap
-------------

The cache entries of one cache file, keyed by url. The main thread changes
them while the saver, loader and updater read or write the whole map on their
worker threads.

On disk the map is one JSON object: each url names an object with its "path"
and whether it is "downloaded". A loaded entry starts READY.
 */
public class AudioCacheMap {

    public interface Callback {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    // EMPTY: a shared map that stands for none.
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * ConcurrentHashMap rejects null keys, so every setter needs a non-null url; the lookups check
     * for null first.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheApi.StatusListener statusListener;
    Callback deleteCallback;

    public AudioCacheMap(Callback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /* item: The entry for url, created when missing. */
    private CacheItem item(String url) {
        // putIfAbsent keeps the first CacheItem when two threads race, and the get after it
        // returns that same instance; a new CacheItem is built on every call even when the entry
        // exists.
        items.putIfAbsent(url, new CacheItem());
        return items.get(url);
    }

    public boolean isTracked(String url) {
        return (url != null && items.containsKey(url));
    }

    public boolean isCached(String url) {
        // isTracked guards the get, so a url never seen answers false instead of throwing on a
        // null item.
        return (isTracked(url) && items.get(url).downloaded);
    }

    public String getPath(String url) {
        return (isTracked(url) ? items.get(url).path : "");
    }

    public CacheItem getItem(String url) {
        // An untracked url gets a new detached item, READY with an empty path, and nothing written
        // to it is kept.
        return (isTracked(url) ? items.get(url) : CacheItem.empty());
    }

    public void setStatus(String url, CacheItem.Status status) {
        item(url).status = status;
        // The listener is told even when the status did not change, on the caller's thread.
        if (statusListener != null)
            statusListener.onStatusChanged(url, status);
    }

    public void markDownloaded(String url, boolean isDownloaded) {
        item(url).downloaded = isDownloaded;
    }

    public void setProgress(String url, int percent) {
        item(url).progress = percent;
    }

    /*
    setPath: A file left at the entry's former path is deleted, and the result goes to
    deleteCallback.
    */
    public void setPath(String url, String path) {
        CacheItem item = item(url);
        String oldPath = item.path;
        // An empty old path means the entry never had a file; the same path, or a file already
        // gone, also skips the delete, so no callback fires.
        if (oldPath.length() > 0 && !oldPath.equals(path) && new File(oldPath).exists()) {
            boolean deleted = new File(oldPath).delete();
            if (deleteCallback != null)
                deleteCallback.onFileDeleted(url, oldPath, deleted);
        }
        item.path = path;
    }

    /* getDirectory: The app's own folder on external storage, where downloads go. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "babysleepsounds").getAbsolutePath();
    }

    /*
    createPath: A path in getDirectory named from the url's last path segment. When a file or
    another entry already holds it, a number goes before the extension: rain.mp3, rain-1.mp3, ...
    */
    public String createPath(String url) {
        // getLastPathSegment leaves out query and fragment, so .../two/rain.mp3?v=2 gives
        // rain.mp3; a url with no path segment falls back to audio.
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null || name.length() == 0)
            name = "audio";

        // dot > 0 treats a name that starts with a dot, such as .mp3, as all base with no
        // extension, so the number goes at its end.
        int dot = name.lastIndexOf('.');
        String base = (dot > 0 ? name.substring(0, dot) : name);
        String extension = (dot > 0 ? name.substring(dot) : "");

        String path = new File(getDirectory(), name).getAbsolutePath();
        // An entry may hold a path whose file does not exist yet, so both disk and map are
        // checked; rain.mp3 on disk and rain-1.mp3 held by an entry give rain-2.mp3.
        for (int i = 1; new File(path).exists() || isPathUsed(path); i++) {
            path = new File(getDirectory(), base + "-" + i + extension).getAbsolutePath();
        }
        return path;
    }

    private boolean isPathUsed(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.path))
                return true;
        }
        return false;
    }

    /* mergeFrom: Copies other's entries in; other's entry wins for a url both hold. */
    public void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem from = entry.getValue();
            // Each entry is copied into a new CacheItem, so later changes through other do not
            // show here; urls only this map holds are kept.
            CacheItem item = new CacheItem();
            item.path = from.path;
            item.downloaded = from.downloaded;
            item.status = from.status;
            item.progress = from.progress;
            items.put(entry.getKey(), item);
        }
    }

    public void write(OutputStream out) throws IOException {
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                // Only path and downloaded are stored; status and progress are not written.
                json.put(entry.getKey(), new JSONObject()
                        .put("path", entry.getValue().path)
                        .put("downloaded", entry.getValue().downloaded));
            }
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            // Wrapping lets callers handle one exception type; the loader, saver and updater all
            // report it as ERROR.
            throw new IOException(e);
        }
    }

    public void read(InputStream in) throws IOException {
        // The whole stream is read into memory first because JSONObject parses only a complete
        // string.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1)
            bytes.write(buffer, 0, count);

        try {
            JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String url = keys.next();
                // getJSONObject, getString and getBoolean throw when an entry is not an object or
                // lacks a field; entries read before that one stay in the map.
                JSONObject entry = json.getJSONObject(url);
                // item() reuses an entry that exists, so reading into a filled map overwrites path
                // and downloaded but keeps its status and progress.
                CacheItem item = item(url);
                item.path = entry.getString("path");
                item.downloaded = entry.getBoolean("downloaded");
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
