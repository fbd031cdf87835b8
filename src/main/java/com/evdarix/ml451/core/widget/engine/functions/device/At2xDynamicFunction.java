/*
 * Rewrites an image file name to its @2x variant when DeviceInfo reports a retina screen; any
 * other value, extension or screen leaves the input unchanged.
 */
package com.evdarix.ml451.core.widget.engine.functions.device;

import com.evdarix.ml451.core.additions.DeviceInfo;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.List;
import java.util.Map;

public class At2xDynamicFunction extends DynamicFunction {

	@Override
	public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
		Object result;
		// Needs at least one argument, since get(0) on an empty list throws; a non-string such as
		// a number is passed back unchanged.
		if (!(arguments.get(0) instanceof String)) {
			result = arguments.get(0);
		} else {
			String value = (String) arguments.get(0);
			result = value;
			boolean isRetina = DeviceInfo.isRetina();
			if (isRetina) {
				if (value.endsWith(".png")) {
					result = value.substring(0, value.length() - 4).concat("@2x.png");
				} else if (value.endsWith(".jpg")) {
					result = value.substring(0, value.length() - 4).concat("@2x.jpg");
				} else if (value.endsWith(".jpeg")) {
					// ".jpeg" needs its own branch with a 5-character cut, because a ".jpeg" name
					// never ends with ".jpg".
					result = value.substring(0, value.length() - 5).concat("@2x.jpeg");
				}
			}
		}
		return result;
	}
}
