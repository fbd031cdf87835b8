/*
 * Shows a local video file inside a widget, either inline or by handing it to FullVideoActivity.
 * loadParams reads the flags, copies the source file with Files.copyToSD and checks the copied
 * file exists. It then builds a CustomVideoViewWithController and a placeholder frame holding the
 * video thumbnail and a play icon. Finally it posts startPlayer to the Handler. The play, pause
 * and stop actions also post their work to that Handler, and each player method does nothing while
 * mPlayer is null. layoutSubviews resizes the player, and release tears it down.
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

import com.evdarix.ml451.core.additions.DeviceInfo;
import com.evdarix.ml451.core.additions.Files;
import com.evdarix.ml451.core.widget.base.WidgetView;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.instructions.RunnableInstruction;

import java.io.File;
import java.math.BigDecimal;
import java.util.Map;

public class VideoWidgetView extends WidgetView {
    /**
     * Set only in loadParams, once the copied source is a real file; release sets it back to null.
     */
    private CustomVideoViewWithController mPlayer;
    private FrameLayout mPlaceholder;
    /**
     * Flags read from the params: mStartInFullscreen makes startPlayer launch FullVideoActivity
     * instead of playing inline, and mInitPlaceHolder hides the placeholder right after it is
     * added.
     */
    private boolean mAutoPlay, mStartInFullscreen, mInitPlaceHolder;
    /**
     * Fullscreen intent, built at most once per player: loadParams resets it to null, and
     * startPlayer fills it on the first fullscreen start. Later starts reuse the source and
     * position captured at that first start.
     */
    private Intent mIntent;
    private InstructionsEngineEnvironment mEnv;
    /**
     * Created in the constructor, so it posts to the looper of the thread that built the widget.
     */
    private Handler mHandler;

    public VideoWidgetView(InstructionsEngineEnvironment pEnv, RunnableInstruction pVariablesInstructions, RunnableInstruction pInstruction, String pUID, String pClassName, Integer pWidgetIdentifier) {
        super(pEnv, pVariablesInstructions, pInstruction, pUID, pClassName, pWidgetIdentifier);
        this.mEnv = pEnv;
        this.mHandler = new Handler();
    }

    @Override
    public void loadParams(Map<String, Object> pParams, Map<String, Object> pLocalVariables) {
        super.loadParams(pParams, pLocalVariables);

        // The play, pause and stop handlers are registered only when no local variables are
        // passed.
        if (pLocalVariables == null) {

            ActionHandler lHandlerPlay = new WidgetView.ActionHandler() {
                @Override
                public void run(Map<String, Object> pParams) {
                    // Posting moves the player call onto the Handler's thread, whatever thread
                    // runs the action.
                    VideoWidgetView.this.mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            startPlayer();
                        }
                    });
                }
            };

            handleInternalAction("play", lHandlerPlay);

            ActionHandler lHandlerPause = new WidgetView.ActionHandler() {
                @Override
                public void run(Map<String, Object> pParams) {
                    VideoWidgetView.this.mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            pausePlayer();
                        }
                    });
                }
            };

            handleInternalAction("pause", lHandlerPause);

            ActionHandler lHandlerStop = new WidgetView.ActionHandler() {
                @Override
                public void run(Map<String, Object> pParams) {
                    VideoWidgetView.this.mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            stopPlayer();
                        }
                    });
                }
            };

            handleInternalAction("stop", lHandlerStop);
        }

        // Numeric params arrive as BigDecimal, and a flag is on when intValue is 1; a value of 1.9
        // also truncates to 1.
        if (mParams.containsKey("fullscreen") && ((BigDecimal) mParams.get("fullscreen")).intValue() == 1) {
            mStartInFullscreen = true;
        }
        mStartInFullscreen = true;

        if (mParams.containsKey("autolaunch") && ((BigDecimal) mParams.get("autolaunch")).intValue() == 1) {
        }

        if (mParams.containsKey("autoplay") && ((BigDecimal) mParams.get("autoplay")).intValue() == 1) {
            mAutoPlay = true;
        }

        if (mParams.containsKey("placeholder") && ((BigDecimal) mParams.get("placeholder")).intValue() == 1) {
            mInitPlaceHolder = true;
        }

        Object lSourceObject = mParams.get("source");
        if (lSourceObject instanceof String && lSourceObject != null) {
            String lSourceString = (String) lSourceObject;
            // The last path segment names the copy: "media/intro.mp4" gives "intro.mp4", and a
            // source without a slash is used whole.
            String[] lSplittedPath = lSourceString.split("/");
            String lFilename = lSplittedPath[lSplittedPath.length-1];
            // The source is resolved against the environment directory, and the path returned by
            // the copy is the one checked and played.
            String absolutVideoPath = Files.copyToSD(mEnv.directoryPath + "/" + lSourceString, lFilename);

            //Get the Video Url to play on the device
            File lSource = new File(absolutVideoPath);

            // When the copy is missing or not a regular file, only the alert is shown and mPlayer
            // keeps its previous value.
            if (!lSource.isFile()) {
                showAlertDialog();
            } else {
                //Build the player
                mPlayer = new CustomVideoViewWithController(getContext(), true);
                mIntent = null;
                mPlayer.setVideoUrl(absolutVideoPath);
                // Sized from the widget's current bounds; layoutSubviews resizes the player when
                // the layout changes.
                mPlayer.setLayoutParams(new FrameLayout.LayoutParams(getWidth(), getHeight(), Gravity.CENTER));
                mPlayer.setBackgroundColor(Color.TRANSPARENT);

                //Placeholder with the video thumbnail and a play icon
                if (mPlaceholder != null) removeView(mPlaceholder);
                mPlaceholder = new FrameLayout(getContext());
                mPlaceholder.setLayoutParams(mPlayer.getLayoutParams());
                // Taken from the copied file; ThumbnailUtils returns null when it cannot extract a
                // frame, which leaves the image view empty.
                Bitmap thumb = ThumbnailUtils.createVideoThumbnail(absolutVideoPath, MediaStore.Video.Thumbnails.MINI_KIND);

                ImageView placeHolderImage = new ImageView(getContext());
                placeHolderImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                placeHolderImage.setImageBitmap(thumb);
                placeHolderImage.setLayoutParams(getLayoutParams());
                mPlaceholder.addView(placeHolderImage);

                // The icon side is round(100 * ratio): 50 px on phones and 37 px on tablets.
                float ratio = 0.5f;
                if (DeviceInfo.isTablet()) {
                    ratio = 0.37f;
                }

                //Play icon centered on the placeholder
                ImageView icon = new ImageView(getContext());
                icon.setImageURI(Uri.parse(mEnv.directoryPath + "/res/img/icon_video.png"));
                icon.setLayoutParams(new FrameLayout.LayoutParams(Math.round(100 * ratio), Math.round(100 * ratio)));
                // The params given to addView replace the ones set on the icon just above, and
                // they add centering.
                mPlaceholder.addView(icon, new FrameLayout.LayoutParams(Math.round(100 * ratio), Math.round(100 * ratio), Gravity.CENTER));

                addView(mPlaceholder);
                // With the placeholder param on, the frame starts hidden until startPlayer makes
                // it visible.
                if (mInitPlaceHolder) mPlaceholder.setVisibility(View.INVISIBLE);

                mPlayer.stopPlayback();
                // Posting lets startPlayer run after loadParams returns, once the player and
                // placeholder are fully set up.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        startPlayer();
                    }
                });
            }
        } else {
            showAlertDialog();
        }
    }

    /**
     * Shown when the source param is not a String or the copied file does not exist.
     */
    protected void showAlertDialog() {
        new AlertDialog.Builder(getContext()).setTitle("Video Player").setMessage("Ressource non disponible").setNegativeButton("OK", null).show();
    }

    protected void startPlayer() {
        if (mPlayer != null) {
            // Any current playback stops and the player is detached before being re-added, so
            // repeated starts never add it twice.
            mPlayer.stopPlayback();
            if (mPlayer.getParent() != null) {
                ((ViewGroup) mPlayer.getParent()).removeView(mPlayer);
            }

            // Index 0 puts the player under the placeholder, which is drawn on top of it.
            addView(mPlayer, 0);
            mPlaceholder.setVisibility(View.VISIBLE);

            if (mStartInFullscreen) {
                //launch the full screen activity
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
                // The placeholder is hidden only after inline playback starts; on the fullscreen
                // path it stays visible over the detached player.
                mPlaceholder.setVisibility(View.INVISIBLE);
                triggerWidgetEvent("play", null);
            }
        }
    }

    protected void pausePlayer() {
        if (mPlayer != null) {
            mPlayer.pause();
            triggerWidgetEvent("pause", null);
        }
    }

    /**
     * Detaches the player from the widget but keeps it and the placeholder, so a later startPlayer
     * can re-add the same player.
     */
    protected void stopPlayer() {
        if (mPlayer != null) {
            mPlayer.pause();
            mPlayer.stopPlayback();

            if (mPlayer.getParent() != null) {
                ((ViewGroup) mPlayer.getParent()).removeView(mPlayer);
            }
            triggerWidgetEvent("stop", null);
        }
    }

    @Override
    public void layoutSubviews(int pWidth, int pHeight) {
        super.layoutSubviews(pWidth, pHeight);

        if (mParams != null && mPlayer != null) {
            // The null checks skip resizing before loadParams has built a player and after
            // release.
            mPlayer.extended().setWidth(pWidth).setHeight(pHeight);
        }
    }

    @Override
    public boolean release() {
        // Local cleanup runs only when the base release succeeds, and the result is passed back
        // unchanged.
        if (super.release()) {

            if (mPlayer != null) {
                mPlayer.stopPlayback();
                mPlayer.clear();
                // mPlaceholder is created together with mPlayer, so it is non-null here; nulling
                // both makes queued actions fall through their null checks.
                mPlaceholder.removeAllViews();

                mPlaceholder = null;
                mPlayer = null;
            }

            return true;
        }
        return false;
    }
}
