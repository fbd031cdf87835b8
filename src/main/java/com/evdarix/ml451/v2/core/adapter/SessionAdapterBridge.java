/*
 * Registers and runs legacy session assets and actions through this bridge. initLegacyAsset clears
 * any other asset stored under the target, gives the new asset the globals, lets it interact with
 * the bridge and then stores it under the target. initLegacyAction gives an action the globals and
 * runs it. Every read and write of mAssets locks on the map itself.
 */
package com.evdarix.ml451.v2.core.adapter;

import com.evdarix.ml451.core.session.Session;
import com.evdarix.ml451.core.session.SessionAction;
import com.evdarix.ml451.core.session.SessionAsset;
import com.evdarix.ml451.core.session.SessionBridge;
import com.evdarix.ml451.v2.core.debug.Log;

import java.util.Map;

public class SessionAdapterBridge extends SessionBridge {
    public static final boolean DEBUG = true;
    public static final String TAG = "451/SessionAdapterBridge";

    public SessionAdapterBridge(Session session) {
        super(session);
    }

    public void initLegacyAsset(SessionAsset asset, String target, Map<String, Object> pParameters, String event, Map<String, Object> globals) {
        // A null target is only logged, and the method still goes on to register the asset.
        if(target == null) Log.e(TAG, "Target for asset " + asset + " is null");

        SessionAsset prev;
        synchronized (mAssets) {
            prev = mAssets.get(target);
        }
        // Registering the same instance again leaves its state intact instead of clearing it.
        if (prev != null && prev != asset) {
            prev.clear();
        }

        if(globals instanceof Map<?,?>) {
            asset.setVariables(globals);
        }
        asset.interact(this, pParameters, null, event);
        synchronized (mAssets) {
            mAssets.put(target, asset);
        }
    }

    public void initLegacyAction(SessionAction action, Map<String, Object> pParameters, String event, Map<String, Object> globals) {
        // Missing parameters or action end the call silently, before any globals are set.
        if (pParameters == null || action == null) return;

        if(globals instanceof Map<?,?>) {
            action.setVariables(globals);
        }
        action.handleAction(this, pParameters, null, event);
    }
}
