/*
 * A widget that does not embed a player: it hands its "source" parameter, with autoplay and
 * fullscreen query parameters appended, to whatever app handles ACTION_VIEW. The handoff runs on
 * every loadParams. release and layoutSubviews act on the mPlayer field only when it is non-null.
 */
package com.evdarix.ml451.core.widget.widgets.components.video;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.FrameLayout;

import com.evdarix.ml451.core.widget.base.WidgetView;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.instructions.RunnableInstruction;
import com.evdarix.ml451.v2.lib.video.DailymotionVideoPlayer;

import java.util.Map;

public class DailymotionWidgetView extends WidgetView {
	/** Declaration **/
    private DailymotionVideoPlayer mPlayer;

    /** Constructor **/
    public DailymotionWidgetView(InstructionsEngineEnvironment env, RunnableInstruction variablesInstructions, RunnableInstruction instruction, String name, String computedName, Integer parentContextNumber) {
        super(env, variablesInstructions,instruction, name, computedName, parentContextNumber);
    }

    @Override
    public void loadParams(Map<String, Object> params, Map<String, Object> previousParams) {
        super.loadParams(params, previousParams);
        // Runs on every parameter load, including reloads that have previousParams, so each update
        // opens the external viewer again.
        initPlayer();
    }

    public void initPlayer() {
    	Object source = mParams.get("source");
    	// A missing or non-string source does nothing.
    	if (source instanceof String) {
    		// The suffix is always appended after a "?", whatever the source already contains.
    		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(source.toString()+"?html=1&start=0&autoplay=1&fullscreen=1"));
    		try {
    			getContext().startActivity(intent);
    		} catch (ActivityNotFoundException e) {
    			// A device with no app that can open the URL only gets a warning in the log;
    			// nothing is thrown to the engine.
    			Log.w("ML451", "No app to open video", e);
    		}
    	}
    }
    
    @Override
    public boolean release() {
        // Player teardown happens only when the base release reports success; otherwise false is
        // returned and the player is left as it was.
        if(super.release()) {
            if (mPlayer != null) {
            	mPlayer.clearHistory();
                mPlayer.clearCache(true);
                mPlayer.freeMemory();
            	mPlayer.pauseTimers();
                // Clearing the field makes a second release skip the player cleanup.
                mPlayer = null;
            }
            return true;
        } else return false;
    }

    @Override
    public void layoutSubviews(int width, int height) {
        super.layoutSubviews(width, height);
        if (mParams != null && mPlayer != null) {
        	mPlayer.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        }
    }
}
