/*
 * Fades the calling widget's alpha from a start value to an end value, with the duration and an
 * optional delay given in seconds. Arguments are parsed on the calling thread, then the animation
 * is built and started in a runnable queued on the main task manager. When the caller's variables
 * hold both __animation_begin and __animation_end, the first runs before the runnable is queued
 * and the second runs when the animation ends.
 */
package com.evdarix.ml451.core.widget.engine.functions.ui;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.evdarix.ml451.core.additions.TaskManager;
import com.evdarix.ml451.core.additions.Timeout;
import com.evdarix.ml451.core.widget.base.WidgetView;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.List;
import java.util.Map;

public class FadeDynamicFunction extends DynamicFunction {

    @Override
    public Object getValue(List<Object> arguments, final InstructionsEngineEnvironment env, Map<String, Object> variables) {

        final WidgetView widget = env.getWidget();

        if (widget != null) {

            final Object begin = variables.get("__animation_begin");
            final Object end = variables.get("__animation_end");

            int len = arguments.size();

            Object val;

            val = arguments.get(0);
            // Each argument accepts a number or a numeric string. Any other type falls back to a
            // default: 0 for from and delay, 1 for to and duration. An unparsable string throws
            // NumberFormatException.
            final float from = val instanceof Number ?
                ((Number) val).floatValue() :
                val instanceof String ?
                    Float.valueOf((String) val) :
                    0f;

            val = arguments.get(1);
            final float to = val instanceof Number ?
                ((Number) val).floatValue() :
                val instanceof String ?
                    Float.valueOf((String) val) :
                    1f;

            // The first three arguments are required; only the delay is optional.
            val = arguments.get(2);
            final float duration = val instanceof Number ?
                    ((Number) val).floatValue() :
                    val instanceof String ?
                            Float.valueOf((String) val) :
                            1f;

            float delay = 0;

            // The delay is read only when a fourth argument exists. For example, arguments (0, 1,
            // 0.5, 2) fade in over 500 ms after a 2000 ms wait.
            if (len > 3) {

                val = arguments.get(3);
                delay = val instanceof Number ?
                        ((Number) val).floatValue() :
                        val instanceof String ?
                                Float.valueOf((String) val) :
                                0f;

            }

            // Both hooks must be present for either to run, so a lone begin or end is ignored.
            // They are cast to Runnable, so any other type throws.
            if (begin != null && end != null) {

                ((Runnable) begin).run();

            }

            final float finalDelay = delay;

            TaskManager.main().add(new Runnable() {
                @Override
                public void run() {

                    // The widget is looked up again on the main thread and checked for null before
                    // use.
                    WidgetView widget = env.getWidget();
                    if (widget != null) {

                        // Alpha is set to the final value first, so the widget keeps the target
                        // opacity after the animation ends.
                        widget.setAlpha(to);

                        AlphaAnimation animation = new AlphaAnimation(from, to);
                        // Seconds are converted to milliseconds, so a duration of 0.4 gives 400
                        // ms; fractions of a millisecond are truncated.
                        animation.setDuration((long) (duration * 1000f));
                        animation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationEnd(Animation animation) {

                                if (begin != null && end != null) {

                                    ((Runnable) end).run();

                                }

                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {}

                            @Override
                            public void onAnimationStart(Animation animation) {}
                        });

                        // A positive delay schedules the start through Timeout; a delay of zero or
                        // below starts the animation at once.
                        if (finalDelay > 0) {

                            Timeout.set(new Runnable() {
                                @Override
                                public void run() {
                                    widget.startAnimation(animation);
                                }
                            }, (long) (finalDelay * 1000f));

                        } else {

                            widget.startAnimation(animation);

                        }

                    }

                }
            }, false);

        }

        return null;

    }

}
