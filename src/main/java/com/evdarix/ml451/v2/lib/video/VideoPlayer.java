/*
 * Plays video through a VideoView that fills this FrameLayout, with a MediaController for playback
 * controls. The constructor builds both views through init, and loadUrl then hands a path or URL
 * to the VideoView.
 */
package com.evdarix.ml451.v2.lib.video;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

public class VideoPlayer extends FrameLayout
{

    private static final boolean DEBUG = true;
    private static final String TAG = "451/VideoPlayer";

    private String mVideoUrl = null;

    private VideoView mVideoView;
    private MediaController mController;

    public VideoPlayer(Context context)
    {
        super(context);

        init();
    }


    public void init()
    {

        mVideoView = new VideoView(getContext());
        mVideoView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        addView(mVideoView);

        mController = new MediaController(getContext());
        mVideoView.setMediaController(mController);
        // Anchoring the controller to this layout places the playback controls over the player
        // area rather than over some other view.
        mController.setAnchorView(this);

    }

    public void loadUrl(String url)
    {
        // mVideoView exists only after init has run, which the constructor always does, so this
        // can be called on any constructed player.
        mVideoView.setVideoPath(url);
    }

}
