/*
 * Builds a list of layer rows from the LayersManager. The list is rebuilt when the manager reports
 * finished changes, when a layer is added, selected or removed, and when the active frame changes,
 * but only while the popup is showing; onShow sets that flag and rebuilds. setSources must come
 * before any rebuild or click, and it also subscribes to layer changes. Visibility, lock and
 * opacity edits go straight to the manager, while removal waits for the host's ConfirmCallback.
 */
package com.brivivia.video3d.maker.canvas.popup;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivivia.video3d.maker.R;
import com.brivivia.video3d.maker.widget.PopupSeekView;
import com.vblast.fclib.io.FramesManager;
import com.vblast.fclib.layers.Layer;
import com.vblast.fclib.layers.LayersManager;

/**
 * Layers panel: the layers of the active frame, top layer first, each with a thumbnail of its
 * image in that frame. Adds, selects, shows or hides, locks, sets the opacity of and (after the
 * host's confirm dialog) removes layers through the LayersManager.
 */
public class ToolSettingsPopup extends LinearLayout implements Popup {

    /**
     * Thumbnails are square bitmaps of this many pixels per side, filled by the FramesManager from
     * the layer's image in the active frame.
     */
    private static final int THUMB_SIZE = 96;

    private PopupManager.PopupHost host;
    private OnFocusChangeRequestListener focusListener;
    private FramesManager framesManager;
    private LayersManager layersManager;
    private long activeFrameId;
    private boolean showing;

    private final ViewGroup layersList;

    /**
     * Only the post-change callback does work: once the manager finishes a batch of changes the
     * list is rebuilt, which also picks up changes made outside this popup.
     */
    private LayersManager.OnLayersManagerListener layersListener = new LayersManager.OnLayersManagerListener() {
        @Override
        public void onPreLayerChanges(LayersManager manager) {
        }

        @Override
        public void onPostLayerChanges(LayersManager manager, int changes) {
            refresh();
        }

        @Override
        public void onLayerChanged(LayersManager manager, int layerId, int changes) {
        }
    };

    public ToolSettingsPopup(Context context) {
        super(context);

        LayoutInflater.from(context).inflate(R.layout.popup_layers, this, true);
        layersList = findViewById(R.id.layersList);
        findViewById(R.id.addLayer).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new layer goes above the active one and becomes active.
                int position = layersManager.getActiveLayerNumber() + 1;
                // The insert position is one above the active layer; e.g. with the active layer at
                // position 2 the new one goes in at 3. The name uses the count plus one, so with 3
                // layers the new layer is named with 4.
                layersManager.addLayer(position,
                        getResources().getString(R.string.popup_layers_item_layer, layersManager.getLayersCount() + 1), true);
                refresh();
            }
        });
    }

    /**
     * The host receives confirmLayerRemoval and must be set before any remove button is clicked.
     */
    public void setOnToolSettingsListener(PopupManager.PopupHost host) {
        this.host = host;
    }

    public void setOnFocusChangeRequestListener(OnFocusChangeRequestListener listener) {
        focusListener = listener;
    }

    /**
     * Both managers are kept for rebuilds and for the row handlers.
     */
    public void setSources(FramesManager framesManager, LayersManager layersManager) {
        this.framesManager = framesManager;
        this.layersManager = layersManager;
        layersManager.addOnLayersManagerListener(layersListener);
    }

    /**
     * Stores the frame whose layer images feed the thumbnails; the rebuild only happens while
     * showing.
     */
    public void setActiveFrameId(long frameId) {
        activeFrameId = frameId;
        refresh();
    }

    @Override
    public View getContentView() {
        return this;
    }

    @Override
    public void onShow() {
        showing = true;
        refresh();
    }

    @Override
    public void onHide() {
        showing = false;
    }

    /**
     * While hidden nothing is rebuilt, so the list can fall behind until the next onShow, which
     * always rebuilds.
     */
    private void refresh() {
        if (!showing) {
            return;
        }
        layersList.removeAllViews();
        final int count = layersManager.getLayersCount();
        final int active = layersManager.getActiveLayerNumber();
        // Walks positions from count - 1 down to 0 so the top layer comes first; with 3 layers the
        // rows are positions 2, 1, 0.
        for (int position = count - 1; 0 <= position; position--) {
            layersList.addView(createItem(layersManager.getLayerByPosition(position), position, position == active, count));
        }
    }

    private View createItem(final Layer layer, int position, boolean active, int count) {
        // Inflated against layersList without attaching, so the row gets the list's layout params
        // while refresh adds it.
        final View item = LayoutInflater.from(getContext()).inflate(R.layout.popup_layers_item, layersList, false);
        item.setSelected(active);
        item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selects by layer id rather than row position, then rebuilds so the highlight
                // moves to this row.
                layersManager.setActiveLayer(layer.id);
                refresh();
            }
        });

        ((TextView) item.findViewById(R.id.layerName)).setText(
                getResources().getString(R.string.popup_layers_item_layer, position + 1));

        // A new thumbnail bitmap is made for each row on each rebuild; it is set on the ImageView
        // only when the load reports success, otherwise the row keeps its layout image.
        Bitmap thumb = Bitmap.createBitmap(THUMB_SIZE, THUMB_SIZE, Bitmap.Config.ARGB_8888);
        if (framesManager.loadFrameLayer(activeFrameId, layer.id, thumb)) {
            ((ImageView) item.findViewById(R.id.layerThumb)).setImageBitmap(thumb);
        }

        CheckBox visible = item.findViewById(R.id.layerVisible);
        visible.setChecked(layer.visible);
        // The listener is attached after setChecked, so filling in the row does not send the
        // current value back to the manager.
        visible.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                layersManager.setLayerVisible(layer.id, isChecked);
            }
        });

        CheckBox lock = item.findViewById(R.id.layerLock);
        lock.setChecked(layer.locked);
        lock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                layersManager.setLayerLocked(layer.id, isChecked);
            }
        });

        PopupSeekView opacity = item.findViewById(R.id.layerOpacity);
        opacity.setMax(100);
        // Opacity 0 to 1 maps onto progress 0 to 100; e.g. 0.374 rounds to 37, and on release 37
        // is stored as 0.37.
        opacity.setProgress(Math.round(layer.opacity * 100));
        opacity.setOnPopupSeekListener(new PopupSeekView.PopupSeekListener() {
            @Override
            public void onStartTrackingTouch(PopupSeekView view) {
            }

            @Override
            public void onProgressChanged(PopupSeekView view, int progress, boolean fromUser) {
            }

            @Override
            public void onStopTrackingTouch(PopupSeekView view) {
                // Set once the drag ends: each change saves and redraws the canvas.
                layersManager.setLayerOpacity(layer.id, view.getProgress() / 100f);
            }
        });

        View remove = item.findViewById(R.id.layerRemove);
        // The last layer stays.
        remove.setEnabled(1 < count);
        remove.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removal happens only in onConfirm, and onCancel leaves the layer in place. The
                // callback holds this row's layer, so it removes by id even if positions changed
                // meanwhile.
                host.confirmLayerRemoval(new ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        layersManager.removeLayer(layer.id);
                        refresh();
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            }
        });
        return item;
    }

    public interface OnFocusChangeRequestListener {
        void onFocusChangeRequest(boolean requestFocus);
    }

    /**
     * The host asks the user before a layer is removed and answers through one of these.
     */
    public interface ConfirmCallback {
        void onConfirm();

        void onCancel();
    }
}
