/*
 * Reads a value that the save function stored in the private "ml451data" SharedPreferences under
 * the key's string form, and returns null when nothing is stored there.
 */
package com.evdarix.ml451.core.widget.engine.functions.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import com.evdarix.ml451.core.additions.Booleans;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;
import net.arnx.jsonic.JSON;

import java.util.List;
import java.util.Map;

public class LoadDynamicFunction extends DynamicFunction {

	@Override
	public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
		Object key = (Object)arguments.get(0);
		SharedPreferences settings = env.activity.getSharedPreferences("ml451data", Context.MODE_PRIVATE);
	    String value = settings.getString("" + key, null);
	    
	    // The stored text is a bare JSON fragment, so it is wrapped in brackets and decoded as a
	    // one-element list: "5" becomes [5] and yields 5.
	    return value != null ? Booleans.withBoolAsDecimal(((List<Object>) JSON.decode("[" + value + "]")).get(0)) : null;
	}

}
