/*
 * Joins the string forms of all arguments after lower-casing each one in the default locale.
 */
package com.evdarix.ml451.core.widget.engine.functions.strings;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LowercaseDynamicFunction extends DynamicFunction {

  @Override
  public Object getValue(final List<Object> arguments, final InstructionsEngineEnvironment env, final Map<String, Object> variables) {
    StringBuilder string = new StringBuilder();

    for (Object o : arguments) {
      // "%s" turns null into "null", so the arguments ("Ab", null) give "abnull".
      string.append(String.format("%s", o).toLowerCase(Locale.getDefault()));
    }

    return string.toString();
  }

}
