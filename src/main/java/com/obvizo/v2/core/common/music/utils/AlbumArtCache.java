/*
 * Caches decoded album art by URL for the whole process. Misses are downloaded one at a time on a
 * background thread, and results are delivered on the main thread, where both the cache write and
 * the listener call happen.
 */
package com.obvizo.v2.core.common.music.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One shared cache of album art by URL. Art is downloaded off the main thread and handed to the
 * caller on the main thread.
 */
public class AlbumArtCache {

    private static final int MAX_IMAGES = 50;
    private static final AlbumArtCache sInstance = new AlbumArtCache();

    /**
     * The default LruCache size counts entries, so it holds 50 bitmaps and evicts the least
     * recently used.
     */
    private final LruCache<String, Bitmap> mCache = new LruCache<>(MAX_IMAGES);
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public static AlbumArtCache getInstance() {
        return sInstance;
    }

    public Bitmap getBigImage(String artUrl) {
        return mCache.get(artUrl);
    }

    /** Downloads the art, caches it and then calls the listener; a failed download is dropped. */
    public void fetch(final String artUrl, final FetchListener listener) {
        // A single worker runs downloads in request order; the same URL requested twice is fetched
        // twice.
        mExecutor.execute(() -> {
            try (InputStream in = new URL(artUrl).openStream()) {
                final Bitmap bitmap = BitmapFactory.decodeStream(in);
                // Data that BitmapFactory cannot decode yields null and, like an IOException,
                // leaves the listener uncalled.
                if (bitmap == null)
                    return;
                mMainHandler.post(() -> {
                    mCache.put(artUrl, bitmap);
                    listener.onFetched(artUrl, bitmap);
                });
            } catch (IOException e) {
                // the cache stays as it was
            }
        });
    }

    public interface FetchListener {
        void onFetched(String artUrl, Bitmap bitmap);
    }
}
