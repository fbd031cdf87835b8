/*
 * Full-screen secondary activity that shows one widget tree, built from load data stored on the
 * main ML451Activity. onCreate reads an integer identifier from its intent and consumes the
 * matching entry (source, env, variables); with no entry, it finishes. A global layout listener
 * tracks the content frame's size. The first change builds a RootWidgetContainerView at that size,
 * and every change resizes it. onDestroy detaches the listener, releases the container and clears
 * the static current pointer if it still points here.
 */
package com.evdarix.ml451.core.activity;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.evdarix.ml451.core.additions.NotificationCenter;
import com.evdarix.ml451.core.widget.base.RootWidgetContainerView;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;

import java.util.Map;

public class ML451SubActivity extends Activity implements ML451ActivityRootViewHolder {
	
	public static final String EXTRA_451_WIDGET_INSTRUCTION_ID = "ML451WidgetInstructionIdentifier";
	
	/**
	 * Kept apart from ML451Activity's pointer. It is set on start and resume, and cleared on
	 * destroy only if it still points to this instance.
	 */
	private static Activity sActivity = null;
	
	protected FrameLayout mContentView;
	
	/**
	 * Last seen frame size. Because both start at 0, the first layout with a non-zero size counts
	 * as a change.
	 */
	private int mLastContentWidth = 0, mLastContentHeight = 0;
	private boolean mFirstLayoutTriggered = false;
	/**
	 * -1 until the first layout, so the first layout always posts DeviceOrientationChange. After
	 * that it is 1 for landscape and 2 otherwise.
	 */
	private int mOrientation = -1;
	private Handler mHandler = new Handler();
	private RootWidgetContainerView mWidgetContainerView = null;
	
	// Information about the widget that is loaded
	private Object mWidgetInstruction = null;
	private InstructionsEngineEnvironment mEnv = null;
	private Map<String, Object> mVariables = null;
	private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = null;
	
	public FrameLayout getContentView ()
	{
		return mContentView;
	}
	
	public static void setCurrent (Activity activity)
	{
		sActivity = activity;
	}
	
