/*
 * Shows a platform spinner centred in a frame that the widget itself sizes. The frame forwards
 * each measure pass to the widget before measuring normally. The widget's measure callback then
 * gives the spinner a fixed scaled size and places it at the middle of the given width and height.
 */
package com.evdarix.ml451.v2.widgets;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.evdarix.ml451.core.additions.DeviceInfo;
import com.evdarix.ml451.v2.widgets.base.BaseWidget;

public class ActivityIndicatorWidget extends BaseWidget {

    @Override
    public View createView() {
        // The frame subclass routes measure specs to the widget before its own measuring. It also
        // prints itself through the widget's shared formatter.
        FrameLayout view = new FrameLayout(getContext()) {
            @Override
            public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                ActivityIndicatorWidget.this.onWidgetMeasureInternal(widthMeasureSpec, heightMeasureSpec);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }

            @Override
            public String toString() {
                return viewToString(this);
            }
        };
        ProgressBar progressBar =
                new ProgressBar(getContext(), null, android.R.attr.progressBarStyle);
        view.addView(progressBar);
        return view;
    }

    @Override
    public void onCreateView() {

    }

    @Override
    public void onWidgetMeasure(boolean event, int width, int height) {
        FrameLayout frameLayout = (FrameLayout) getView();
        if (frameLayout != null) {
            // The spinner is the only child added in createView, so index 0 finds it.
            ProgressBar progressBar = (ProgressBar) frameLayout.getChildAt(0);
            if (progressBar != null) {
                // The spinner is 32 units scaled by the device factor. At a factor of 2 it is 64
                // by 64 pixels.
                progressBar.setLayoutParams(
                        new FrameLayout.LayoutParams(
                                (int) (32 * DeviceInfo.scaleFactor()),
                                (int) (32 * DeviceInfo.scaleFactor())
                        )
                );
                // Centring uses integer halving. With a width of 200 and a size of 64, x is (200 -
                // 64) / 2 = 68.
                progressBar.setX(
                        (width - (int) (32 * DeviceInfo.scaleFactor())) / 2);
                progressBar.setY(
                        (height - (int) (32 * DeviceInfo.scaleFactor())) / 2);
            }
        }
    }

    @Override
    public void onDestroyView() {

    }
}
