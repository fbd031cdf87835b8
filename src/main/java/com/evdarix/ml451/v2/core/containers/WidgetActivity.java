/*
 * Shows a widget held by Bridge as the full-screen content of an Android activity. onCreate reads
 * the widget id from the WIDGET_ID intent extra, looks the widget up in Bridge, builds its view,
 * sets it as content and registers both the view and the activity with Bridge. It then reports
 * success to the push-activity callback for that id. onDestroy unregisters the activity, and back
 * presses go either to the application's event or to the default behaviour.
 */
package com.evdarix.ml451.v2.core.containers;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.androidquery.AQuery;
import com.evdarix.ml451.v2.Bridge;
import com.evdarix.ml451.v2.core.interfaces.Widget;

import java.util.Collections;

public class WidgetActivity extends Activity {

    public static final boolean DEBUG = true;
    public static final String TAG = "451/WidgetActivity";
    public static final String WIDGET_ID = "WIDGET_ID";

    private int mWidgetId;
    private AQuery mAQuery = null;

    /**
     * Looks the widget up in Bridge on every call rather than keeping a reference to it.
     */
    public Widget getWidget() {
        return (Widget) Bridge.getInstance().get(mWidgetId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAQuery = new AQuery(this);

        // Pan mode shifts the window so a focused input stays visible instead of resizing the
        // widget's layout.
        getWindow().setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
        );

        // Android only accepts window features before setContentView, so this has to stay ahead of
        // it.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Without the extra the id falls back to -1.
        mWidgetId = getIntent().getIntExtra(WIDGET_ID, -1);

        Widget widget = (Widget) Bridge.getInstance().get(mWidgetId);
        widget.createViewIfNeeded();
        View widgetView = widget.getView();
        // MATCH_PARENT on both axes makes the widget fill the whole activity.
        widgetView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(widgetView);
        Bridge.getInstance().markAsRootView(widgetView);
        Bridge.getInstance().addCurrentView(this);

        // Success is reported only after the view is content and registered, with an empty map as
        // the result.
        Bridge.getInstance().getAndRemovePushActivityCallback(mWidgetId).onSuccess(Collections.emptyMap());
    }

    public AQuery getAQuery() {
        return mAQuery;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Bridge.getInstance().removeWidgetActivity(this);
    }

    @Override
    public void onBackPressed() {
        // When the application asks for manual handling, super is skipped, so the activity is not
        // finished by the default back behaviour.
        if (Bridge.getInstance().getApplication().shouldHandleBackPressedManually()) {
            Bridge.getInstance().getApplication().emitOnBackPressedEvent();
        } else {
            super.onBackPressed();
        }
    }
}
