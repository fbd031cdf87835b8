/*
 * Loads the summary of one issue into the session once, on the first interact. It posts
 * BeginActivity, runs an IssueSummaryOperation for the issue mid, and in either callback posts
 * EndActivity from a task-manager runnable. On success with a list it stores {loaded: true,
 * by_articles: list} under the target and fires "load". In every other case it stores null under
 * the target and fires "error".
 */
package com.evdarix.ml451.core.dashboard.session.assets;

import android.util.Log;

import com.evdarix.kioskcore.operation.DefaultOperation;
import com.evdarix.kioskcore.operation.issue.IssueSummaryOperation;
import com.evdarix.kioskcore.utils.Maps;
import com.evdarix.ml451.core.additions.NotificationCenter;
import com.evdarix.ml451.core.session.SessionAsset;
import com.evdarix.ml451.core.session.SessionBridge;
import com.evdarix.ml451.core.widget.base.WidgetView;

import java.util.List;
import java.util.Map;

/**
 * Session asset that retrieves the summary of an issue and provides it
 * in the session.
 * The summary is grouped by articles.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class IssueSummarySessionAsset extends SessionAsset
{

    // A second call returns early because getBridge() is already set. super.interact must run
    // before getSummary, since getSummary reads mParams.
    @Override
    public void interact(SessionBridge bridge, Map<String, Object> params, WidgetView widget, String channel) {
        // Check if the asset is already started
        if (getBridge() != null) {
            return;
        }

        // Build asset
        super.interact(bridge, params, widget, channel);

        // Get summary
        getSummary();
    }

    /**
     * Retrieve summary for current issue
     * This creates a new Operation object
     */
    private void getSummary()
    {
        // Requires issue.mid to be a String. Otherwise it returns before posting BeginActivity, so
        // no EndActivity is owed, and the target stays unset with no event fired.
        if (!(mParams.get("issue") instanceof Map && ((Map) mParams.get("issue")).get("mid") instanceof String)) {
            return;
        }

        NotificationCenter.defaultCenter().post("BeginActivity");

        final String issueMID = (String) ((Map<String, Object>)mParams.get("issue")).get("mid");

        IssueSummaryOperation issueSummaryOperation = new IssueSummaryOperation(getActivity());

        issueSummaryOperation.setIssueMID(issueMID);

        issueSummaryOperation.setCallback(new DefaultOperation.BaseOperationCallback()
        {
            @Override
            public void onOperationSuccess(final DefaultOperation operation, final Map<String, Object> result)
            {
                getTaskManager().add(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Posted first in both the success and failure paths, so every
                        // BeginActivity from getSummary is matched by one EndActivity.
                        NotificationCenter.defaultCenter().post("EndActivity");

                        final Object rawSummary = result.get("value");

                        // A success result whose "value" is not a List is handled like a failure:
                        // the target is set to null and an "error" event carries the result's
                        // "message", which may be null.
                        if (rawSummary instanceof List)
                        {
                            List< Object> summary = (List<Object>)rawSummary;

                            getSession().put(getTarget(), Maps.asMap(
                                    "loaded", true,
                                    "by_articles", summary
                            ));

                            triggerWidgetEvent("load", null);
                        }
                        else
                        {
                            getSession().put(getTarget(), null);

                            triggerWidgetEvent("error", Maps.asMap("error", result.get("message") != null ? result.get("message") : null));
                        }
                    }
                }, false);
            }

            @Override
            public void onOperationFailed(final DefaultOperation operation, final Map<String, Object> error)
            {
                getTaskManager().add(new Runnable() {
                                         @Override
                                         public void run()
                                         {
                                             NotificationCenter.defaultCenter().post("EndActivity");

                                             Log.e("451", "SUMMARY ERROR");

                                             getSession().put(getTarget(), null);

                                             // The whole error map from the operation is forwarded
                                             // as the event's "error" value, not just a message
                                             // string.
                                             triggerWidgetEvent("error", Maps.asMap("error", error));
                                         }
                                     }, false
                );
            }
        });

        // The callback is set before start, so it is in place whenever the operation reports back.
        issueSummaryOperation.start();

    }
}
