/*
 * Shows a nested widget layout loaded from a layout file given by the "source" param, with an
 * optional temporary spinner while it loads. On each load, loadParams releases the previous layout
 * view, resolves the path, and adds a fresh WidgetLayoutView at once. It then builds the
 * WidgetLayoutDataSource on the "widget_hierarchy_loader" task queue and hands it to the layout
 * view on the main queue, where it fires "load" and schedules the spinner's removal.
 * layoutSubviews fits the layout view inside the padding, and release tears down both the layout
 * view and the spinner.
 */
package com.evdarix.ml451.core.widget.widgets.components.loader;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.evdarix.ml451.core.additions.DeviceInfo;
import com.evdarix.ml451.core.additions.Margins;
import com.evdarix.ml451.core.additions.TaskManager;
import com.evdarix.ml451.core.additions.Timeout;
import com.evdarix.ml451.core.session.Session;
import com.evdarix.ml451.core.widget.base.WidgetLayoutDataSource;
import com.evdarix.ml451.core.widget.base.WidgetLayoutView;
import com.evdarix.ml451.core.widget.base.WidgetView;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.instructions.RunnableInstruction;

import java.util.Map;

public class LoaderWidgetView extends WidgetView
{
    /**
     * The layout view of the latest load. The queued callbacks compare against it to tell whether
     * their load is still current.
     */
    private WidgetLayoutView mLayoutView;
    /**
     * This spinner is added to the root widget layout view, so it is always detached through its
     * own parent and never through this view.
     */
    private ProgressBar mSpinnerView;

    public LoaderWidgetView(InstructionsEngineEnvironment instructionsEngineEnvironment, RunnableInstruction variablesInstructions, RunnableInstruction instruction,
            String widgetDataSourceName, String spreadUUID, Integer index)
    {
        super(instructionsEngineEnvironment, variablesInstructions, instruction, widgetDataSourceName, spreadUUID, index);
    }

