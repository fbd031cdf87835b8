/*
 * Shows a full-screen black screen with a centred spinner until the shared session holds a URL
 * under the key named by the intent extra, then swaps the spinner for a widget container built
 * from the session's "legacy_widget.reader" entry. onCreate registers the activity with Bridge,
 * builds the layout and subscribes a reactive callback on the session. onDestroy clears two reader
 * session keys, releases that subscription and unregisters the activity from Bridge. The layout's
 * onMeasure re-centres the spinner and resizes any modal registered on the root layout view on
 * every measure pass.
 */
package com.evdarix.ml451.v2.core.reader;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.evdarix.ml451.core.additions.DeviceInfo;
import com.evdarix.ml451.core.additions.object.ExtendedObject;
import com.evdarix.ml451.core.additions.object.ExtendedView;
import com.evdarix.ml451.core.session.SessionContext;
import com.evdarix.ml451.core.widget.base.WidgetContainerView;
import com.evdarix.ml451.core.widget.base.WidgetLayoutView;
import com.evdarix.ml451.core.widget.utilities.ui.ModalView;
import com.evdarix.ml451.v2.Bridge;
import com.evdarix.ml451.v2.core.debug.Log;

public class LegacyReaderActivity extends Activity {

    /**
     * When true, onCreate logs its start and every callback run logs the URL and widget; those two
     * logs go out at error level.
     */
    public static final boolean DEBUG = true;

    public static final String TAG = "451/LegacyReaderActivity";

    /**
     * Intent extra holding a session key prefix; the callback reads the session string at that
     * prefix plus ".url".
     */
    public static final String EXTRA_READER_ASSET_TARGET = "READER_ASSET_TARGET";

    /**
     * Subscription on the session created in onCreate; it is released and nulled in onDestroy so
     * the callback stops firing once the activity is gone.
     */
    private ExtendedObject mReactiveObject;

    public LegacyReaderActivity() {

        super();

        mReactiveObject = null;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (DEBUG) {
            Log.d(TAG, "start LegacyReaderActivity");
        }

        Bridge.getInstance().addCurrentView(this);
        
        // Window features have to be requested before setContentView, which is why this comes
        // before the layout is set.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        
        // Releases any subscription left from an earlier onCreate on this instance before a new
        // one is made.
        if (mReactiveObject != null) {

            mReactiveObject.release();
            mReactiveObject = null;

        }

        final ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyle);

        final FrameLayout layout = new ExtendedView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT), true) {

            @Override
            public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

                int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
                int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);

                // The spinner is 32 scaled units square: with a scale factor of 2 it is 64 px, so
                // in a 1080x1920 measure spec it lands at x = (1080 - 64) / 2 = 508 and y = (1920
                // - 64) / 2 = 928, using integer division.
                progressBar.setLayoutParams(new FrameLayout.LayoutParams((int)(32 * DeviceInfo.scaleFactor()), (int)(32 * DeviceInfo.scaleFactor())));

                progressBar.setX((widthSize - (int)(32 * DeviceInfo.scaleFactor())) / 2);
                progressBar.setY((heightSize - (int)(32 * DeviceInfo.scaleFactor())) / 2);

                // A modal registered under "modal" on the root layout view is stretched to this
                // layout's full measured size.
                if (WidgetLayoutView.getRootLayoutView().getRelatedObjectsMap().containsKey("modal")) {

                    ModalView modalView = (ModalView) WidgetLayoutView.getRootLayoutView().getRelatedObjectsMap().get("modal");

                    modalView.extended().setRect(new Rect(0, 0, widthSize, heightSize));

                }

                // Called last so that children are measured with the layout params just assigned
                // to the spinner.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            }

        };

        layout.addView(progressBar);
        layout.setBackgroundColor(0xff000000);

        setContentView(layout);

        // Without this extra the activity finishes immediately, before any subscription exists.
        final String target = getIntent().getStringExtra(EXTRA_READER_ASSET_TARGET);

        // if we have no target
        if (target == null) {

            Log.e(TAG, "No reader asset target. Cannot start legacy reader activity.");

            //finish activity
            finish();

        } else {

            mReactiveObject = new ExtendedObject();
            mReactiveObject.addReactiveCallback(new SessionContext.SessionContextRunCallback() {

                @Override
                public void run(Object owner, SessionContext sessionContext) {

                    // For a target of "book" this reads "book.url". The callback can run many
                    // times, but the spinner is removed only while its parent is still this
                    // layout. After the first swap its parent is no longer the layout, so the
                    // container view is added at most once.
                    String url = sessionContext.getString(target + ".url");

                    if (DEBUG) {
                        Log.e(TAG, "URL = " + url);
                        Log.e(TAG, "WIDGET = " + Bridge.getInstance().getSession().get("legacy_widget.reader"));
                    }

                    // if we have url (has been created)
                    if (url != null && progressBar.getParent() == layout) {

                        // remove progress bar
                        layout.removeView(progressBar);

                        // add widget container view
                        layout.addView(new WidgetContainerView(
                                new FrameLayout.LayoutParams(0, 0),
                                Bridge.getInstance().getSession().get("legacy_widget.reader"),
                                WidgetLayoutView.getRootLayoutView().getDataSource().getEnv(),
                                null
                        ));

                    }

                }

            }, Bridge.getInstance().getSession());

        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {

        // These session entries are dropped before the subscription is released.
        Bridge.getInstance().getSession().remove("application.reader");
        Bridge.getInstance().getSession().remove("reader");

        if (mReactiveObject != null) {

            mReactiveObject.release();
            mReactiveObject = null;

        }

        super.onDestroy();

        // Runs after super.onDestroy, so Bridge is told last.
        Bridge.getInstance().removeLegacyReaderActivity(this);

    }

    @Override
    public void onBackPressed() {
        // If the application asks for it, back presses become an application event and the
        // activity is not finished here.
        if (Bridge.getInstance().getApplication().shouldHandleBackPressedManually()) {
            Bridge.getInstance().getApplication().emitOnBackPressedEvent();
        } else {
            super.onBackPressed();
        }
    }

}
