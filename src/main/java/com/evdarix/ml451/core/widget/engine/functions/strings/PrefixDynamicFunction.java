/*
 * Tests whether the first string starts with the second and answers with BigDecimal ONE or ZERO,
 * so scripts can treat the result as a number.
 */
package com.evdarix.ml451.core.widget.engine.functions.strings;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public class PrefixDynamicFunction extends DynamicFunction {

  @Override
  public Object getValue(final List<Object> arguments, final InstructionsEngineEnvironment env, final Map<String, Object> variables) {
    // Fewer than two arguments, or a non-string in either place, counts as false.
    if (arguments.size() < 2) {
      return BigDecimal.ZERO;
    }
    if (!(arguments.get(0) instanceof String)) {
      return BigDecimal.ZERO;
    }
    if (!(arguments.get(1) instanceof String)) {
      return BigDecimal.ZERO;
    }

    final String arg1 = (String) arguments.get(0);
    final String arg2 = (String) arguments.get(1);

    // ("hello", "he") gives ONE. An empty prefix also gives ONE, because every string starts with
    // "".
    return arg1.startsWith(arg2) ? BigDecimal.ONE : BigDecimal.ZERO;
  }

}
