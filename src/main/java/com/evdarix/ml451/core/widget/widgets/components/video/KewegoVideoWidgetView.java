/*
 * Widget that plays a video whose source id KewegoTask resolves to a stream URL. loadParams
 * registers the play, pause and stop actions on the first load, reads numeric flags, builds a
 * CustomVideoViewWithController with a placeholder frame holding a thumbnail and a centred icon,
 * then starts the task. On success the URL goes to the player and startPlayer runs. startPlayer
 * either launches FullVideoActivity or plays inline, and each player method raises a matching
 * widget event. mHandler, created on the constructing thread, carries actions and callbacks back
 * to that thread.
 */
package com.evdarix.ml451.core.widget.widgets.components.video;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.evdarix.ml451.core.additions.DeviceInfo;
import com.evdarix.ml451.core.additions.TaskManager;
import com.evdarix.ml451.core.widget.base.WidgetView;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.instructions.RunnableInstruction;

import java.math.BigDecimal;
import java.util.Map;

public class KewegoVideoWidgetView extends WidgetView {
	/** Declaration **/
	private CustomVideoViewWithController mPlayer;
	private boolean mStartInFullscreen, mAutoPlay, mInitPlaceHolder;
	private FrameLayout mPlaceholder;
	/**
	 * Built at most once per loadParams, so the position it carries is the one from the first
	 * fullscreen start after a load.
	 */
	private Intent mIntent;
	
	/**
	 * Kept for its directoryPath, which locates the play icon image.
	 */
	private InstructionsEngineEnvironment mEnv;
	private String mApiKey;
	private Handler mHandler;
	
	/** Constructor **/
	public KewegoVideoWidgetView(InstructionsEngineEnvironment env, RunnableInstruction variablesInstructions,
			RunnableInstruction instruction, String name, String computedName, Integer parentContextNumber) {
		super(env, variablesInstructions, instruction, name, computedName, parentContextNumber);
		mEnv = env;
		mHandler = new Handler();
	}
	
	/** WidgetView Inheritance **/
	@Override
	public void loadParams(Map<String, Object> params, Map<String, Object> previousParams) {
		super.loadParams(params, previousParams);
		// Widget Event
		if (previousParams == null) {
			handleInternalAction("play", new ActionHandler() {
				@Override
				public void run(final Map<String, Object> params) {
					// Each action is posted to mHandler so the view work runs on the thread that
					// created the widget.
					mHandler.post(new Runnable() {
						public void run() {
							startPlayer();
						}
					});
				}
			});
			handleInternalAction("pause", new ActionHandler() {
				@Override
				public void run(Map<String, Object> params) {
					mHandler.post(new Runnable() {
						public void run() {
							pausePlayer();
						}
					});
				}
			});
			handleInternalAction("stop", new ActionHandler() {
				@Override
				public void run(Map<String, Object> params) {
					mHandler.post(new Runnable() {
						public void run() {
							stopPlayer();
						}
					});
				}
			});
		}
		// Params
		if (mParams.containsKey("fullscreen") && ((BigDecimal) mParams.get("fullscreen")).intValue() == 1)
			mStartInFullscreen = true;
		mStartInFullscreen = true;
		if (mParams.containsKey("autolaunch") && ((BigDecimal) mParams.get("autolaunch")).intValue() == 1)
			;
		// Flags arrive as BigDecimal and count only when their int value is 1. Any other number
		// leaves the flag unchanged, and a value of another type throws ClassCastException.
		if (mParams.containsKey("autoplay") && ((BigDecimal) mParams.get("autoplay")).intValue() == 1)
			mAutoPlay = true;
		if (mParams.containsKey("placeholder") && ((BigDecimal) mParams.get("placeholder")).intValue() == 1)
			mInitPlaceHolder = true;
		if (mParams.get("api_key") != null) mApiKey = (String) mParams.get("api_key");
		// Once set, mApiKey persists across reloads, so a later load without "api_key" keeps the
		// earlier key rather than the default.
		if (mApiKey == null) mApiKey = "YOUR_KEWEGO_APP_KEY";
		if (mParams.get("source") != null) {
			// Concatenating with a string turns any value, including a numeric id, into the sig
			// sent to the task.
			String source = "" + mParams.get("source");
			// Local
			String absolutVideoPath = "";
			mPlayer = new CustomVideoViewWithController(this.getContext(), true);
			mIntent = null;
			// Sized from the widget's current width and height at load time; layoutSubviews
			// resizes it later.
			mPlayer.setLayoutParams(new FrameLayout.LayoutParams(getWidth(), getHeight(), Gravity.CENTER));
			mPlayer.setBackgroundColor(Color.TRANSPARENT);
			// The previous placeholder is removed so reloads do not stack frames.
			if (mPlaceholder != null) this.removeView(mPlaceholder);
			mPlaceholder = new FrameLayout(getContext());
			mPlaceholder.setLayoutParams(mPlayer.getLayoutParams());
			Bitmap thumb = ThumbnailUtils.createVideoThumbnail(absolutVideoPath, MediaStore.Images.Thumbnails.MINI_KIND);
			ImageView placeHolderImage = new ImageView(this.getContext());
			placeHolderImage.setScaleType(ScaleType.FIT_CENTER);
			placeHolderImage.setImageBitmap(thumb);
			placeHolderImage.setLayoutParams(this.getLayoutParams());
			mPlaceholder.addView(placeHolderImage);
			{
				float ratio = 0.5f;
				// Icon side is 100 * ratio: Math.round(50.0) = 50 px on phones and
				// Math.round(37.0) = 37 px on tablets.
				if (DeviceInfo.isTablet()) ratio = 0.37f;
				ImageView icon = new ImageView(getContext());
				icon.setImageURI(Uri.parse(mEnv.directoryPath + "/res/img/icon_video.png"));
				icon.setLayoutParams(new FrameLayout.LayoutParams(Math.round(100*ratio), Math.round(100*ratio)));
				mPlaceholder.addView(icon, new FrameLayout.LayoutParams(Math.round(100*ratio), Math.round(100*ratio), Gravity.CENTER));
			}
			this.addView(mPlaceholder);
			// A "placeholder" flag of 1 starts the frame hidden; startPlayer makes it visible
			// again.
			if (mInitPlaceHolder) mPlaceholder.setVisibility(View.INVISIBLE);
			mPlayer.stopPlayback();
			
			// Remote
			KewegoTask.kewegoCallBack callback = new KewegoTask.kewegoCallBack() {
				@Override
				public void onKewegoSuccess(final String path) {
					Runnable r = new Runnable() {
						public void run() {
							// The null check makes results that arrive after release do nothing.
							if (mPlayer != null) {
								mPlayer.setVideoUrl(path);
								mHandler.post(new Runnable() {
									public void run() {
										startPlayer();
									}
								});
							}
						}
					};
					// Success arrives on the task's worker thread; the runnable is queued on
					// TaskManager.main() and then posts startPlayer to mHandler.
					TaskManager.main().add(r, false);
				}
				@Override
				public void onKewegoError(String error) {
					// Errors are posted to mHandler so the dialog is built on the widget's thread.
					mHandler.post(new Runnable() {
						public void run() {
							if (mPlayer == null) return;
							new AlertDialog.Builder(KewegoVideoWidgetView.this.getContext()).setTitle("Kewego Player").setMessage("Ressource non disponible")
									.setNegativeButton("OK", null).show();
						}
					});
				}
			};
			new KewegoTask(callback, mApiKey, source).execute();
		} else {
			// Without a source no player or task is created and only the dialog is shown.
			new AlertDialog.Builder(this.getContext()).setTitle("Kewego Player").setMessage("Ressource non disponible")
					.setNegativeButton("OK", null).show();
		}
		this.setBackgroundColor(Color.BLACK);
	}

