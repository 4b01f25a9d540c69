/*
 * Shows the signed-in user's languages as a checkbox list whose checked state lives on the
 * adapter's own Language objects. The list is built from the session manager's user languages,
 * with a new Language created from each entry. refresh rebuilds it from the same source. Checkbox
 * taps write to those objects: a logged-out user is held to a single selection, while a logged-in
 * user may check any number. Callers read the result through getAllCheckedLanguages.
 */
package io.talk.beta.talkiomobile.adapters;

import static io.talk.beta.talkiomobile.utils.LogUtils.LOGD;
import static io.talk.beta.talkiomobile.utils.LogUtils.makeLogTag;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import io.talk.beta.talkiomobile.R;
import io.talk.beta.talkiomobile.TalkIoApplication;
import io.talk.beta.talkiomobile.activities.TalkIoActivity;
import io.talk.beta.talkiomobile.model.Language;

import java.util.ArrayList;

public class LanguagesListAdapter extends BaseAdapter {

    private static final String TAG = makeLogTag(LanguagesListAdapter.class);
    private ArrayList<Language> mLanguages = new ArrayList<>();
    private final LayoutInflater mInflater;
    private final TalkIoActivity mTalkIoActivity;

    public LanguagesListAdapter(TalkIoActivity activity) {
        mTalkIoActivity = activity;
        mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        getLanguagesFromManager();
    }

    /**
     * Appends to the current list without clearing it, so a caller must empty the list first, as
     * refresh does, or every entry is duplicated.
     */
    private void getLanguagesFromManager() {
        for (Language l : TalkIoApplication.getInstance().getSessionManager().getUserLanguages()) {
            mLanguages.add(new Language(l));
        }
    }

    /**
     * The chatId argument is not used; this only reloads the languages.
     */
    public void setChat(int chatId) {
        refresh();
    }

    /*
     * Refreshes the languages list.
     */
    public void refresh() {
        // Clearing first is needed because getLanguagesFromManager only appends.
        getLanguages().clear();
        getLanguagesFromManager();
        // With an empty list the views are invalidated rather than told the data changed.
        if (getLanguages().isEmpty()) {
            notifyDataSetInvalidated();
        } else {
            notifyDataSetChanged();
        }
        LOGD(TAG, "Languages refreshed: " + getLanguages());
    }

    /*
     * (non-Javadoc)
     * @see android.widget.BaseAdapter#isEmpty()
     */
    @Override
    public boolean isEmpty() {
        return getLanguages().isEmpty();
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        return getLanguages().size();
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Language getItem(int index) {
        return getLanguages().get(index);
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int index) {
        return getLanguages().get(index).getLanguageId();
    }


    @Override
    public View getView(int position, View convertView,  ViewGroup parent) {
        final Language language = getItem(position);

        ViewHolder viewHolder;
        if(convertView==null){
            viewHolder = new ViewHolder();

            convertView = mInflater.inflate(R.layout.my_profile_languages_list_item, null);

            viewHolder.mLanguage = (CheckBox) convertView
                    .findViewById(R.id.my_profile_lang_cb);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The listener is removed before setChecked. Otherwise, on a recycled view, the previous
        // row's listener would fire with this row's state and change the wrong Language.
        viewHolder.mLanguage.setOnCheckedChangeListener(null);
        viewHolder.mLanguage.setText(language.getLanguageName());
        viewHolder.mLanguage.setChecked(language.isChecked());
        // The listener captures this row's Language, so each bind replaces the closure tied to the
        // recycled checkbox. Example when logged out with A checked: tapping B calls clearAll,
        // checks B and redraws the list, so A now shows unchecked.
        viewHolder.mLanguage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                mTalkIoActivity.trackEvent("MyProfile_UI_Action", "Checkbox_Tap", "Edit_Language_MyProfile");
                LOGD(TAG, "Checkbox:" + compoundButton.getText() + " lang:" + language.getLanguageName());
                // A logged-out user must keep exactly one language selected
                if(!TalkIoApplication.getInstance().isUserLoggedIn()){
                    // Re-checking in the else branch fires this listener again with isChecked true.
                    // That second call goes through clearAll and tracks the event a second time.
                    if(isChecked== true){
                        clearAll();
                        language.setChecked(isChecked);
                        // Redrawing is what makes the other rows' checkboxes show the cleared
                        // state set by clearAll.
                        notifyDataSetChanged();
                    } else {
                        // Unchecking the only selected language is undone immediately, so a
                        // logged-out user can never end up with no language.
                        compoundButton.setChecked(true);
                    }
                } else {
                    language.setChecked(isChecked);
                }
            }
        });

        return convertView;
    }


    /**
     * Only the model flags change; the caller must notify the adapter for the checkboxes to
     * redraw.
     */
    public void clearAll(){
        for(Language l:getLanguages()){
            l.setChecked(false);
        }
    }

    /**
     * Returns a new list holding the checked Language objects themselves, in list order; it is
     * empty if nothing is checked.
     */
    public ArrayList<Language> getAllCheckedLanguages(){
        ArrayList<Language> checkedLanguages = new ArrayList<>();
        for(Language l:getLanguages()){
           if(l.isChecked()){
               checkedLanguages.add(l);
           }
        }
        return checkedLanguages;
    }

    /**
     * The view-holder of the adapter. This class holds view references for the view of that adapter,<br>
     * and this technique is a common pattern in android view lists.
     */
    public static class ViewHolder{
        CheckBox mLanguage;
    }


    /**
     * Returns the adapter's own backing list, so changes made through it alter what the adapter
     * shows.
     */
    public ArrayList<Language> getLanguages() {
        return mLanguages;
    }
}
