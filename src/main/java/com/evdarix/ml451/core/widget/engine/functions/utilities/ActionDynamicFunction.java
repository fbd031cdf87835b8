/*
 * Forwards a widget's action call to listeners through the default NotificationCenter, packing the
 * widget key, the current variables, a channel and optional params into one map; the call itself
 * always returns null.
 */
package com.evdarix.ml451.core.widget.engine.functions.utilities;

import com.evdarix.ml451.core.additions.NotificationCenter;
import com.evdarix.ml451.core.widget.base.WidgetView;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActionDynamicFunction extends DynamicFunction {

	@Override
	public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
		
		// A channel and a params slot are both required, and the widget key goes into the payload,
		// so nothing is posted when either is missing.
		if (arguments.size() < 2 || env.getWidget() == null) {
			return null;
		}
		
		WidgetView widget = env.getWidget();
		HashMap<String, Object> infos = new HashMap<String, Object>();
		
		infos.put("widget", widget.getKey());
		infos.put("variables", variables);
		infos.put("channel", arguments.get(0));
		
		if (arguments.get(1) != null) {
			infos.put("params", arguments.get(1));
		}
		
		// The notification name adds the channel to the prefix, so channel "buy" posts
		// "SessionAction_buy"; "params" is left out of the map when the second argument is null.
		NotificationCenter.defaultCenter().post("SessionAction_" + infos.get("channel") , infos);
		
		return null;
	}

}