	protected void startPlayer() {
		if (mPlayer != null) {
			// Stops any earlier playback and moves the player from wherever it is attached back
			// into this widget.
			mPlayer.stopPlayback();
			if (mPlayer.getParent() != null)
				((ViewGroup) mPlayer.getParent()).removeView(mPlayer);
			// Index 0 keeps the player beneath the placeholder, which loadParams added earlier.
			this.addView(mPlayer, 0);
			// mPlaceholder is non-null here because loadParams creates it together with mPlayer.
			mPlaceholder.setVisibility(View.VISIBLE);
			if (mStartInFullscreen) {
				if (mIntent == null) {
					mIntent = new Intent(getContext(), FullVideoActivity.class);
					Bundle bundle = new Bundle();
	        		bundle.putString("source", mPlayer.getVideoUrl());
	        		bundle.putInt("position", mPlayer.getVideoPosition());
	        		mIntent.putExtras(bundle);
				}
				getContext().startActivity(mIntent);
			} else {
				// Inline play hides the placeholder and raises "play"; the fullscreen branch
				// raises no event.
				mPlayer.playVideo();
				mPlaceholder.setVisibility(View.INVISIBLE);
				this.triggerWidgetEvent("play", null);
			}
		}
	}

	protected void pausePlayer() {
		if (mPlayer != null)
			mPlayer.pause();
		// The "pause" event fires even when there is no player.
		this.triggerWidgetEvent("pause", null);
	}

	protected void stopPlayer() {
		if (mPlayer != null) {
			mPlayer.pause();
			mPlayer.stopPlayback();
			// Detaching here means the next startPlayer re-adds the player at index 0.
			if (mPlayer.getParent() != null)
				((ViewGroup) mPlayer.getParent()).removeView(mPlayer);
		}
		this.triggerWidgetEvent("stop", null);
	}

	@Override
	public void layoutSubviews(int width, int height) {
		super.layoutSubviews(width, height);
		if (mParams != null && mPlayer != null) {
			// Resizes the player through its extended view helper, chaining width and height.
			mPlayer.extended().setWidth(width).setHeight(height);
		}
	}

	@Override
	public boolean release() {
		if (mPlayer != null) {
			mPlayer.pause();
			mPlayer.stopPlayback();
			mPlayer.clear();
			// Nulling the player after clear makes pending task callbacks and later actions skip
			// it.
			mPlayer = null;
		}
		return super.release();
	}

}
