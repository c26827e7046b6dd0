/*
 * Answers BaseAdapter's count and item lookups from a list it keeps by reference, leaving item ids
 * and views to subclasses.
 */
package com.dratemex.widget;

import android.widget.BaseAdapter;

import java.util.List;

/**
 * An adapter over a list; subclasses make the views.
 */
public abstract class ListAdapter<T> extends BaseAdapter {

    private final List<T> mList;

    public ListAdapter(List<T> list) {
        mList = list;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public T getItem(int position) {
        // Changes made to the list show up in the next getCount and getItem; a position outside
        // the list fails in List.get.
        return mList.get(position);
    }
}
