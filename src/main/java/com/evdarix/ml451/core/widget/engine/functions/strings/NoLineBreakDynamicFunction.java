/*
 * Turns each <br> tag, with any attributes, into a newline. A non-string first argument returns
 * null.
 */
package com.evdarix.ml451.core.widget.engine.functions.strings;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NoLineBreakDynamicFunction extends DynamicFunction {

  private Pattern mRegex1;

  public NoLineBreakDynamicFunction() {
    // The pattern is compiled once per instance and reused for every call.
    this.mRegex1 = Pattern.compile("\\<br[^\\>]*\\>");
  }

  @Override
  public Object getValue(final List<Object> arguments, final InstructionsEngineEnvironment env, final Map<String, Object> variables) {
    if (!(arguments.get(0) instanceof String)) {
      return null;
    }

    final Matcher matcher1 = mRegex1.matcher((String) arguments.get(0));
    // "a<br/>b<br class=x>c" becomes "a\nb\nc".
    final String result = matcher1.replaceAll("\n");

    return result;
  }

}
