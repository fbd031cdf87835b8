/*
 * Mirrors the session value "internal.reader.content" into this asset's own target through a
 * reactive callback registered on the session; a null value removes the target instead, so a
 * reader watching the target never keeps stale content.
 */
package com.evdarix.ml451.core.dashboard.session.assets;

import com.evdarix.ml451.core.session.SessionAsset;
import com.evdarix.ml451.core.session.SessionBridge;
import com.evdarix.ml451.core.session.SessionContext;
import com.evdarix.ml451.core.widget.base.WidgetView;

import java.util.Map;

public class ReaderSessionAsset extends SessionAsset {

    @Override
    public void interact(SessionBridge bridge, Map<String, Object> params, WidgetView widget, String channel) {

        // Don't continue init of this reader if already initiated
        if(null != getBridge()) return;

        super.interact(bridge, params, widget, channel);

        addReactiveCallback(new SessionContext.SessionContextRunCallback() {
            @Override
            public void run(Object owner, SessionContext context) {

                Object infos = context.get("internal.reader.content");
                // A non-null value is copied as the same object, not a copy; null clears the
                // target rather than storing null.
                if(null != infos) {
                    context.put(ReaderSessionAsset.this.getTarget(), infos);
                } else {
                    context.remove(ReaderSessionAsset.this.getTarget());
                }
            }
        }, getSession());
    }
}
