/*
 * Shows a horizontal progress bar whose fill comes from a numeric "source" param between 0 and 1,
 * scaled to the bar's 0 to 100 progress. Each loadParams call makes a new bar and adds it to this
 * view. layoutSubviews places it inside the padding.
 */
package com.evdarix.ml451.core.widget.widgets.components.progressbar;

import android.graphics.Rect;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.evdarix.ml451.core.additions.Margins;
import com.evdarix.ml451.core.widget.base.WidgetView;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.instructions.RunnableInstruction;

import java.util.Map;

public class ProgressBarWidgetView extends WidgetView
{

    /**
     * Replaced with a new bar on every loadParams call.
     */
    ProgressBar mProgressBar;

    public ProgressBarWidgetView(InstructionsEngineEnvironment instructionsEngineEnvironment, RunnableInstruction variablesInstructions, RunnableInstruction instruction, String widgetDataSourceName, String spreadUUID, Integer index)
    {
        super(instructionsEngineEnvironment, variablesInstructions, instruction, widgetDataSourceName, spreadUUID, index);
    }

    @Override
    public void loadParams(Map<String, Object> params, Map<String, Object> previousParams)
    {
        super.loadParams(params, previousParams);

        // When earlier params exist, the bar from the last load is detached so only one bar stays
        // in this view.
        if ((previousParams != null) && (mProgressBar.getParent() != null))
        {
            ((ViewGroup) mProgressBar.getParent()).removeView(mProgressBar);
            mProgressBar = null;
        }

        float percent = 0;

        // A non-number source leaves the bar at 0. Numbers are clamped, e.g. 1.7 gives 1.0 and
        // progress 100, and 0.456 gives round(45.6) = 46.
        if (mParams.get("source") instanceof Number)
        {
            Number value = (Number) mParams.get("source");

            percent = value.floatValue();
            // max is 1.0f

            percent = Math.min(1.0f, Math.max(0.0f, percent));
            Log.d("PRGROSSBAR", "PROGRESS = " + percent);
        }

        mProgressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        // Coerce to >= 0 and <= 100
        mProgressBar.setProgress(Math.round(100 * percent));

        addView(mProgressBar);
    }

    @Override
    public void layoutSubviews(int width, int height)
    {
        super.layoutSubviews(width, height);

        if (mParams != null)
        {
            Rect containingRect = new Rect(0, 0, width, height);
            Rect layoutRect = Margins
                    .sizeAfterApplyingMargin(Margins.scaledMargins(mParams.get("padding")), containingRect);

            // Position is set directly with setX and setY; width and height come from the padded
            // rect with a floor of 1 pixel.
            mProgressBar.setX(layoutRect.left);
            mProgressBar.setY(layoutRect.top);
            mProgressBar.getLayoutParams().width = Math.max(1, layoutRect.width());
            mProgressBar.getLayoutParams().height = Math.max(1, layoutRect.height());
        }
    }
}
