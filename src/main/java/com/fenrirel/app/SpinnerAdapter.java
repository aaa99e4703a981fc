/*
 * Renders each entry of the given list, which must hold NameValue objects, as a row showing its
 * name and value, both in the closed spinner and in its dropdown. Every row is inflated fresh,
 * ignoring convertView. Each row carries the value and the name as tags keyed by R.string.item_id
 * and R.string.item_text, so selection code can read them from the view. The list is the same
 * object that is passed to ArrayAdapter.
 */
package com.fenrirel.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Custom Adapter for Spinner.
 */
public class SpinnerAdapter extends ArrayAdapter<String> {

    private LayoutInflater mInflater;

    public Resources mResources;

    /**
     * Raw list kept for the NameValue casts in getCustomView; any other element type throws
     * ClassCastException there.
     */
    private ArrayList list;

    /**
     * Constructor
     */
    public SpinnerAdapter(
            Activity activitySpinner,
            int textViewResourceId,
            ArrayList objects,
            Resources resLocal
    ) {
        super(activitySpinner, textViewResourceId, objects);
        list = objects;
        // Layout inflater to create views from XML files.
        mInflater = (LayoutInflater)activitySpinner
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // assign resources
        mResources = resLocal;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    /**
     * Create a view for each row.
     */
    public View getCustomView(
            int position,
            View convertView,
            ViewGroup parent) {

        // Inflated against parent without being attached to it, so the row's layout params fit the
        // parent. convertView is never reused, so every call builds a new row.
        View row = mInflater.inflate(
                R.layout.adapter_spinner,
                parent,
                false);

        TextView labelName = (TextView)row.findViewById(R.id.txt_item_name);


        labelName.setText(((NameValue)list.get(position)).getName());
        TextView labelValue = (TextView)row.findViewById(R.id.txt_item_id);


        labelValue.setText(((NameValue)list.get(position)).getValue());

        // Value and name are stored on the row itself, so a listener can read the selection from
        // the view without the list.
        row.setTag(R.string.item_id,((NameValue)list.get(position)).getValue());
        row.setTag(R.string.item_text,((NameValue)list.get(position)).getName());
        return row;
    }
}
