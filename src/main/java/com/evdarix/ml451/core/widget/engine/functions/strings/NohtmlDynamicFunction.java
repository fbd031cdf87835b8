/*
 * Converts HTML to plain text through a fixed sequence of regex passes, and caches results by the
 * raw input in the "html" cache. Layout whitespace in the source becomes spaces, and only <br> and
 * </p> tags produce line breaks. The order of the passes matters: entities are unescaped before
 * tags are stripped, so "&lt;b&gt;" is removed as a tag.
 */
package com.evdarix.ml451.core.widget.engine.functions.strings;

import com.evdarix.ml451.core.additions.Cache;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;
import org.apache.commons.lang.StringEscapeUtils;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NohtmlDynamicFunction extends DynamicFunction {

  private Cache mCache;
  private Pattern mRegex1, mRegex2, mRegex3, mRegex4, mRegex5;

  public NohtmlDynamicFunction() {
    this.mCache = Cache.forName("html");
    this.mRegex1 = Pattern.compile("\\<br[^\\>]*\\>");
    this.mRegex2 = Pattern.compile("\\</p[^\\>]*\\>");
    this.mRegex3 = Pattern.compile("\\<[^\\>]+\\>");
    this.mRegex4 = Pattern.compile("[\t ]+");
    this.mRegex5 = Pattern.compile("\n[\t ]+");
  }

  @Override
  public Object getValue(final List<Object> arguments, final InstructionsEngineEnvironment env, final Map<String, Object> variables) {
    String result = null;

    if (!(arguments.get(0) instanceof String)) {
      return null;
    }

    final String string = (String) arguments.get(0);

    // A cached non-empty string is returned as is. A cached empty string falls through, and the
    // passes below then run on that empty value rather than on the input.
    if (mCache.get(string) != null && mCache.get(string) instanceof String) {
      result = (String) mCache.get(string);

      if (!result.isEmpty()) {
        return result;
      }
    }
    else {
      result = string;
    }

    // Source newlines, carriage returns and tabs become spaces, so they cannot survive as line
    // breaks.
    result = StringEscapeUtils.unescapeHtml(result).replace("\n", " ");
    result = result.replace("\r", " ");
    result = result.replace("\t", " ");

    Matcher matcher = mRegex1.matcher(result);
    result = matcher.replaceAll("\n");

    matcher = mRegex2.matcher(result);
    // A closing paragraph becomes a blank line.
    result = matcher.replaceAll("\n\n");

    matcher = mRegex3.matcher(result);
    result = matcher.replaceAll("");

    matcher = mRegex4.matcher(result);
    // Runs of spaces and tabs collapse to one space.
    result = matcher.replaceAll(" ");

    matcher = mRegex5.matcher(result);
    // Indentation after a newline is dropped. "<p>Hi</p>\n<br>x" ends as "Hi\n\n\nx".
    result = matcher.replaceAll("\n");

    result = result.trim();

    // The entry is keyed by the original input, not by the unescaped text.
    mCache.put(string, result);

    return result;
  }

}
