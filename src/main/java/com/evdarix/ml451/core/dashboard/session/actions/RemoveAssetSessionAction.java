/*
 * Removes session assets from the bridge while holding a lock on the bridge object, clearing each
 * asset before dropping it from the asset map. The params pick one selector in priority order: a
 * "targets" list of keys, else a single "target" key, else a "kind". Of the kinds, only "issue" is
 * acted on, and it removes every IssueSessionAsset. The action releases itself whichever branch
 * ran.
 */
package com.evdarix.ml451.core.dashboard.session.actions;

import android.util.Log;

import com.evdarix.ml451.core.dashboard.session.assets.IssueSessionAsset;
import com.evdarix.ml451.core.session.SessionAction;
import com.evdarix.ml451.core.session.SessionAsset;
import com.evdarix.ml451.core.session.SessionBridge;
import com.evdarix.ml451.core.widget.base.WidgetView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RemoveAssetSessionAction extends SessionAction {
    @Override
    public void handleAction(final SessionBridge bridge, final Map<String, Object> params, final WidgetView widget, final String target) {
        super.handleAction(bridge, params, widget, target);

        synchronized (getBridge()) {
            Log.i("451", "Remove asset with params: " + params);

            // Example: targets ["a", "c"] with assets a, b and c removes a and c and keeps b; keys
            // in the list that have no asset are ignored.
            if (params.get("targets") instanceof List) {
                List<String> targetsToBeKilled = (List<String>) params.get("targets");
                // Iterating over a copy of the key set lets the loop remove entries from the asset
                // map without changing the collection it walks.
                for (String key : new ArrayList<String>(getBridge().getAssets().keySet())) {
                    if (targetsToBeKilled.contains(key)) {
                        Log.i("451", "Kill asset: " + key);
                        SessionAsset asset = getBridge().getAssets().get(key);
                        asset.clear();
                        getBridge().getAssets().remove(key);
                    }
                }
            } else if (params.get("target") instanceof String) {
                String targetToBeKilled = (String)params.get("target");
                Log.i("451", "Target to be killed: " + targetToBeKilled);
                for (String key : new ArrayList<String>(getBridge().getAssets().keySet())) {

                    Log.i("451", "key: " + key);

                    if (key.equals(targetToBeKilled)) {
                        Log.i("451", "Kill asset: " + key);
                        SessionAsset asset = getBridge().getAssets().get(key);
                        asset.clear();
                        getBridge().getAssets().remove(key);
                    }
                }
            } else if (params.get("kind") instanceof String) {
                String assetKindToBeKilled = (String)params.get("kind");
                // Any other kind value removes nothing.
                if ("issue".equals(assetKindToBeKilled)) {
                    for (String key : new ArrayList<String>(getBridge().getAssets().keySet())) {
                        SessionAsset asset = getBridge().getAssets().get(key);

                        if (asset instanceof IssueSessionAsset) {
                            Log.i("451", "Kill asset: " + key);
                            asset.clear();
                            getBridge().getAssets().remove(key);
                        }
                    }
                }
            }

            // Reached on every branch, so the action is released even when no selector matched.
            this.release();
        }
    }
}
