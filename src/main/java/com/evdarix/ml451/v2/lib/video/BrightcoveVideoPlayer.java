/*
 * A view that adds nothing to Android's View; its constructor only passes the context on.
 */
package com.evdarix.ml451.v2.lib.video;

import android.content.Context;
import android.view.View;

public class BrightcoveVideoPlayer extends View
{
    public BrightcoveVideoPlayer(Context context)
    {
        super(context);
    }
}
