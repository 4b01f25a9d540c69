// Stand-in for cwac-merge's MergeAdapter: concatenates adapters and single views into one ListAdapter;
// cleanAdapter() removes every piece. Changes of a piece adapter are passed on to this adapter's observers.
package com.commonsware.cwac.merge;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class MergeAdapter extends BaseAdapter {

    // A piece is either an adapter or one view.
    private static class Piece {
        final ListAdapter adapter;
        final View view;
        final boolean enabled;

        Piece(ListAdapter adapter, View view, boolean enabled) {
            this.adapter = adapter;
            this.view = view;
            this.enabled = enabled;
        }

        int count() {
            return adapter != null ? adapter.getCount() : 1;
        }
    }

    private final List<Piece> mPieces = new ArrayList<Piece>();

    private final DataSetObserver mCascade = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    public void addAdapter(ListAdapter adapter) {
        mPieces.add(new Piece(adapter, null, true));
        adapter.registerDataSetObserver(mCascade);
    }

    public void addView(View view, boolean enabled) {
        mPieces.add(new Piece(null, view, enabled));
    }

    public void cleanAdapter() {
        for (Piece piece : mPieces) {
            if (piece.adapter != null) {
                piece.adapter.unregisterDataSetObserver(mCascade);
            }
        }
        mPieces.clear();
    }

    @Override
    public int getCount() {
        int total = 0;
        for (Piece piece : mPieces) {
            total += piece.count();
        }
        return total;
    }

    // Index of the piece holding position; the position inside that piece goes to mLocal.
    private int mLocal;

    private Piece find(int position) {
        for (Piece piece : mPieces) {
            int size = piece.count();
            if (position < size) {
                mLocal = position;
                return piece;
            }
            position -= size;
        }
        // A position past the end throws IndexOutOfBoundsException here. In cwac-merge, getItem
        // and getView give null for such a position, and getItemId gives -1.
        throw new IndexOutOfBoundsException("position " + position + " beyond " + getCount());
    }

    @Override
    public Object getItem(int position) {
        Piece piece = find(position);
        return piece.adapter != null ? piece.adapter.getItem(mLocal) : piece.view;
    }

    @Override
    public long getItemId(int position) {
        Piece piece = find(position);
        return piece.adapter != null ? piece.adapter.getItemId(mLocal) : position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Piece piece = find(position);
        return piece.adapter != null ? piece.adapter.getView(mLocal, convertView, parent) : piece.view;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        Piece piece = find(position);
        return piece.adapter != null ? piece.adapter.isEnabled(mLocal) : piece.enabled;
    }

    @Override
    public int getViewTypeCount() {
        int total = 0;
        for (Piece piece : mPieces) {
            if (piece.adapter != null) {
                total += piece.adapter.getViewTypeCount();
            }
        }
        return Math.max(total, 1);
    }

    @Override
    public int getItemViewType(int position) {
        int typeOffset = 0;
        for (Piece piece : mPieces) {
            int size = piece.count();
            if (position < size) {
                if (piece.adapter == null) {
                    // A view piece gets IGNORE_ITEM_VIEW_TYPE and adds no type to
                    // getViewTypeCount. cwac-merge instead wraps added views in a
                    // SackOfViewsAdapter, which gives each view a type of its own.
                    return IGNORE_ITEM_VIEW_TYPE;
                }
                int type = piece.adapter.getItemViewType(position);
                return type < 0 ? type : typeOffset + type;
            }
            position -= size;
            if (piece.adapter != null) {
                typeOffset += piece.adapter.getViewTypeCount();
            }
        }
        return IGNORE_ITEM_VIEW_TYPE;
    }
}
