/*
 * Supplies a scaled gallery bitmap for one avatar, loaded through AQuery either from its memory
 * cache at once or by an asynchronous download into a private ImageView. Each bitmap that arrives
 * replaces and recycles the previous one, is scaled by GalleryImage.getScaledBitmap, and triggers
 * a sticky refresh event. Until one arrives, getScaledBitmap hands out a scaled default avatar, so
 * callers get a bitmap at once and should ask again after the event.
 */
package io.talk.beta.talkiomobile.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;

import de.greenrobot.event.EventBus;

import io.talk.beta.talkiomobile.R;
import io.talk.beta.talkiomobile.api.TalkIoHttpUtils;
import io.talk.beta.talkiomobile.events.Events;

public class AsyncBitmapForGallery {

    /**
     * Null until a bitmap is set or after recycleBitmap; getScaledBitmap then fills it with the
     * default avatar.
     */
    private Bitmap mBitmap;
    private final String mAvatarName;
    private final Context mContext;
    private final int mTargetWidth;
    private final AQuery mAQ;
    private final ImageView mImageView;
    private boolean mWithMask;

    public AsyncBitmapForGallery(Context context, ImageView container, String name,
                                 int index, int targetWidth, boolean withMask) {
        mContext = context;
        mAvatarName = TalkIoHttpUtils.selectAvatarWithRightSize(name, mContext);
        mWithMask = withMask;
        mTargetWidth = targetWidth;
        mImageView = new ImageView(context);
        mAQ = new AQuery(context);
        String sanitizedUrl = TalkIoHttpUtils.getSanitizedUrl(mAvatarName);
        Bitmap cachedImage = mAQ.getCachedImage(sanitizedUrl);
        if (cachedImage != null) {
            setDownloadedBitmap(cachedImage);
        } else {
            mAQ.id(mImageView).image(sanitizedUrl, true, true, 0, 0, new BitmapAjaxCallback() {
                @Override
                public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                    setDownloadedBitmap(bm);
                }
            });
        }
    }

    private void setDownloadedBitmap(Bitmap bitmap) {
        // A failed download delivers no bitmap; keep the current one.
        if (bitmap == null) {
            return;
        }
        // Recycling first means any bitmap handed out earlier must not be drawn after a new one
        // arrives.
        recycleBitmap();
        mBitmap = GalleryImage.getScaledBitmap(bitmap, mTargetWidth, mWithMask);
        // Sticky, so a subscriber that registers after the download finishes still receives the
        // refresh.
        EventBus.getDefault().postSticky(new Events.RefreshVerticalGalleryStickyUiEvent());
    }

    public Bitmap getScaledBitmap(boolean withMask) {
        // A changed flag starts a fresh load, but an existing bitmap scaled for the old mode is
        // still returned until the callback replaces it.
        if (withMask != mWithMask) {
            mWithMask = withMask;
            mAQ.id(mImageView).image(mAvatarName, true, true, 0, 0, new BitmapAjaxCallback() {
                @Override
                public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                    setDownloadedBitmap(bm);
                }
            });
        }
        // The default avatar is kept in mBitmap, so the next arriving bitmap recycles it like any
        // other.
        if (mBitmap == null) {
            mBitmap = GalleryImage.getScaledBitmap(
                    ((BitmapDrawable)mContext.getResources().getDrawable(R.drawable.default_avatar)).getBitmap(),
                    mTargetWidth,
                    withMask);
        }
        return mBitmap;
    }

    public ImageView getImageView() {
        return mImageView;
    }

    public void recycleBitmap() {
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }
}
