/*
 * Plays YouTube videos in a WebView, and moves the page's fullscreen video into a black layout
 * drawn over the whole activity window. setVideoId builds an embed URL and loads it, and the
 * page's links never navigate this view away. When the page asks for fullscreen, onShowCustomView
 * calls setupVideoLayout, which adds that layout to the activity's decor view and requests
 * landscape. hideVideoView reverses this: it stops playback, removes the layout, notifies the
 * WebView and restores the volume stream. The context must be an Activity, because the code casts
 * it in several places.
 */
package com.evdarix.ml451.v2.lib.video;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.evdarix.ml451.core.additions.DeviceInfo;
import com.evdarix.ml451.v2.core.debug.Log;

public class YoutubeVideoPlayer extends WebView {
    private static final String TAG = "451/YoutubeVideoPlayer";
    private static final boolean DEBUG = true;

    private final String mEmbedUrl = "http://www.youtube.com/embed/%s?allowfullscreen=%s";
    private final String mExtraUA = "; YoutubeSDK";

    private WebSettings mWebSettings;

    private WebChromeClient mChromeClient;
    /**
     * Set only when the fullscreen view's focused child is a VideoView, so that hideVideoView can
     * stop its playback.
     */
    private VideoView mCustomVideoView;

    /**
     * A new layout is created on each fullscreen request, and it counts as showing only while it
     * has a parent.
     */
    private FrameLayout mVideoLayout;
    private FrameLayout mRootLayout;
    private WebChromeClient.CustomViewCallback mViewCallback;

    private boolean mIsFullscreen = false;
    /**
     * Read only when setVideoId builds the URL, so a change affects the next load and not the page
     * already shown.
     */
    private boolean mAllowAutomaticNativeFullscreen = true;

    public YoutubeVideoPlayer(Context context) {
        super(context);
        if (DEBUG) Log.i(TAG, "My debug log");

        init();
    }

