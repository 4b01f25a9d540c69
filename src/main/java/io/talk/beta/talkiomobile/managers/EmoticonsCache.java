/*
 * Downloads status emoticon images and turns each into a two-state drawable keyed by emoticon id.
 * fillEmoticons reads the emoticon list and the user's sex from a SessionManager, records one URL
 * per id, puts a shared placeholder selector in mSelectors and starts one BitmapWorkerTask per
 * URL. Each task waits while work is paused, tries the inherited disk cache, otherwise downloads
 * and resizes through processBitmap, caches the result and builds a selector whose unselected
 * state is a half-opacity copy. onPostExecute swaps the finished selector into mSelectors, so
 * getStateListForImage returns the placeholder until then.
 */
package io.talk.beta.talkiomobile.managers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.util.SparseArray;

import io.talk.beta.talkiomobile.R;
import io.talk.beta.talkiomobile.api.TalkIoHttpUtils;
import io.talk.beta.talkiomobile.model.api.StatusEmoticonGson;
import io.talk.beta.talkiomobile.utils.ImageUtils;
import io.talk.beta.talkiomobile.utils.LogUtils;
import io.talk.beta.talkiomobile.utils.UIUtils;
import io.talk.beta.talkiomobile.utils.images.ImageCache;
import io.talk.beta.talkiomobile.utils.images.ImageWorker;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class EmoticonsCache extends ImageWorker {
    private static final String TAG = LogUtils.makeLogTag(EmoticonsCache.class);
    /**
     * Upper bound on a downloaded emoticon's size: 70 * 1024 = 71680 bytes; downloadBitmapToMemory
     * gives up on larger bodies.
     */
    private static final int MAX_THUMBNAIL_BYTES = 70 * 1024;
    public static final int IO_BUFFER_SIZE_BYTES = 4 * 1024;
    public static final int DEFAULT_EMOTICONS_COUNT = 9;

    /**
     * Checked by every worker task before it starts; while true, tasks block on mPauseWorkLock
     * until it is cleared or they are cancelled.
     */
    protected boolean mPauseWork = false;
    /**
     * Placeholder shared by every id until its own image arrives; built once from the bundled
     * emoticon_1 resources.
     */
    private final StateListDrawable defaultEmoticonSelector;
    /**
     * Emoticon id to sanitized image URL; startDownload walks this whole map.
     */
    private SparseArray<String> emoticonsUrls;
    /**
     * Emoticon id to the selector handed out by getStateListForImage; its size is what size()
     * reports.
     */
    private SparseArray<StateListDrawable> mSelectors;
    private Context mContext;
    private final Object mPauseWorkLock = new Object();

    public EmoticonsCache(Context context)
    {
        super(context);
        emoticonsUrls = new SparseArray<String>(DEFAULT_EMOTICONS_COUNT);
        mSelectors = new SparseArray<StateListDrawable>(DEFAULT_EMOTICONS_COUNT);
        mContext = context;
        final Drawable labeledDrawable = mResources.getDrawable(R.drawable.emoticon_1_active);
        final Drawable unlabeledDrawable = mResources.getDrawable(R.drawable.emoticon_1);

        defaultEmoticonSelector = new StateListDrawable();
        // The selected state has to be added before the empty state set, because StateListDrawable
        // uses the first matching entry and an empty set matches every state.
        defaultEmoticonSelector.addState(new int[]{android.R.attr.state_selected}, labeledDrawable);
        defaultEmoticonSelector.addState(new int[]{}, unlabeledDrawable);
        ImageCache.ImageCacheParams params =
                new ImageCache.ImageCacheParams(mContext);
        // PNG is lossless and keeps the alpha channel, so cached emoticons keep their
        // transparency.
        params.compressFormat = Bitmap.CompressFormat.PNG;

        initImageCacheWithoutFragments(params);
    }

    /**
     * Empties the inherited image cache and both maps, so getStateListForImage returns null for
     * every id until fillEmoticons runs again.
     */
    public void clear() {
        clearCache();
        emoticonsUrls.clear();
        mSelectors.clear();

    }

    public int size() {
        return mSelectors.size();
    }

    /**
     * Returns a new ARGB_8888 copy whose alpha is scaled by opacity / 255, leaving the input
     * bitmap as it is. DST_IN keeps the destination pixels multiplied by the source alpha, so
     * opacity 128 turns an opaque pixel (alpha 255) into alpha 128, about half transparent. Only
     * the low 8 bits of opacity are used.
     */
    public static Bitmap adjustOpacity(Bitmap bitmap, int opacity)
    {
        Bitmap mutableBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(mutableBitmap);
        int colour = (opacity & 0xFF) << 24;
        canvas.drawColor(colour, PorterDuff.Mode.DST_IN);
        return mutableBitmap;
    }

    /**
     * Does nothing when the session manager or its user data is null. The user's sex value indexes
     * each emoticon's genres array to pick the image file. startDownload then launches a task for
     * every id in emoticonsUrls, not only those added by this call.
     */
    public void fillEmoticons(SessionManager sessionManager)
    {
        if (sessionManager != null && sessionManager.getUserData() != null) {
            List<StatusEmoticonGson> statusEmoticons = sessionManager.getStatusEmoticons();

            int userSex = sessionManager.getUserData().sex;
            for (StatusEmoticonGson dto : statusEmoticons) {
                // The default selector is shown until the emoticon has been downloaded
                mSelectors.put(dto.id, defaultEmoticonSelector);
                emoticonsUrls.put(dto.id, TalkIoHttpUtils.getSanitizedUrl(dto.genres[userSex].filename));
            }
            startDownload();
        }
    }

    /**
     * Returns null for an id never filled, the placeholder while the download is pending or after
     * it failed, and the downloaded selector once its task has finished.
     */
    public StateListDrawable getStateListForImage(int id) {
        StateListDrawable selector = mSelectors.get(id);
        if(selector == null) return null;
        return selector;
    }

    /**
     * Entry point for the inherited ImageWorker; the request object is turned into its string form
     * and treated as a URL.
     */
    @Override
    protected Bitmap processBitmap(Object data) {
        return processBitmap(String.valueOf(data));
    }

    /**
     * Returns null when the download fails or is too large, or when the bytes do not decode.
     * Otherwise the bitmap is scaled to a square of the device's emoticon resolution; when a
     * resize happens the unscaled original is recycled, so only the returned bitmap may be used.
     */
    private Bitmap processBitmap(String data) {
        byte[] imageData = downloadBitmapToMemory(data, MAX_THUMBNAIL_BYTES);
        if (imageData != null) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
            if (bitmap == null) return null;
            int emoticonResolution = ImageUtils.getEmoticonResolution(mContext);
            if (bitmap.getWidth() != emoticonResolution || bitmap.getHeight() != emoticonResolution) {
                Bitmap temp = ImageUtils.getResizedBitmap(bitmap, emoticonResolution, emoticonResolution);
                bitmap.recycle();
                return temp;
            } else {
                return bitmap;
            }
        } else {
            return null;
        }
    }


    /**
     * Loads one emoticon off the main thread and reports back for the id given at construction;
     * the URL arrives as the single execute argument.
     */
    private class BitmapWorkerTask extends AsyncTask<String, Void, StateListDrawable> {
        private String mUrl;
        private int mEmoticonId;

        public BitmapWorkerTask(int emoticonId)
        {
            mEmoticonId = emoticonId;
        }

        @Override
        protected StateListDrawable doInBackground(String... params) {
            LogUtils.LOGV(TAG, "doInBackground - starting work");
            mUrl = params[0];
            Bitmap bitmap = null;

            // Wait here if work is paused and the task is not cancelled
            synchronized (mPauseWorkLock) {
                // A loop rather than a single wait, so any wake-up re-checks both conditions;
                // onCancelled calls notifyAll so a cancelled task does not stay blocked here.
                while (mPauseWork && !isCancelled()) {
                    try {
                        mPauseWorkLock.wait();
                    } catch (InterruptedException e) {}
                }
            }

            // If the image cache is available and this task has not been cancelled,
            // try and fetch the bitmap from the disk cache
            if (mImageCache != null && !isCancelled()) {
                // The disk cache is keyed by the URL string, the same key used when adding the
                // bitmap below.
                bitmap = mImageCache.getBitmapFromDiskCache(mUrl);
            }

            // If the bitmap was not found in the cache and this task has not been cancelled,
            // download and process it
            if (bitmap == null && !isCancelled()) {
                bitmap = processBitmap(mUrl);
            }

            // If the bitmap was processed and the image cache is available, then add the processed
            // bitmap to the cache for future use. Note we don't check if the task was cancelled
            // here, if it was, and the thread is still running, we may as well add the processed
            // bitmap to our cache as it might be used again in the future
            StateListDrawable stateListDrawable = null;
            if (bitmap != null) {
                if (mImageCache != null) {
                    mImageCache.addBitmapToCache(mUrl, bitmap);
                }
                // The full-opacity image becomes the selected state and a copy at 128 of 255 alpha
                // the default state, matching the placeholder's layout.
                Drawable labeledDrawable = new BitmapDrawable(mResources, bitmap);
                Bitmap altImage = adjustOpacity(bitmap, 128);
                Drawable unlabeledDrawable = new BitmapDrawable(mResources, altImage);

                stateListDrawable = new StateListDrawable();
                stateListDrawable.addState(new int[]{android.R.attr.state_selected}, labeledDrawable);
                stateListDrawable.addState(new int[] {}, unlabeledDrawable);
                LogUtils.LOGV(TAG, "doInBackground - finished work");
            }

            // Null here means no image could be loaded; onPostExecute then leaves the placeholder
            // in place.
            return stateListDrawable;
        }

        /**
         * Runs on the main thread as AsyncTask's result callback; a cancelled or failed task
         * leaves the existing entry for its id unchanged.
         */
        @Override
        protected void onPostExecute(StateListDrawable drawable) {
            // if cancel was called on this task then we're done
            if (isCancelled()) {
                drawable = null;
            }
            if(drawable != null) {
                mSelectors.put(mEmoticonId, drawable);
            }
        }

        /**
         * Wakes every task waiting on mPauseWorkLock so this one can leave the pause loop; the
         * others re-check and keep waiting if work is still paused.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            synchronized (mPauseWorkLock) {
                mPauseWorkLock.notifyAll();
            }
        }

    }

    /**
     * Starts one task per URL entry. The NewApi lint warning is suppressed because
     * executeOnExecutor needs API 11 and is only reached behind the hasHoneycomb check; older
     * versions use plain execute.
     */
    @SuppressLint("NewApi")
    private void startDownload() {
        for(int index = 0; index < emoticonsUrls.size(); index++)
        {
            int emoticonId = emoticonsUrls.keyAt(index);
            String url = emoticonsUrls.get(emoticonId);

            BitmapWorkerTask task = new BitmapWorkerTask(emoticonId);
            if (UIUtils.hasHoneycomb()) {
                task.executeOnExecutor(DUAL_THREAD_EXECUTOR, url);
            } else {
                task.execute(url);
            }
        }
    }

    /*
     B I T M A P   M E T H O D S   B E L O W
    */




    public static void disableConnectionReuseIfNecessary() {
        // HTTP connection reuse which was buggy pre-froyo
        if (hasHttpConnectionBug()) {
            // Sets a process-wide system property, so it affects every HttpURLConnection opened
            // afterwards, not just emoticon downloads.
            System.setProperty("http.keepAlive", "false");
        }
    }

    /**
     * True only on platform versions before Froyo.
     */
    public static boolean hasHttpConnectionBug() {
        return !UIUtils.hasFroyo();
    }

    /**
     * Returns the full response body, or null when the status is not 200, the body exceeds
     * maxBytes or an IOException occurs; the finally block releases the connection and streams in
     * every case.
     */
    public static byte[] downloadBitmapToMemory(String urlString, int maxBytes)
    {
        LogUtils.LOGD(TAG, "downloadBitmapToMemory - downloading - " + urlString);
        disableConnectionReuseIfNecessary();
        HttpURLConnection urlConnection = null;
        ByteArrayOutputStream out = null;
        InputStream in = null;

        try {
            final URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            // getResponseCode performs the request; any status other than 200 is treated as no
            // image.
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            in = new BufferedInputStream(urlConnection.getInputStream(), IO_BUFFER_SIZE_BYTES);
            out = new ByteArrayOutputStream(IO_BUFFER_SIZE_BYTES);

            // Reads in 128-byte chunks and keeps a running total, so the size limit is checked
            // before each chunk is kept.
            byte[] buffer = new byte[128];
            int indexWrotePosition = 0;
            while (true) {
                int bytesRead = in.read(buffer);
                if (bytesRead == -1) {
                    break;
                }

                indexWrotePosition += bytesRead;
                // With maxBytes 71680, a 71700-byte body is abandoned on the chunk that lifts the
                // total past 71680, while a body of exactly 71680 bytes is accepted.
                if (indexWrotePosition > maxBytes) {
                    return null;
                }

                out.write(buffer, 0, bytesRead);
            }

            return out.toByteArray();
        } catch (final IOException e) {
            LogUtils.LOGE(TAG, "Error in downloadBitmapToMemory - " + e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (final IOException e) {}
        }
       return null;
    }
}
