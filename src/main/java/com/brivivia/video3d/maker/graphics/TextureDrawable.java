package com.brivivia.video3d.maker.graphics;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;

/**
 * A bitmap resource tiled over the whole bounds; tintColor is not used.
 */
public class TextureDrawable extends BitmapDrawable {

    public TextureDrawable(Resources res, int drawableRes, int tintColor) {
        super(res, BitmapFactory.decodeResource(res, drawableRes));
        setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
    }
}
