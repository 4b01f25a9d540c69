/*
 * Turns a URL into a bitmap no bigger than the view needs. The whole HTTP body is read into
 * memory, decoded once for its dimensions only, then decoded again with a power-of-two sample
 * size. Any failure yields null.
 */
package io.talk.beta.talkiomobile.utils.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import io.talk.beta.talkiomobile.utils.IOUtils;
import io.talk.beta.talkiomobile.utils.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an image URL over HttpURLConnection and decodes it subsampled to about the requested
 * size.
 */
public class ImageFetcher extends ImageWorker {
    private static final String TAG = LogUtils.makeLogTag(ImageFetcher.class);

    protected int mImageWidth;
    protected int mImageHeight;

    public ImageFetcher(Context context, int imageWidth, int imageHeight) {
        super(context);
        mImageWidth = imageWidth;
        mImageHeight = imageHeight;
    }

    @Override
    protected Bitmap processBitmap(Object data) {
        // A null data becomes the text "null", which is not a URL, so download logs the error and
        // returns null.
        byte[] bytes = download(String.valueOf(data));
        if (bytes == null) {
            return null;
        }
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This pass fills outWidth and outHeight without allocating pixels. For bytes that are not
        // an image both stay -1, the sample size stays 1 and the second decode returns null.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        options.inSampleSize = calculateInSampleSize(options, mImageWidth, mImageHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    /**
     * The largest power of two that keeps both sides at or above the requested size.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (reqWidth > 0 && reqHeight > 0) {
            // For a 2000×1500 source and a 400×300 request, the size doubles to 2 (1000×750) and
            // then to 4 (500×375). It stops at 8 because 2000/8 = 250 < 400. A zero or negative
            // request keeps 1, full size.
            while (options.outWidth / (inSampleSize * 2) >= reqWidth
                    && options.outHeight / (inSampleSize * 2) >= reqHeight) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    private static byte[] download(String urlString) {
        HttpURLConnection urlConnection = null;
        InputStream in = null;
        try {
            urlConnection = (HttpURLConnection) new URL(urlString).openConnection();
            // Any status other than 200 returns null without reading the body.
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            in = urlConnection.getInputStream();
            // The whole body is buffered because processBitmap decodes it twice.
            return IOUtils.toByteArray(in);
        } catch (IOException e) {
            LogUtils.LOGE(TAG, "Error in download - " + e);
            return null;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {}
        }
    }
}
