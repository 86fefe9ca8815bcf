/*
 * Holds the four fields as separate volatile values, so each read sees the latest write, but a
 * reader can see a new path beside an old downloaded flag; only this package can change them,
 * while the getters are public.
 */
package com.pelnenor.babysleepsounds;

/*
CacheItem: What AudioCacheMap tracks for one url: the local path, whether the
file is downloaded, the status and the progress of its download.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    // Written on the main thread and read by the saver's worker thread.
    volatile String path = "";
    volatile boolean downloaded;
    volatile Status status = Status.READY;
    volatile int progress;

    /* empty: The item answered for a url that is not tracked. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    public String getPath() {
        return path;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public Status getStatus() {
        return status;
    }

    public int getProgress() {
        return progress;
    }
}
