/*
 * Keeps decoded bitmaps at two levels: an in-memory LRU bounded in kilobytes, and one compressed
 * file per key in the directory from ImageCacheParams. Reads check memory, then disk under a lock,
 * and copy a disk hit into memory. Writes always go to memory, and go to disk only when no file
 * exists for the key yet. Both disk paths hold the same lock.
 */
package io.talk.beta.talkiomobile.utils.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;

import io.talk.beta.talkiomobile.utils.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Bitmaps kept in a memory LRU cache and as compressed files in a disk cache directory, one file
 * per key (named by the key's MD5).
 */
public class ImageCache {
    private static final String TAG = LogUtils.makeLogTag(ImageCache.class);
    private static final String DEFAULT_CACHE_DIR = "images";
    private static final int DEFAULT_MEM_CACHE_SIZE_KB = 1024 * 2;
    private static final int DEFAULT_COMPRESS_QUALITY = 70;

    private final ImageCacheParams mCacheParams;
    private final LruCache<String, Bitmap> mMemoryCache;
    private final Object mDiskCacheLock = new Object();

    /**
     * ImageCache reads memCacheSizeKb only when it is built; it reads the directory, format and
     * quality on every disk write or clear.
     */
    public static class ImageCacheParams {
        public int memCacheSizeKb = DEFAULT_MEM_CACHE_SIZE_KB;
        public File diskCacheDir;
        public Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
        public int compressQuality = DEFAULT_COMPRESS_QUALITY;

        public ImageCacheParams(Context context) {
            this(context, DEFAULT_CACHE_DIR);
        }

        public ImageCacheParams(Context context, String cacheDir) {
            // The directory is a subfolder of the app's cache directory; it is created on the
            // first disk write, not here.
            diskCacheDir = new File(context.getCacheDir(), cacheDir);
        }
    }

    public ImageCache(ImageCacheParams cacheParams) {
        mCacheParams = cacheParams;
        // The limit and each entry's size are both in kilobytes, so the default 2048 holds about 2
        // MB of pixel data.
        mMemoryCache = new LruCache<String, Bitmap>(cacheParams.memCacheSizeKb) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // At least 1, so tiny bitmaps still count: a 100×100 ARGB_8888 bitmap has 400 row
                // bytes, 400 × 100 / 1024 = 39 KB.
                return Math.max(1, bitmap.getRowBytes() * bitmap.getHeight() / 1024);
            }
        };
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    /**
     * Reads from disk, so it must not run on the main thread.
     */
    public Bitmap getBitmapFromDiskCache(String key) {
        Bitmap bitmap = mMemoryCache.get(key);
        if (bitmap != null) {
            return bitmap;
        }
        // The file is decoded while the lock is held, so it is never read while addBitmapToCache
        // is writing it. A missing or undecodable file leaves bitmap null.
        synchronized (mDiskCacheLock) {
            File file = getCacheFile(key);
            if (file.exists()) {
                bitmap = BitmapFactory.decodeFile(file.getPath());
            }
        }
        if (bitmap != null) {
            mMemoryCache.put(key, bitmap);
        }
        return bitmap;
    }

    public void addBitmapToCache(String key, Bitmap bitmap) {
        if (key == null || bitmap == null) {
            return;
        }
        // Memory always takes the new bitmap, replacing any older one for the key, even when the
        // disk step below returns early.
        mMemoryCache.put(key, bitmap);
        synchronized (mDiskCacheLock) {
            File file = getCacheFile(key);
            // An existing file is never overwritten, so the disk keeps the first bitmap stored
            // under a key; if the directory cannot be created, only the memory copy is kept.
            if (file.exists() || (!mCacheParams.diskCacheDir.isDirectory() && !mCacheParams.diskCacheDir.mkdirs())) {
                return;
            }
            OutputStream out = null;
            try {
                out = new FileOutputStream(file);
                bitmap.compress(mCacheParams.compressFormat, mCacheParams.compressQuality, out);
            } catch (IOException e) {
                LogUtils.LOGE(TAG, "addBitmapToCache - " + e);
                // The file is removed, because an existing file would block every later write for
                // this key.
                file.delete();
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {}
            }
        }
    }

    public void clearCache() {
        // Only files directly in the directory are deleted and the directory stays; listFiles
        // gives null while it does not exist.
        mMemoryCache.evictAll();
        synchronized (mDiskCacheLock) {
            File[] files = mCacheParams.diskCacheDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
        }
    }

    private File getCacheFile(String key) {
        return new File(mCacheParams.diskCacheDir, hashKeyForDisk(key));
    }

    private static String hashKeyForDisk(String key) {
        try {
            // getBytes uses the platform default charset. Masking with 0xff turns a byte of -1
            // into ff instead of ffffffff, so 16 digest bytes give 32 hex characters.
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return String.valueOf(key.hashCode());
        }
    }
}
