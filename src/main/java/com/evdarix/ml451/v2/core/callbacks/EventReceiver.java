/*
 * Single-method callback that takes an event's arguments as a map from names to values.
 */
package com.evdarix.ml451.v2.core.callbacks;

import java.util.Map;

public interface EventReceiver {
    void onEvent(Map<String, Object> arguments);
}
