/*
 * Posts a widget event through the default NotificationCenter under the name "WidgetKitEvent_"
 * followed by the first argument. The payload carries the optional info map and the widget key.
 * Posting happens immediately, or after a delay given in seconds.
 */
package com.evdarix.ml451.core.widget.engine.functions.session;

import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.additions.NotificationCenter;
import com.evdarix.ml451.core.additions.Timeout;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TriggerDynamicFunction extends DynamicFunction {

  @SuppressWarnings("unchecked")
  @Override
  public Object getValue(final List<Object> arguments, final InstructionsEngineEnvironment env, final Map<String, Object> variables) {
    final int len = arguments.size();

    // Nothing is posted unless the first argument is a string. The method always returns null.
    if (len >= 1 && arguments.get(0) instanceof String) {
      final Map<String, Object> userInfo;

      if (len > 1 && arguments.get(1) instanceof Map) {
        userInfo = (Map<String, Object>) arguments.get(1);
      }
      else {
        // A missing or non-map second argument is replaced by a new empty map, so listeners always
        // receive an info entry.
        userInfo = new HashMap<>();
      }

      Float start;
      if (len > 2) {
        // The third argument is cast to Number without a type check, and is read as seconds.
        start = ((Number) arguments.get(2)).floatValue();
      }
      else {
        start = 0F;
      }

      if (start > 0) {
        Timeout.set(new Runnable() {
          @Override
          public void run() {
            // The array alternates keys and values: "info" then userInfo, "widget" then the widget
            // key.
            NotificationCenter.defaultCenter().post("WidgetKitEvent_" + arguments.get(0), Maps.asMap(new Object[]{"info",
                userInfo, "widget", env.getWidgetKey()}));
          }
        }, (long) (start * 1000));
      }
      else {
        NotificationCenter.defaultCenter().post("WidgetKitEvent_" + arguments.get(0), Maps.asMap(new Object[]{"info", userInfo,
            "widget", env.getWidgetKey()}));
      }
    }

    return null;
  }

}
