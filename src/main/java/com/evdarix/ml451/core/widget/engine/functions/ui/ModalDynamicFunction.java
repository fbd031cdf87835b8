/*
 * Shows a modal view over the widget tree from a script call. In a runnable on the main task
 * manager, it first posts DashboardDismissModal and then finds the calling widget's root layout.
 * It builds a container for the "source" in the first argument's map and wraps it in a ModalView
 * sized to the root layout. The modal is stored under "modal" in the root layout's related objects
 * before being attached. A non-map argument or a null widget makes the call do nothing.
 */
package com.evdarix.ml451.core.widget.engine.functions.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evdarix.ml451.core.additions.Colors;
import com.evdarix.ml451.core.additions.NotificationCenter;
import com.evdarix.ml451.core.additions.TaskManager;
import com.evdarix.ml451.core.widget.base.WidgetContainerView;
import com.evdarix.ml451.core.widget.base.WidgetLayoutView;
import com.evdarix.ml451.core.widget.base.WidgetView;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;
import com.evdarix.ml451.core.widget.utilities.ui.ModalView;

import java.util.List;
import java.util.Map;

public class ModalDynamicFunction extends DynamicFunction {

    @Override
    public Object getValue(final List<Object> arguments, final InstructionsEngineEnvironment env, Map<String, Object> variables) {

        // Get the root layout and display the modal view over it
        TaskManager.main().add(new Runnable() {
            @Override
            public void run() {

                NotificationCenter.defaultCenter().post("DashboardDismissModal");

                WidgetView widget = env.getWidget();

                if (widget != null) {

                    WidgetLayoutView rootLayoutView = widget.getRootWidgetLayoutView();
                    ViewGroup realModalContainerView = null;

                    // Without a widget root layout, the modal is attached to the Android root view
                    // instead, while its size and the "modal" entry come from the shared root
                    // layout view.
                    if (rootLayoutView == null) {

                        realModalContainerView = (ViewGroup) widget.getRootView();
                        rootLayoutView = WidgetLayoutView.getRootLayoutView();

                    }

                    if (arguments.get(0) instanceof Map) {

                        Map<String, Object> params = (Map<String, Object>) arguments.get(0);

                        // The background defaults to 0x0, which is fully transparent, when it is
                        // missing or not a string.
                        int backgroundColor = params.get("background") instanceof String ?
                            Colors.asColor(params.get("background")) : 0x0;

                        // The transition is handed to ModalView as text, with "slide from top 0.4"
                        // as the default.
                        String animation = params.get("transition") instanceof String ?
                            (String) params.get("transition") : "slide from top 0.4";

                        // The content container is built with zero-size layout params from the
                        // map's source and shares env and the caller's variables.
                        WidgetContainerView contentView = new WidgetContainerView(
                                new FrameLayout.LayoutParams(0, 0),
                                params.get("source"),
                                env,
                                variables
                        );

                        // Putting the modal under the "modal" key replaces any earlier entry in
                        // the related-objects map.
                        rootLayoutView.getRelatedObjectsMap().put("modal", new ModalView(
                                env.activity,
                                new FrameLayout.LayoutParams((int) rootLayoutView.extended().getComputedWidth(), (int) rootLayoutView.extended().getComputedHeight()),
                                backgroundColor,
                                contentView,
                                animation
                        ));

                        // Only one container receives the view: the Android root view when the
                        // fallback was taken, otherwise the widget's own root layout.
                        if (realModalContainerView != null) {

                            realModalContainerView.addView((View) rootLayoutView.getRelatedObjectsMap().get("modal"));

                        } else {

                            rootLayoutView.addView((View) rootLayoutView.getRelatedObjectsMap().get("modal"));

                        }

                    }

                }

            }
        }, false);

        return null;

    }

}
