/*
 * Supplies a fixed list of frame rates to a spinner. The item and id of each position are the rate
 * itself, and both the closed view and the drop-down views show it through a formatted string
 * resource.
 */
package com.brivivia.video3d.maker.widget.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brivivia.video3d.maker.R;

/**
 * Frame rates 1 to MAX_FPS; position p is fps p + 1.
 */
public class FpsSpinnerAdapter extends BaseAdapter {
    private static final int MAX_FPS = 30;

    private final Context context;

    public FpsSpinnerAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return MAX_FPS;
    }

    @Override
    public Object getItem(int position) {
        // Returns a boxed Integer; position 0 is 1 fps and the last position, 29, is 30.
        return position + 1;
    }

    @Override
    public long getItemId(int position) {
        return position + 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent, android.R.layout.simple_spinner_item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
    }

    private View bindView(int position, View convertView, ViewGroup parent, int layout) {
        // A passed-in view is cast to TextView and only its text changes. Without one, the given
        // platform layout is inflated.
        final TextView view = (TextView) (null != convertView ? convertView
                : LayoutInflater.from(context).inflate(layout, parent, false));
        view.setText(context.getString(R.string.fps_spinner_item, position + 1));
        return view;
    }
}
