/*
 * Represents a parsed 'with ... do' step. At run time it evaluates its with-part against the
 * variables. It then returns, without running it, an IncludeWidgetRunnableInstruction that carries
 * this step's name and widget, with the computed value as that include's variables instruction.
 * When this step's own variables instruction yields a Map, that Map is first layered over the
 * incoming variables. mWithPart must be set before evaluation, description or equality checks,
 * because each of them calls it with no null check.
 */
package com.evdarix.ml451.core.widget.engine.instructions;

import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;

import java.util.HashMap;
import java.util.Map;

public class WithRunnableInstruction extends RunnableInstruction {
	protected RunnableInstruction mWithPart;
	protected String mName;
	protected WidgetRunnableInstruction mWidget;

	public RunnableInstruction getWithPart() {
		return mWithPart;
	}

	public void setWithPart(RunnableInstruction withPart) {
		mWithPart = withPart;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public WidgetRunnableInstruction getWidget() {
		return mWidget;
	}

	public void setWidget(WidgetRunnableInstruction widget) {
		mWidget = widget;
	}

	@Override
	public Object getComputedObject(InstructionsEngineEnvironment env,
			Map<String, Object> variables) {

		if (mVariablesInstruction != null) {
			Object variablesTemp = mVariablesInstruction.getComputedObject(env,
					variables);
			if (variablesTemp instanceof Map) {
				// The caller's map is copied before merging, so the overlay never changes it. On a
				// duplicate key the overlay's value wins, and a result that is not a Map is
				// ignored.
				variables = new HashMap<String, Object>(variables);
				variables.putAll((Map<String, Object>) variablesTemp);
			}
		}

		// The with-part's value is stored in a static instruction, so the include gets that fixed
		// value rather than the with-part itself.
		StaticObjectRunnableInstruction variablesInstruction = new StaticObjectRunnableInstruction();
		variablesInstruction.mObject = mWithPart.getComputedObject(env,
				variables);

		IncludeWidgetRunnableInstruction instruction = new IncludeWidgetRunnableInstruction();
		instruction.mName = mName;
		instruction.mWidget = mWidget;
		instruction.mVariablesInstruction = variablesInstruction;

		return instruction;
	}

	@Override
	public Object getExpandedDescription() {
		IncludeWidgetRunnableInstruction instruction = new IncludeWidgetRunnableInstruction();
		instruction.mName = mName;
		instruction.mWidget = mWidget;

		return Maps
				.asMap(new Object[]{"WithRunnableInstruction",
						Maps.asMap(new Object[]{"with",
								mWithPart.getExpandedDescription(), "do",
								instruction.getExpandedDescription()})});
	}

	@Override
	public boolean equals(Object object) {
		if (!(object instanceof WithRunnableInstruction)) {
			return false;
		}

		if (!mWithPart
				.equals(((WithRunnableInstruction) object).mWithPart)) {
			return false;
		}

		if ((mName != null && !mName
				.equals(((WithRunnableInstruction) object).mName))
				|| (mName == null && ((WithRunnableInstruction) object).mName != null)) {
			return false;
		}

		if ((mWidget != null && !mWidget
				.equals(((WithRunnableInstruction) object).mWidget))
				|| (mWidget == null && ((WithRunnableInstruction) object).mWidget != null)) {
			return false;
		}

		// Passes only when both are null, or when this one is non-null and equals the other's.
		if ((mVariablesInstruction == null || !mVariablesInstruction
				.equals(((WithRunnableInstruction) object).mVariablesInstruction))
				&& (mVariablesInstruction != null || ((WithRunnableInstruction) object).mVariablesInstruction != null)) {
			return false;
		}

		return true;
	}
}
