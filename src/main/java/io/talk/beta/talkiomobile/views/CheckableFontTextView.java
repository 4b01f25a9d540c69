/*
 * A check-box-styled compound button whose typeface comes from the layout. All constructors end in
 * the three-argument one, which reads customFont and applies the typeface FontCache returns for
 * it.
 */
package io.talk.beta.talkiomobile.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import io.talk.beta.talkiomobile.R;
import io.talk.beta.talkiomobile.utils.FontCache;

/**
 * A checkable text (a CompoundButton, so the check state drives its state_checked drawables) that
 * applies the font named by the customFont attribute from assets/fonts/.
 */
public class CheckableFontTextView extends CompoundButton {

    public CheckableFontTextView(Context context) {
        this(context, null);
    }

    /**
     * Inflated views take the platform check box style, so they are clickable and toggle on tap
     * unless the layout says otherwise.
     */
    public CheckableFontTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.checkboxStyle);
    }

    public CheckableFontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomFont(context, attrs);
    }

    private void setCustomFont(Context context, AttributeSet attrs) {
        // With null attrs, as from the one-argument constructor, no value is found, so font is
        // null and the default typeface stays.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomFontTextView);
        String font = a.getString(R.styleable.CustomFontTextView_customFont);
        // Recycling here is fine because getString has already returned the value.
        a.recycle();
        if (font != null) {
            Typeface typeface = FontCache.get(font, context);
            // A name FontCache cannot resolve leaves the current typeface.
            if (typeface != null) {
                setTypeface(typeface);
            }
        }
    }
}
