/*
 * Slides the current widget from one position to another with an Android TranslateAnimation.
 * getValue resolves the from and to arguments into rectangles against the widget's own rect and
 * its root layout, and runs an optional begin hook. It then queues on TaskManager.main() a task
 * that moves the widget's layout rect to the end position and animates the visual offset,
 * optionally after a delay. An optional end hook runs when the animation finishes. The call
 * returns null at once and does nothing when there is no widget.
 */
package com.evdarix.ml451.core.widget.engine.functions.ui;

import android.graphics.Rect;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.evdarix.ml451.core.additions.Numbers;
import com.evdarix.ml451.core.additions.TaskManager;
import com.evdarix.ml451.core.additions.Timeout;
import com.evdarix.ml451.core.widget.base.WidgetView;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.List;
import java.util.Map;

public class TranslateDynamicFunction extends DynamicFunction {

    public TranslateDynamicFunction() {

    }


    /**
     * Arguments are (from, to, durationSeconds[, delaySeconds]), so at least three are required.
     * Each of from and to may be a two-element [dx, dy] offset, "origin", or a string naming edges
     * such as "top" or "bottomright". Any other value means the current rect.
     */
    @Override
    public Object getValue(final List<Object> arguments, final InstructionsEngineEnvironment env, final Map<String, Object> variables) {
        final WidgetView widget = env.getWidget();

        if (widget != null) {
            // The begin and end hooks are Runnables taken from the variables map, used only when
            // both are present.
            final Object begin = variables.get("__animation_begin");
            final Object end = variables.get("__animation_end");

            // Compute frames
            final Object from;
            final Object to;
            final float duration;
            final float delay;

            int argc = arguments.size();

            from = arguments.get(0);
            to = arguments.get(1);
            duration = Numbers.asFloat(arguments.get(2));
            if (argc > 3) {
                delay = Numbers.asFloat(arguments.get(3));
            } else {
                delay = 0;
            }

            // frame is the widget's own rect, rootFrame its position inside the root layout and
            // rootAbsoluteFrame the root layout view's rect. Edge names use the last two to place
            // the widget just outside the root.
            Rect frame = widget.extended().getRect();

            // Rectangle ancré par rapport au root
            Rect rootFrame = widget.getFrameRelativeToRoot();
            Rect rootAbsoluteFrame = widget.getRootWidgetLayoutView().extended().getRect();

            final Rect fromFrame;

            if (from instanceof List && ((List) from).size() == 2) {
                List<Object> diff = (List<Object>) from;
                float left = Numbers.asFloat(diff.get(0));
                float top = Numbers.asFloat(diff.get(1));

                // An offset list shifts the whole rect: frame (10, 20, 110, 70) with [30, -5]
                // gives (40, 15, 140, 65).
                fromFrame = new Rect(Math.round(frame.left + left), Math.round(frame.top + top), Math.round(frame.left + left + frame.width()), Math.round(frame.top + top + frame.height()));

            } else if (from instanceof String) {
                if (((String) from).equals("origin")) {
                    fromFrame = new Rect(frame);
                } else {
                    float left = 0;
                    float top = 0;

                    // Each edge word adds its own shift, and several can combine. "top" moves the
                    // widget up by its distance from the root's top plus its height: rootFrame.top
                    // 100 and height 50 give -150, putting its bottom edge on the root's top edge.
                    if (((String) from).contains("top")) {
                        top -= rootFrame.top + frame.height();
                    }
                    if (((String) from).contains("right")) {
                        // "right" puts the left edge on the root's right edge: root width 400 and
                        // rootFrame.left 30 give +370.
                        left += rootAbsoluteFrame.width() - rootFrame.left;
                    }
                    if (((String) from).contains("bottom")) {
                        top += rootAbsoluteFrame.height() - rootFrame.top;
                    }
                    if (((String) from).contains("left")) {
                        left -= rootFrame.left + frame.width();
                    }

                    fromFrame = new Rect(Math.round(frame.left + left), Math.round(frame.top + top), Math.round(frame.left + left + frame.width()), Math.round(frame.top + top + frame.height()));
                }

            } else {
                fromFrame = new Rect(frame);
            }

            final Rect toFrame;

            // The end position follows the same rules as the start.
            if (to instanceof List && ((List) to).size() == 2) {
                List<Object> diff = (List<Object>) to;
                float left = Numbers.asFloat(diff.get(0));
                float top = Numbers.asFloat(diff.get(1));

                toFrame = new Rect(Math.round(frame.left + left), Math.round(frame.top + top), Math.round(frame.left + left + frame.width()), Math.round(frame.top + top + frame.height()));

            } else if (to instanceof String) {
                if (((String) to).equals("origin")) {
                    toFrame = new Rect(frame);
                } else {
                    float left = 0;
                    float top = 0;

                    if (((String) to).contains("top")) {
                        top -= rootFrame.top + frame.height();
                    }
                    if (((String) to).contains("right")) {
                        left += rootAbsoluteFrame.width() - rootFrame.left;
                    }
                    if (((String) to).contains("bottom")) {
                        top += rootAbsoluteFrame.height() - rootFrame.top;
                    }
                    if (((String) to).contains("left")) {
                        left -= rootFrame.left + frame.width();
                    }

                    toFrame = new Rect(Math.round(frame.left + left), Math.round(frame.top + top), Math.round(frame.left + left + frame.width()), Math.round(frame.top + top + frame.height()));
                }

            } else {
                toFrame = new Rect(frame);
            }

            // begin runs before the animation task is queued and before getValue returns.
            if (begin != null && end != null) {
                ((Runnable) begin).run();
            }

            TaskManager.main().add(new Runnable() {
                @Override
                public void run() {
                    // The widget is read again when the task runs; if it is gone, nothing happens
                    // and the end hook never runs.
                    WidgetView widget = env.getWidget();

                    if (widget != null) {
                        // The layout rect always ends at toFrame, while the animation runs from
                        // fromFrame's offset relative to toFrame back to zero. The widget thus
                        // appears to start at fromFrame and settle at toFrame: from left 0 to left
                        // 200 gives an x delta of -200 to 0.
                        final TranslateAnimation animation = new TranslateAnimation(fromFrame.left - toFrame.left, 0, fromFrame.top - toFrame.top, 0);

                        // Seconds become milliseconds by truncation, so 0.25 gives 250.
                        animation.setDuration((long) (duration * 1000));
                        animation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                if (begin != null && end != null) {
                                    ((Runnable) end).run();
                                }
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });

                        // During a delay the widget sits at fromFrame so it does not jump to the
                        // end early. After delay*1000 ms it moves to toFrame and the animation
                        // starts.
                        if (delay > 0) {
                            widget.extended().setRect(fromFrame);
                            widget.requestLayout();

                            Timeout.set(new Runnable() {
                                @Override
                                public void run() {
                                    widget.extended().setRect(toFrame);
                                    widget.requestLayout();

                                    widget.startAnimation(animation);
                                }
                            }, (long) (delay * 1000));

                        } else {
                            widget.extended().setRect(toFrame);
                            widget.requestLayout();

                            widget.startAnimation(animation);
                        }
                    }
                }
            }, false);
        }

        return null;
    }
}
