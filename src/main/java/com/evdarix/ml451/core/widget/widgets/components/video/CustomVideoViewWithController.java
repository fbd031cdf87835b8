/*
 * Wraps a CustomVideoView in an ExtendedView container, anchors a platform MediaController to it,
 * and exposes playback calls that delegate to the inner view: play from a stored URL, pause, stop,
 * seek and clear. A touch on the container toggles between pause and start. setVideoUrl must run
 * before playVideo, which does nothing while the URL is null. layoutSubviews gives the inner view
 * the full width and a height taken from the video's aspect ratio.
 */
package com.evdarix.ml451.core.widget.widgets.components.video;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;

import com.evdarix.ml451.core.additions.DeviceInfo;
import com.evdarix.ml451.core.additions.object.ExtendedView;

public class CustomVideoViewWithController extends ExtendedView{
	
	/** Declaration **/
    private CustomVideoView mVideoView;
    private MediaController mController;
    private Boolean isControllerShowing = true;
    /**
     * Stays null until setVideoUrl runs; playVideo checks it and FullVideoActivity receives it as
     * the "source" extra.
     */
    private String mVideoUrl = null;
    
    private final Handler mHandler = new Handler();
    
	private final Runnable seekProgressRunnable = new Runnable() {
		@Override
		public void run() {
			updateSeekProgress();
		}
	};
	
	/** Constructor **/
	public CustomVideoViewWithController(Context context, Boolean fullscreen){
		super(context);
		// Listener is built but never attached to a controller
		CustomMediaController.CustomMediaControllerListener controllerListener = new CustomMediaController.CustomMediaControllerListener() {
			@Override
			public void onClickPlay() {
				if (mVideoView.isPlaying()) {
					mVideoView.pause();
				} else mVideoView.start();
			}
			
			@Override
			public void onStop() {
				mVideoView.pause();
			}
			
			@Override
			public void onChangeProgress(int progress) {
				mVideoView.setVideoPosition(progress);
			}
			
			@Override
			public void onFullScreen() {
				// Pauses the inline view, then passes the URL and the current position as the
				// "source" and "position" extras, which FullVideoActivity reads back to resume
				// from there.
				mVideoView.pause();
				Intent intent = new Intent(getContext(), FullVideoActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("source", getVideoUrl());
				bundle.putInt("position", mVideoView.getVideoPosition());
	        	intent.putExtras(bundle);
				getContext().startActivity(intent);
			}
		};
		this.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only ACTION_DOWN toggles playback. Returning true for every action consumes the
				// whole gesture, so the later move and up events change nothing.
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						if (mVideoView.isPlaying()) {
							mVideoView.pause();
						} else mVideoView.start();
						break;
					default:
						break;
				}
				
				return true;
			}
		});
		// The inner view is created here, after the listeners, so every later step and any touch
		// handler can dereference it.
		mVideoView = new CustomVideoView(getContext());
		updateSeekProgress();
		mController = new MediaController(getContext());
		addView(mVideoView);
		mVideoView.setMediaController(mController);
		// Anchoring the controller to the inner view makes it position its controls over the video
		// rather than over the outer container.
		mController.setAnchorView(mVideoView);
	}
	
	public void updateSeekProgress() {
		mVideoView.isPlaying();
	}

	public void playVideo() {
		if (mVideoUrl != null) {
			// The URI is set again on each call, so callers that need a resume point seek after
			// playVideo, as FullVideoActivity does.
			mVideoView.setVideoURI(Uri.parse(mVideoUrl));
			mVideoView.start();
		}
	}
	
	public void clear() {
		mVideoView.pause();
		mVideoView.stopPlayback();
		this.destroyDrawingCache();
		// Removing the children and then detaching from the parent leaves the wrapper out of the
		// hierarchy; mVideoView is still referenced, so only stop and pause are useful afterwards.
		this.removeAllViews();
		if ((ViewGroup) this.getParent() != null)
			((ViewGroup) this.getParent()).removeView(this);
	}

	public void stopPlayback() {
		mVideoView.pause();
		mVideoView.stopPlayback();
	}
	
	public void pause() {
		mVideoView.pause();
	}
	
	/** Setter & Getter **/
	public int getVideoPosition() {
		return mVideoView.getCurrentPosition();
	}
	
	public int getVideoHeight() {
		return mVideoView.getVideoHeight();
	}
	
	public int getVideoWidth() {
		return mVideoView.getVideoWidth();
	}
	
	public String getVideoUrl() {
		return mVideoUrl;
	}
	
	public void setVideoUrl(String url) {
		mVideoUrl = url;
	}
	
	public void setVideoPosition(int pos) {
		mVideoView.seekTo(pos);
	}
	
	@Override
	public void layoutSubviews(int width, int height) {
		super.layoutSubviews(width, height);
		int videoHeight = 0;
		if (mVideoView.getVideoWidth() != 0 && mVideoView.getVideoHeight() != 0)
			videoHeight = Math.round((float) mVideoView.getVideoHeight() / mVideoView.getVideoWidth() * width);
		// Falls back to the full height when the video size is still unknown (either dimension 0)
		// or when the device is in landscape.
		if (videoHeight == 0 || DeviceInfo.isLandscape()) videoHeight = Math.round(height);
		mVideoView.setLayoutParams(new FrameLayout.LayoutParams(width, videoHeight, Gravity.CENTER));
	}
}
