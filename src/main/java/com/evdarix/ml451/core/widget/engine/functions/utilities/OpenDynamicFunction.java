/*
 * Opens the first argument as a URI with an ACTION_VIEW intent started from the widget's context.
 * It does nothing when there is no string argument or no widget, and it always returns null.
 */
package com.evdarix.ml451.core.widget.engine.functions.utilities;

import android.content.Intent;
import android.net.Uri;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.List;
import java.util.Map;

public class OpenDynamicFunction extends DynamicFunction {

	@Override
	public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
		if (arguments.size() > 0 && (arguments.get(0) instanceof String) && env.getWidget() != null) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse((String)arguments.get(0)));
			env.getWidget().getContext().startActivity(i);
		}
		return null;
	}

}
