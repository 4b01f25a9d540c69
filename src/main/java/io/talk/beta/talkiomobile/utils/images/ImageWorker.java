/*
 * All loaders share one static two-thread pool, so at most two image jobs run at once across
 * instances; the cache stays null until initImageCacheWithoutFragments is called.
 */
package io.talk.beta.talkiomobile.utils.images;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base of the image loaders: holds the resources, the optional ImageCache and a two-thread
 * executor for their background tasks. Subclasses produce the bitmap in processBitmap.
 */
public abstract class ImageWorker {
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            // The factory owns one counter, so threads are numbered 1, 2 and onward for the pool's
            // whole life.
            return new Thread(r, "ImageWorker #" + mCount.getAndIncrement());
        }
    };
    protected static final Executor DUAL_THREAD_EXECUTOR = Executors.newFixedThreadPool(2, sThreadFactory);

    protected Resources mResources;
    protected ImageCache mImageCache;

    protected ImageWorker(Context context) {
        mResources = context.getResources();
    }

    /**
     * Sets up the memory and disk cache directly, without a retained fragment.
     */
    public void initImageCacheWithoutFragments(ImageCache.ImageCacheParams cacheParams) {
        // A second call replaces the cache: the old memory entries go with the old object, while
        // files in the same directory stay readable by the new one.
        mImageCache = new ImageCache(cacheParams);
    }

    public void clearCache() {
        if (mImageCache != null) {
            mImageCache.clearCache();
        }
    }

    /**
     * Produces the bitmap for data (e.g. a URL); runs on a background thread.
     */
    protected abstract Bitmap processBitmap(Object data);
}
