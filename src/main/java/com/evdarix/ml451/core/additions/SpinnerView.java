/*
 * Shows a spinner image that turns in twelve 30-degree steps, one every 83 ms, which is about one
 * turn per second. A Timer thread fires RotateTask, which posts a runnable to a Handler so the
 * step and matrix change on the thread that built the view. Each change calls computeMatrix, which
 * builds the base placement matrix and passes it to setImageMatrix, where the rotation for the
 * current step is put in front. Detaching cancels the timer, and attaching again starts a new one.
 */
package com.evdarix.ml451.core.additions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A rotating spinner.
 */
public class SpinnerView extends ImageView
{
    private final static String TAG = "451";
    private int                 mRotateStep;
    private boolean             mRunning;
    private Bitmap              mBitmap;
    private Timer               mTimer;
    private Handler             mHandler;
    private RotateTask          mRotateTask;
    
    public SpinnerView(Context context)
    {
        this(context, Color.BLACK);
    }
    
    public SpinnerView(Context context, int color)
    {
        super(context);
        
        mRotateStep = 0;
        mRunning = false;
        mHandler = new Handler();
        mRotateTask = new RotateTask();
        mTimer = new Timer();
        
        // Gives computeMatrix layout params to read before the view is added anywhere; its
        // centering uses these width and height values, not the measured size.
        setLayoutParams(new ViewGroup.LayoutParams(0, 0));
        
        // Only exactly Color.WHITE selects the white image; any other color gets the black one.
        if(color == Color.WHITE)
        {
            mBitmap = Bitmaps.fromURL("file:///android_asset/ml451/spinner-white.png");
        }
        else
        {
            mBitmap = Bitmaps.fromURL("file:///android_asset/ml451/spinner-black.png");
        }
        
        setImageBitmap(mBitmap);
        
        mRotateTask.computeMatrix();

        // Start the timer
        if(!mRunning && getDrawable() != null)
        {
            mTimer.schedule(mRotateTask, 0, 83);
        }
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        if(mRotateTask != null)
        {
            mRotateTask.computeMatrix();
        }
    }
    
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        
        // The timer is null only after onDetachedFromWindow, so this restarts spinning on
        // reattach, while the first attach keeps the timer started by the constructor.
        if(mTimer == null && getDrawable() != null)
        {
            mTimer = new Timer();
            // A TimerTask can be scheduled only once, so a new task is made along with the new
            // timer.
            mRotateTask = new RotateTask();
            mTimer.schedule(mRotateTask, 0, 83);
        }
    }
    
    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        
        if(mTimer != null)
        {
            mTimer.cancel();
            mTimer = null;
        }
        // Also drops a step that was already posted but has not run yet.
        mHandler.removeCallbacks(mRotateTask.mRunnable);
    }
    
    /**
     * @see android.widget.ImageView#setImageMatrix(android.graphics.Matrix)
     */
    @Override
    public void setImageMatrix(Matrix m)
    {
        Matrix rotateMatrix = new Matrix();
        
        if(mBitmap != null)
        {
            float w = mBitmap.getWidth();
            float h = mBitmap.getHeight();
            // Rotates about the bitmap's center by step * 30 degrees, so step 3 gives 90, before
            // the given matrix is applied.
            rotateMatrix.postRotate(mRotateStep * 360 / 12, w / 2, h / 2);
        }
        
        rotateMatrix.postConcat(m);
        
        super.setImageMatrix(rotateMatrix);
    }
    
    /**
     * This method will update {@link ImageView}'s base matrix for just rotating the drawable from current position.
     */
    protected class RotateTask extends TimerTask
    {
        /**
         * Runs on the Handler's thread; advances one step or, when there is no bitmap, cancels the
         * timer.
         */
        protected Runnable mRunnable = new Runnable()
        {
            public void run()
            {
                // Stop timer
                if(mBitmap == null)
                {
                    mRunning = false;
                    mTimer.cancel();
                }
                else
                {
                    // Wraps from 11 back to 0, keeping the angle between 0 and 330.
                    mRotateStep = (mRotateStep + 1) % 12;
                    computeMatrix();
                }
            }
        };
        
        /**
         * Builds the drawable matrix for the current rotation step and applies it.
         * 
         * @return - the final matrix for the drawable, or null when there is no bitmap
         */
        protected Matrix computeMatrix()
        {
            // Matrix
            Matrix m;
            
            if(mBitmap == null)
            {
                m = null;
            }
            else
            {
                m = new Matrix();
                setScaleType(ScaleType.MATRIX);
                // Centers the bitmap in the layout-param box, then halves it: with 0 x 0 params a
                // 100 px bitmap is shifted by -50, then scaled to 50 px at -25.
                m.postTranslate(getLayoutParams().width / 2 - mBitmap.getWidth() / 2, getLayoutParams().height / 2 - mBitmap.getHeight() / 2);
                m.postScale(0.5f, 0.5f);
                
                // Set it again
                SpinnerView.this.setImageMatrix(m);
            }
            
            return m;
        }
        
        /**
         * @see java.util.TimerTask#run()
         */
        public void run()
        {
            // Update the imageview rotation
            mHandler.post(mRunnable);
        }
    }
}
