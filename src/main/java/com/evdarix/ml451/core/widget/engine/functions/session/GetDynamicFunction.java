/*
 * Reads a value from the environment's session by key and falls back to an optional default.
 */
package com.evdarix.ml451.core.widget.engine.functions.session;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.List;
import java.util.Map;

public class GetDynamicFunction extends DynamicFunction {

  @Override
  public Object getValue(final List<Object> arguments, final InstructionsEngineEnvironment env, final Map<String, Object> variables) {
    Object var = arguments.get(0);
    // The key argument is turned into a string, so a number key 5 looks up "5".
    Object val = env.context.getSession().get(String.valueOf(var));

    if (val == null) {
      // A missing or null session value yields the second argument if there is one, otherwise
      // null.
      if (arguments.size() > 1) {
        val = arguments.get(1);
      }
      else {
        val = null;
      }
    }

    return val;
  }

}
