/*
 * Static view helpers: visibility and removal that tolerate null, plus sizing a ListView to its
 * rows so it can sit inside a scrolling parent without scrolling on its own.
 */
package io.talk.beta.talkiomobile.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public final class ViewUtils {

    private ViewUtils() {
    }

    /**
     * VISIBLE or GONE; a null view is ignored.
     */
    public static void showView(View view, boolean show) {
        if (view != null) {
            view.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public static void removeFromLayout(View view) {
        // Only a ViewGroup parent can remove the view; otherwise nothing happens.
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter != null) {
            // Sizes the list for every row the adapter has.
            setListViewHeightBasedOnChildren(listView, adapter.getCount());
        }
    }

    /**
     * Sizes a ListView kept inside a ScrollView for itemCount rows (measured from the adapter)
     * plus dividers.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView, int itemCount) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(),
                listView.getWidth() > 0 ? View.MeasureSpec.AT_MOST : View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        // itemCount is clamped to the adapter's count, so asking for more rows than exist sizes
        // the list for all of them.
        int count = Math.min(itemCount, adapter.getCount());
        for (int i = 0; i < count; i++) {
            // Each row is built fresh, with no recycled view, just to be measured.
            View item = adapter.getView(i, null, listView);
            if (item.getLayoutParams() == null) {
                // measure needs layout params on the row, so match_parent width and wrap_content
                // height are used when the adapter gives none.
                item.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            item.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        if (params == null) {
            return;
        }
        // Example: three rows of 40 px, a 2 px divider and 4 px padding on each side give 120 + 4
        // + 8 = 132 px.
        params.height = totalHeight + listView.getDividerHeight() * Math.max(count - 1, 0)
                + listView.getPaddingTop() + listView.getPaddingBottom();
        listView.setLayoutParams(params);
        listView.requestLayout();
    }
}
