/*
 * Returns a substring from a start index and an optional length. A negative start counts from the
 * end, and both bounds are clamped so the call never goes out of range.
 */
package com.evdarix.ml451.core.widget.engine.functions.strings;

import com.evdarix.ml451.core.additions.Numbers;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.List;
import java.util.Map;

public class SubstringDynamicFunction extends DynamicFunction {

  @Override
  public Object getValue(final List<Object> arguments, final InstructionsEngineEnvironment env, final Map<String, Object> variables) {
    String result = null;
    final int len = arguments.size();

    // A non-string value or a missing start gives null.
    if (len < 2 || !(arguments.get(0) instanceof String)) {
      return null;
    }

    final String string = (String) arguments.get(0);
    final int strLen = string.length();

    int end = strLen;
    int start = Numbers.asInt(arguments.get(1));
    if (start < 0) {
      // With "abcdef", a start of -2 becomes 4.
      start += strLen;
    }

    if (len >= 3 && arguments.get(2) != null) {
      // The third argument is a length, not an end index. A null length reads to the end of the
      // string.
      end = start + Numbers.asInt(arguments.get(2));
    }

    if (end < 0) {
      // A negative end also counts from the end. Start 1 with length -2 gives end -1, then 5, so
      // the result is "bcde".
      end += strLen;
    }

    if (start < 0) {
      start = 0;
    }
    else if (start > strLen) {
      start = strLen;
    }
    if (end < 0) {
      end = 0;
    }
    else if (end > strLen) {
      end = strLen;
    }

    if (end < start) {
      // An inverted range yields "" instead of throwing.
      end = start;
    }
    result = string.substring(start, end);

    return result;
  }

}
