/*
 * Posts an asset request to the default NotificationCenter under "SessionAsset_" plus the channel,
 * carrying the channel, the variables, optional params and, when a widget is present, its key; it
 * always returns null.
 */
package com.evdarix.ml451.core.widget.engine.functions.utilities;

import com.evdarix.ml451.core.additions.NotificationCenter;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AssetDynamicFunction extends DynamicFunction {
	
	@Override
	public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
		
		if (arguments.size() < 2) {
			return null;
		}
		
		HashMap<String, Object> infos = new HashMap<String, Object>();
		
		// A missing widget does not stop the post here; only the "widget" entry is left out.
		if (env.getWidget() != null) {
			infos.put("widget", env.getWidget().getKey());
		}
		
		infos.put("channel", arguments.get(0));
		infos.put("variables", variables);
		
		if (arguments.get(1) != null) {
			infos.put("params", arguments.get(1));
		}
		
		NotificationCenter.defaultCenter().post("SessionAsset_" + infos.get("channel") , infos);
		
		return null;
	}

}
