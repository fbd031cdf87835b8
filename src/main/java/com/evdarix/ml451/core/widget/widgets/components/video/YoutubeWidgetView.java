/*
 * Opens a YouTube video in an external app instead of embedding it. loadParams calls initPlayer,
 * which pulls the video id from the source URL with getId. It then starts an ACTION_VIEW intent on
 * the vnd.youtube: scheme, with the id and a fullscreen extra. A source that is not a String, or
 * that has no recognisable id, launches nothing. release and layoutSubviews act on mPlayer only
 * while it is non-null.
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
import com.evdarix.ml451.v2.lib.video.YoutubeVideoPlayer;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YoutubeWidgetView extends WidgetView {
    private YoutubeVideoPlayer mPlayer;

    public YoutubeWidgetView(InstructionsEngineEnvironment pEnv, RunnableInstruction pVariablesInstructions, RunnableInstruction pInstruction, String pUID, String pClassName, Integer pWidgetIdentifier) {
        super(pEnv, pVariablesInstructions, pInstruction, pUID, pClassName, pWidgetIdentifier);
    }

    @Override
    public void loadParams(Map<String, Object> pParams, Map<String, Object> pLocalVariables) {
        super.loadParams(pParams, pLocalVariables);
        // The app is launched each time params are loaded.
        initPlayer();
    }

    public void initPlayer() {
        Object lSourceObject = mParams.get("source");

        if (lSourceObject instanceof String) {
            String lYoutubeId = getId(lSourceObject.toString());
            // getId returns null when the URL has no watch?v=, /videos/ or embed/ segment.
            if (lYoutubeId == null) {
                return;
            }
            // The extracted id is appended to the scheme. If no installed app handles it,
            // nothing is launched.
            Intent lYoutube = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + lYoutubeId));
            // The id is repeated as an extra alongside the URI, together with a request to start
            // in fullscreen.
            lYoutube.putExtra("VIDEO_ID", lYoutubeId);
            lYoutube.putExtra("force_fullscreen", true);
            try {
                getContext().startActivity(lYoutube);
            } catch (ActivityNotFoundException e) {
                Log.w("ML451", "No app to open video", e);
            }
        }
    }

    @Override
    public boolean release() {
        if (super.release()) {
            Log.d("ML451", "Release player");
            // The WebView-style cleanup runs before the reference is dropped, and the base release
            // result is returned unchanged.
            if (mPlayer != null) {
                mPlayer.clearHistory();
                mPlayer.clearCache(true);
                mPlayer.freeMemory();
                mPlayer.pauseTimers();
                mPlayer = null;
            }
            return true;
        }
        return false;
    }

    @Override
    public void layoutSubviews(int pWidth, int pHeight) {
        super.layoutSubviews(pWidth, pHeight);

        if (mParams != null && mPlayer != null) {
            // Resizes the player to fill the widget's new bounds.
            mPlayer.setLayoutParams(new FrameLayout.LayoutParams(pWidth, pHeight));
        }
    }

    private String getId(String pUrl) {
        String pattern = "(?<=watch\\?v=|/videos/|embed\\/)[^#\\&\\?]*";

        Pattern compiledPattern = Pattern.compile(pattern);
        Matcher matcher = compiledPattern.matcher(pUrl);

        // Only the first match is used; a URL holding several prefixes yields the id after the
        // earliest one.
        if (matcher.find()) {
            return matcher.group();
        } else {
            return null;
        }
    }
}
