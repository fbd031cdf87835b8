/*
 * Shows a fixed-size circular spinner centered in the widget. It is created on the first
 * loadParams and reused on later calls, recentered by layoutSubviews, and removed by release.
 */
package com.evdarix.ml451.core.widget.widgets.components.spinner;

import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.evdarix.ml451.core.additions.DeviceInfo;
import com.evdarix.ml451.core.widget.base.WidgetView;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.instructions.RunnableInstruction;

import java.util.Map;

public class ActivityIndicatorWidgetView extends WidgetView
{

    ProgressBar mSpinnerView;

    public ActivityIndicatorWidgetView(InstructionsEngineEnvironment instructionsEngineEnvironment, RunnableInstruction variablesInstructions, RunnableInstruction instruction, String widgetDataSourceName, String spreadUUID, Integer index)
    {
        super(instructionsEngineEnvironment, variablesInstructions, instruction, widgetDataSourceName, spreadUUID, index);
    }

    @Override
    public void loadParams(Map<String, Object> params, Map<String, Object> previousParams)
    {
        super.loadParams(params, previousParams);

        // Only the first load creates the spinner, so reloads do not stack spinners.
        if (mSpinnerView == null)
        {
            mSpinnerView = new ProgressBar(getContext(), null, android.R.attr.progressBarStyle);

            addView(mSpinnerView);
        }
    }

    @Override
    public void layoutSubviews(int width, int height)
    {
        if (mSpinnerView != null)
        {
            // The side is 32 times the scale factor. For example, a factor of 2 gives 64 px, and
            // width 200 gives x = (200 - 64) / 2 = 68 with integer division.
            mSpinnerView.setLayoutParams(new FrameLayout.LayoutParams((int) (32 * DeviceInfo.scaleFactor()), (int) (32 * DeviceInfo.scaleFactor())));
            mSpinnerView.setX((width - (int) (32 * DeviceInfo.scaleFactor())) / 2);
            mSpinnerView.setY((height - (int) (32 * DeviceInfo.scaleFactor())) / 2);
        }
    }

    @Override
    public boolean release()
    {
        boolean success = super.release();

        if (mSpinnerView != null)
        {
            // Detached from this view and cleared, so a later loadParams would create a new one.
            removeView(mSpinnerView);
            mSpinnerView = null;
        }

        return success;
    }
}
