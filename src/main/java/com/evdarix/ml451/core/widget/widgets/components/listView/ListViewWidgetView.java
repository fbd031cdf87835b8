/*
 * Hosts a CustomListView as a widget. loadParams creates it once, attaches it, rebuilds its
 * adapter from the current params and registers the "move" action. layoutSubviews places it in the
 * padded area, and release removes the child views before the base release.
 */
package com.evdarix.ml451.core.widget.widgets.components.listView;

import android.graphics.Rect;
import android.widget.FrameLayout;

import com.evdarix.ml451.core.additions.Margins;
import com.evdarix.ml451.core.additions.TaskManager;
import com.evdarix.ml451.core.widget.base.WidgetView;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.instructions.RunnableInstruction;

import java.util.Map;

public class ListViewWidgetView extends WidgetView {
    private CustomListView mListView;

    public ListViewWidgetView(
            InstructionsEngineEnvironment instructionsEngineEnvironment,
            RunnableInstruction variablesInstructions,
            RunnableInstruction instructions,
            String forceClassName,
            String forcedPrefix,
            Integer pageNumber) {
        super(instructionsEngineEnvironment, variablesInstructions, instructions, forceClassName, forcedPrefix, pageNumber);
    }

    @Override
    public void loadParams(Map<String, Object> params, Map<String, Object> defaultParams) {
        super.loadParams(params, defaultParams);

        if (mListView == null) {
            mListView = new CustomListView(getContext(), this, mParams);
        }

        if (mListView.getParent() == null) {
            addView(mListView);
        }

        mListView.setStrings(mParams);

        // Each "move" call is queued on the main task queue, so the list changes happen there;
        // "item" is passed to CustomListView.move.
        handleInternalAction("move", new ActionHandler() {
            @Override
            public void run(final Map<String, Object> params) {
                TaskManager.main().add(new Runnable() {
                    @Override
                    public void run() {
                        Runnable run = new Runnable() {
                            @Override
                            public void run() {
                                mListView.move(params.get("item"));
                            }
                        };

                        run.run();
                    }
                }, false);
            }
        });
    }

    @Override
    public void layoutSubviews(int width, int height) {
        super.layoutSubviews(width, height);

        if (mParams != null) {
            Rect space = Margins.sizeAfterApplyingMargin(Margins.scaledMargins(mParams.get("padding")), new Rect(0, 0, width, height));

            if (mListView != null) {
                mListView.setX(space.left);
                mListView.setY(space.top);
                // Width and height are clamped to 0 when the padded rectangle is inverted, e.g.
                // right 20 and left 30 give width 0.
                mListView.setLayoutParams(new FrameLayout.LayoutParams(Math.max(0, space.right - space.left), Math.max(0, space.bottom - space.top)));
            }
        }
    }

    @Override
    public boolean release() {
        // The mListView field is kept, so a later loadParams finds it detached and adds it again.
        this.removeAllViews();
        return super.release();
    }
}
