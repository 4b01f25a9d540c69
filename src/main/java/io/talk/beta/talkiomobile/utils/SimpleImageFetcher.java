/*
 * Sets up an ImageFetcher for use without fragments. Each constructor passes the target image size
 * to the parent and builds cache parameters for the context, optionally with a cache directory. It
 * then overrides only the compression format and initialises the cache at once, so the cache
 * exists before the constructor returns.
 */
package io.talk.beta.talkiomobile.utils;

import android.content.Context;
import android.graphics.Bitmap;

import io.talk.beta.talkiomobile.utils.images.ImageCache;
import io.talk.beta.talkiomobile.utils.images.ImageFetcher;

/**
 * Simple image fetcher, that sets up the image cache of an {@link ImageFetcher} without fragments.
 */
public class SimpleImageFetcher extends ImageFetcher {

    public SimpleImageFetcher(Context context, int imageWidth, int imageHeight, Bitmap.CompressFormat compressFormat) {
        super(context, imageWidth, imageHeight);
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(context);
        // Every other cache parameter keeps the value ImageCacheParams gives it.
        cacheParams.compressFormat = compressFormat;
        initImageCacheWithoutFragments(cacheParams);
    }

    public SimpleImageFetcher(Context context, int imageWidth, int imageHeight, Bitmap.CompressFormat compressFormat, String cacheDir) {
        super(context, imageWidth, imageHeight);
        // Same setup as the first constructor, except the cache parameters also receive cacheDir.
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(context, cacheDir);
        cacheParams.compressFormat = compressFormat;
        initImageCacheWithoutFragments(cacheParams);
    }
}
