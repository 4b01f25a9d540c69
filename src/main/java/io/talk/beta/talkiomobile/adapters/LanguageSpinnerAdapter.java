/*
 * Backs the app-language spinner with display names and language codes read from two resource
 * arrays whose entries are paired by index. A row's position picks both the name shown by getView
 * and getDropDownView and the code returned by getLanguageCode. getDefaultPosition matches the
 * device's default locale against those codes to choose the starting selection. The lists are
 * loaded once in the constructor and never change afterwards.
 */
package io.talk.beta.talkiomobile.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import io.talk.beta.talkiomobile.R;
import io.talk.beta.talkiomobile.activities.TalkIoActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class LanguageSpinnerAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    /**
     * These starting lists are replaced in the constructor, so the values that count are the ones
     * built from the resource arrays.
     */
    private ArrayList<String> mLanguages = new ArrayList<String>();
    private ArrayList<String> mLangCodes = new ArrayList<String>();

    /**
     * Constructs a new adapter for the app language spinner.
     * @param activity The activity in which the adapter is instantiated.
     */
    public LanguageSpinnerAdapter(TalkIoActivity activity) {
        mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Names and codes are paired only by index, so both arrays must list their entries in the
        // same order and have the same length; otherwise getLanguageCode returns a code that does
        // not match the row shown.
        String[] langs = activity.getResources().getStringArray(R.array.app_languages);
        String[] langCodes = activity.getResources().getStringArray(R.array.app_languages_codes);
        mLanguages = new ArrayList<>(Arrays.asList(langs));
        mLangCodes = new ArrayList<>(Arrays.asList(langCodes));
    }

    /**
     * Tries an exact match of the locale string first, then a match on the language part alone. If
     * neither matches it returns 0, the first listed language. Example: for default locale "pt_BR"
     * and codes containing "pt" but not "pt_BR", the first loop finds nothing. The string is
     * longer than 3 characters, so langOnly becomes "pt" and the first code starting with "pt" is
     * chosen.
     */
    public int getDefaultPosition(){
        String currentLocale = Locale.getDefault().toString();
        for(int i =0; i<mLangCodes.size();i++){
            if(mLangCodes.get(i).equals(currentLocale)){
                return i;
            }
        }
        if(currentLocale.length()>3){
            String langOnly = currentLocale.substring(0, currentLocale.indexOf('_'));
            for(int i =0; i<mLangCodes.size();i++){
                if(mLangCodes.get(i).startsWith(langOnly)){
                    return i;
                }
            }
        }
        return 0;
    }

    /*
     * (non-Javadoc)
     * @see android.widget.BaseAdapter#isEmpty()
     */
    @Override
    public boolean isEmpty() {
        return mLanguages.isEmpty();
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        return mLanguages.size();
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public String getItem(int index) {
        return mLanguages.get(index);
    }

    public String getLanguageCode(int index){
        return mLangCodes.get(index);
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int index) {
        // The id comes from the display name's hash, so rows with equal names get equal ids.
        return getItem(index).hashCode();
    }


    /**
     * Draws the collapsed spinner row. Recycled views are reused through their ViewHolder tag, so
     * the layout is inflated and findViewById runs only when there is no view to reuse.
     */
    @Override
    public View getView(int position, View convertView,  ViewGroup parent) {

        ViewHolder viewHolder;
        if(convertView==null){
            viewHolder = new ViewHolder();

            // Reuses the gender spinner layouts and TextView id.
            convertView = mInflater.inflate(R.layout.spinner_gender_item, null);

            viewHolder.mLanguage = (TextView) convertView
                    .findViewById(R.id.gender_spinner_name_tv);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.mLanguage.setText(getItem(position));
        return convertView;
    }

    /**
     * Same binding as getView, but with the drop-down row layout used when the spinner is open.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if(convertView==null){
            viewHolder = new ViewHolder();

            convertView = mInflater.inflate(R.layout.spinner_drop_down_gender_item, null);

            viewHolder.mLanguage = (TextView) convertView
                    .findViewById(R.id.gender_spinner_name_tv);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.mLanguage.setText(getItem(position));
        return convertView;
    }

    /**
     * The view-holder of the adapter. This class holds view references for the view of that adapter,<br>
     * and this technique is a common pattern in android view lists.
     */
    public static class ViewHolder{
        TextView mLanguage;
    }

}
