/*
 * Stores a value in the private "ml451data" SharedPreferences under the key's string form and
 * returns that value, so the load function can read it back.
 */
package com.evdarix.ml451.core.widget.engine.functions.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import com.evdarix.ml451.core.additions.Lists;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;
import net.arnx.jsonic.JSON;

import java.util.List;
import java.util.Map;

public class SaveDynamicFunction extends DynamicFunction {

	@Override
	public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
		Object key = (Object)arguments.get(0);
		Object value = (Object)arguments.get(1);

		SharedPreferences settings = env.activity.getSharedPreferences("ml451data", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
				
		if (value != null) {
			
			// The value is encoded inside a one-element list and the outer brackets are stripped,
			// so a bare fragment is stored: "hi" becomes ["hi"], then "hi" with its quotes, which
			// load wraps again.
			String json = JSON.encode(Lists.asList(arguments.get(1)));
			
			editor.putString("" + key, json.substring(1, json.length() - 1));
		}
		else {
			// A null value removes the key, so a later load returns null.
			editor.remove("" + key);
		}
		
		// commit writes the change synchronously before returning.
		editor.commit();
		
		return value;
	}

}
