/*
 * Joins all arguments after upper-casing each one's string form.
 */
package com.evdarix.ml451.core.widget.engine.functions.strings;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.List;
import java.util.Map;

public class UppercaseDynamicFunction extends DynamicFunction {

  @Override
  public Object getValue(final List<Object> arguments, final InstructionsEngineEnvironment env, final Map<String, Object> variables) {
    final StringBuilder string = new StringBuilder();

    for (Object o : arguments) {
      // The "%S" conversion upper-cases the text, and null becomes "NULL". So ("ab", 1) gives
      // "AB1".
      string.append(String.format("%S", o));
    }

    return string.toString();
  }

}
