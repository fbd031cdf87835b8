package com.evdarix.ml451.core.session;

import com.evdarix.ml451.core.additions.NotificationCenter;
import com.evdarix.ml451.core.additions.object.ExtendedObject;
import com.evdarix.ml451.core.widget.base.WidgetUtils;
import com.evdarix.ml451.core.widget.base.WidgetView;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * SessionBridge.java
 * High Level Class layer that connects view and model
 * Bridges and translates communication between Session and Views
 */
public class SessionBridge extends ExtendedObject {

    protected Session mSession;
    /**
     * Holds at most one asset per target. An asset replaced for the same target is cleared.
     */
    protected Map<String,SessionAsset> mAssets;
    protected Set<Object> mRelatedObjects;

    /**
     * SessionAssetGenerator interface
     * Generator interface to instantiate assets from parameters map
     * Callback receives the asset params, the target, the current asset for the target, the channel and the calling widget
     */
    public static interface SessionAssetGenerator {

        public SessionAsset run(Map<String, Object> params, String target, SessionAsset currentAsset, String channel, WidgetView caller);
    }

    /**
     * SessionActionHandler interface
     * Generator interface to instantiate actions from parameters map
     * Callback receives the action params, the channel and the calling widget
     */
    public static interface SessionActionHandler {

        public SessionAction run(Map<String, Object> params, String channel, WidgetView caller);
    }


    /**
     * SessionBridge(Session session)
     * @param session Target session
     */
    public SessionBridge(Session session) {
        mSession = session;
        mAssets = new ConcurrentHashMap<String, SessionAsset>();
        // Backed by a ConcurrentHashMap, so add and remove need no extra lock.
        mRelatedObjects = Collections.newSetFromMap(new ConcurrentHashMap<Object, Boolean>());
    }


    /**
     * getSession()
     * @return This session
     */
    public Session getSession() {
        return mSession;
    }


    /**
     * getAssets()
     * @return Map containing all assets instantiated for this bridge
     */
    public Map<String, SessionAsset> getAssets() {
        return mAssets;
    }


    /**
     * addSessionAssetGenerator(SessionAssetGenerator generator, String channel)
     * Add SessionAssetGenerator for the given channel
     * This generator will be used to generate a SessionAsset when a widget fires an event for such channel
     * @param generator
     * @param channel
     */
    public void addSessionAssetGenerator(final SessionAssetGenerator generator, final String channel) {
        final SessionBridge bridge = this;

        observeNotification("SessionAsset_" + channel, new NotificationCenter.NotificationObserver(this) {

            @Override
            public void run(Object obj) {

                Map<String, Object> noteInfo = (Map<String, Object>)obj;

                // Generation, replacement and storing of the asset happen under one lock on
                // mAssets.
                synchronized (mAssets) {

                    Map<String, SessionAsset> currentAssets = mAssets;
                    if (noteInfo != null) {

                        Map<String, Object> params = (Map<String, Object>)noteInfo.get("params");
                        // noteInfo must contain "params", and that map must hold "target".
                        String target = (String)params.get("target");
                        WidgetView widget = null;
                        if (noteInfo.get("widget") != null)
                            widget = WidgetUtils.getWidgetForKey(noteInfo.get("widget"));
                        Object variables = noteInfo.get("variables");

                        // The generator receives the current asset for the target. Returning that
                        // same instance keeps it; returning another clears the old one. The result
                        // must be non-null.
                        SessionAsset asset = generator.run(params, target, currentAssets.get(target), channel, widget);

                        SessionAsset previousAsset = currentAssets.get(target);

                        // If asset for this target already exists and is not the generated one, remove it
                        if (previousAsset != null && previousAsset != asset)
                            previousAsset.clear();

                        if (variables instanceof Map<?,?>)
                            asset.setVariables((Map<String, Object>)variables);

                        // interact runs before the asset is stored, while the lock is still held.
                        asset.interact(bridge, params, widget, channel);
                        currentAssets.put(target, asset);
                    }
                }
            }
        });
    }


    /**
     * addSessionActionHandler(SessionActionHandler handler, String channel)
     * Add SessionActionHandler for the given channel
     * This handler will be used to generate a SessionAction when a widget fires an event for such channel
     * @param handler <SessionActionHandler>
     * @param channel String channel
     */
    public void addSessionActionHandler(final SessionActionHandler handler, final String channel) {
        final SessionBridge bridge = this;

        observeNotification("SessionAction_" + channel, new NotificationCenter.NotificationObserver(this) {

            @Override
            public void run(Object obj) {

                Map<String, Object> noteInfo = (Map<String, Object>)obj;

                if (noteInfo != null) {

                    Map<String, Object> params = (Map<String, Object>)noteInfo.get("params");
                    // The widget key is resolved without a null check, unlike the asset path.
                    WidgetView widget = WidgetUtils.getWidgetForKey(noteInfo.get("widget"));
                    Object variables = noteInfo.get("variables");


                    // A null action ignores the event. Actions are not stored, unlike assets.
                    SessionAction action = handler.run(params, channel, widget);

                    if (action != null) {

                        if (variables instanceof Map<?,?>)
                            action.setVariables((Map<String, Object>)variables);

                        action.handleAction(bridge, params, widget, channel);
                    }
                }
            }
        });
    }


    /**
     * addRelatedObject(Object obj)
     * add object in the related objects list
     * @param obj Object to be added in related object list
     */
    public void addRelatedObject(Object obj) {

        mRelatedObjects.add(obj);
    }


    /**
     * removeRelatedObject
     * remove object from related object list
     * @param obj
     */
    public void removeRelatedObject(Object obj) {

        mRelatedObjects.remove(obj);
    }
}
