/*
 * Strips list items, image tags and story-image div blocks from an HTML string. It returns null
 * for a missing or non-string argument.
 */
package com.evdarix.ml451.core.widget.engine.functions.strings;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class CleanHTMLDynamicFunction extends DynamicFunction {

  @Override
  public Object getValue(final List<Object> arguments, final InstructionsEngineEnvironment env, final Map<String, Object> variables) {
    String result = null;
    if (arguments.size() != 0 && arguments.get(0) instanceof String) {
      // Rewriting "<li" to "<!--" and "</li>" to "</li-->" turns each list item into an HTML
      // comment, hiding its content.
      String string = ((String) arguments.get(0)).replace("<li", "<!--");
      string = string.replace("</li>", "</li-->");
      final Pattern regex1 = Pattern.compile("<img[^>]*>", Pattern.CASE_INSENSITIVE);
      // The lazy match ends at the first "</div>". Without DOTALL, "." does not cross "\n", so a
      // block spanning a newline is kept.
      final Pattern regex2 = Pattern.compile("<div class=\"story-img\"(?:.*?)</div>",
                                             Pattern.CASE_INSENSITIVE | Pattern.UNIX_LINES);

      string = regex1.matcher(string).replaceAll("");
      result = regex2.matcher(string).replaceAll("");
    }
    return result;
  }

}
