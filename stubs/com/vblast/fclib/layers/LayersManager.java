// Stands in for the outside library com.vblast.fclib (not available): a small working replacement.
package com.vblast.fclib.layers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The ordered layers of a project, bottom (position 0) to top, with one active layer. The list is
 * saved to and loaded from a state string. Listeners hear of changes with these bits:
 * 0x1 visible layers, 0x2 visible layers below the active one, 0x4 visible layers above it,
 * 0x8 layer order, 0x10 active layer position; onLayerChanged: 0x20 visibility, 0x40 lock,
 * 0x80 opacity. A removed layer's images (its folder under the project path) are deleted.
 */
public class LayersManager {

    public static final int CHANGE_LAYERS = 0x1;
    public static final int CHANGE_BOTTOM = 0x2;
    public static final int CHANGE_TOP = 0x4;
    public static final int CHANGE_ORDER = 0x8;
    public static final int CHANGE_ACTIVE = 0x10;
    public static final int CHANGE_VISIBILITY = 0x20;
    public static final int CHANGE_LOCK = 0x40;
    public static final int CHANGE_OPACITY = 0x80;
    private static final int CHANGE_VISIBLE_SETS = CHANGE_LAYERS | CHANGE_BOTTOM | CHANGE_TOP;

    public interface OnLayersManagerListener {
        void onPreLayerChanges(LayersManager manager);

        void onPostLayerChanges(LayersManager manager, int changes);

        void onLayerChanged(LayersManager manager, int layerId, int changes);
    }

    private final List<Layer> layers = new ArrayList<>();
    private final List<OnLayersManagerListener> listeners = new ArrayList<>();
    private int activeLayerId = -1;
    private int nextLayerId = 1;
    private String projectPath;

    public void setProjectPath(String path) {
        projectPath = path;
    }

    public void addOnLayersManagerListener(OnLayersManagerListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Replace the layers with the saved state; null or an unreadable state gives no layers.
     * Listeners hear of a loaded state as a change of every layer set, with 0x200 set.
     */
    public void loadState(String state) {
        layers.clear();
        activeLayerId = -1;
        nextLayerId = 1;
        if (state == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(state);
            JSONArray array = json.getJSONArray("layers");
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                Layer layer = new Layer(item.getInt("id"), item.optString("name"));
                layer.opacity = (float) item.optDouble("opacity", 1.0);
                layer.visible = item.optBoolean("visible", true);
                layer.locked = item.optBoolean("locked", false);
                layers.add(layer);
                nextLayerId = Math.max(nextLayerId, layer.id + 1);
            }
            nextLayerId = Math.max(nextLayerId, json.optInt("nextId", nextLayerId));
            activeLayerId = json.optInt("active", layers.isEmpty() ? -1 : layers.get(0).id);
            if (getLayerById(activeLayerId) == null && !layers.isEmpty()) {
                activeLayerId = layers.get(0).id;
            }
        } catch (JSONException e) {
            layers.clear();
            activeLayerId = -1;
        }
        // 0x200: the layers come from the saved state, so there is nothing new to save
        firePost(CHANGE_VISIBLE_SETS | CHANGE_ORDER | CHANGE_ACTIVE | 0x200);
    }

