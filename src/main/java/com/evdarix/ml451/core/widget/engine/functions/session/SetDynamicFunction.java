/*
 * Stores one key/value pair in the environment's context, either now or after a delay given in
 * seconds. It returns the value at once, even when the write is delayed.
 */
package com.evdarix.ml451.core.widget.engine.functions.session;

import com.evdarix.ml451.core.additions.Timeout;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.List;
import java.util.Map;

public class SetDynamicFunction extends DynamicFunction {

  @Override
  public Object getValue(final List<Object> arguments, final InstructionsEngineEnvironment env, final Map<String, Object> variables) {
    final Object key = arguments.get(0);
    final Object value = arguments.get(1);
    Float delay = 0F;

    // The delay is taken only from a numeric third argument. Any other type leaves it at zero.
    if (arguments.size() > 2 && arguments.get(2) instanceof Number) {
      delay = ((Number) arguments.get(2)).floatValue();
    }
    if (delay > 0) {
      Timeout.set(new Runnable() {
        @Override
        public void run() {
          env.context.put(String.valueOf(key), value);
        }
      }, (long) (delay * 1000));
    }
    else {
      env.context.put(String.valueOf(key), value);
    }

    return value;
  }

}
