/*
 * Base activity that sets up the shared runtime once per process and relays lifecycle events
 * through the default NotificationCenter. onCreate registers the instance as the static current
 * activity and initialises the TaskManager. For the first activity only, it also starts the
 * notification center and the image loader. onStart and onResume register the instance again, so
 * getCurrent follows the latest started or resumed one. A sub-activity gets its load data through
 * an integer identifier: putWidgetInstructionInfo returns it, and
 * getWidgetInstructionInfoForIdentifier reads it back once. On destroy, unless
 * waitForExplicitDestroy was called, explicitDestroy stops notifications, clears object intervals,
 * waits for background threads and then kills the process.
 */
package com.evdarix.ml451.core.activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.widget.FrameLayout;

import com.evdarix.ml451.core.additions.DeviceInfo;
import com.evdarix.ml451.core.additions.NotificationCenter;
import com.evdarix.ml451.core.additions.TaskManager;
import com.evdarix.ml451.core.additions.Units;
import com.evdarix.ml451.core.additions.object.ExtendedObject;
import com.evdarix.ml451.core.additions.object.ExtendedView;
import com.evdarix.ml451.core.widget.base.WidgetLayoutView;
import com.evdarix.ml451.core.widget.base.WidgetUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.HashMap;
import java.util.Map;

public class ML451Activity extends Activity implements ML451ActivityRootViewHolder {
	
	public static final boolean V2 = false;
	
	private static boolean sFirstActivityStarted = false;
	/**
	 * When true, onDestroy leaves teardown to a later call of explicitDestroy. Nothing in this
	 * class sets it back to false.
	 */
	private static boolean sWaitForExplicitDestroy = false;
	private static ML451Activity sActivity = null;
	/**
	 * Static, so identifiers keep growing across all instances. The first put returns 1, the next
	 * 2, and so on.
	 */
	private static int sNextWidgetInstructionIdentifier = 1;
	
	protected FrameLayout mContentView;
	
	private boolean mDestroying = false;
	/**
	 * Pending load info by identifier. Each entry is removed the first time it is read.
	 */
	private Map<Integer, Object> mWidgetInstructionByIdentifier = new HashMap<Integer, Object>();
	private Handler mHandler = new Handler();
	private boolean mPaused = false;
	private boolean mIsPortrait = true;
	protected WidgetLayoutView mLayoutView;
	
	public FrameLayout getContentView ()
	{
		return mContentView;
	}
	
	public static void setCurrent (ML451Activity activity)
	{
		sActivity = activity;
	}
	
	public static ML451Activity getCurrent ()
	{
		return sActivity;
	}
	
	public static void waitForExplicitDestroy ()
	{
		sWaitForExplicitDestroy = true;
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        
        // Raises the priority of the thread that runs this runnable to NORM_PRIORITY + 2, which is
        // 7.
        TaskManager.execute(new Runnable() {
			
			@Override
			public void run() 
			{
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY + 2);				
			}
		});
        
        
        // Any orientation other than landscape counts as portrait, including an undefined one.
        mIsPortrait = (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE);
        
