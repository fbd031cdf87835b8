/*
 * Pushes the widget registered in Bridge under the integer widget setting as a modal, holding a
 * touch lock until the push reports back through its callback.
 */
package com.evdarix.ml451.v2.core.actions;

import com.evdarix.ml451.v2.Bridge;
import com.evdarix.ml451.v2.core.actions.base.BaseAction;
import com.evdarix.ml451.v2.core.interfaces.SuccessErrorCallback;
import com.evdarix.ml451.v2.core.interfaces.Widget;

public class PushModalAction extends BaseAction {

	@Override
	public void onCreate() {
		int widgetId = getInt("widget");
		// The lock is released in both callbacks before the result is emitted, so each push adds
		// the lock once and removes it once.
		Bridge.getInstance().addTouchLock();
		Bridge.getInstance().pushModalWithWidget((Widget) Bridge.getInstance().get(widgetId), new SuccessErrorCallback() {
			@Override
			public void onSuccess(Object result) {
				Bridge.getInstance().removeTouchLock();
				emitSuccess(result);
				destroy();
			}
			@Override
			public void onError(Object error) {
				Bridge.getInstance().removeTouchLock();
				emitError(error);
				destroy();
			}
		});
	}
	
	
}
