/*
 * Resolves a Brightcove video id to a stream URL and plays it, showing a placeholder with a video
 * icon until then. loadParams registers play, pause and stop actions on the first load and reads
 * the flags. It then builds a fresh player and placeholder and starts a BrightcoveTask, whose
 * success sets the player's URL and calls startPlayer. startPlayer either opens FullVideoActivity
 * with the source and position or plays inline. Player calls from actions go through mHandler,
 * created in the constructor, so they run on that thread's looper.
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
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evdarix.ml451.core.additions.DeviceInfo;
import com.evdarix.ml451.core.additions.TaskManager;
import com.evdarix.ml451.core.widget.base.WidgetView;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.instructions.RunnableInstruction;

import java.math.BigDecimal;
import java.util.Map;

public class BrightcoveVideoWidgetView extends WidgetView {

	public BrightcoveVideoWidgetView(InstructionsEngineEnvironment env,
									 RunnableInstruction variablesInstructions,
									 RunnableInstruction instruction,
									 String parentType,
									 String type,
									 Integer index) {
		super(env,
				variablesInstructions,
				instruction,
				parentType,
				type,
				index);

		mEnv = env;
		mHandler = new Handler();
	}

	private CustomVideoViewWithController mPlayer;
	private String mApiKey;
	private boolean mAutoPlay;
	private boolean mStartInFullscreen;
	private boolean mInitPlaceHolder;
	private Handler mHandler;
	private FrameLayout mPlaceholder;
	private InstructionsEngineEnvironment mEnv;
	private Intent mIntent;

	@Override
	public void loadParams(Map<String, Object> params,
						   Map<String, Object> prevParams) {
		super.loadParams(params, prevParams);

		// ---
		// INITIALIZATION
		// ---
		if (prevParams == null) {
			// Handlers are registered only on the first load, when prevParams is null, so reloads
			// don't add them again. Each one posts its work to mHandler rather than touching the
			// player on the caller's thread.
			WidgetView.ActionHandler handlerPlay = new WidgetView.ActionHandler() {
				@Override
				public void run(Map<String, Object> params) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							startPlayer();
						}
					});
				}
			};

			handleInternalAction("play", handlerPlay);




			WidgetView.ActionHandler handlerPause = new WidgetView.ActionHandler() {
				@Override
				public void run(Map<String, Object> params) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							pausePlayer();
						}
					});
				}
			};

			handleInternalAction("pause", handlerPause);





			WidgetView.ActionHandler handlerStop = new WidgetView.ActionHandler() {
				@Override
				public void run(Map<String, Object> params) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							stopPlayer();
						}
					});
				}
			};

			handleInternalAction("stop", handlerStop);
		}

		// Numeric flags are expected as BigDecimal and count only when equal to 1.
		if (mParams.containsKey("fullscreen"))
			if (((BigDecimal) mParams.get("fullscreen")).intValue() == 1)
				mStartInFullscreen = true;

		// always start in fullscreen
		mStartInFullscreen = true;

		if (mParams.containsKey("autolaunch"))
			if (((BigDecimal) mParams.get("autolaunch")).intValue() == 1) {
			}

		if (mParams.containsKey("autoplay"))
			if (((BigDecimal) mParams.get("autoplay")).intValue() == 1)
				mAutoPlay = true;

		if (mParams.containsKey("placeholder"))
			if (((BigDecimal) mParams.get("placeholder")).intValue() == 1)
				mInitPlaceHolder = true;

		// A missing api_key, or an api_key with no source, shows an alert instead of a player. The
		// api_key is sent as the request token and the source's string form as the video id.
		if (mParams.get("api_key")!= null){

			mApiKey =  (String)mParams.get("api_key");
			if(mParams.get("source")!=null){
				String sig = ""+mParams.get("source");
				String videoUrl = "";
				mPlayer = new CustomVideoViewWithController(getContext(), true);
				mIntent = null;
				mPlayer.setLayoutParams(new FrameLayout.LayoutParams(getWidth(), getHeight(), Gravity.CENTER));
				mPlayer.setBackgroundColor(0);
				// The previous load's placeholder is removed so that reloads don't stack
				// placeholders.
				if (mPlaceholder != null) removeView(mPlaceholder);
				mPlaceholder = new FrameLayout(getContext());
				mPlaceholder.setLayoutParams(mPlayer.getLayoutParams());

				Bitmap bmp = ThumbnailUtils.createVideoThumbnail(videoUrl, MediaStore.Video.Thumbnails.MINI_KIND);
				ImageView v = new ImageView(getContext());
				v.setScaleType(ImageView.ScaleType.FIT_CENTER);
				v.setImageBitmap(bmp);
				v.setLayoutParams(getLayoutParams());

				mPlaceholder.addView(v);
				// The icon is 100 scaled by this factor, giving 50 px on phones and 37 px on
				// tablets.
				float densityFactor = 0.5f;

				if (DeviceInfo.isTablet()) {
					densityFactor = 0.37f;
				}

				ImageView icon = new ImageView(getContext());
				icon.setImageURI(Uri.parse(mEnv.directoryPath + "/res/img/icon_video.png"));
				icon.setLayoutParams(new FrameLayout.LayoutParams(Math.round(100 * densityFactor), Math.round(100 * densityFactor)));
				mPlaceholder.addView(icon, new FrameLayout.LayoutParams(Math.round(100 * densityFactor), Math.round(100 * densityFactor), Gravity.CENTER));

				addView(mPlaceholder);
				if (mInitPlaceHolder)
					mPlaceholder.setVisibility(INVISIBLE);

				mPlayer.stopPlayback();

				BrightcoveTask.BrightCoveCallBack mCallBack = new BrightcoveTask.BrightCoveCallBack(){

					@Override
					public void onBrightCoveSuccess(final String path) {
						// The task calls back on its worker thread, so the URL is handed to the
						// main task queue and playback is then posted to mHandler.
						Runnable r = new Runnable(){
							@Override
							public void run() {
								if (mPlayer != null) {
									mPlayer.setVideoUrl(path);
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											startPlayer();
										}
									});
								}
							}
						};

						TaskManager.main().add(r, false);
					}

					@Override
					public void onBrightCoveError(String message) {
						// Errors are only logged, and the placeholder stays as it is.
						Log.d("451", "error = "+message);
					}

				};
				new BrightcoveTask(mCallBack, mApiKey, sig).execute();
			}else{
				showAlertDialog();
			}
			setBackgroundColor(Color.BLACK);
		}else{
			showAlertDialog();
		}



	}

	protected void showAlertDialog(){
		new AlertDialog.Builder(getContext()).setTitle("Brightcove Player").setMessage("Ressource non disponible").setNegativeButton("OK", null).show();
	}

	/**
	 * Stops the player and re-adds it at index 0 so it sits beneath the placeholder, then shows
	 * the placeholder. In full-screen mode the placeholder stays visible while the activity plays;
	 * inline playback hides it and fires a play event.
	 */
	protected void startPlayer() {

		if (mPlayer != null) {

			mPlayer.stopPlayback();

			if (mPlayer.getParent() != null) {
				((ViewGroup) mPlayer.getParent()).removeView(mPlayer);
			}

			addView(mPlayer, 0);

			mPlaceholder.setVisibility(VISIBLE);

			if (mStartInFullscreen) {
				// The intent is built once per loaded source and reused, so its source and position
				// are the ones captured on the first full-screen start after that load.
				if (mIntent == null) {
					mIntent = new Intent(getContext(), FullVideoActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("source", mPlayer.getVideoUrl());
					bundle.putInt("position", mPlayer.getVideoPosition());
					mIntent.putExtras(bundle);
				}

				getContext().startActivity(mIntent);
			} else {
				mPlayer.playVideo();
				mPlaceholder.setVisibility(INVISIBLE);
				triggerWidgetEvent("play", null);
			}

		}
	}

	/**
	 * Pause and stop do nothing before a player exists. Stop also takes the player out of its
	 * parent, so the next start re-adds it.
	 */
	protected void pausePlayer() {
		if (mPlayer == null)
			return;
		mPlayer.pause();
		triggerWidgetEvent("pause", null);
	}

	protected void stopPlayer() {
		if (mPlayer == null)
			return;
		mPlayer.pause();
		mPlayer.stopPlayback();

		if (mPlayer.getParent()!= null) {
			((ViewGroup) mPlayer.getParent()).removeView(mPlayer);
		}

		triggerWidgetEvent("stop", null);
	}

	@Override
	public void layoutSubviews(int width, int height) {
		super.layoutSubviews(width, height);

		if (mParams != null && mPlayer != null)
			mPlayer.extended().setWidth(width).setHeight(height);
	}

	@Override
	public boolean release() {
		// The player is paused and stopped before it is cleared and dropped, so a later action
		// finds no player and returns early.
		if (mPlayer != null) {
			mPlayer.pause();
			mPlayer.stopPlayback();
			mPlayer.clear();
			mPlayer = null;
		}
		return super.release();
	}

}
