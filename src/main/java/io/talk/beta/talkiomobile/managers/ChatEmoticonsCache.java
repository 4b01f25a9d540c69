/*
 * Builds an emoticon lookup from server JSON and turns matched emoticon text in messages into
 * inline image spans. fillEmoticons resets the lookup maps, records each emoticon under its id,
 * its list position and every text it maps to, builds one alternation regex from the exec-ordered
 * map, then starts the image downloads. Until an emoticon's download finishes, it shows a shared
 * placeholder selector; the download callback swaps in a pressed/normal selector and a 16dp
 * thumbnail. getSmiledText and addSmiles scan text with the compiled pattern and attach
 * DrawableSpan objects that draw those thumbnails, so fillEmoticons must run before any scanning.
 */
package io.talk.beta.talkiomobile.managers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.LineHeightSpan;
import android.text.style.ReplacementSpan;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;

import io.talk.beta.talkiomobile.R;
import io.talk.beta.talkiomobile.api.TalkIoHttpUtils;
import io.talk.beta.talkiomobile.model.EmoticonInChat;
import io.talk.beta.talkiomobile.model.api.ChatEmoticonGson;
import io.talk.beta.talkiomobile.utils.GsonHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatEmoticonsCache {

    private static final Spannable.Factory spannableFactory = Spannable.Factory.getInstance();
    /**
     * Shared placeholder for every emoticon until its download completes; the same drawable serves
     * the selected state and, through the empty state set, every other state.
     */
    final private StateListDrawable defaultEmoticonSelector;
    // emoticon id -> emoticon
    private Map<Integer, ChatEmoticonGson> mEmoticonGsons = new HashMap<Integer, ChatEmoticonGson>();
    private final Context mContext;
    /**
     * Emoticon text to id, taken from the exec-ordered array rather than from each emoticon's own
     * map list.
     */
    private Map<String, Integer> mEmoticonIdsMap = new HashMap<String, Integer>();
    private List<ChatEmoticonGson> mChatEmoticonGsonList = new ArrayList<ChatEmoticonGson>();
    private Pattern mPattern;
    /**
     * Emoticon text to emoticon, built from each emoticon's map list; a text listed by two
     * emoticons keeps the one processed last.
     */
    private Map<String, ChatEmoticonGson> mChatEmoticons = new HashMap<String, ChatEmoticonGson>();
    private Map<ChatEmoticonGson, StateListDrawable> mChatEmoticonImages = new HashMap<ChatEmoticonGson, StateListDrawable>();
    private Map<ChatEmoticonGson, Bitmap> mChatEmoticonSmallImages = new HashMap<ChatEmoticonGson, Bitmap>();
    /**
     * Holds each download's ImageView from the request until its callback, which removes the entry
     * whether or not a bitmap arrived.
     */
    private HashMap<ChatEmoticonGson, ImageView> mImageViewHashMap = new HashMap<ChatEmoticonGson, ImageView>();
    private final AQuery mAQuery;
    private String mRegexp;

    public ChatEmoticonsCache(Context context) {
        mContext = context;
        final BitmapDrawable drawable = (BitmapDrawable) context.getResources().getDrawable(R.drawable.emot0_96);
        defaultEmoticonSelector = new StateListDrawable();
        defaultEmoticonSelector.addState(new int[]{android.R.attr.state_selected}, drawable);
        defaultEmoticonSelector.addState(new int[]{}, drawable);
        mAQuery = new AQuery(context);
    }

    public Map<String, ChatEmoticonGson> getChatEmoticons() {
        return mChatEmoticons;
    }

    public ChatEmoticonGson getEmoticonGsonByPattern(String pattern) {
        return mChatEmoticons.get(pattern);
    }

    public void fillEmoticons(JSONObject chatEmoticonsJson, JSONArray chatEmoticonsMapExecOrderedJson,
                              String chatEmoticonsGlobalRegexp) throws JSONException {
        mChatEmoticons.clear();
        mEmoticonGsons.clear();
        mEmoticonIdsMap.clear();
        mChatEmoticonGsonList.clear();
        mChatEmoticonImages.clear();
        mChatEmoticonSmallImages.clear();

        final StringBuilder regexpBuilder = new StringBuilder();

        final JSONArray jsonArrayOfIds = chatEmoticonsJson.names();

        // Fill emoticons
        int i;
        for ( i = 0; i < jsonArrayOfIds.length(); ++i ) {
            // Names must be decimal integer strings: getInt parses the name, and the lookup below
            // rebuilds it with Integer.toString, so the name must read back the same.
            Integer key = jsonArrayOfIds.getInt(i);
            final ChatEmoticonGson chatEmoticonGson = GsonHelper.createGsonFromJsonObject(
                    chatEmoticonsJson.getJSONObject(Integer.toString(key)),
                    ChatEmoticonGson.class
            );
            // List positions follow the order that names() returns. getEmoticonAt relies on that
            // order, not on the ids.
            mChatEmoticonGsonList.add(i, chatEmoticonGson);
            mEmoticonGsons.put(key, chatEmoticonGson);
            for (String text : chatEmoticonGson.map) {
                mChatEmoticons.put(text, chatEmoticonGson);
            }

            // Every emoticon starts on the shared placeholder, so size() counts the emoticons
            // before any download finishes.
            mChatEmoticonImages.put(chatEmoticonGson, defaultEmoticonSelector);
        }

        regexpBuilder.append("(");
        boolean isFirst = true;
        // Fill map
        for ( i = 0; i < chatEmoticonsMapExecOrderedJson.length(); ++i ) {
            final JSONObject jsonObject = chatEmoticonsMapExecOrderedJson.getJSONObject(i);

            final String emoticonText = jsonObject.getString("map");
            final int emoticonId = jsonObject.getInt("id");

            mEmoticonIdsMap.put(emoticonText, emoticonId);

            // Fill regexp
            if (!isFirst) {
                regexpBuilder.append("|");
            }
            else {
                isFirst = false;
            }
            // Pattern.quote makes each text literal, so characters such as ')' or '*' are not read
            // as regex syntax. At each position the alternatives are tried in array order and an
            // earlier entry wins: with ':' listed before ':)', the text ':)' matches only ':'.
            regexpBuilder.append(Pattern.quote(emoticonText));
        }
        // The single outer group makes group(1) equal the whole match in getEmoticonsFromMessage.
        regexpBuilder.append(")");
        mRegexp = regexpBuilder.toString();

        mPattern = Pattern.compile(mRegexp);

        // start downloading emoticons in background
        startDownloading();
    }

    private void startDownloading() {
        for (final ChatEmoticonGson gson : mEmoticonGsons.values()) {
            final String biggerImagePath = TalkIoHttpUtils.selectBiggerEmoticon(gson.src);

            final String src = TalkIoHttpUtils.getSanitizedUrl(biggerImagePath);
            final ImageView imageView = new ImageView(mContext);
            mImageViewHashMap.put(gson, imageView);

            // Requests the larger image with memory and file caching and a target width of 96; the
            // callback runs later, once per emoticon.
            mAQuery.id(imageView).image(src, true, true, 96, 0, new BitmapAjaxCallback() {
                @Override
                protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                    // A failed download keeps the placeholder.
                    if (bm == null) {
                        mImageViewHashMap.remove(gson);
                        return;
                    }
                    Drawable normalImage = new BitmapDrawable(mContext.getResources(), bm);

                    Bitmap temp = adjustOpacity(bm);
                    Drawable pressedImage = new BitmapDrawable(mContext.getResources(), temp);

                    // The pressed state is added first because a StateListDrawable uses the first
                    // state set that matches, and the empty set matches every state.
                    StateListDrawable states = new StateListDrawable();
                    states.addState(new int[]{android.R.attr.state_pressed},
                            pressedImage);
                    states.addState(new int[]{}, normalImage);

                    mChatEmoticonImages.put(gson, states);
                    // 16dp in pixels, for example 32 at density 2; the thumbnail is scaled to that
                    // square without filtering and is what addSmiles draws.
                    int dp16 = (int) (16 * mContext.getResources().getDisplayMetrics().density);
                    mChatEmoticonSmallImages.put(gson, Bitmap.createScaledBitmap(bm, dp16, dp16, false));
                    mImageViewHashMap.remove(gson);
                }
            });
        }
    }

    /**
     * Returns a tinted, mutable ARGB_8888 copy and leaves the input bitmap unchanged; SRC_ATOP
     * paints only where the copy already has alpha.
     */
    public static Bitmap adjustOpacity(Bitmap bitmap) {
        Bitmap mutableBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(mutableBitmap);
        // semi-transparent green tint over the opaque pixels
        int colour = 0x80A7CD28;
        canvas.drawColor(colour, PorterDuff.Mode.SRC_ATOP);
        return mutableBitmap;
    }

    /**
     * Draws a drawable in place of the text it covers, sized from the drawable's bounds, which the
     * caller must set before layout.
     */
    class DrawableSpan extends ReplacementSpan {

        public static final int ALIGN_BOTTOM = 0;
        public static final int ALIGN_BASELINE = 1;

        protected final Drawable d;
        protected final int valign;

        public DrawableSpan(final Drawable _d, final int _valign) {
            d = _d;
            valign = _valign;
        }

        public int getValign() {
            return valign;
        }

        public Drawable getDrawable() {
            return d;
        }

        @Override
        public int getSize(final Paint paint, final CharSequence text, final int start, final int end,
                           final Paint.FontMetricsInt fm) {
            // Raises the line's ascent to the drawable's height and drops descent to zero so the
            // line is tall enough. The width is the drawable's right edge plus 2dp, for example 32
            // + 4 = 36 pixels at density 2.
            Rect rect = d.getBounds();
            if (fm != null) {
                fm.ascent = -rect.bottom;
                fm.descent = 0;
                fm.top = fm.ascent;
                fm.bottom = 0;
            }
            return (int) (rect.right + 2.0f * mContext.getResources().getDisplayMetrics().density);
        }

        @Override
        public void draw(final Canvas canvas, final CharSequence text, final int start,
                         final int end, final float x, final int top, final int y, final int bottom,
                         final Paint paint) {
            canvas.save();

            int transY = y;

            // ALIGN_BOTTOM places the drawable on the line's bottom, otherwise on the baseline y;
            // subtracting the bounds' bottom lifts it so its lower edge sits there. save and
            // restore keep the translation out of later drawing.
            if (valign == ALIGN_BOTTOM) {
                transY = bottom;
            }
            transY -= d.getBounds().bottom;
            final Rect bounds = d.getBounds();
            d.setBounds(bounds);
            // Drawn one pixel right of the span start.
            canvas.translate(x + 1, transY);
            d.draw(canvas);
            canvas.restore();
        }
    }

    public void addSmiles(final Context context, final Spannable spannable) {
        final List<EmoticonInChat> emoticonsFromMessage = getEmoticonsFromMessage(spannable.toString());
        for (final EmoticonInChat emoticonInChat : emoticonsFromMessage) {
            // Small images exist only after that emoticon's image has downloaded.
            final ChatEmoticonGson emoticonGson = mChatEmoticons.get(emoticonInChat.mName);
            // Bounds come from the thumbnail's intrinsic size, which DrawableSpan uses for both
            // its width and the line height.
            final BitmapDrawable drawable = new BitmapDrawable(mContext.getResources(),
                    mChatEmoticonSmallImages.get(emoticonGson));
            int width = drawable.getIntrinsicWidth();
            int height = drawable.getIntrinsicHeight();

            drawable.setBounds(0, 0, width, height);

            DrawableSpan img = new DrawableSpan(drawable, DrawableSpan.ALIGN_BOTTOM);

            // Exclusive-exclusive flags keep text typed at either edge of the match out of the
            // span.
            spannable.setSpan(img,
                    emoticonInChat.mStart,
                    emoticonInChat.mEnd,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    public int size() {
        return mChatEmoticonImages.size();
    }

    /**
     * Positions follow the list order set in fillEmoticons; a position outside 0 to count minus
     * one throws IndexOutOfBoundsException.
     */
    public ChatEmoticonGson getEmoticonAt(int position) {
        return mChatEmoticonGsonList.get(position);
    }

    public StateListDrawable getBitmapByEmoticonGson(ChatEmoticonGson chatEmoticonGson) {
        return mChatEmoticonImages.get(chatEmoticonGson);
    }

    /**
     * Line height span that enforces a minimum height of mSize (2) units, scaled by density when a
     * TextPaint is given.
     */
    static class FixedHeightSpannableString extends SpannableString
            implements LineHeightSpan.WithDensity {

        private static float sProportion = 0;
        private int mSize = 2;

        public FixedHeightSpannableString(final CharSequence source) {
            super(source);
        }

        @Override
        public void chooseHeight(final CharSequence text, final int start, final int end,
                                 final int spanstartv, final int v, final Paint.FontMetricsInt fm) {
            chooseHeight(text, start, end, spanstartv, v, fm, null);
        }

        @Override
        public void chooseHeight(final CharSequence text, final int start, final int end,
                                 final int spanstartv, final int v, final Paint.FontMetricsInt fm,
                                 final TextPaint paint) {
            int size = mSize;

            if (paint != null) {
                // The compound assignment truncates to int, for example 2 * 1.5 gives 3.
                size *= paint.density;
            }

            // When the line is shorter than size, it grows upward: top moves to bottom minus size
            // and ascent is lowered by size.
            if (fm.bottom - fm.top < size) {
                fm.top = fm.bottom - size;
                fm.ascent = fm.ascent - size;
            } else {
                // Computed once and shared by all instances: the ratio of the capital letters' top
                // to the font ascent at text size 100, used to estimate how much of the line's top
                // the glyphs need.
                if (sProportion == 0) {
                    final Paint p = new Paint();

                    p.setTextSize(100);

                    final Rect r = new Rect();

                    p.getTextBounds("ABCDEFG", 0, 7, r);

                    sProportion = r.top / p.ascent();
                }

                final int need = (int) Math.ceil(-fm.top * sProportion);

                // In the first case, size minus descent still covers the needed ascent, so descent
                // is kept; in the second, size alone covers it, so the line is rebuilt around
                // need; otherwise it is clamped to size above the baseline with no descent. For
                // example, size 6, top -40 and proportion 0.7 give need 28, so the third case sets
                // top and ascent to -6 and descent and bottom to 0.
                if (size - fm.descent >= need) {
                    fm.top = fm.bottom - size;
                    fm.ascent = fm.descent - size;
                } else if (size >= need) {
                    fm.top = fm.ascent = -need;
                    fm.bottom = fm.descent = fm.top + size;
                } else {
                    fm.top = fm.ascent = -size;
                    fm.descent = 0;
                    fm.bottom = 0;
                }
            }
        }
    }

    /**
     * Wraps the text in a new Spannable from the shared factory and adds the emoticon spans to it.
     */
    public Spannable getSmiledText(final Context context, final CharSequence text) {
        final Spannable spannable = spannableFactory.newSpannable(text);
        addSmiles(context, spannable);
        return spannable;
    }

    public String getRegexp() {
        return mRegexp;
    }

    /**
     * Finds non-overlapping matches from left to right; each entry holds the match start, the
     * exclusive end and the text, which is a key of getChatEmoticons. The pattern must first be
     * compiled by fillEmoticons.
     */
    public List<EmoticonInChat> getEmoticonsFromMessage(final String message) {
        final List<EmoticonInChat> emoticonInChats = new ArrayList<EmoticonInChat>();

        final Matcher matcher = mPattern.matcher(message);
        String match;
        EmoticonInChat emoticonInChat;
        while (matcher.find()) {
            match = matcher.group(1);
            emoticonInChat = new EmoticonInChat(matcher.start(), matcher.end(), match);
            emoticonInChats.add(emoticonInChat);
        }
        return emoticonInChats;
    }

    /**
     * Unlike fillEmoticons, this also drops the regex and the pattern, so getEmoticonsFromMessage
     * needs another fillEmoticons before use; the image views of pending downloads are kept.
     */
    public void clear() {
        mEmoticonGsons.clear();
        mEmoticonIdsMap.clear();
        mChatEmoticonGsonList.clear();
        mChatEmoticons.clear();
        mChatEmoticonImages.clear();
        mChatEmoticonSmallImages.clear();
        mChatEmoticons.clear();
        mRegexp = null;
        mPattern = null;
    }

}
