/*
 * Forwards a named internal action to the environment's widget with an optional parameter map, and
 * returns null to the script.
 */
package com.evdarix.ml451.core.widget.engine.functions.session;

import com.evdarix.ml451.core.widget.base.WidgetView;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class InternalDynamicFunction extends DynamicFunction {

  @SuppressWarnings("unchecked")
  @Override
  public Object getValue(final List<Object> arguments, final InstructionsEngineEnvironment env, final Map<String, Object> variables) {
    WidgetView widget = env.getWidget();
    Map<String, Object> obj;
    if (arguments.size() > 1) {
      // The second argument is cast without a check, so it must be a map.
      obj = (Map<String, Object>) arguments.get(1);
    }
    else {
      // With no second argument, an immutable empty map is passed instead.
      obj = Collections.emptyMap();
    }

    // Concatenating with "" turns the name into a string, so a null name becomes "null".
    widget.triggerInternalAction(arguments.get(0) + "", obj);

    return null;
  }

}
