/*
 * Stand-in for RecyclingImageView of Android's bitmap-display sample (DisplayingBitmaps), which no
 * registry serves: an ImageView. No bitmaps are pooled here, so there is nothing to recycle.
 */
package com.evdarix.ml451.core.widget.components.tiledlayer;

import android.content.Context;
import android.widget.ImageView;

public class RecyclingImageView extends ImageView {

    public RecyclingImageView(Context context) {
        super(context);
    }
}