    private void init() {
        // The fullscreen layout goes into the decor view so it covers the whole window, including
        // this WebView; this cast and the Activity cast fail if either assumption does not hold.
        mRootLayout = (FrameLayout) ((Activity) getContext()).getWindow()
                .getDecorView();

        mWebSettings = getSettings();
        mWebSettings.setJavaScriptEnabled(true);
        // The suffix is appended to the WebView's own default user agent rather than replacing it.
        mWebSettings.setUserAgentString(mWebSettings.getUserAgentString()
                + mExtraUA);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                Log.d("ML451", "error webview =" + description);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true marks every link the page follows as handled, so the WebView
                // stays on the current page; loadUrl calls made from code are not affected.
                return true;
            }
        });

        mChromeClient = new WebChromeClient() {
            @Override
            public View getVideoLoadingProgressView() {
                ProgressBar pb = new ProgressBar(YoutubeVideoPlayer.this
                        .getContext());
                pb.setIndeterminate(true);
                return pb;
            }

            /**
             * Moves the fullscreen video view (or the whole custom view) into
             * our own layout that is drawn over the web view.
             */
            @Override
            public void onShowCustomView(View view,
                                         WebChromeClient.CustomViewCallback callback) {
                super.onShowCustomView(view, callback);
                Log.d("ML451", "onShowCustomView");

                ((Activity) getContext())
                        .setVolumeControlStream(AudioManager.STREAM_MUSIC);

                // Set before the view check; a custom view that is not a FrameLayout is shown
                // in the fullscreen layout as it is.
                mIsFullscreen = true;

                mViewCallback = callback;
                if (view instanceof FrameLayout) {
                    FrameLayout frame = (FrameLayout) view;
                    if (frame.getFocusedChild() instanceof VideoView) {
                        VideoView video = (VideoView) frame.getFocusedChild();
                        // The VideoView must leave its old parent before setupVideoLayout adds it
                        // to the new layout, because Android throws IllegalStateException for a
                        // view that already has a parent.
                        frame.removeView(video);

                        setupVideoLayout(video);
                        mCustomVideoView = video;

                        mCustomVideoView
                                .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mp) {
                                        // When the video ends, the player leaves fullscreen on its
                                        // own.
                                        hideVideoView();
                                    }
                                });
                    } else {
                        setupVideoLayout(view);
                    }
                } else {
                    setupVideoLayout(view);
                }
            }

            /**
             * Forwards to the two-argument variant, ignoring the requested
             * orientation.
             */
            @Override
            public void onShowCustomView(View view, int requestedOrientation,
                                         WebChromeClient.CustomViewCallback callback) {
                Log.d("ML451", "onShowCustomView 2");
                // The requested orientation is dropped; setupVideoLayout always asks for landscape
                // instead.
                onShowCustomView(view, callback);
            }
        };
        setWebChromeClient(mChromeClient);

    }

    public void setVideoId(String videoId) {
        Log.d("ML451", "setVideoId=" + videoId);
        loadUrl(String.format(mEmbedUrl, videoId, mAllowAutomaticNativeFullscreen));
    }

    public void setVideoUrl(String url) {
        Log.d("ML451", "setVideoUrl=" + url);
        // The URL is loaded as given, without the embed format or the fullscreen flag.
        loadUrl(url);
    }

    public void hideVideoView() {
        Log.d("ML451", "hideVideoView");
        // Acts only while the fullscreen layout is attached, so calling it when not in fullscreen,
        // or calling it twice, does nothing the second time.
        if (mVideoLayout != null && mVideoLayout.getParent() != null) {
            if (mCustomVideoView != null) {
                // Playback stops before the layout is removed, so the detached VideoView does not
                // keep playing audio.
                mCustomVideoView.stopPlayback();
            }

            if (mRootLayout != null) {
                mRootLayout.removeView(mVideoLayout);
            }

            if (mViewCallback != null) {
                // Tells the WebView that its custom view has been dismissed.
                mViewCallback.onCustomViewHidden();
            }

            if (mChromeClient != null) {
                mChromeClient.onHideCustomView();
            }

            ((Activity) getContext())
                    .setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);

            // The flag is cleared only inside the guard, so it changes only when a shown layout
            // was actually hidden.
            mIsFullscreen = false;
        }

    }

    /**
     * Puts the video in a black fullscreen layout over the web view and
     * requests landscape orientation.
     */
    @SuppressWarnings("deprecation")
    private void setupVideoLayout(View video) {
        Log.d("ML451", "setupVideoLayout");
        // Key events dispatched to this layout are consumed by default; only Home is passed on,
        // after the page is cleared. Back hides the video on key-up, and its key-down is consumed.
        mVideoLayout = new FrameLayout(getContext()) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                boolean result = true;
                if (event.getKeyCode() == KeyEvent.KEYCODE_HOME) {
                    Log.d("ML451", "KEYCODE_HOME");
                    loadUrl("");
                    result = super.dispatchKeyEvent(event);
                } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                        && event.getAction() == KeyEvent.ACTION_UP) {
                    Log.d("ML451", "backPressed");
                    hideVideoView();
                }

                return result;
            }
        };
        mVideoLayout.setBackgroundColor(Color.BLACK);
        mVideoLayout.addView(video);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        lp.gravity = Gravity.CENTER;
        // 10 = SCREEN_ORIENTATION_USER_LANDSCAPE
        ((Activity) getContext())
                .setRequestedOrientation(10);
        // Added last, so the layout draws above the decor view's existing content.
        mRootLayout.addView(mVideoLayout, lp);
    }

    public boolean isFullscreen() {
        return mIsFullscreen;
    }

    public void stopPlayer() {
        Log.d("ML451", "stopPlayer");
        // Does the same as hideVideoView, so it does nothing when the player is not in fullscreen.
        hideVideoView();
    }

    public void handleBackPress(Activity activity) {
        // In fullscreen, phones are switched back to portrait before hiding, and other devices
        // keep the landscape request from setupVideoLayout. Outside fullscreen, the page is
        // cleared with an empty URL.
        if (mVideoLayout != null && mVideoLayout.getParent() != null) {
            if (DeviceInfo.isPhone()) {
                ((Activity) getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            hideVideoView();
        } else {
            loadUrl("");
        }
    }

    public void setAllowAutomaticNativeFullscreen(
            boolean mAllowAutomaticNativeFullscreen) {
        // Takes effect at the next setVideoId call.
        this.mAllowAutomaticNativeFullscreen = mAllowAutomaticNativeFullscreen;
    }

}
