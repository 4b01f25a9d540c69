// Stand-in for the crop-image helper: takes a camera (request 1) or gallery (request 3) result, scales and centre-crops it
// to the asked size, writes it as a PNG into the app's files dir and hands the path to the listener, synchronously.
package com.droid4you.util.cropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CropUtils {

    private static final String TAG = "CropUtils";
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_GALLERY = 3;

    /** The file the camera writes to; set by the caller before starting the capture. */
    public static Uri mImageCaptureUri;

    public interface CropResultListener {
        void onCropResult(String path);
    }

    public static void handleCropResult(Activity activity, int requestCode, Intent data, int width, int height,
            String name, CropResultListener listener) {
        Uri source;
        if (requestCode == REQUEST_CAMERA) {
            source = mImageCaptureUri;
        } else if (requestCode == REQUEST_GALLERY) {
            source = data == null ? null : data.getData();
        } else {
            return;
        }
        if (source == null) {
            Log.w(TAG, "no image for request " + requestCode);
            return;
        }
        try {
            Bitmap bitmap = decode(activity, source, width, height);
            if (bitmap == null) {
                Log.w(TAG, "cannot decode " + source);
                return;
            }
            Bitmap cropped = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            float scale = Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            matrix.postTranslate((width - bitmap.getWidth() * scale) / 2f, (height - bitmap.getHeight() * scale) / 2f);
            new Canvas(cropped).drawBitmap(bitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
            File out = new File(activity.getFilesDir(), name != null ? name : "image_" + System.currentTimeMillis() + ".png");
            FileOutputStream os = new FileOutputStream(out);
            try {
                cropped.compress(Bitmap.CompressFormat.PNG, 100, os);
            } finally {
                os.close();
            }
            listener.onCropResult(out.getAbsolutePath());
        } catch (IOException e) {
            Log.w(TAG, "crop failed for " + source, e);
        }
    }

    // Decodes with a power-of-two sample size that keeps the image at least width x height.
    private static Bitmap decode(Activity activity, Uri uri, int width, int height) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream in = open(activity, uri);
        try {
            BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
        int sample = 1;
        while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        in = open(activity, uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    private static InputStream open(Activity activity, Uri uri) throws IOException {
        if ("file".equals(uri.getScheme()) || uri.getScheme() == null) {
            return new FileInputStream(uri.getPath());
        }
        InputStream in = activity.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("no stream for " + uri);
        }
        return in;
    }
}
