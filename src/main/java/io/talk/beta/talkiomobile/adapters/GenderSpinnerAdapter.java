package io.talk.beta.talkiomobile.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import io.talk.beta.talkiomobile.R;
import io.talk.beta.talkiomobile.activities.TalkIoActivity;
import io.talk.beta.talkiomobile.model.Gender;

/**
 * Shows one row per Gender constant, in the enum's declaration order.
 */
public class GenderSpinnerAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;

    /**
     * Constructs a new adapter for the gender spinner.
     * @param activity The activity in which the adapter is instantiated.
     */
    public GenderSpinnerAdapter(TalkIoActivity activity) {
        mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /*
     * (non-Javadoc)
     * @see android.widget.BaseAdapter#isEmpty()
     */
    @Override
    public boolean isEmpty() {
        return false;
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        return Gender.values().length;
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Gender getItem(int index) {
        // A position maps straight to the Gender.values() order, so reordering the enum constants
        // moves the spinner rows.
        return Gender.values()[index];
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int index) {
        // The row id is the gender's own id, not its position.
        return getItem(index).getGenderId();
    }


    @Override
    public View getView(int position, View convertView,  ViewGroup parent) {

        ViewHolder viewHolder;
        // Reuses the recycled row and its stored holder, so findViewById runs only once per
        // inflated row.
        if(convertView==null){
            viewHolder = new ViewHolder();

            convertView = mInflater.inflate(R.layout.spinner_gender_item, null);

            viewHolder.mGender = (TextView) convertView
                    .findViewById(R.id.gender_spinner_name_tv);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        Gender g = getItem(position);
        // This setText overload takes a string resource id and shows the localized name.
        viewHolder.mGender.setText(g.getGenderNameResourceId());
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if(convertView==null){
            viewHolder = new ViewHolder();

            // The drop-down layout must declare the same TextView id as the closed-spinner layout,
            // because the holder looks it up by that id.
            convertView = mInflater.inflate(R.layout.spinner_drop_down_gender_item, null);

            viewHolder.mGender = (TextView) convertView
                    .findViewById(R.id.gender_spinner_name_tv);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        Gender g = getItem(position);
        viewHolder.mGender.setText(g.getGenderNameResourceId());
        return convertView;
    }

    /**
     * The view-holder of the adapter. This class holds view references for the view of that adapter,<br>
     * and this technique is a common pattern in android view lists.
     */
    public static class ViewHolder{
        TextView mGender;
    }

}