	public static Activity getCurrent ()
	{
		return sActivity;
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().getDecorView().setSystemUiVisibility(View.STATUS_BAR_HIDDEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // -1 when the extra is missing. The counter starts at 1 and only counts up, so -1 is never
        // handed out; the lookup then yields null and the activity finishes.
        int widgetIdentifier = this.getIntent().getIntExtra(EXTRA_451_WIDGET_INSTRUCTION_ID, -1);
        
        // Retrieve loading info on the MAIN ML451 root activity (ML451Activity)
        ML451Activity mainActivity = ML451Activity.getCurrent();
        // The cast is unchecked: the stored object must be a Map holding the keys source, env and
        // variables.
        Map<String, Object> widgetLoadInfo = mainActivity == null ? null : (Map<String, Object>)mainActivity.getWidgetInstructionInfoForIdentifier(widgetIdentifier);
        
        // The lookup removed the entry, so the load info is read once here and kept in fields. An
        // activity re-created with the same intent (after a configuration change or in the
        // background) finds none left, and closes.
        if (widgetLoadInfo == null) {
        	finish();
        	return;
        }
        mWidgetInstruction = widgetLoadInfo.get("source");
        mEnv = (InstructionsEngineEnvironment)widgetLoadInfo.get("env");
        mVariables = (Map<String, Object>)widgetLoadInfo.get("variables");
        
        mContentView = new FrameLayout(this);
        mContentView.setBackgroundColor(Color.BLACK);
        setContentView(mContentView);
                
        // On layout update
        ViewTreeObserver observer = mContentView.getViewTreeObserver();
        mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() 
        {
        	@Override
            public void onGlobalLayout() 
            {        		            
        		int w = 0, h = 0;
        		boolean changed = false;
        		
        		w = mContentView.getWidth();
        		
        		
        		if (mLastContentWidth != w)
        		{
        			mLastContentWidth = w;
        			
        			changed = true;
        		}
        		
        		h = mContentView.getHeight();
        		
        		if (mLastContentHeight != h)
        		{
        			mLastContentHeight = h;
        			
        			changed = true;
        		}
        			
        		
            	// A layout pass that leaves the size unchanged does nothing. That stops the
            	// requestLayout below from triggering layouts without end.
            	if (changed)
            	{
            		
            		// Activity just started, first layout
            		if (!mFirstLayoutTriggered)
            		{
            			mFirstLayoutTriggered = true;
            			
            			// Runs before onLayout, so the container exists when onLayout first
            			// resizes it. For example, a first layout of 1080 by 1920 creates a
            			// 1080x1920 container, and onLayout then sets orientation 2.
            			ML451SubActivity.this.onFirstLayout(0, 0,  w, h);            			
            		}
            		
            		// Update activity layout
    				ML451SubActivity.this.onLayout(changed, 0, 0, w, h);            		
            		ML451SubActivity.this.getContentView().requestLayout();
            	}
            }
       };       
       
       observer.addOnGlobalLayoutListener(mGlobalLayoutListener);
                
    }
    
    public Handler getHandler ()
    {
    	return mHandler;
    }
    
    @Override
    protected void onResume() 
    {
    	super.onResume();
    	
    	setCurrent(this);
    }
    
    @Override
    protected void onStart() 
    {
        super.onStart();
        
        setCurrent(this);
    }
    
    protected void onFirstLayout (int left, int top, int right, int bottom) 
    {
    	Log.e("451", "FIRST LAYOUT " + (right - left) + " " + (bottom - top));
    	// Built once. Its size is right minus left by bottom minus top; with left and top at 0,
    	// that is simply w by h.
    	mWidgetContainerView = new RootWidgetContainerView(new FrameLayout.LayoutParams(right - left, bottom - top), mWidgetInstruction, mEnv, mVariables);
    	mWidgetContainerView.setBackgroundColor(Color.RED);
    	
    	mContentView.addView(mWidgetContainerView);
    	mContentView.requestLayout();
    }
    
    protected void onLayout (boolean changed, int left, int top, int right, int bottom) 
    {
    	Log.e("451", "LAYOUT " + (right - left) + " " + (bottom - top));
    	// Width strictly greater than height gives 1. A square frame, such as 800 by 800, counts
    	// as 2, like portrait.
    	int orientation = (right - left > bottom - top) ? 1 : 2;
    	
    	// Notify orientation change
    	if (mOrientation != orientation)
    	{
    		mOrientation = orientation;
    		
    		NotificationCenter.defaultCenter().post("DeviceOrientationChange");
    	}
    	
    	// Resize root widget
    	if (mWidgetContainerView != null)
    	{    		
    		// Only the size changes; the origin stays at 0,0.
    		mWidgetContainerView.extended().setRect(new Rect(0, 0, right - left, bottom - top));
    	}
    }
    
    @Override
    protected void onDestroy() 
    {
    	super.onDestroy();
    	
    	// Null when onCreate closed the activity before building its content.
    	if (mContentView == null) return;
    	
    	/** Cancel listening to global layout */
    	ViewTreeObserver observer = mContentView.getViewTreeObserver();
    	
    	try
    	{
    		// removeOnGlobalLayoutListener exists only from API level 16.
    		observer.removeOnGlobalLayoutListener(mGlobalLayoutListener);
    	}
    	catch (NoSuchMethodError e)
    	{
    		// Older SDKs only provide removeGlobalOnLayoutListener
    		observer.removeGlobalOnLayoutListener(mGlobalLayoutListener);
    	}
    	
    	mGlobalLayoutListener = null;
    	
    	if (mWidgetContainerView != null)
    	{    		
    		mWidgetContainerView.release();
    	}
    	
    	// Another sub-activity may have become current in the meantime, so the pointer is cleared
    	// only if it still points to this instance.
    	if (getCurrent() == this)
    	{
    		setCurrent(null);	
    	}
    }

	@Override
	public ML451RootView getRootView() 
	{
		// Null until the first layout has built the container.
		return mWidgetContainerView;
	}
}
