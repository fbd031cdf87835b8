/*
 * An ImageView that shows a loading spinner by rotating a bundled black or white bitmap in twelve
 * 30-degree steps. A Timer fires RotateTask about every 83 ms, and the task posts onto mHandler.
 * That runnable advances mRotateStep and rebuilds the matrix, and setImageMatrix adds the rotation
 * in front of the centring. The timer starts in the constructor, stops on detach, and is recreated
 * on attach.
 */
package com.evdarix.ml451.liseuse;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Handler;
import android.widget.ImageView;

import com.evdarix.ml451.core.additions.Files;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

public class SpinnerView extends ImageView {
	@SuppressWarnings("unused")
    private final static String TAG = "451";
	private Bitmap mBitmap;
	private int mRotateStep = 0;
	private boolean mRunning = false;
	/**
	 * Created without a Looper argument, so it posts to the thread that built the view. The
	 * rotation is therefore applied on that thread.
	 */
	private Handler mHandler = new Handler();
	private RotateTask mRotateTask = new RotateTask();
	private Timer mTimer = new Timer();
	
	
	protected class RotateTask extends TimerTask {
		protected Runnable mRunnable = new Runnable() {
            public void run() {
                // Without a bitmap there is nothing to rotate, so the timer is cancelled for good.
                if (mBitmap == null) {
                     mRunning = false;
                    mTimer.cancel();
                    return;
                }
                else {
                    // increment animation step
                    mRotateStep = (mRotateStep + 1) % 12;
                    computeMatrix();
                }
            }
         };
         
         protected Matrix computeMatrix() {
        	 
        	 Matrix m;
        	 
        	 if (mBitmap == null) {
        		 m = null;
        	 }
        	 else {
        		 // Build a new image matrix
        		 m = new Matrix();
        		 setScaleType(ScaleType.MATRIX);
        		 
        		 // Translation
        		 m.postTranslate(getWidth() /2 -  mBitmap.getWidth()/2, getHeight()/2 - mBitmap.getHeight()/2);
        		 setImageMatrix(m);
        	 }
        	 
        	 return m;
         }

		public void run() {
			mHandler.post(mRunnable);
		}
	}
	
	public SpinnerView(Context context) {
		this(context, Color.BLACK);
	}

	public SpinnerView(Context context, int color) {
		super(context);
		InputStream inputStream;
		
		if (color == Color.WHITE) {
			inputStream = Files.getStreamFromURL("file:///android_asset/ml451/spinner-white.png");
		}
		else {
			inputStream = Files.getStreamFromURL("file:///android_asset/ml451/spinner-black.png");	
		}
		
		mBitmap = BitmapFactory.decodeStream(inputStream);
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
		setImageBitmap(mBitmap);
		
        if (!mRunning && (getDrawable() != null)) {
               // 1000 / 12 is 83 in integer division, so one full turn takes about 1 s.
               mTimer.schedule(mRotateTask, 0, 1000 / 12);
               mRunning = true;
        }
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (!mRunning && (getDrawable() != null)) {
			// A fresh Timer and task are needed because a cancelled Timer cannot schedule again,
			// and a TimerTask can be scheduled only once.
			mTimer = new Timer();
			mRotateTask = new RotateTask();
			mTimer.schedule(mRotateTask, 0, 1000 / 12);
			mRunning = true;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mRunning) {
			mTimer.cancel();
			mRunning = false;
		}
	}
	
	@Override
	public void setImageMatrix(Matrix matrix) {
		Matrix m = new Matrix();
		
		if (mBitmap != null) {
			// Calculate the rotation
			float px = mBitmap.getWidth();
			float py = mBitmap.getHeight();
			// The integer angle for step 5 is 5*360/12 = 150 degrees, turned about the bitmap
			// centre. postConcat then applies the given translation after the rotation.
			m.postRotate(mRotateStep * 360 / 12, px / 2, py / 2);
		}
		
		// Add custom matrix
		m.postConcat(matrix);
		
        super.setImageMatrix(m);
	}

}