        try
        {        	
        	if (mDestroying)
        		return;
        	
        	setCurrent(this);
        	
        	Log.i("451", "ON CREATE density=" + DeviceInfo.getDensity() + " factor=" + Units.scaleFactor());
        	
        	TaskManager.init();
        	
	        // requestWindowFeature must come before setContentView, otherwise Android throws. The
	        // catch below would only log that error.
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        
	        mContentView = new FrameLayout(this);
	        setContentView(mContentView);
	        
	        mContentView.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
	        
	        
	        // sFirstActivityStarted is set after the try block, so later activities skip this
	        // setup even if the first creation failed.
	        if (!sFirstActivityStarted)
	        {
	        	NotificationCenter.defaultCenter().start();

	        	/** Image Loader **/
	    	    ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this.getApplicationContext())
	    	            .build();
	    	    ImageLoader.getInstance().init(config);
	        }
        }
        catch (Throwable th)
        {
        	Log.e("451", "Error when creating activity", th);
        }
        
        new Runnable()
        {
        	public void run ()
        	{
        		System.gc();
        		
        		Log.i("451", "TOTAL NUMBER OF WIDGETS: " + WidgetUtils.widgets.size());
        	}   
        };
        
        sFirstActivityStarted = true;
        


    }
    
    public boolean isPortrait ()
    {
    	return mIsPortrait;
    }
    
    public void setIsPortrait (boolean isPortrait)
    {
    	mIsPortrait = isPortrait;
    }

    public Handler getHandler ()
    {
    	return mHandler;
    }
    
    @Override
    protected void onPause() 
    {
    	super.onPause();
    	
    	// mPaused keeps the pause and resume notices paired: a resume notice is posted only after
    	// a pause notice.
    	if (!mPaused)
    	{    		
    		mPaused = true;
    		
    		NotificationCenter.defaultCenter().post("DashboardActivityPause");
    	}
    }
    
    @Override
    protected void onResume() 
    {
    	super.onResume();
    	
    	setCurrent(this);
    	
    	if (mPaused)
    	{    		
    		mPaused = false;
    		
    		NotificationCenter.defaultCenter().post("DashboardActivityResume");    		

    	}
    }
    
    @Override
    protected void onStart() 
    {
        super.onStart();
        
        setCurrent(this);
    }
    
    @Override
	protected void onDestroy() 
    {
    	super.onDestroy();

    	mDestroying =true;
    	
    	System.gc();
    	
    	if (!sWaitForExplicitDestroy)
    	{    		
    		explicitDestroy();
    	}
    }
    
    /**
     * The order matters. Listeners receive DashboardActivityStop while the center is still
     * running. Background threads must finish before the process kill is scheduled.
     */
    public static void explicitDestroy ()
    {
		NotificationCenter.defaultCenter().post("DashboardActivityStop");
		NotificationCenter.defaultCenter().stop();
		NotificationCenter.killAll();
		ExtendedObject.clearAllObjectIntervals();
		ExtendedView.clearAllObjectIntervals();
    	
		// Polls every 100 ms and blocks the calling thread, which is the main thread when reached
		// from onDestroy. An interrupt is only logged, and polling continues.
		while (TaskManager.areBackgroundThreadsRunning())
    	{
    		try 
    		{
				Thread.sleep(100);
			} 
    		catch (InterruptedException e) 
			{
				e.printStackTrace();
			}
    	}
    	
    	// new Handler() binds to the calling thread's Looper, so explicitDestroy needs a thread
    	// that has one. The kill runs 500 ms later.
    	new Handler().postDelayed(new Runnable() {

			@Override
			public void run() 
			{
		    	android.os.Process.killProcess(android.os.Process.myPid());				
			}
    	}, 500);    	
    }
    
    /**
     * Returns the stored object and removes it. A second call with the same identifier, or a call
     * with an unknown one, returns null.
     */
    public Object getWidgetInstructionInfoForIdentifier (int widgetIdentifier)
    {
    	Object info = null;
    	
    	if (mWidgetInstructionByIdentifier.containsKey(widgetIdentifier))
    	{
    		info = mWidgetInstructionByIdentifier.get(widgetIdentifier);
    		
    		mWidgetInstructionByIdentifier.remove(widgetIdentifier);
    	}
    	
    	return info;
    }
    
    public int putWidgetInstructionInfo (Object widgetLoadInfo)
    {
    	// Post-increment: the current counter value is returned and the counter then moves on by
    	// one.
    	int identifier = sNextWidgetInstructionIdentifier++;
    	
    	mWidgetInstructionByIdentifier.put(identifier, widgetLoadInfo);
    	
    	return identifier;
    }
    
    /**
     * Returns mLayoutView, which this class never assigns; it stays null unless a subclass sets
     * it.
     */
    public ML451RootView getRootView ()
    {
    	return mLayoutView;
    }
    
}
