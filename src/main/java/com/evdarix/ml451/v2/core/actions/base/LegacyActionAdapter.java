/*
 * Wraps a legacy SessionAction so it runs under the BaseAction instruction model. On first
 * initialization, a subclass supplies the legacy action, which is registered with the bridge's
 * session adapter together with the raw params, a channel name derived from the class name, and
 * optional variables. Callback-registration instructions also install a named DynamicFunction
 * before the base handling runs; when invoked, it looks this action up by id through the Bridge
 * and emits an event for that instruction type.
 */
package com.evdarix.ml451.v2.core.actions.base;

import com.evdarix.ml451.core.session.SessionAction;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;
import com.evdarix.ml451.v2.Bridge;
import com.evdarix.ml451.v2.core.constants.InstructionType;
import com.evdarix.ml451.v2.core.debug.Log;
import com.evdarix.ml451.v2.core.interfaces.Instruction;

import java.util.List;
import java.util.Map;

/**
 * Action layer that wraps a legacy Session Action
 */
public abstract class LegacyActionAdapter extends BaseAction {
    public static final boolean DEBUG = true;
    public static final String TAG = "451/LegacyActionAdapter";

    // Legacy session action instance
    private SessionAction mLegacySessionAction = null;

    @Override
    public void initializeIfNeeded() {
        super.initializeIfNeeded();

        // Creation is attempted only while no instance exists, so a null result leaves the field
        // null and the next call tries again.
        if (mLegacySessionAction == null) {
            // Create legacy action if not already done
            mLegacySessionAction = createLegacyAction();

            if (mLegacySessionAction == null) {
                if (DEBUG) Log.e(TAG, "Unable to initialize legacy action instance in " + this);
            }
            else {
                // Registration happens only after a successful creation, so the adapter never
                // receives a null action.
                Bridge.getInstance().getSessionAdapterBridge().initLegacyAction(mLegacySessionAction,
                        getRawParams(), getLegacyChannel(), getLegacyVariables());
            }
        }
    }

    public String getLegacyChannel() {
        // The pattern matches a capital letter followed by lowercase letters; each match gets a
        // trailing underscore.
        final String regex = "([A-Z][a-z]+)", replacement = "$1_"; // split camel words
        String c = this.getClass().getSimpleName();

        // Trim generic suffixes
        if (c.endsWith("SessionAction")) c = c.substring(0, c.length() - 13);
        else if (c.endsWith("Action")) c = c.substring(0, c.length() - 6);

        // Add underscore between words and lowercase
        c = c.replaceAll(regex, replacement); // split camel words
        // Drops the underscore added after the last word, e.g. PhotoCaptureAction becomes
        // Photo_Capture_, then Photo_Capture, then photo_capture.
        c = c.substring(0, c.length() -1); // remove last char
        c = c.toLowerCase();

        return c;
    }


    @Override
    public void runInstruction(Instruction instruction) {
        switch (instruction.type) {
            case ADD_ON_EVENT_CALLBACK:
            case ADD_ON_CHANGE_CALLBACK:
            case ADD_ON_LOAD_CALLBACK:
            case ADD_ON_SUCCESS_CALLBACK:
            case ADD_ON_ERROR_CALLBACK:
            case ADD_ON_PROGRESS_CALLBACK:
                // The named callback is installed first, and the base class still handles the
                // instruction afterwards.
                setLegacyCallback(instruction);
                super.runInstruction(instruction);
                break;
            default:
                super.runInstruction(instruction);
        }
    }

    public void setLegacyCallback(final Instruction instruction) {
        String callbackName;

        // Event Callback Name sent by JS is already final, other callbacks are uppercase version of that
        if (instruction.type == InstructionType.ADD_ON_EVENT_CALLBACK) {
            callbackName = (String)instruction.params[0];
        }
        else {
            // ADD_ON_SUCCESS_CALLBACK is reduced to SUCCESS and then lowercased to success.
            callbackName = instruction.type.toString();
            if (callbackName.startsWith("ADD_ON_")) callbackName = callbackName.substring("ADD_ON_".length());
            if (callbackName.endsWith("_CALLBACK")) callbackName = callbackName.substring(0, callbackName.length() - "_CALLBACK".length());

            // Make sure we use lowercase for callback name
            callbackName = callbackName.toLowerCase();
        }

        // Only the id is captured, so the object is looked up when the callback fires; if the
        // Bridge returns null, nothing is emitted.
        final int objectId = this.getId();

        set(callbackName, new DynamicFunction() {
            @Override
            public Object getValue(List<Object> params, InstructionsEngineEnvironment environment, Map<String, Object> iVariables) {
                Object obj = Bridge.getInstance().get(objectId);
                if (obj != null) {
                    Bridge.getInstance().emitEventForObjectAndInstructionType(obj, instruction.type, params);
                }
                return null;
            }
        });
    }

    /**
     * Returns null by default, and subclasses override it to pass variables to initLegacyAction.
     */
    public Map<String, Object> getLegacyVariables() {
        return null;
    }

    /**
     * May return null; initializeIfNeeded logs the failure and skips registration.
     */
    protected abstract SessionAction createLegacyAction();
}
