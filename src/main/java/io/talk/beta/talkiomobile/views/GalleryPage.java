/*
 * Draws a vertically scrolling gallery of user avatars into a private bitmap. One picture stays
 * uncovered in a clear band between two dark translucent curtains, with the centered user's age,
 * sex icon and nickname drawn above it and their status drawn below. setBitmapSource or
 * dataChanged runs prepareGallery, which lays out a pool of GalleryImage slots one picture height
 * apart and builds the curtains. refreshView then repaints the whole bitmap from the adapter and
 * posts an invalidate, so onDraw keeps firing. A gesture passed to updateGalleryWithGesture arms
 * an animation that each onDraw advances by a fixed step, until finalizeAnimation shifts the
 * center index and notifies the listener.
 */
package io.talk.beta.talkiomobile.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;

import io.talk.beta.talkiomobile.Constants;
import io.talk.beta.talkiomobile.R;
import io.talk.beta.talkiomobile.adapters.AllUsersGridAdapter;
import io.talk.beta.talkiomobile.api.TalkIoHttpUtils;
import io.talk.beta.talkiomobile.model.api.UserOnGridGson;
import io.talk.beta.talkiomobile.utils.FontCache;
import io.talk.beta.talkiomobile.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class GalleryPage extends ImageView {
    /**
     * LruCache counts entries here because sizeOf is not overridden, so at most six decoded
     * avatars are held at once.
     */
    public static final int MAX_SIZE_OF_BITMAP_CACHE = 6;
    /**
     * Screen-height thresholds for getDivider; both comparisons are inclusive.
     */
    private static final int SCREEN_HEIGHT_800 = 800;
    private static final int SCREEN_HEIGHT_320 = 320;
    /**
     * Step in density-independent pixels; the constructor converts it to real pixels.
     */
    private static final int ANIMATION_STEP_BASE = 60;
    public static String TAG = LogUtils.makeLogTag(GalleryPage.class);
    int framesPerSecond = 30;
    long animationDuration = 10000; 
    long startTime;
    Matrix matrix = new Matrix();
    float easing = 0.05f; 
    AccelerateDecelerateInterpolator decel = new AccelerateDecelerateInterpolator();
    /**
     * Holds GalleryGestureListener.GESTURE_NEXT or GESTURE_PREVIOUS; any other value makes
     * allowForAnimation return false, so no animation starts.
     */
    private int mAnimationType;
    private int mPictureHeight;
    private int mPictureWidth;
    /**
     * Pixels each slot moves per frame, e.g. 60 * 1.5 density = 90.
     */
    private final int mAnimationStep;
    /**
     * Distance still to travel; it starts at one picture height and drops by mAnimationStep each
     * frame.
     */
    private int mAnimationRange;
    /**
     * Y of the centered picture's top edge, which is also the bottom of the top curtain.
     */
    private int mDefaultPosY;
    private Context mContext;
    /**
     * Shared with every GalleryImage created in prepareGallery, which look up and store their
     * avatars here.
     */
    private LruCache<Integer, AsyncBitmapForGallery> mBitmapsById = new LruCache<Integer, AsyncBitmapForGallery>(MAX_SIZE_OF_BITMAP_CACHE) {
        @Override
        protected void entryRemoved(boolean evicted, Integer key, AsyncBitmapForGallery oldValue, AsyncBitmapForGallery newValue) {
            super.entryRemoved(evicted, key, oldValue, newValue);
            // LruCache calls entryRemoved on eviction, on remove, on replacement by put, and from
            // evictAll, so an avatar's bitmap is recycled whenever it leaves the cache.
            oldValue.recycleBitmap();
        }
    };
    /**
     * Every frame is composed here through mCanvas and then copied to the screen in onDraw.
     */
    private Bitmap mDataBitmap;
    private AllUsersGridAdapter mZoomAdapter;
    /**
     * Slots in top-to-bottom order; each slot's Y and adapter index are rewritten on every layout
     * rather than recreated.
     */
    private ArrayList<GalleryImage> mGalleryImagesPool = new ArrayList<GalleryImage>();
    private Canvas mCanvas = new Canvas();
    /**
     * Adapter position of the user shown in the clear band.
     */
    private int mCenterBitmapIndex = 0;
    /**
     * Both curtains stay null until prepareGallery runs; refreshView draws only black until then.
     */
    private Rect mTopRectCurtain;
    private Rect mBottomRectCurtain;
    /**
     * Makes setBitmapSource build the gallery only once; later data changes go through
     * dataChanged.
     */
    private boolean mFirstDrawing = true;
    private Handler mAnimationHandler;
    private boolean mDuringAnimation = false;
    /**
     * Checked by onDraw; while true, each frame advances the animation by one step.
     */
    private boolean mPlayAnimation;
    private Paint mPaint = new Paint();
    private float mScreenDivider = 4.f;
    private Paint mStatusBackgroundPaint;
    private NinePatchDrawable mStatusBackground;
    private Paint mStatusTextPaint;
    private Bitmap mUserEmoticon = null;
    /**
     * URL of the last requested emoticon, so a download starts only when the centered user's
     * emoticon changes.
     */
    private String mUserEmoticonUrl = null;
    private final AQuery mAQuery = new AQuery(this);
    /**
     * Glyph outlines keyed by the hash of their string, reused on later frames instead of being
     * rebuilt.
     */
    private HashMap<Integer, Path> mTextPaths = new HashMap<Integer, Path>();
    /**
     * Status layouts keyed by the hash of the status text.
     */
    private HashMap<Integer, StaticLayout> mTextLayouts = new HashMap<Integer, StaticLayout>();
    //status style settings
    private Paint mUserProfileBgColor;
    private TextPaint mTextPaint;
    private TextPaint mUserDataPaint;
    private int mStatusEmoticonSize;
    private int mPaddingTopStatusBox;
    private int mPaddingBottomStatusBox;
    private int mPaddingLeftStatusBox;
    private int mPaddingRightStatusBox;
    private int mMarginStatusBox;
    private int mMarginTopStatusBox;
    private int mEmoticonPaddingTop;
    private StaticLayout mStatusTextLayout, mTextLayoutTemp;
    private int mUserZoomDataSexIcoMargin;
    private int mUserProfileDataExtraMargin;
    private Bitmap mStatusEmoticonWait;
    private Bitmap mFemaleIco;
    private Bitmap mMaleIco;
    private Bitmap mTempIco;
    private int mUserNicknameMarginLeft;
    private int mUserDataHeight;
    private int mUserDataMarginRight;
    private Paint mStatusPaint;
    private Rect mNameBounds;
    private Rect mStatusBound;
    private UserOnGridGson mCenterUser;
    private OnGalleryImageChangedEvent mOnGalleryImageChangedEvent;
    /**
     * Constructor. construct viewer.
     * 
     * @param context
     * @param bitmapWidth
     * @param bitmapHeight
     */
    public GalleryPage(Context context, int bitmapWidth, int bitmapHeight) {
        super(context);
        mContext = context;
        // Must run before the lines that read mDataBitmap. It relies on the mPaint and mCanvas
        // field initializers, which run before this constructor body.
        mDataBitmap = prepareViewBitmap(bitmapWidth, bitmapHeight);
        // Converts the dp step to pixels, e.g. 60 * 2.0 density = 120 px per frame.
        mAnimationStep = (int) (ANIMATION_STEP_BASE * context.getResources().getDisplayMetrics().density);
        // The picture fills the bitmap's width, and its height is that width scaled by
        // PROFILE_PHOTO_FACTOR.
        mPictureHeight = (int) (mDataBitmap.getWidth() * Constants.PROFILE_PHOTO_FACTOR);
        mPictureWidth = mDataBitmap.getWidth();
        mScreenDivider = getDivider(mContext);
        LogUtils.LOGD(TAG, "divider:" + mScreenDivider + " height:" + mPictureHeight);
        // The band's top sits a fraction of a picture height down, e.g. 600 / 4 = 150 px.
        mDefaultPosY = (int) (mPictureHeight / mScreenDivider);
        mStatusBackgroundPaint = new Paint();
        mStatusBackgroundPaint.setColor(Color.BLUE);
        mStatusBackground = (NinePatchDrawable) context.getResources().getDrawable(R.drawable.user_zoom_status_background);
        mStatusTextPaint = new Paint();
        mStatusTextPaint.setColor(context.getResources().getColor(R.color.zoom_user_description_text));
        mUserProfileBgColor = new Paint();
        mUserProfileBgColor.setColor(context.getResources().getColor(R.color.blackish));
        mTextPaint = new TextPaint();
        mTextPaint.setColor(context.getResources().getColor(R.color.zoom_user_description_text));
        mTextPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.zoom_status_text_size));
        Typeface tf = FontCache.get("Roboto-Regular.ttf", context);
        mTextPaint.setTypeface(tf);
        mTextPaint.setAntiAlias(true);
        // The copy inherits the Roboto typeface and anti-aliasing; only color and size are changed
        // afterwards.
        mUserDataPaint = new TextPaint(mTextPaint);
        mUserDataPaint.setColor(Color.WHITE);
        mUserDataPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.user_profile_data_text_size));
        mStatusEmoticonSize = getResources().getDimensionPixelSize(R.dimen.zoom_status_emoticon_size);
        mPaddingTopStatusBox = getResources().getDimensionPixelSize(R.dimen.status_zoom_padding_top);
        mPaddingBottomStatusBox = getResources().getDimensionPixelSize(R.dimen.status_zoom_padding_bottom);
        mPaddingLeftStatusBox = getResources().getDimensionPixelSize(R.dimen.status_zoom_padding_left);
        mPaddingRightStatusBox = getResources().getDimensionPixelSize(R.dimen.status_zoom_padding_right);
        mMarginStatusBox = getResources().getDimensionPixelSize(R.dimen.user_zoom_status_margin);
        mMarginTopStatusBox = getResources().getDimensionPixelSize(R.dimen.user_zoom_status_margin_top);
        mEmoticonPaddingTop = getResources().getDimensionPixelSize(R.dimen.user_zoom_status_emoticon_padding_top);
        mUserZoomDataSexIcoMargin = getResources().getDimensionPixelSize(R.dimen.user_zoom_data_sex_ico_margin);
        mUserProfileDataExtraMargin = getResources().getDimensionPixelSize(R.dimen.user_profile_data_extra_margin);
        mStatusEmoticonWait = BitmapFactory.decodeResource(getResources(), R.drawable.emot0_placeholder);
        mFemaleIco = BitmapFactory.decodeResource(getResources(), R.drawable.ico_female_white);
        mMaleIco = BitmapFactory.decodeResource(getResources(), R.drawable.ico_male_white);
        mUserNicknameMarginLeft = getResources().getDimensionPixelSize(R.dimen.user_profile_data_nickname_margin_left);
        mUserDataHeight = getResources().getDimensionPixelSize(R.dimen.user_profile_data_box_height);
        mUserDataMarginRight = getResources().getDimensionPixelSize(R.dimen.user_profile_data_right_margin);
        mStatusPaint = new Paint();
        mStatusPaint.setAntiAlias(true);
        mStatusPaint.setFilterBitmap(true);
        mStatusPaint.setDither(true);
        mNameBounds = new Rect();
        mStatusBound = new Rect();
    }
    /**
     * @return Position of image on zoommed screen
     */
    public int getDefaultPosY() {
        return mDefaultPosY;
    }
    /**
     * Return picture height set in constructor calculated from bitmap hight.
     * 
     * @return
     */
    public int getPictureHeight() {
        return mPictureHeight;
    }

    public void setCenterBitmapIndex(int centerBitmapIndex) {
        mCenterBitmapIndex = centerBitmapIndex;
    }

    public int getCenterBitmapIndex() {
        return mCenterBitmapIndex;
    }

    /**
     * Retrun divier needed for image crop on device
     * 
     * @param context
     * @return
     */
    @SuppressLint("NewApi")
    public static float getDivider(Context context) {
        int measuredwidth, measuredheight;
        Point size = new Point();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Display.getSize exists from API 13; older devices fall back to the separate width and
        // height getters.
        if (Build.VERSION.SDK_INT >= 13) {
            windowManager.getDefaultDisplay().getSize(size);
            measuredwidth = size.x;
            measuredheight = size.y;
        } else {
            Display display = windowManager.getDefaultDisplay();
            measuredwidth = display.getWidth();
            measuredheight = display.getHeight();
        }
        // Default divider for heights between 320 and 800. For example, a 1280 px tall screen gets
        // 2.0, placing the band half a picture height from the top.
        float divider = 4.f;
        if (measuredheight <= SCREEN_HEIGHT_320) {
            divider = 5.5f;
        }
        if (measuredheight >= SCREEN_HEIGHT_800) {
            divider = 2.0f;
        }
        return divider;
    }

    @Override
    public void onDraw(Canvas onDrawCanvas) {
        // Each frame moves the slots one step before repainting, so animation speed is tied to the
        // redraw rate.
        if (mPlayAnimation) {
            animateImages();
        }
        // refreshView ends with postInvalidate, which schedules the next onDraw and keeps frames
        // coming.
        refreshView();
        onDrawCanvas.drawBitmap(mDataBitmap, 0, 0, mPaint);
    }

    /**
     * Set adapter with data. this method set source bitmap set in instance initialization.
     * 
     * @param galleryBitmapAdapter
     */
    public void setBitmapSource(AllUsersGridAdapter galleryBitmapAdapter) {
        mZoomAdapter = galleryBitmapAdapter;
        // An empty adapter defers the first layout to a later call that has items.
        if (mFirstDrawing && galleryBitmapAdapter.getCount() > 0) {
            prepareGallery();
            mFirstDrawing = false;
        }
    }

    /**
     * Update animation
     * 
     * @param gestureType
     */
    public void updateGalleryWithGesture(int gestureType) {
        mAnimationType = gestureType;
        // Ignores gestures while a swipe is running, with fewer than two users, or when the target
        // index would leave the adapter.
        if (!mDuringAnimation && mZoomAdapter.getCount() > 1 && allowForAnimation()) {
            mDuringAnimation = true;
            // A full picture height must be travelled for the neighbour to reach the band.
            mAnimationRange = mPictureHeight;
            // Places the pool so the incoming picture starts just outside the band on the side it
            // slides in from.
            preparePoolObjects();
            mPlayAnimation = true;
            mDuringAnimation = true;
            startTime = System.currentTimeMillis();
        }
    }

    public void setOnGalleryImageChangedEvent(OnGalleryImageChangedEvent listener) {
        mOnGalleryImageChangedEvent = listener;
    }

    public void unregisterListeners() {
        mOnGalleryImageChangedEvent = null;
    }

    public void releaseBitmaps() {
        if (mDataBitmap != null) {
            // Once this bitmap is recycled, refreshView returns without drawing.
            mDataBitmap.recycle();
        }
        releaseBitmap(mFemaleIco);
        releaseBitmap(mMaleIco);
        releaseBitmap(mStatusEmoticonWait);
        mTextLayouts.clear();
        mTextPaths.clear();
        releaseAsyncImages();
    }

    private void releaseBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            bitmap.recycle();
        }
    }

    public void releaseAsyncImages() {
        // LruCache.get looks up keys 0 to size-1 here, so only entries stored under those keys are
        // reached by this loop.
        for (int i = 0; i < mBitmapsById.size(); i++) {
            AsyncBitmapForGallery asyncBitmapForGallery = mBitmapsById.get(i);
            if (asyncBitmapForGallery != null) {
                asyncBitmapForGallery.recycleBitmap();
            }
        }
        // Removes every remaining entry, which runs entryRemoved on each.
        mBitmapsById.evictAll();
        // An empty pool makes the next prepareGallery create new GalleryImage slots.
        mGalleryImagesPool.clear();
    }

    /**
     * Call this metchod when data for adapter has changed
     */
    public void dataChanged() {
        // Clamps to the last valid position, e.g. index 7 with 5 users becomes 4. With 0 users,
        // min gives -1 and max raises it to 0.
        mCenterBitmapIndex = Math.max(0, Math.min(mCenterBitmapIndex, mZoomAdapter.getCount() - 1));
        releaseAsyncImages();
        prepareGallery();
        refreshView();
    }

    /**
     * Redraw view without animation
     */
    public void refreshView() {
        if (!mDataBitmap.isRecycled()) {
            // Clears the previous frame so slots without a picture show black.
            mDataBitmap.eraseColor(Color.BLACK);
            mPaint.setColor(Color.BLACK);
            if (mZoomAdapter != null && mTopRectCurtain != null) {
                int tempImageIndex;
                for (int i = 0; i < mGalleryImagesPool.size(); i++) {
                    tempImageIndex = mGalleryImagesPool.get(i).getImageIndex();
                    // Slots whose index falls outside the adapter, such as -1 above the first
                    // user, are left black.
                    if (tempImageIndex >= 0 && tempImageIndex < mZoomAdapter.getCount()) {
                        UserOnGridGson user = mZoomAdapter.getItem(tempImageIndex);
                        // Passes the avatar URL chosen by selectAvatarWithRightSize, this view,
                        // the target width and whether the user is offline.
                        Bitmap bitmap = mGalleryImagesPool.get(i).getScaledBitmap(tempImageIndex,
                                TalkIoHttpUtils.selectAvatarWithRightSize(user.avatarGrid, mContext),
                                this,
                                mDataBitmap.getWidth(), !user.isOnline);
                        if (!bitmap.isRecycled()) {
                            mCanvas.drawBitmap(bitmap, (float) mGalleryImagesPool.get(i).getX(),
                                    (float) mGalleryImagesPool.get(i).getY(),
                                    mPaint);
                        }
                    }
                }
                // Black at alpha 200 of 255, so the pictures behind the curtains show dimly.
                mPaint.setColor(Color.argb(200, 0, 0, 0));
                // The curtain rects come from prepareGallery; until it has run, only black is drawn.
                mCanvas.drawRect(mTopRectCurtain, mPaint);
                mCanvas.drawRect(mBottomRectCurtain, mPaint);
                // Status and profile data are redrawn on every frame for whichever user currently
                // holds the center index.
                mCenterUser = mZoomAdapter.getItem(getCenterBitmapIndex());
                drawUserStatus(mCenterUser);
                drawUserProfileData(mCenterUser);
            }
            postInvalidate();
        }
    }

    /**
     * Animate single step
     */
    private void animateImages() {
        // For example, with a 480 px picture and 90 px steps, the range goes 390, 300, 210, 120,
        // 30 and then -60. The slots move 450 px over five frames, and finalizeAnimation snaps the
        // rest.
        mAnimationRange -= mAnimationStep;
        if (mAnimationRange <= 0) {
            mAnimationHandler = null;
            mDuringAnimation = false;
            mPlayAnimation = false;
            // Resets the pool to exact positions, covering any remainder smaller than one step.
            finalizeAnimation(); 
        } else {
            for (GalleryImage tempGalleryImage : mGalleryImagesPool) {
                // NEXT moves pictures up so the one below enters the band; PREVIOUS moves them
                // down.
                if (mAnimationType == GalleryGestureListener.GESTURE_NEXT) {
                    tempGalleryImage.setY(tempGalleryImage.getY() - mAnimationStep);
                } else {
                    tempGalleryImage.setY(tempGalleryImage.getY() + mAnimationStep);
                }
            }
        }
    }

    public double easingInOut(float currentTime, double startValue, double changeInValue, float duration) {
        // Cosine ease-in-out. For example, with changeInValue 100 and currentTime at half the
        // duration, it returns startValue + 50; at the full duration it returns startValue + 100.
        return -changeInValue / 2 * (Math.cos(Math.PI * currentTime / duration) - 1) + startValue;
    }

    public double easingOut(float currentTime, double startValue, double changeInValue, float duration) {
        // Sine ease-out: fast at first, reaching startValue + changeInValue when currentTime
        // equals duration.
        return changeInValue * (Math.sin(currentTime / duration * (Math.PI / 2))) + startValue;
    }

    public double easyLinear(float percentToFinish, float timeFromStart, double startValue, double targetValue, float duration) {
        // Uses only percentToFinish, e.g. start 0, target 200 and 0.25 give 50; the time arguments
        // do not affect the result.
        return (targetValue - startValue) * percentToFinish + startValue;
    }

    public double easeInOutQuad(float x, float t, double b, double c, float d) {
        // t becomes the fraction of half the duration. For example, with d = 10 and t = 5, t is 1,
        // so the second branch runs: --t makes it 0, and the result is b + c/2.
        if ((t /= d / 2) < 1)
            return c / 2 * t * t + b;
        return -c / 2 * ((--t) * (t - 2) - 1) + b;
    }

    public double easeOutQuad(float x, float t, double b, double c, float d) {
        // Quadratic ease-out: at t = d/2 it returns b + 0.75c, and at t = d it returns b + c.
        return -c * (t /= d) * (t - 2) + b;
    }


    /**
     * Check if animation is posible
     * 
     * @return
     */
    private boolean allowForAnimation() {
        int newCenterBitmapIndex = mCenterBitmapIndex;
        // Succeeds only if the neighbouring index exists: previous needs center - 1 >= 0, and next
        // needs center + 1 < count.
        if (mAnimationType == GalleryGestureListener.GESTURE_PREVIOUS) {
            newCenterBitmapIndex--;
            return newCenterBitmapIndex >= 0;
        } else if (mAnimationType == GalleryGestureListener.GESTURE_NEXT) {
            newCenterBitmapIndex++;
            return newCenterBitmapIndex < mZoomAdapter.getCount();
        }
        return false;
    }

    /**
     * Prepare animation
     */
    private void preparePoolObjects() {
        for (int i = 0; i < mGalleryImagesPool.size(); i++) {
            if (mAnimationType == GalleryGestureListener.GESTURE_NEXT) {
                // Same layout as prepareGallery: slot 1 sits in the band with the current user,
                // and slot 2 holds the next user below it.
                mGalleryImagesPool.get(i).setY((mPictureHeight * i) - (mPictureHeight) + mDefaultPosY);
                mGalleryImagesPool.get(i).setImageIndex(mCenterBitmapIndex - 1 + i);
            } else {
                // Shifted one slot up: slot 2 is in the band with the current user, and slot 1
                // holds the previous user one picture height above.
                mGalleryImagesPool.get(i).setY((mPictureHeight * i) - (mPictureHeight * 2) + mDefaultPosY);
                mGalleryImagesPool.get(i).setImageIndex(mCenterBitmapIndex - 2 + i);
            }
        }
    }

    /**
     * When animation finished.
     * This methid recalculates positions.
     */
    private void finalizeAnimation() {
        // The center index changes only here, after the slide completes, so status text and
        // listeners follow the finished swipe.
        if (mAnimationType == GalleryGestureListener.GESTURE_NEXT) {
            mCenterBitmapIndex++;
        } else {
            mCenterBitmapIndex--;
        }
        for (int i = 0; i < mGalleryImagesPool.size(); i++) {
            if (mAnimationType == GalleryGestureListener.GESTURE_NEXT) {
                // After NEXT, slot 2 holds the new center in the band. These are exactly the
                // positions the slots reach after moving one picture height up.
                mGalleryImagesPool.get(i).setY((mPictureHeight * i) - (mPictureHeight * 2) + mDefaultPosY);
                mGalleryImagesPool.get(i).setImageIndex(mCenterBitmapIndex - 2 + i);
            } else {
                mGalleryImagesPool.get(i).setY((mPictureHeight * i) - (mPictureHeight) + mDefaultPosY);
                mGalleryImagesPool.get(i).setImageIndex(mCenterBitmapIndex - 1 + i);
            }
        }
        // Reports the new center first, then the direction, with true meaning NEXT.
        if (mOnGalleryImageChangedEvent != null) {
            mOnGalleryImageChangedEvent.galleryImageChangedEvent(mCenterBitmapIndex);
            mOnGalleryImageChangedEvent.swipe(mAnimationType == GalleryGestureListener.GESTURE_NEXT ? true : false);
        }
    }

    private void drawUserProfileData(UserOnGridGson user) {
        if (user != null) {
            float ageWidth, centerHeight, icoWidth;
            // Text baseline sits mUserDataHeight above the band, inside the top curtain.
            float top = mDefaultPosY - mUserDataHeight;
            float right = mPictureWidth - mUserProfileDataExtraMargin;
            boolean drawIco = false;
            ageWidth = centerHeight = icoWidth = 0;
            // Other sex values draw no icon.
            if (user.sex == Constants.MALE_SEX) {
                drawIco = true;
                mTempIco = mMaleIco;
            } else if (user.sex == Constants.FEMALE_SEX) {
                drawIco = true;
                mTempIco = mFemaleIco;
            }
            if (!TextUtils.isEmpty(user.nickname)) {
                // The nickname's height becomes the line height used to centre the icon when no
                // age is given.
                mUserDataPaint.getTextBounds(user.nickname, 0, user.nickname.length(), mNameBounds);
                centerHeight = mNameBounds.height();
            }
            if (user.age != null) {
                String ageString = Integer.toString(user.age);
                Rect ageRect = new Rect();
                mUserDataPaint.getTextBounds(ageString, 0, ageString.length(), ageRect);
                ageWidth = ageRect.width();
                // When an age is present, its height replaces the nickname's for icon centring.
                centerHeight = ageRect.height();
                // icoWidth is still 0 here, so the age's x depends only on its own width and the
                // margins.
                right = mPictureWidth - ageWidth - icoWidth - mUserNicknameMarginLeft - mUserProfileDataExtraMargin;
                // The path is built at its first computed position and reused; the same age string
                // always yields the same position.
                if (!mTextPaths.containsKey(ageString.hashCode())) {
                    Path path = new Path();
                    mUserDataPaint.getTextPath(ageString, 0, ageString.length(), right, top, path);
                    path.close();
                    mTextPaths.put(ageString.hashCode(), path);
                }
                mCanvas.drawPath(mTextPaths.get(ageString.hashCode()), mUserDataPaint);
            }
            if (drawIco) {
                float icoHeight = mTempIco.getHeight();
                icoWidth = mTempIco.getWidth();
                // The icon sits left of the age, separated by the nickname and icon margins.
                right = mPictureWidth - ageWidth - icoWidth - mUserNicknameMarginLeft - mUserZoomDataSexIcoMargin - mUserProfileDataExtraMargin;
                // Centres the icon on the text line: the baseline minus half the text height,
                // minus half the icon height.
                mCanvas.drawBitmap(mTempIco, right, top - (centerHeight / 2) - (icoHeight / 2), mPaint);
            }
            if (!TextUtils.isEmpty(user.nickname)) {
                // Trims the nickname with an ellipsis so it ends before the icon or age.
                String userName = TextUtils.ellipsize(user.nickname, mUserDataPaint, (right - mUserNicknameMarginLeft),
                        TextUtils.TruncateAt.END).toString();
                // The name's key differs from an age's, so a numeric nickname gets its own path.
                int nickKey = ("nick:" + userName).hashCode();
                if (!mTextPaths.containsKey(nickKey)) {
                    Path path = new Path();
                    // Nicknames always start at mUserNicknameMarginLeft on the shared baseline.
                    mUserDataPaint.getTextPath(userName, 0, userName.length(), mUserNicknameMarginLeft, top, path);
                    path.close();
                    mTextPaths.put(nickKey, path);
                }
                mCanvas.drawPath(mTextPaths.get(nickKey), mUserDataPaint);
            }
        }
    }

    private void drawUserStatus(UserOnGridGson user) {
        if (user != null) {
            mPaint.setColor(Color.BLACK);
            // Either an emoticon or status text alone is enough to draw the status box.
            final boolean isEmoticonSet = !TextUtils.isEmpty(user.statusEmoticonSrc);
            final boolean isStatusTextSet = !TextUtils.isEmpty(user.statusText);
            // The box starts mMarginTopStatusBox above the band's lower edge, so it overlaps the
            // picture bottom.
            int top = mDefaultPosY + mPictureHeight - mMarginTopStatusBox;
            // The box starts one pixel left of the bitmap edge.
            int left = 0 - 1;
            int right = mDataBitmap.getWidth() - 1;
            int bottom = mDefaultPosY + mPictureHeight + mPaddingBottomStatusBox;
            int textFirstLineTop;
            int textHeight = 0;
            textFirstLineTop = top + mPaddingTopStatusBox;
            int textStartLeft = left + mPaddingLeftStatusBox * 2;
            // Reserves room for the emoticon so the wrapped text fits beside it.
            int textMaxWidth = right - mPaddingRightStatusBox;
            if (isEmoticonSet) {
                textMaxWidth -= mStatusEmoticonSize;
            }
            if (mStatusBackground != null) {
                if (isEmoticonSet || isStatusTextSet) {
                    if(isStatusTextSet){
                        // Layouts are reused by text hash. A cached layout keeps the width it was
                        // created with.
                        if(mTextLayouts.containsKey(user.statusText.hashCode())){
                            mTextLayoutTemp = mTextLayouts.get(user.statusText.hashCode());
                            if(!mTextLayoutTemp.equals(mStatusTextLayout)){
                                mStatusTextLayout = mTextLayoutTemp;
                            }
                        }else{
                            mStatusTextLayout = new StaticLayout(user.statusText, mTextPaint, textMaxWidth, Layout.Alignment.ALIGN_NORMAL, 1.f, 0.f, false);
                            mTextLayouts.put(user.statusText.hashCode(), mStatusTextLayout);
                        }
                        textHeight = mStatusTextLayout.getHeight();
                    }
                    // The box grows by whichever is taller. For example, a 40 px emoticon with 20
                    // px of text adds 40, while 60 px of text adds the bottom padding plus 60.
                    if (isEmoticonSet && mStatusEmoticonSize > textHeight) {
                        bottom += mStatusEmoticonSize;
                    } else {
                        bottom += mPaddingBottomStatusBox + textHeight;
                    }
                    mStatusBound.set(left, top, right, bottom);
                    mStatusBackground.setBounds(mStatusBound);
                    mStatusBackground.draw(mCanvas);
                    if (isEmoticonSet) {
                        textStartLeft += mStatusEmoticonSize;
                        // The cache lookup or download happens only when the URL differs from the
                        // last one requested; otherwise the previous mUserEmoticon is reused.
                        if (!user.statusEmoticonSrc.equals(mUserEmoticonUrl)) {
                            mUserEmoticonUrl = user.statusEmoticonSrc;
                            mUserEmoticon = mAQuery.getCachedImage(mUserEmoticonUrl);
                            if (mUserEmoticon == null) {
                                // Starts an asynchronous AQuery download with the placeholder
                                // resource as fallback. Until it returns, mUserEmoticon stays null
                                // and the wait bitmap is drawn.
                                mAQuery.image(TalkIoHttpUtils.getSanitizedUrl(mUserEmoticonUrl), true, false, 0, R.drawable.emot0_placeholder, new BitmapAjaxCallback() {
                                    @Override
                                    protected void callback(final String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                                        super.callback(url, iv, bm, status);
                                        // a failed download delivers no bitmap
                                        if (bm != null && url.equals(TalkIoHttpUtils.getSanitizedUrl(mUserEmoticonUrl))) {
                                            // Scales to a 48 dp square, e.g. 96 px at density 2.
                                            // The continuous redraw shows it on the next frame.
                                            int sizeInPx = (int) (48 * mContext.getResources().getDisplayMetrics().density);
                                            mUserEmoticon = Bitmap.createScaledBitmap(bm, sizeInPx, sizeInPx, true);
                                        }
                                    }

                                });
                            }
                        }
                        if (mUserEmoticon != null) {
                            mCanvas.drawBitmap(mUserEmoticon, left, mEmoticonPaddingTop + top, mStatusPaint);
                        } else {
                            mCanvas.drawBitmap(mStatusEmoticonWait, left, mEmoticonPaddingTop + top, mStatusPaint);
                        }
                    }
                    if (isStatusTextSet) {
                        // Translating moves the layout's origin to the text start, and restore
                        // undoes it so later drawing uses normal coordinates.
                        mCanvas.save();
                        mCanvas.translate(textStartLeft, textFirstLineTop);
                        mStatusTextLayout.draw(mCanvas);
                        mCanvas.restore();
                    }
                }
            }
            postInvalidate();
        }
    }

    /**
     * The method prepare gallery for render.
     * Calculate visible images and starting point.
     * Prepare pool objects.
     */
    public void prepareGallery() {
        GalleryImage image;
        LogUtils.LOGD(TAG, "Prepare gallery!");
        // For example, a 1000 px bitmap with 400 px pictures gives 2.5, rounded up to 3.
        double visibleItems = (float) mDataBitmap.getHeight() / mPictureHeight;
        visibleItems = Math.ceil(visibleItems);
        int maxVisibleImages = (int) visibleItems;
        int posY;
        // The loop bound is inclusive, giving one slot more than the visible count; with the
        // example above, 4 slots at -200, 200, 600 and 1000 when mDefaultPosY is 200.
        for (int i = 0; i <= maxVisibleImages; i++) {
            posY = mDefaultPosY + (mPictureHeight * i) - (mPictureHeight);
            image = null;
            if (i < mGalleryImagesPool.size()) {
                image = mGalleryImagesPool.get(i);
            }
            if (image == null) {
                image = new GalleryImage(getContext(), mBitmapsById);
                // New slots are added only when the pool is shorter than needed; existing slots
                // are reused.
                mGalleryImagesPool.add(i, image);
            }
            image.setX(0);
            image.setY(posY);
            // Slot 0 holds the user before the center, so it is -1 at the first user and stays
            // black.
            image.setImageIndex(mCenterBitmapIndex + i - 1);
        }
        // The two curtains cover everything except the band from mDefaultPosY to one picture
        // height below it.
        mTopRectCurtain = new Rect(0, 0, mDataBitmap.getWidth(), mDefaultPosY);
        mBottomRectCurtain = new Rect(0, mDefaultPosY + mPictureHeight, mDataBitmap.getWidth(), mDataBitmap.getHeight());
        refreshView();
    }


    /**
     * Create background view bitmap
     * 
     * @param bitmapWidth
     * @param bitmapHeight
     * @return
     */
    private Bitmap prepareViewBitmap(int bitmapWidth, int bitmapHeight) {
        Bitmap tempBitmap;
        tempBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        // Binds mCanvas to the new bitmap, so every later drawing call on mCanvas lands in
        // mDataBitmap.
        mCanvas.setBitmap(tempBitmap);
        mCanvas.drawColor(Color.WHITE);
        return tempBitmap;
    }

}
