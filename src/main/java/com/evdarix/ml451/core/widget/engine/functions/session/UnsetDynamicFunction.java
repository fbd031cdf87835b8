/*
 * Removes a key from the environment's context, either immediately or after an optional delay in
 * seconds. It returns null.
 */
package com.evdarix.ml451.core.widget.engine.functions.session;

import com.evdarix.ml451.core.additions.Timeout;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.List;
import java.util.Map;

public class UnsetDynamicFunction extends DynamicFunction {

  @Override
  public Object getValue(final List<Object> arguments, final InstructionsEngineEnvironment env, final Map<String, Object> variables) {
    final Object key = arguments.get(0);
    Float delay = 0F;

    // The second argument, when present, must be a Number.
    if (arguments.size() > 1) {
      delay = ((Number) arguments.get(1)).floatValue();
    }
    if (delay > 0) {
      Timeout.set(new Runnable() {
        @Override
        public void run() {
          // The key is turned into a string here, so a numeric key 3 removes "3".
          env.context.remove(String.valueOf(key));
        }
      }, (long) (delay * 1000));
    }
    else {
      env.context.remove(String.valueOf(key));
    }

    return null;
  }

}
