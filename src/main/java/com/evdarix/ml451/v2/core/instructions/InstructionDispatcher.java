/*
 * Routes instructions that arrive from the JavaScript side to the Bridge, and batches outgoing
 * instructions back to it. dispatchInstruction switches on the instruction type. Built-in types
 * look up the target by objectId and update the Bridge's callback, selector, session and event
 * records. Any other type goes to the receiver when it implements InstructionHandler.
 * postInstruction converts each outgoing instruction to raw form and queues it.
 * sendAwaitingInstructions drains that queue in one receiveInstructions call, triggered by a
 * one-shot post after each postInstruction and by a self-rescheduling 200 ms cycle, both run
 * through the Bridge's handler.
 */
package com.evdarix.ml451.v2.core.instructions;

import com.evdarix.ml451.v2.Bridge;
import com.evdarix.ml451.v2.core.callbacks.CallbackId;
import com.evdarix.ml451.v2.core.constants.InstructionType;
import com.evdarix.ml451.v2.core.interfaces.Instruction;
import com.evdarix.ml451.v2.core.interfaces.InstructionHandler;
import com.evdarix.ml451.v2.core.interfaces.SelectorClassListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class InstructionDispatcher {

    /////////////////////////////////////////////////////////////////////////
    // Constants
    ////////////////////////////////////////////////////////////////////////

    public static final String TAG = "451/InstructionDispatcher";
    public static final boolean DEBUG = false;

    /////////////////////////////////////////////////////////////////////////
    // Fields
    ////////////////////////////////////////////////////////////////////////

    private final List<List<Object>> mAwaitingRawInstructionsToSend  = new ArrayList<List<Object>>();

    /**
     * Supplies the handler, object lookup, session map, callback registries and JavaScript bridge;
     * set only in the constructor.
     */
    private Bridge     mBridge;
    /**
     * Per instance, like the awaiting queue. True only
     * while a one-shot send posted by requestSendAwaitingInstructions is still pending.
     */
    private boolean    mWillSendInstructions = false;

    /////////////////////////////////////////////////////////////////////////
    // Constructor
    ////////////////////////////////////////////////////////////////////////

    public InstructionDispatcher(Bridge bridge) {
        // Must be assigned before flushInstructionsCycle, which immediately dereferences mBridge
        // to get the handler.
        this.mBridge = bridge;

        // Start instruction dispatcher cycle
        this.flushInstructionsCycle();
    }

    /////////////////////////////////////////////////////////////////////////
    // Handlers
    ////////////////////////////////////////////////////////////////////////

    public void flushInstructionsCycle() {
        // Each run posts the next one, so the queue is drained about every 200 ms whether or not
        // anything triggered a one-shot send; nothing in this class cancels the cycle.
        this.mBridge.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Clearing the flag lets the next postInstruction post a new one-shot even if an
                // earlier one is still pending; that earlier one then finds the queue empty and
                // returns without calling JavaScript.
                mWillSendInstructions = false;
                sendAwaitingInstructions();
                // Rescheduled after sending, so the 200 ms delay counts from the end of each drain
                // rather than at a fixed rate.
                flushInstructionsCycle();
            }
        }, 200);
    }

    /////////////////////////////////////////////////////////////////////////
    // Public - Instruction handling
    ////////////////////////////////////////////////////////////////////////

    public void dispatchInstruction(Instruction instruction) {

        Object receiver;
        CallbackId callbackId;

        // Switching on an enum throws NullPointerException if instruction.type is null.
        switch (instruction.type) {

            case RUN_SESSION_CONTEXT:
                // If no object is registered under objectId the lookup yields null and the whole
                // instruction is skipped.
                receiver = this.mBridge.get(instruction.objectId);
                if (receiver != null) {
                    // Layout is params[0] session context key, params[1] callback number,
                    // params[2] session context number. Casting to Number accepts any boxed
                    // numeric type and intValue truncates, e.g. a Double 7.0 becomes 7.
                    callbackId = new CallbackId(((Number) instruction.params[1]).intValue(), instruction.objectId);
                    // Associate callback ID and session context key with receiver
                    String sessionContextKey = (String) instruction.params[0];
                    int sessionContextNumber = ((Number) instruction.params[2]).intValue();
                    // The same CallbackId is recorded twice: once in the receiver's general
                    // callback list and once under its session context key and number.
                    this.mBridge.addCallbackForObject(receiver, callbackId);
                    this.mBridge.addCallbackForObjectAndSessionContextKey(receiver, sessionContextKey, sessionContextNumber, callbackId);
                }
                break;

            case SET_SESSION_VALUE:
                // Set session value for given key and value
                String sessionKey = (String) instruction.params[0];
                Object sessionValue = instruction.params[1];
                // No receiver lookup here: the value goes into the Bridge's shared session map,
                // and objectId is ignored.
                this.mBridge.getSession().put(sessionKey, sessionValue);
                break;

            case CREATE_OBJECT:

                // Create new instance of object
                this.mBridge.createObject(instruction);
                break;

            case DESTROY_OBJECT:

                // Destroy object instance
                this.mBridge.destroyObject(instruction);
                break;

            case START_OBJECT:

                // Start object instance
                this.mBridge.startObject(instruction);
                break;

            case SET_SELECTOR_ID:

                // params[0] holds the selector id; nothing happens for an unknown objectId.
                receiver = this.mBridge.get(instruction.objectId);
                if (receiver != null) {
                    String selectorId = (String) instruction.params[0];
                    this.mBridge.setSelectorId(receiver, selectorId);
                }
                break;

            case ADD_SELECTOR_CLASS:

                receiver = this.mBridge.get(instruction.objectId);
                if (receiver != null) {
                    String selectorClass = (String) instruction.params[0];
                    // The Bridge is updated before the listener is notified, and objects without
                    // SelectorClassListener are only recorded.
                    this.mBridge.addSelectorClass(receiver, selectorClass);
                    // Notify object of added selector class
                    if (receiver instanceof SelectorClassListener) {
                        ((SelectorClassListener)receiver).onAddSelectorClass(selectorClass);
                    }
                }
                break;

            case REMOVE_SELECTOR_CLASS:

                receiver = this.mBridge.get(instruction.objectId);
                if (receiver != null) {
                    String selectorClass = (String) instruction.params[0];
                    this.mBridge.removeSelectorClass(receiver, selectorClass);
                    // Notify object of removed selector class
                    if (receiver instanceof SelectorClassListener) {
                        ((SelectorClassListener)receiver).onRemoveSelectorClass(selectorClass);
                    }
                }
                break;

            case ADD_ON_EVENT_CALLBACK:

                receiver = this.mBridge.get(instruction.objectId);
                if (receiver != null) {
                    // Here params[0] is the event name and params[1] the callback number, the
                    // reverse of the typed callbacks below, which carry the number at params[0].
                    callbackId = new CallbackId(((Number) instruction.params[1]).intValue(), instruction.objectId);
                    // Associate callback ID and event name with receiver
                    String eventName = (String) instruction.params[0];
                    this.mBridge.addCallbackForObject(receiver, callbackId);
                    this.mBridge.addCallbackForObjectAndEventName(receiver, eventName, callbackId);
                }
                break;

            case ADD_ON_CLICK_CALLBACK:
            case ADD_ON_DOUBLE_TAP_CALLBACK:
            case ADD_ON_LONG_PRESS_CALLBACK:
            case ADD_ON_CHANGE_CALLBACK:
            case ADD_ON_TEXT_CHANGE_CALLBACK:
            case ADD_ON_LOAD_CALLBACK:
            case ADD_ON_ADD_SELECTOR_CLASS_CALLBACK:
            case ADD_ON_REMOVE_SELECTOR_CLASS_CALLBACK:
            case ADD_ON_PAGE_CHANGE_CALLBACK:
            case ADD_ON_ITEM_CHANGE_CALLBACK:
            case ADD_ON_CREATE_VIEW_CALLBACK:
            case ADD_ON_DESTROY_VIEW_CALLBACK:
            case ADD_ON_BACK_PRESSED_CALLBACK:
            case ADD_ON_SUCCESS_CALLBACK:
            case ADD_ON_ERROR_CALLBACK:
            case ADD_ON_PROGRESS_CALLBACK:
            case ADD_ON_RESULT_CALLBACK:

                receiver = this.mBridge.get(instruction.objectId);
                if (receiver != null) {
                    // The instruction type itself is the key, so only the callback number is
                    // needed: ADD_ON_CLICK_CALLBACK on object 12 with params [5] gives
                    // CallbackId(5, 12).
                    callbackId = new CallbackId(((Number) instruction.params[0]).intValue(), instruction.objectId);
                    // Associate callback ID and instruction type with receiver
                    this.mBridge.addCallbackForObject(receiver, callbackId);
                    // After the Bridge records the callback, an InstructionHandler receiver also
                    // gets the instruction so it can act on the registration itself.
                    this.mBridge.addCallbackForObjectAndInstructionType(receiver, instruction.type, callbackId);
                    // Let object handle callback registration if needed
                    if (receiver instanceof InstructionHandler) {
                        ((InstructionHandler) receiver).handleInstruction(instruction);
                    }
                }
                break;

            case ADD_ON_GLOBAL_EVENT_CALLBACK:

                receiver = this.mBridge.get(instruction.objectId);
                if (receiver != null) {
                    // Same params layout as ADD_ON_EVENT_CALLBACK, but the callback is keyed by
                    // event name alone rather than by receiver and event name.
                    callbackId = new CallbackId(((Number) instruction.params[1]).intValue(), instruction.objectId);
                    // Associate callback ID and event name with receiver
                    String eventName = (String) instruction.params[0];
                    this.mBridge.addCallbackForObject(receiver, callbackId);
                    // The receiver still gets the callback in its own list through
                    // addCallbackForObject above.
                    this.mBridge.addCallbackForGlobalEventName(eventName, callbackId);
                }
                break;

            case EMIT_EVENT:

                // Receive event for specific object
                receiver = this.mBridge.get(instruction.objectId);
                if (receiver != null) {
                    String eventName = (String) instruction.params[0];
                    // The cast throws ClassCastException if params[1] is neither null nor a Map;
                    // the key and value types are not checked.
                    Map<String, Object> eventData = (Map<String, Object>) instruction.params[1];
                    // Receive event
                    this.mBridge.receiveEvent(receiver, eventName, eventData);
                    // Emit event for object
                    this.mBridge.emitEventForObject(receiver, eventName, eventData);
                }
                break;

            case EMIT_GLOBAL_EVENT:

                // Receive event globally
                String eventName = (String) instruction.params[0];
                // No objectId lookup: global events are delivered even when no receiver exists.
                Map<String, Object> eventData = (Map<String, Object>) instruction.params[1];
                // Receive event
                this.mBridge.receiveGlobalEvent(eventName, eventData);
                // Emit global event
                this.mBridge.emitGlobalEvent(eventName, eventData);
                break;

            default:
                // Other instructions will be handled by matching object
                receiver = this.mBridge.get(instruction.objectId);
                // instanceof is false for null, so unknown objectIds and objects without
                // InstructionHandler silently drop the instruction.
                if (receiver instanceof InstructionHandler) {
                    ((InstructionHandler) receiver).handleInstruction(instruction);
                }
                break;
        }
    }

    /////////////////////////////////////////////////////////////////////////
    // Public - Instruction sending
    ////////////////////////////////////////////////////////////////////////

    /**
     * Post new instruction to be sent to SDK.
     * @param type Instruction type.
     * @param objectId Target object ID from SDK.
     * @param params Optional list of parameters.
     */
    public void postInstruction(InstructionType type, int objectId, Object... params) {
        // Create new raw instruction to be awaiting for sending
        Instruction instruction = new Instruction(type, objectId, params);
        // Converted to raw form at post time, so the queue holds the parameters as they were when
        // posted.
        mAwaitingRawInstructionsToSend.add(instruction.toRawInstruction());
        // Invoke sending of awaiting instructions
        this.requestSendAwaitingInstructions();
    }

    private void requestSendAwaitingInstructions() {
        // Coalesces sends: many postInstruction calls before the handler runs share one pending
        // post and one batched JavaScript call.
        if (!mWillSendInstructions) {
            // Handler.post returns false if the message could not be queued; the flag then stays
            // false and the instructions wait in the queue for the next request or cycle.
            mWillSendInstructions = this.mBridge.getHandler().post(new Runnable() {
                @Override
                public void run() {

                    // Cleared before sending so any postInstruction made during or after this run
                    // schedules a fresh send.
                    mWillSendInstructions = false;
                    sendAwaitingInstructions();
                }
            });
        }
    }

    /**
     * Get list of awaiting raw instructions and send it to SDK.
     */
    private void sendAwaitingInstructions() {

        // Both the cycle and one-shot posts often run with nothing queued; returning early avoids
        // calling JavaScript with an empty batch.
        if (mAwaitingRawInstructionsToSend.size() == 0) {
            return;
        }

        // Copy instructions to send to clean list
        List<List<Object>> rawInstructions = new ArrayList<List<Object>>(mAwaitingRawInstructionsToSend);
        // The copy goes to JavaScript and the shared queue is emptied, so later posts start a new
        // batch without altering the list already handed over.
        mAwaitingRawInstructionsToSend.clear();

        // Send awaiting instructions through JS bridge
        this.mBridge.getJavascriptBridge().callJSFunction("receiveInstructions", rawInstructions);
    }
}