    public String saveState() {
        try {
            JSONObject json = new JSONObject();
            JSONArray array = new JSONArray();
            for (Layer layer : layers) {
                JSONObject item = new JSONObject();
                item.put("id", layer.id);
                item.put("name", layer.name);
                item.put("opacity", (double) layer.opacity);
                item.put("visible", layer.visible);
                item.put("locked", layer.locked);
                array.put(item);
            }
            json.put("layers", array);
            json.put("active", activeLayerId);
            json.put("nextId", nextLayerId);
            return json.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    public int getLayersCount() {
        return layers.size();
    }

    public int getLayerId(int position) {
        return layers.get(position).id;
    }

    public Collection<Layer> getLayers() {
        return Collections.unmodifiableList(layers);
    }

    public Layer getLayerByPosition(int position) {
        return (0 <= position && position < layers.size()) ? layers.get(position) : null;
    }

    public Layer getLayerById(int layerId) {
        for (Layer layer : layers) {
            if (layer.id == layerId) {
                return layer;
            }
        }
        return null;
    }

    /**
     * @return visible layers, bottom to top
     */
    public List<Layer> getVisibleLayers() {
        return visibleLayers(0, layers.size());
    }

    /**
     * @return visible layers below the active one, bottom to top
     */
    public List<Layer> getBottomVisibleLayers() {
        return visibleLayers(0, Math.max(0, getActiveLayerNumber()));
    }

    /**
     * @return visible layers above the active one, bottom to top
     */
    public List<Layer> getTopVisibleLayers() {
        return visibleLayers(getActiveLayerNumber() + 1, layers.size());
    }

    private List<Layer> visibleLayers(int from, int to) {
        List<Layer> result = new ArrayList<>();
        for (int i = from; i < to; i++) {
            if (layers.get(i).visible) {
                result.add(layers.get(i));
            }
        }
        return result;
    }

    /**
     * @return position of the active layer or -1 if there are no layers
     */
    public int getActiveLayerNumber() {
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).id == activeLayerId) {
                return i;
            }
        }
        return -1;
    }

    public void setActiveLayer(int layerId) {
        if (layerId == activeLayerId || getLayerById(layerId) == null) {
            return;
        }
        firePre();
        activeLayerId = layerId;
        firePost(CHANGE_BOTTOM | CHANGE_TOP | CHANGE_ACTIVE);
    }

    /**
     * Add a new empty layer at the given position.
     *
     * @param active - make it the active layer
     */
    public void addLayer(int position, String name, boolean active) {
        firePre();
        Layer layer = new Layer(nextLayerId++, name);
        layers.add(Math.max(0, Math.min(position, layers.size())), layer);
        if (active || activeLayerId == -1) {
            activeLayerId = layer.id;
        }
        firePost(CHANGE_VISIBLE_SETS | CHANGE_ORDER | CHANGE_ACTIVE);
    }

    /**
     * Remove a layer and delete its images.
     */
    public void removeLayer(int layerId) {
        Layer layer = getLayerById(layerId);
        if (layer == null) {
            return;
        }
        firePre();
        int position = layers.indexOf(layer);
        layers.remove(position);
        if (activeLayerId == layerId) {
            activeLayerId = layers.get(Math.max(0, position - 1)).id;
        }
        if (projectPath != null) {
            deleteTree(new File(projectPath, "layer_" + layerId));
        }
        firePost(CHANGE_VISIBLE_SETS | CHANGE_ORDER | CHANGE_ACTIVE);
    }

    public void setLayerVisible(int layerId, boolean visible) {
        Layer layer = getLayerById(layerId);
        if (layer == null || layer.visible == visible) {
            return;
        }
        firePre();
        layer.visible = visible;
        fireLayerChanged(layerId, CHANGE_VISIBILITY);
        firePost(CHANGE_VISIBLE_SETS);
    }

    public void setLayerLocked(int layerId, boolean locked) {
        Layer layer = getLayerById(layerId);
        if (layer == null || layer.locked == locked) {
            return;
        }
        layer.locked = locked;
        fireLayerChanged(layerId, CHANGE_LOCK);
    }

    public void setLayerOpacity(int layerId, float opacity) {
        Layer layer = getLayerById(layerId);
        if (layer == null || layer.opacity == opacity) {
            return;
        }
        layer.opacity = opacity;
        fireLayerChanged(layerId, CHANGE_OPACITY);
        firePost(CHANGE_VISIBLE_SETS);
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    private void fireLayerChanged(int layerId, int changes) {
        for (OnLayersManagerListener listener : new ArrayList<>(listeners)) {
            listener.onLayerChanged(this, layerId, changes);
        }
    }

    private void firePre() {
        for (OnLayersManagerListener listener : new ArrayList<>(listeners)) {
            listener.onPreLayerChanges(this);
        }
    }

    private void firePost(int changes) {
        for (OnLayersManagerListener listener : new ArrayList<>(listeners)) {
            listener.onPostLayerChanges(this, changes);
        }
    }
}
