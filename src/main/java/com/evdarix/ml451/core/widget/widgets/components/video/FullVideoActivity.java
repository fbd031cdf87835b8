/*
 * Full-screen activity that plays one video, described by the "source" and "position" extras that
 * the inline players put in their intents. onCreate builds a CustomVideoViewWithController and
 * stores the start position. onStart begins playback and seeks once, and onDestroy stops it. The
 * view is sized from the display metrics of the current ML451Activity, read again on each
 * configuration change.
 */
package com.evdarix.ml451.core.widget.widgets.components.video;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.evdarix.ml451.core.activity.ML451Activity;

public class FullVideoActivity extends Activity {
	private CustomVideoViewWithController mView;
	/**
	 * Holds the seek target from the extras. It is reset to 0 after the first seek so a later
	 * onStart does not seek again.
	 */
	private int mPendingPosition;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature is requested before setContentView, which the platform requires.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Bundle extras = this.getIntent().getExtras();
		
		// Init
		mView = new CustomVideoViewWithController(this, false);
		mView.setBackgroundColor(Color.TRANSPARENT);
		// Without extras no content view is set and the URL stays null, so the playVideo call in
		// onStart does nothing.
		if (extras != null) {
			// Set Source
			String source = extras.getString("source");
			mView.setVideoUrl(source);
			// getInt gives 0 when the key is absent, and onStart skips the seek for 0.
			mPendingPosition = extras.getInt("position");

			// Set Output
			this.setContentView(mView);

			// Set Layout
			DisplayMetrics displaymetrics = new DisplayMetrics();
			// The size comes from the display of ML451Activity.getCurrent(), not from this
			// activity's own window manager.
			ML451Activity.getCurrent().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			mView.setLayoutParams(new FrameLayout.LayoutParams(displaymetrics.widthPixels, displaymetrics.heightPixels, Gravity.CENTER));
			mView.setBackgroundColor(Color.BLACK);
		}
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	DisplayMetrics displaymetrics = new DisplayMetrics();
		ML451Activity.getCurrent().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		// The view is re-measured to the new display width and height so it fills the screen after
		// rotation.
		mView.setLayoutParams(new FrameLayout.LayoutParams(displaymetrics.widthPixels, displaymetrics.heightPixels, Gravity.CENTER));
		mView.setBackgroundColor(Color.BLACK);
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	if (mView != null) {
    		mView.playVideo();
    		if (mPendingPosition > 0) {
    			// The seek comes after playVideo, which loads the URI that the seek applies to.
    			mView.setVideoPosition(mPendingPosition);
    			mPendingPosition = 0;
    		}
    		mView.setBackgroundColor(Color.BLACK);
    	}
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	if (mView != null) {
    		mView.pause();
    		mView.stopPlayback();
    		mView.destroyDrawingCache();
    	}
    }
}
