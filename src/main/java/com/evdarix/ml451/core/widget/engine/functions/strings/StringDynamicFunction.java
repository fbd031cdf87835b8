/*
 * Concatenates the string forms of all arguments. A null becomes "null", and no arguments give "".
 */
package com.evdarix.ml451.core.widget.engine.functions.strings;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.List;
import java.util.Map;

public class StringDynamicFunction extends DynamicFunction {

  @Override
  public Object getValue(final List<Object> arguments, final InstructionsEngineEnvironment env, final Map<String, Object> variables) {
    final StringBuilder string = new StringBuilder();

    for (Object o : arguments) {
      string.append(o);
    }

    return string.toString();
  }

}
