/*
 * Rebuilds the list on every query: up to two optional entries first, then the sorted preset asset
 * names, so each optional entry that is set shifts later positions by one. The active entry is
 * found by matching value and type and is kept as a plain index. Binding shows a solid colour for
 * non-imported colour entries and a decoded bitmap for everything else. Clicks report only the
 * position to the listener.
 */
package com.brivivia.video3d.maker.widget.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brivivia.video3d.maker.ActivityProjectEditor;
import com.brivivia.video3d.maker.R;
import com.brivivia.video3d.maker.projects.PresetStorage;
import com.brivivia.video3d.maker.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Background choices of a project: the custom entry (a colour or an imported image) and the
 * project's own background when set, then the presets from assets/bg_presets. The presets are
 * listed in the constructor, so they are there right away.
 */
public class BackgroundListAdapter extends RecyclerView.Adapter<BackgroundListAdapter.BackgroundHolder> {
    private static final String TAG = "BackgroundListAdapter";
    private static final String PRESETS_FOLDER = "bg_presets";
    private static final int THUMB_SIZE = 256;

    private final Context context;
    private final OnBackgroundSelectedListener listener;
    private final ArrayList<BackgroundItem> presets = new ArrayList<>();
    private BackgroundItem customItem;
    private BackgroundItem projectItem;
    /**
     * -1 means no entry matches the active background.
     */
    private int activePosition = -1;

    public BackgroundListAdapter(Context context, OnBackgroundSelectedListener listener) {
        this.context = context;
        this.listener = listener;

        try {
            // Names are sorted so preset order does not depend on the order of the asset listing.
            // A failed listing is only logged and leaves the presets empty.
            final String[] names = context.getAssets().list(PRESETS_FOLDER);
            Arrays.sort(names);
            for (String name : names) {
                presets.add(new BackgroundItem(name, ActivityProjectEditor.BG_TYPE_PRESET));
            }
        } catch (IOException e) {
            Log.e(TAG, "BackgroundListAdapter() -> presets", e);
        }
    }

    /**
     * Returns a new list on each call, so positions always reflect the current optional entries.
     * For example, with both entries set, the first preset is at position 2.
     */
    private ArrayList<BackgroundItem> items() {
        final ArrayList<BackgroundItem> items = new ArrayList<>();
        if (null != customItem) {
            items.add(customItem);
        }
        if (null != projectItem) {
            items.add(projectItem);
        }
        items.addAll(presets);
        return items;
    }

    public BackgroundItem getItem(int position) {
        final ArrayList<BackgroundItem> items = items();
        // Out-of-range positions give null instead of throwing.
        return (0 <= position && position < items.size()) ? items.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return items().size();
    }

    public int getActivePosition() {
        return activePosition;
    }

    public void setActiveBackground(String value, String type) {
        // Resetting first means an unmatched background leaves no item active. If value and type
        // repeat, the first match wins. The stored index is not updated when an optional entry is
        // later added or removed.
        activePosition = -1;
        final ArrayList<BackgroundItem> items = items();
        for (int i = 0; i < items.size(); i++) {
            if (StringUtils.areEqual(items.get(i).value, value) && StringUtils.areEqual(items.get(i).type, type)) {
                activePosition = i;
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Sets the colour or imported image entry; imported tells which of the two it is.
     */
    public void setCustomBackground(String value, String type, boolean imported) {
        // Replaces the custom entry. Once set, it can only be replaced, not removed.
        customItem = new BackgroundItem(value, type);
        customItem.imported = imported;
        notifyDataSetChanged();
    }

    /**
     * Sets the project's own background entry; a null value removes it.
     */
    public void setProjectBackground(String value, String type) {
        // A null value removes the entry whatever the type.
        projectItem = (null == value) ? null : new BackgroundItem(value, type);
        notifyDataSetChanged();
    }

    @Override
    public BackgroundHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BackgroundHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_background, parent, false));
    }

    @Override
    public void onBindViewHolder(BackgroundHolder holder, int position) {
        final BackgroundItem item = getItem(position);
        holder.itemView.setActivated(position == activePosition);
        // Clears the image and background first, because a recycled holder still shows its
        // previous item.
        holder.image.setImageDrawable(null);
        holder.image.setBackgroundColor(0);

        // Colour values are parsed as a decimal int, so a non-numeric value throws
        // NumberFormatException during binding. An imported colour entry takes the image path
        // instead.
        if (ActivityProjectEditor.BG_TYPE_COLOR.equals(item.type) && !item.imported) {
            holder.image.setBackgroundColor(Integer.parseInt(item.value));
        } else {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            if (ActivityProjectEditor.BG_TYPE_PRESET.equals(item.type)) {
                holder.image.setImageBitmap(PresetStorage.loadBitmap(context, PRESETS_FOLDER, item.value, options));
            } else {
                // imported images may be large: decode them at about the thumbnail size
                final String path = Uri.parse(item.value).getPath();
                // This first decode reads only the image's dimensions into options, without
                // allocating pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                options.inJustDecodeBounds = false;
                // The sample size is the width divided by THUMB_SIZE with integer division,
                // floored at 1; height is ignored. For example, a 1000 px wide image gets 3 and
                // decodes about 333 px wide, and anything under 512 px wide decodes at full size.
                options.inSampleSize = Math.max(1, options.outWidth / THUMB_SIZE);
                final Bitmap bitmap = BitmapFactory.decodeFile(path, options);
                holder.image.setImageBitmap(bitmap);
            }
        }
    }

    public static class BackgroundItem {
        public final String value;
        public final String type;
        /**
         * Set only by setCustomBackground; onBindViewHolder reads it to send imported colour
         * entries down the image path.
         */
        boolean imported;

        BackgroundItem(String value, String type) {
            this.value = value;
            this.type = type;
        }
    }

    final class BackgroundHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView image;

        BackgroundHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.backgroundImage);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Clicks on a holder with no current adapter position, such as one being removed, are
            // dropped.
            final int position = getAdapterPosition();
            if (RecyclerView.NO_POSITION != position) {
                listener.onBackgroundSelected(position);
            }
        }
    }

    public interface OnBackgroundSelectedListener {
        void onBackgroundSelected(int position);
    }
}
