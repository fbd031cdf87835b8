/*
 * Shows a popover pointing at a widget, with a full-size touch overlay that dismisses it. All the
 * work runs in a runnable on the main task manager, and getValue returns null before it starts.
 * The runnable posts DashboardDismissPopover, resolves the target widget and its root layout, and
 * computes the popover size. It then adds the popover and overlay to the root layout and records
 * both under "popover" in the related objects. Last, it fills the popover with a container built
 * from the source.
 */
package com.evdarix.ml451.core.widget.engine.functions.ui;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.evdarix.ml451.core.additions.Colors;
import com.evdarix.ml451.core.additions.Lists;
import com.evdarix.ml451.core.additions.NotificationCenter;
import com.evdarix.ml451.core.additions.PopoverView;
import com.evdarix.ml451.core.additions.TaskManager;
import com.evdarix.ml451.core.additions.object.ExtendedView;
import com.evdarix.ml451.core.widget.base.WidgetContainerView;
import com.evdarix.ml451.core.widget.base.WidgetLayoutView;
import com.evdarix.ml451.core.widget.base.WidgetUtils;
import com.evdarix.ml451.core.widget.base.WidgetView;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.List;
import java.util.Map;

public class PopoverDynamicFunction extends DynamicFunction {

    @Override
    public Object getValue(final List<Object> arguments, final InstructionsEngineEnvironment env, final Map<String, Object> variables) {

        // Get the root layout and display the popover view over it
        TaskManager.main().add(new Runnable() {
            @Override
            public void run() {

                // The old popover is dismissed:
                NotificationCenter.defaultCenter().post("DashboardDismissPopover");

                if (arguments.get(0) instanceof Map) {

                    Map<String, Object> params = (Map<String, Object>) arguments.get(0);
                    // A string target selects another widget by its wid; otherwise the calling
                    // widget is used. If the lookup returns null, no popover is shown.
                    WidgetView widget = (params.get("target") instanceof String) ? WidgetUtils.getWidgetForWid((String) params.get("target")) : env.getWidget();

                    if (widget != null) {

                        WidgetLayoutView rootLayoutView = widget.getRootWidgetLayoutView();

                        if (rootLayoutView == null) {

                            rootLayoutView = WidgetLayoutView.getRootLayoutView();

                        }

                        Rect screen = rootLayoutView.extended().getRect();

                        float width;
                        float height;

                        // Width and height each accept a percentage of the root layout's rect, a
                        // numeric string or a number. For example, width "50%" on a
                        // 1080-pixel-wide rect gives round(1080 * 50 / 100) = 540.
                        if (params.get("width") instanceof String) {

                            if (((String) params.get("width")).endsWith("%")) {

                                String percent = ((String) params.get("width")).substring(0, ((String) params.get("width")).length() - 1);
                                width = Math.round(((screen.width() * Float.valueOf(percent)) / 100f));

                            } else {

                                width = Float.valueOf((String) params.get("width"));

                            }

                        } else {

                            // Width is required here: any non-string value is cast to Number, so a
                            // missing width fails. The same holds for height below.
                            width = ((Number) params.get("width")).floatValue();

                        }

                        if (params.get("height") instanceof String) {

                            if (((String) params.get("height")).endsWith("%")) {

                                String percent = ((String) params.get("height")).substring(0, ((String) params.get("height")).length() - 1);
                                height = Math.round(((screen.height() * Float.valueOf(percent)) / 100f));

                            } else {

                                height = Float.valueOf((String) params.get("height"));

                            }

                        } else {

                            height = ((Number) params.get("height")).floatValue();

                        }

                        // The color defaults to opaque white, and only a string value is parsed.
                        int color = 0xFFFFFFFF;

                        if (params.get("color") instanceof String) {

                            color = Colors.asColor(params.get("color"));

                        }

                        final PopoverView popoverView = new PopoverView(env.activity, (int) width, (int) height);
                        popoverView.setColor(color);

                        rootLayoutView.addView(popoverView);
                        // The popover is positioned only after it has been added to the root
                        // layout, using both the target widget and that layout.
                        popoverView.pointToView(widget, rootLayoutView);

                        // The overlay covers the root layout's computed width and height, so a
                        // touch anywhere outside the popover reaches it.
                        final ExtendedView overlay = new ExtendedView(env.activity, (int) rootLayoutView.extended().getComputedWidth(), (int) rootLayoutView.extended().getComputedHeight());
                        rootLayoutView.addView(overlay);

                        overlay.setOnTouchListener(new View.OnTouchListener() {

                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {

                                // The popover is dismissed:
                                NotificationCenter.defaultCenter().post("DashboardDismissPopover");
                                // The listener removes itself after the first touch, so further
                                // touches do not post the notification again. Returning true
                                // consumes the touch so it does not reach views below.
                                overlay.setOnTouchListener(null);

                                return true;

                            }

                        });

                        // The popover and its overlay are stored together as a list under the
                        // "popover" key.
                        rootLayoutView.getRelatedObjectsMap().put("popover", Lists.asList(
                                popoverView,
                                overlay
                        ));

                        // The overlay is raised first and the popover second, so the popover ends
                        // up above the overlay and both sit above the other children.
                        overlay.bringToFront();
                        popoverView.bringToFront();

                        // The content is built and set only after positioning, and requestLayout
                        // then asks for a new layout pass that includes it.
                        WidgetContainerView contentView = new WidgetContainerView(
                                new FrameLayout.LayoutParams(0, 0),
                                params.get("source"),
                                env,
                                variables
                        );

                        popoverView.setContentView(contentView);
                        popoverView.requestLayout();

                    }

                }

            }
        }, false);

        return null;

    }

}
