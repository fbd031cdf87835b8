/*
 * Merges every entry of a map argument into the environment's context, either now or after an
 * optional delay in seconds. A non-map argument is returned unchanged, and nothing is written.
 */
package com.evdarix.ml451.core.widget.engine.functions.session;

import com.evdarix.ml451.core.additions.Timeout;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.List;
import java.util.Map;

public class SetallDynamicFunction extends DynamicFunction {

  @SuppressWarnings("unchecked")
  @Override
  public Object getValue(final List<Object> arguments, final InstructionsEngineEnvironment env, final Map<String, Object> variables) {
    final Object value = arguments.get(0);

    if (value instanceof Map) {
      float delay = 0F;

      // A missing or non-numeric second argument keeps the delay at 0, which writes immediately.
      if (arguments.size() > 1) {
        final Object val = arguments.get(1);
        if (val != null && val instanceof Number) {
          delay = ((Number) val).floatValue();
        }
      }
      if (delay > 0) {
        Timeout.set(new Runnable() {
          @Override
          public void run() {
            // The map is read when the timer fires, so changes made to it before then are
            // included.
            env.context.putAll((Map<String, Object>) value);
          }
        }, (long) (1000 * delay));
      }
      else {
        env.context.putAll((Map<String, Object>) value);
      }
    }

    return value;
  }

}
