/*
 * Lays out checkable language labels in rows of three, built from the keys of a JSON object in
 * alphabetical order, and maps each key to its label. onCheckedChanged stops the last checked
 * label from being cleared and then notifies the optional selection listener. checkLanguages and
 * fillLanguagesMap copy check states into and out of a Map<String, Boolean>. checkCurrentLanguage
 * and resetLanguages fall back to the language that i18nFromJavaScript.getValidatedLang picks from
 * the known keys.
 */
package io.talk.beta.talkiomobile.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import io.talk.beta.talkiomobile.R;
import io.talk.beta.talkiomobile.fragments.FiltersFragment;
import io.talk.beta.talkiomobile.utils.i18nFromJavaScript;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LanguagesView extends LinearLayout implements CompoundButton.OnCheckedChangeListener {
    public final static int LANGUAGES_IN_ROW = 3;
    private Context mContext;
    private FiltersFragment.SelectionChangedListener mSelectionChanged;
    /**
     * Keyed by the JSON key exactly as given. The label shows it uppercased, while the key itself
     * stays in the view's tag.
     */
    private Map<String, CheckableFontTextView> mTextViewByLangMap = new HashMap<String, CheckableFontTextView>();

    public LanguagesView(Context context) {
        super(context);
        init(context);
    }

    public LanguagesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        setOrientation(LinearLayout.VERTICAL);
    }

    @Override
    public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
        // keep at least one language selected
        if (getCheckedCount() == 0 && ! isChecked) {
            checkBox.setChecked(true);
        }
        if (mSelectionChanged != null) {
            mSelectionChanged.onSelectionChanged();
        }
    }

    private int getCheckedCount() {
        int count = 0;
        for (CheckableFontTextView checkableFontTextView : mTextViewByLangMap.values()) {
            if (checkableFontTextView.isChecked()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Only the keys of userLanguages are used and their values are ignored. Rebuilding drops every
     * earlier view and check state, so checkLanguages or resetLanguages has to run again
     * afterwards.
     */
    public void setLanguages(JSONObject userLanguages) {
        removeAllViews();
        mTextViewByLangMap.clear();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,1);
        JSONArray names = userLanguages.names();
        ArrayList<String> namesList = new ArrayList<String>();
        for (int j = 0; j < names.length(); j++) {
            namesList.add(names.optString(j, ""));
        }
        Collections.sort(namesList);
        int languagesCount = names.length();
        // Rows are filled three at a time. For example, seven keys give rows of 3, 3 and 1, and
        // the inner loop stops the last row once the position reaches the key count.
        for (int row = 0; row * LANGUAGES_IN_ROW < languagesCount; row++) {
            LinearLayout linearLayout = new LinearLayout(mContext);
            linearLayout.setOrientation(HORIZONTAL);
            linearLayout.setLayoutParams(params);
            for (int i = 0; i < LANGUAGES_IN_ROW && row * LANGUAGES_IN_ROW + i != languagesCount; i++) {
                CheckableFontTextView textView = (CheckableFontTextView) LayoutInflater.from(mContext).inflate(R.layout.language_checkbox, null);
                int position = row * LANGUAGES_IN_ROW + i;
                String name = namesList.get(position);
                textView.setText(name.toUpperCase());
                // The tag holds the raw key, which fillLanguagesMap and resetLanguages read back.
                textView.setTag(name);
                textView.setOnCheckedChangeListener(this);
                mTextViewByLangMap.put(name, textView);
                linearLayout.addView(textView, params);
            }
            addView(linearLayout, params);
        }
    }

    /**
     * Keys with a null value, and keys that have no label, are skipped. Labels that are not
     * mentioned keep their state, so this only adds to or changes the current selection.
     */
    public void checkLanguages(Map<String, Boolean> languages) {
        if (languages != null) {
            for (String lang : languages.keySet()) {
                Boolean checked = languages.get(lang);
                if (checked != null && mTextViewByLangMap.get(lang) != null) {
                    mTextViewByLangMap.get(lang).setChecked(checked);
                }
            }
        } else {
            checkCurrentLanguage();
        }
    }

    private void checkCurrentLanguage() {
        // Relies on getValidatedLang returning one of the passed keys, since the result is looked
        // up and dereferenced at once.
        String lang = i18nFromJavaScript.getValidatedLang(mTextViewByLangMap.keySet());
        mTextViewByLangMap.get(lang).setChecked(true);
    }

    /**
     * Clears the caller's map and then walks the rows in view order rather than reading
     * mTextViewByLangMap. Every child of a row is cast to CheckableFontTextView, and labels
     * without a tag are left out.
     */
    public void fillLanguagesMap(Map<String, Boolean> languages) {
        languages.clear();
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof LinearLayout) {
                LinearLayout linearLayout = (LinearLayout) getChildAt(i);
                for (int j = 0; j < linearLayout.getChildCount(); j++) {
                    CheckableFontTextView textView = (CheckableFontTextView) linearLayout.getChildAt(j);
                    if (textView.getTag() != null) {
                        String lang = textView.getTag().toString();
                        languages.put(lang, textView.isChecked());
                    }
                }
            }
        }
    }

    public void resetLanguages() {
        String lang = i18nFromJavaScript.getValidatedLang(mTextViewByLangMap.keySet());
        // Checked first, so clearing the others never leaves none checked.
        mTextViewByLangMap.get(lang).setChecked(true);
        for (CheckableFontTextView textView : mTextViewByLangMap.values()) {
            if (lang.equals(textView.getTag())) {
                textView.setChecked(true);
            } else {
                textView.setChecked(false);
            }
        }
    }

    public void setOnCheckListener(FiltersFragment.SelectionChangedListener selectionChangedListener) {
        mSelectionChanged = selectionChangedListener;
    }
}
