package com.evdarix.ml451.core.widget.engine.functions;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;

import java.util.List;
import java.util.Map;

/**
 * A function that instructions call as ["_name", arg...], with the arguments already evaluated.
 */
public abstract class DynamicFunction {

	public abstract Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables);

}
