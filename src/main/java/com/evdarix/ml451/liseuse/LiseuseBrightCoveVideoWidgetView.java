/*
 * Hosts a Brightcove video: the constructor passes the API key and video id to a BrightcoveTask.
 * When the task reports a playable address, the view builds a CustomVideoViewWithController on the
 * UI thread, sizes it to the parent and starts it. The player exists only after that callback, so
 * startPlayer, pausePlayer and stopPlayer rely on it having run. On an error report nothing is
 * added and the view stays empty.
 */
package com.evdarix.ml451.liseuse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evdarix.ml451.core.additions.DeviceInfo;
import com.evdarix.ml451.core.widget.widgets.components.video.BrightcoveTask;
import com.evdarix.ml451.core.widget.widgets.components.video.CustomVideoViewWithController;
import com.evdarix.ml451.core.widget.widgets.components.video.FullVideoActivity;

public class LiseuseBrightCoveVideoWidgetView extends FrameLayout {
    private boolean mStartInFullscreen;
    private FrameLayout mPlaceholder;
    private CustomVideoViewWithController mPlayer;
    private String mApiKey;

    /**
     * The context must be an Activity, since the success callback casts it to post work to the UI
     * thread.
     */
    public LiseuseBrightCoveVideoWidgetView(final Context context, String apiKey, String source) {
        super(context);
        mApiKey = apiKey;
        // instanceof is false for null, so a null id skips the request and the view only takes its
        // full-size layout.
        if (source instanceof String) {
            BrightcoveTask.BrightCoveCallBack callback = new BrightcoveTask.BrightCoveCallBack() {
                @Override
                public void onBrightCoveSuccess(final String path) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final String absolutVideoPath = path;
                            if (LiseuseBrightCoveVideoWidgetView.this.getParent() == null) {
                                return;
                            }

                            mPlayer = new CustomVideoViewWithController(getContext(), true);
                            mPlayer.setVideoUrl(absolutVideoPath);
                            mPlayer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                                    LayoutParams.MATCH_PARENT));
                            mPlayer.setBackgroundColor(Color.TRANSPARENT);

                            Log.d("451", "onKewegoSuccess");
                            Log.d("451", "parentWidth =" + ((View) LiseuseBrightCoveVideoWidgetView.this
                                    .getParent()).getWidth());

                            // Sizes the player to the parent's size; an address that arrives while
                            // this view is detached is dropped by the check above.
                            mPlayer.layoutSubviews(((View) LiseuseBrightCoveVideoWidgetView.this
                                            .getParent()).getWidth(),
                                    ((View) LiseuseBrightCoveVideoWidgetView.this.getParent()).getHeight());

                            if (DeviceInfo.isTablet()) {
                            }

                            mPlayer.stopPlayback();
                            startPlayer();
                        }
                    });
                }

                @Override
                public void onBrightCoveError(String message) {
                }
            };

            new BrightcoveTask(callback, mApiKey, source).execute();
        }
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Adds the player as a child, so it must run only once per player, because addView rejects a
     * view that already has a parent.
     */
    protected void startPlayer() {
        mPlayer.stopPlayback();
        addView(mPlayer);
        // In fullscreen mode FullVideoActivity receives the address and current position;
        // otherwise the video plays inline.
        if (mStartInFullscreen) {
            Intent intent = new Intent(getContext(), FullVideoActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("source", mPlayer.getVideoUrl());
            bundle.putInt("position", mPlayer.getVideoPosition());
            intent.putExtras(bundle);
            getContext().startActivity(intent);
        } else {
            mPlayer.playVideo();
        }
    }

    protected void pausePlayer() {
        mPlayer.pause();
    }

    /**
     * Removes the player from whichever parent holds it, so the player must be attached when this
     * is called.
     */
    protected void stopPlayer() {
        mPlayer.stopPlayback();
        ((ViewGroup) mPlayer.getParent()).removeView(mPlayer);
    }
}
