/*
 * Returns a fresh random UUID as a lowercase string on each call, ignoring the arguments,
 * environment and variables.
 */
package com.evdarix.ml451.core.widget.engine.functions.utilities;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public class UUIDDynamicFunction extends DynamicFunction {

	@Override
	public Object getValue(
			List<Object> functionArguments,
			InstructionsEngineEnvironment environment,
			Map<String, Object> variables) {
		// The result has the usual 8-4-4-4-12 hex-digit form with hyphens, with every letter
		// lowercase.
		return UUID.randomUUID().toString().toLowerCase();
	}

}
