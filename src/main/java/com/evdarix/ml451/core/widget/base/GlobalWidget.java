package com.evdarix.ml451.core.widget.base;

import com.evdarix.ml451.core.additions.NotificationCenter;
import com.evdarix.ml451.core.additions.TaskManager;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.instructions.RunnableInstruction;

import java.util.Map;

/**
 * Class GlobalWidget.
 *
 *
 */
public class GlobalWidget extends WidgetView {
	/**
	 * Constructor for GlobalWidget.
	 * @param env InstructionsEngineEnvironment
	 * @param variableInstr RunnableInstruction
	 * @param insWidget RunnableInstruction
	 * @param wid String
	 * @param importForType String
	 * @param parentContextNumber Integer
	 */
	public GlobalWidget(InstructionsEngineEnvironment env,
						RunnableInstruction variableInstr, RunnableInstruction insWidget,
						String wid, String importForType, Integer parentContextNumber) {
		super(env, variableInstr, insWidget, wid, importForType, parentContextNumber);
	}

	/**
	 * Method loadParams.
	 * @param params Map<String,Object>
	 * @param oldParams Map<String,Object>
	 * @see com.evdarix.ml451.core.widget.base.WidgetView#loadParams(Map<String,Object>,
	 * Map<String,Object>)
	 */
	@Override
	public void loadParams(Map<String,Object> params, Map<String,Object> oldParams) {
		super.loadParams(params, oldParams);

		// A null oldParams marks the first load, so reloads do not register a second observer.
		if (oldParams == null) {
			observeNotification("DashboardActivityStop", new NotificationCenter.NotificationObserver(this) {
				@Override
				public void run(Object obj) {
					// "hide" fires only for widgets that handle it, and it is triggered on the
					// main task manager.
					if (respondsToWidgetEvent("hide")) {
						triggerWidgetEvent("hide", null, TaskManager.main());
					}
				}
			});
		}
	}
}
