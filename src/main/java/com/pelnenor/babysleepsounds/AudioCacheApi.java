/*
 * Declares what a same-process client can call after binding: lookups by url, download and delete
 * requests that return false when refused, and setters whose status changes reach one
 * StatusListener.
 */
package com.pelnenor.babysleepsounds;

import android.app.PendingIntent;

/*
AudioCacheApi: What a bound client can ask of AudioCacheService. The service
comes from the ServiceBinder that onBind returns.
 */
public interface AudioCacheApi {

    interface StatusListener {
        /**
         * Called with the url as key; the tests show setProgress2 does not call it.
         */
        void onStatusChanged(String key, CacheItem.Status status);
    }

    boolean isTracked(String url);

    boolean isCached(String url);

    String getPath(String url);

    CacheItem getItem(String url);

    boolean queueDownload(String url);

    boolean download(String url, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

    boolean delete(String url);

    void markDownloaded(String url, boolean isDownloaded);

    void setStatus(String url, CacheItem.Status status);

    void setProgress2(String url, int percent);

    void setStatusListener(StatusListener listener);
}
