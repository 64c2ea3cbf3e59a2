// Stands in for the outside library com.vblast.fclib (not available): a small working replacement.
package com.vblast.fclib.layers;

public class Layer {

    public int id;
    public String name;
    public float opacity = 1.0f;
    public boolean visible = true;
    public boolean locked;

    public Layer(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
