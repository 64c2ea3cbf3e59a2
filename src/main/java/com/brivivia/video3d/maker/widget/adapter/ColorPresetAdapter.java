/*
 * Indexes one combined list: positions below the user list's size read from it, and the rest read
 * from the default list, offset by that size. Each row shows the preset's name and fills the row's
 * swatch children in order. A click goes first to onPresetPressed and reaches onPresetClicked only
 * when that returns false. Long clicks go to the listener, whose result decides whether they are
 * consumed.
 */
package com.brivivia.video3d.maker.widget.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivivia.video3d.maker.R;
import com.brivivia.video3d.maker.canvas.presets.Preset;

import java.util.ArrayList;

/**
 * Colour presets, one row each (name and colours): the given (user) presets first, at positions
 * 0..n-1, then the default presets. The user list is kept by reference, so the caller may change
 * it and notify.
 */
public class ColorPresetAdapter extends RecyclerView.Adapter<ColorPresetAdapter.PresetHolder> {
    private final ArrayList<Preset> presets;
    /**
     * Starts empty so counting and lookups work before setDefaultPresets is called. The list
     * passed later is kept by reference, like the user list.
     */
    private ArrayList<Preset> defaultPresets = new ArrayList<>();
    private final ColorPresetListener listener;

    public ColorPresetAdapter(ArrayList<Preset> presets, ColorPresetListener listener) {
        this.presets = presets;
        this.listener = listener;
    }

    public void setDefaultPresets(ArrayList<Preset> defaultPresets) {
        this.defaultPresets = defaultPresets;
        notifyDataSetChanged();
    }

    public Preset getItem(int position) {
        final int count = presets.size();
        // For example, with 3 user presets, position 4 reads default preset 1. Negative positions
        // and those past the total throw from ArrayList.get.
        return (position < count) ? presets.get(position) : defaultPresets.get(position - count);
    }

    @Override
    public int getItemCount() {
        return presets.size() + defaultPresets.size();
    }

    @Override
    public PresetHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PresetHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_color_preset, parent, false));
    }

    @Override
    public void onBindViewHolder(PresetHolder holder, int position) {
        final Preset preset = getItem(position);
        holder.name.setText(preset.name);
        // Loops over the row's swatch views, not the preset's colours, so colours beyond the
        // number of swatches are not shown.
        for (int i = 0; i < holder.colors.getChildCount(); i++) {
            final View swatch = holder.colors.getChildAt(i);
            if (i < preset.colors.size()) {
                swatch.setBackgroundColor(preset.colors.get(i));
                swatch.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the slot's space, so swatches stay aligned from row to row.
                swatch.setVisibility(View.INVISIBLE);
            }
        }
    }

    final class PresetHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {
        final TextView name;
        final LinearLayout colors;

        PresetHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.presetName);
            colors = (LinearLayout) itemView.findViewById(R.id.presetColors);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            final int position = getAdapterPosition();
            // A press the listener consumes is not handled as a click.
            if (RecyclerView.NO_POSITION != position && !listener.onPresetPressed(position)) {
                listener.onPresetClicked(position);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            final int position = getAdapterPosition();
            // With no adapter position, returns false without calling the listener, so the long
            // press is not consumed.
            return RecyclerView.NO_POSITION != position && listener.onPresetLongClicked(position);
        }
    }

    public interface ColorPresetListener {
        boolean onPresetPressed(int position);

        void onPresetClicked(int position);

        boolean onPresetLongClicked(int position);
    }
}
