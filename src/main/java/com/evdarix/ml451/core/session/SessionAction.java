package com.evdarix.ml451.core.session;

/**
 * SessionAction.java
 * Model layer action
 */
public class SessionAction extends SessionAdapter {

    /**
     * Defines widget event data key when adapter triggers an event to widget
     * @return
     */
    @Override
    protected String getParamsKeyForEvent() {
        // Events triggered by actions carry their params under "action".
        return "action";
    }
}
