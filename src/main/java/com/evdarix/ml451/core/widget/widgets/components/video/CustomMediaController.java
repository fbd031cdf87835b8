/*
 * Builds a translucent black control bar with a play button, a seek bar and, when requested, a
 * full-screen button, and forwards their input to a CustomMediaControllerListener. The owner
 * pushes playback progress in through setProgress and receives play, full-screen and seek requests
 * back. The listener is called without a null check, so one must be given. layoutSubviews replaces
 * the initial sizes with fixed 50 px buttons and a seek bar that fills the rest.
 */
package com.evdarix.ml451.core.widget.widgets.components.video;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.evdarix.ml451.core.additions.DeviceInfo;
import com.evdarix.ml451.core.additions.object.ExtendedView;

public class CustomMediaController extends ExtendedView {
    private SeekBar mSeekBar;
    private CustomMediaControllerListener mListener;
    private Boolean mAddFullScreen;
    private ImageView mPlayButton;
    private ImageView mFullScreen;
    private Boolean isPlaying;

    /**
     * initMediaPlayer runs in the constructor, so setProgress can be called as soon as the
     * controller exists.
     */
    public CustomMediaController(Context context, CustomMediaControllerListener listener, Boolean addFullSCreen){
        super(context);
        mListener = listener;
        mAddFullScreen = addFullSCreen;
        initMediaPlayer();
    }

    public void setProgress(int pos){  mSeekBar.setProgress(pos); }

    public interface CustomMediaControllerListener{
        public void onClickPlay();
        public void onStop();
        public void onFullScreen();
        public void onChangeProgress(int percent);
    }

    public void initMediaPlayer(){
        LinearLayout mLayout = new LinearLayout(getContext());
        mLayout.setGravity(Gravity.CENTER);
        mLayout.setOrientation(LinearLayout.HORIZONTAL );
        mLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        mPlayButton = new ImageView(getContext());
        mPlayButton.setLayoutParams(new LinearLayout.LayoutParams(50, 50, 1f));
        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onClickPlay();
            }
        });
        mSeekBar = new SeekBar(getContext());
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // Only the end of a drag is reported, so the listener gets one onChangeProgress with
            // the final value rather than every step.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mListener.onChangeProgress(seekBar.getProgress());
            }
        });

        mFullScreen = new ImageView(getContext());
        mFullScreen.setLayoutParams(new LinearLayout.LayoutParams(50, 50, 1f));
        mFullScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onFullScreen();
            }
        });

        mLayout.addView(mPlayButton);
        mPlayButton.setBackgroundColor(Color.BLUE);
        // Before the first layout, the seek bar is 300 px narrower than the screen and takes
        // weight 17 against 1 for each button.
        mSeekBar.setLayoutParams(new LinearLayout.LayoutParams(DeviceInfo.getWidthPixels()-300,
                ViewGroup.LayoutParams.MATCH_PARENT, 17f));
        mLayout.addView(mSeekBar );


        // The full-screen button is added only when requested, though layoutSubviews still sizes
        // it.
        if(mAddFullScreen){
            mLayout.addView(mFullScreen);
            mFullScreen.setBackgroundColor(Color.BLUE);
        }
        mLayout.setBackgroundColor(0xC0000000);

        addView(mLayout);
    }

    public void layoutSubviews(int width, int height){
        super.layoutSubviews(width, height);
        // Each button is 50 px wide and the seek bar gets the width minus 130, e.g. 1080 px leaves
        // a 950 px seek bar; every control takes the full bar height.
        mFullScreen.setPadding(10,10,0,0);
        mFullScreen.setLayoutParams(
                new LinearLayout.LayoutParams(50,
                        height));
        mSeekBar.setLayoutParams(
                new LinearLayout.LayoutParams(width-130,
                        height));
        mSeekBar.setMinimumHeight(height);
        mSeekBar.setThumbOffset(15);

        mPlayButton.setPadding(0, 10, 0, 0);
        mPlayButton.setLayoutParams(
                new LinearLayout.LayoutParams(50,
                        height ));
    }
}
