package io.talk.beta.talkiomobile.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import io.talk.beta.talkiomobile.R;

/**
 * Adapter that supplies the age values shown in the age gallery spinner.
 */
public class GallerySpinnerAdapter extends BaseAdapter {

    /**
     * Values must stay in ascending order, because ageToPosition returns the first value not lower
     * than the age.
     */
    public static final int AGE_VALUES[] = {13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 35,
            40, 45, 50, 60, 70, 80, 90, 99};

    private LayoutInflater inflater;

    private final Context mContext;

    public GallerySpinnerAdapter(Context context) {
        mContext = context;
        inflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        return AGE_VALUES.length;
    }

    @Override
    public Integer getItem(int position) {
        return AGE_VALUES[position];
    }

    @Override
    public long getItemId(int position) {
        // The id is the age itself, which is unique because no value repeats.
        return getItem(position);
    }

    @Override
    public boolean isEmpty() {
        return false; // The age values are fixed, so this adapter is never empty
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder viewHolder;

        if (rowView == null) {
            rowView = inflater.inflate(R.layout.settings_gallery_item, null, true);
            viewHolder = new ViewHolder();

            viewHolder.valueTv = (TextView) rowView.findViewById(R.id.value_tv);

            rowView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }

        viewHolder.valueTv.setText(getItem(position).toString());

        return rowView;
    }

    static class ViewHolder {
        public TextView valueTv;

    }

    /**
     * Returns the position of the first age value that is not lower than the given age, or 0 if there is none.
     */
    public static int ageToPosition(int age) {
        // For example, age 32 gives index 18 (value 35), age 10 gives 0 (value 13), and age 100
        // also falls back to 0.
        for (int i = 0; i < AGE_VALUES.length; i++) {
            if (AGE_VALUES[i] >= age) return i;
        }
        return 0;
    }
}
