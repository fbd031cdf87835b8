/*
 * Wraps VideoView to hold a stream URL, remember the video's size once prepared and ignore
 * playback errors. The constructor installs the listeners and starts a handler loop that samples
 * the current position every 250 ms while the view is attached. Attaching restarts that loop and
 * detaching stops it. playVideo needs a URL set through setVideoUrl first.
 */
package com.evdarix.ml451.core.widget.widgets.components.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.VideoView;

public class CustomVideoView extends VideoView{
    private int mVideoWidth;
    private int mVideoHeight;
    private String mVideoUrl = null;
    private int old_duration = 0;
    private Runnable runnable;
    private Handler mHandler;
    private CustomVideoView that;

    /**
     * Listener fields are initialised before the constructor body runs, so initListeneners
     * installs non-null listeners. new Handler() needs the constructing thread to have a looper.
     */
    public CustomVideoView(Context context) {
        super(context);
        initListeneners();
        old_duration = this.getCurrentPosition();
        bufferingTask();
        that = this;
    }

    MediaPlayer.OnCompletionListener mVideoViewCompletionListener =
            new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                }
            };

    MediaPlayer.OnPreparedListener mVideoViewPreparedListener =
            new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // The size is known only after preparation; before that, both getters return
                    // 0.
                    mVideoWidth = mediaPlayer.getVideoWidth();
                    mVideoHeight = mediaPlayer.getVideoHeight();
                }
            };

    /**
     * Returning true marks the error as handled, so VideoView's own error handling and its
     * completion callback are skipped.
     */
    MediaPlayer.OnErrorListener mVideoViewErrorListener =
            new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    return true;
                }
            };

    public void bufferingTask(){
        final Handler handler = new Handler();
        mHandler = handler;
        runnable = new Runnable() {
            @Override
            public void run() {
                int current_duration = CustomVideoView.this.getCurrentPosition();
                old_duration = current_duration;
                handler.postDelayed(runnable, 250);
            }
        };
        handler.postDelayed(runnable, 0);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Old callbacks are removed first so that re-attaching never leaves two polling loops
        // running.
        if (mHandler != null && runnable != null) {
            mHandler.removeCallbacks(runnable);
            mHandler.postDelayed(runnable, 0);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mHandler != null && runnable != null) {
            mHandler.removeCallbacks(runnable);
        }
        super.onDetachedFromWindow();
    }

    public void initListeneners(){
        this.setOnCompletionListener(mVideoViewCompletionListener);
        this.setOnPreparedListener(mVideoViewPreparedListener);
        this.setOnErrorListener(mVideoViewErrorListener);
    }

    public int getVideoPosition() { return this.getCurrentPosition(); }
    public int getVideoHeight(){ return mVideoHeight; }
    public int getVideoWidth(){ return mVideoWidth; }
    public String getVideoUrl(){ return mVideoUrl; }
    public void setVideoUrl(String videoUrl){ mVideoUrl = videoUrl; }
    public void setVideoPosition(int pos) { this.seekTo(pos); }

    public void playVideo(){
        this.setVideoURI((Uri.parse(mVideoUrl)));
        this.start();
    }

    /**
     * Expects a parent: it casts getParent and removes itself from it after stopping playback.
     */
    public void clear(){
        this.stopPlayback();
        this.destroyDrawingCache();
        ((ViewGroup)this.getParent()).removeView(this);
    }
}