    @Override
    public void loadParams(Map<String, Object> params, Map<String, Object> previousParams)
    {
        super.loadParams(params, previousParams);

        // Releasing and clearing here also makes a still-pending callback from the previous load
        // skip its work. If the new source is not a String, this widget is left empty.
        if (mLayoutView != null)
        {
            mLayoutView.release();
            mLayoutView = null;
        }

        if (params.get("source") instanceof String)
        {
            String path = (String) params.get("source");

            // URL schemes are used as given; anything else is relative to the data source
            // directory, e.g. "menu.xml" with directory "/d/layouts" becomes
            // "/d/layouts/menu.xml".
            if (path.startsWith("http://") ||
                    path.startsWith("https://") ||
                    path.startsWith("file://"))
            {
                /* ok ready */
            } else
            {
                path = mDataSource.getDirectoryPath() + "/" + path;
            }

            final String rootWidgetName;
            {
                // Names the widget inside the layout file to use as root; falls back to "root"
                // when the param is absent.
                String rWN = (String) params.get("root");

                if (rWN == null)
                {
                    rWN = "root";
                }

                rootWidgetName = rWN;
            }

            // Splits at the last slash, e.g. "/d/layouts/menu.xml" gives layoutFile "menu.xml" and
            // directoryPath "/d/layouts".
            final String layoutFile = path.substring(path.lastIndexOf("/") + 1);
            final String directoryPath = path.substring(0, path.lastIndexOf("/"));


            // Any non-null value for this session key turns the loading spinner off, both here and
            // when scheduling its removal.
            if (Session.byName("widgets").get("application.no_reader_spinner") == null)
            {
                // A spinner left over from an earlier load that has not yet timed out is detached
                // before a new one is made.
                if (mSpinnerView != null)
                {
                    // The spinner lives in the root widget layout view, not in this view
                    if (mSpinnerView.getParent() != null)
                    {
                        ((ViewGroup) mSpinnerView.getParent()).removeView(mSpinnerView);
                    }
                    mSpinnerView = null;
                }

                mSpinnerView = new ProgressBar(getContext(), null, android.R.attr.progressBarStyle);
                // The spinner is 32 units scaled by the device factor and centered within the root
                // layout view's bounds rather than this widget's.
                mSpinnerView.setLayoutParams(new FrameLayout.LayoutParams((int) (32 * DeviceInfo.scaleFactor()), (int) (32 * DeviceInfo.scaleFactor()), Gravity.CENTER));
                getRootWidgetLayoutView().addView(mSpinnerView);
            }

            mLayoutView = new WidgetLayoutView(getContext(),
                    new FrameLayout.LayoutParams(getLayoutParams()), false);
            // These finals pin the views made for this load, so the later callbacks can check that
            // nothing replaced them.
            final WidgetLayoutView layoutView = mLayoutView;
            final ProgressBar spinnerView = mSpinnerView;
            // The data source is built on the named task queue, not inside loadParams, and the
            // result is posted back to the main queue before it touches any view.
            TaskManager.byName("widget_hierarchy_loader").add(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        final WidgetLayoutDataSource dataSource = new WidgetLayoutDataSource(
                                directoryPath,
                                rootWidgetName,
                                layoutFile,
                                mDataSource.getExtension(),
                                mSession);

                        dataSource.setParamsMapping(mDataSource.getParamsMapping());

                        TaskManager.main().add(
                                new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // This check skips the result when release already cleared
                                        // or a later load replaced the layout view before the data source was ready.
                                        if (mLayoutView != null && mLayoutView == layoutView)
                                        {
                                            // The data source is attached only after the layout
                                            // view was already added to this view, and "load"
                                            // fires right after it is set.
                                            mLayoutView.setDataSource(dataSource);
                                            // We trigger load
                                            triggerWidgetEvent("load", null);

                                            if (Session.byName("widgets").get("application.no_reader_spinner") == null)
                                            {
                                                // The spinner stays for 5000 ms after load. It is
                                                // removed only if it is still the one made for this
                                                // load, so a newer load's spinner is kept.
                                                Timeout.set(new Runnable()
                                                {
                                                    @Override
                                                    public void run()
                                                    {
                                                        try
                                                        {
                                                            if (mSpinnerView != null && mSpinnerView == spinnerView)
                                                            {
                                                                if (mSpinnerView.getParent() != null)
                                                                {
                                                                    ((ViewGroup) mSpinnerView.getParent()).removeView(mSpinnerView);
                                                                }
                                                                mSpinnerView = null;
                                                            }
                                                        } catch (Throwable err)
                                                        {
                                                            // A failure while detaching the spinner is only
                                                            // printed and is not rethrown.
                                                            err.printStackTrace();
                                                        }
                                                    }
                                                }, 5000);
                                            }
                                        }
                                    }
                                },
                                false);
                    }
                }, false);

            // The layout view is added empty right away and gets its content once the main-queue
            // callback sets the data source.
            addView(mLayoutView);
        }
    }


    @Override
    public void layoutSubviews(int width, int height)
    {
        // The layout view fills the padded rect. The spinner is raised to the front of its parent
        // so views added there later do not cover it.
        if (mParams != null)
        {
            Rect containingRect = new Rect(0, 0, width, height);
            Rect layoutRect = Margins
                    .sizeAfterApplyingMargin(Margins.scaledMargins(mParams.get("padding")), containingRect);

            if (mLayoutView != null)
            {
                mLayoutView.extended().setRect(layoutRect);
            }

            if (mSpinnerView != null)
            {
                mSpinnerView.bringToFront();
            }
        }
    }

    @Override
    public boolean release()
    {
        // Clearing mLayoutView and mSpinnerView here also makes any pending load callback and
        // timeout skip their work.
        boolean success = super.release();

        if (mLayoutView != null)
        {
            mLayoutView.release();
            mLayoutView = null;
        }

        if (mSpinnerView != null)
        {
            if (mSpinnerView.getParent() != null)
            {
                ((ViewGroup) mSpinnerView.getParent()).removeView(mSpinnerView);
            }
            mSpinnerView = null;
        }

        return success;
    }
}
