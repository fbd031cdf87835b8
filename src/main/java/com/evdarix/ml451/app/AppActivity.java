/*
 * Main activity that locks phones to portrait and turns Back into in-app navigation. The first
 * Back press closes an open reader. Otherwise it returns from the focus view to the catalog. Only
 * when neither applies does the activity handle Back as usual.
 */
package com.evdarix.ml451.app;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

import com.evdarix.ml451.core.additions.DeviceInfo;
import com.evdarix.ml451.core.dashboard.DashboardActivity;
import com.evdarix.ml451.core.session.Session;

public class AppActivity extends DashboardActivity {
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        
    }
    
    @Override
    public void setContentView (View view)
    {
    	// The orientation is requested before the view is attached, so a phone lays out its first
    	// content in portrait. Other devices keep their current orientation.
    	if (DeviceInfo.isPhone())
    		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	
    	super.setContentView(view);
    }
    
    public void onBackPressed ()
    {
    	Session session = Session.byName("widgets");
    	
    	// The order of the checks matters: an open reader is closed first, even while the
    	// navigation location is focus.
    	if (session.get("application.reader") != null)
    	{
    		session.remove("application.reader");
    		// As the reader bundle's Close: the next issue opens at its first page.
    		session.remove("reader");
    		session.remove("wid.reader");
    	}
    	else if ("focus".equals(session.get("navigation.location")))
    	{
    		session.put("navigation.location", "catalog");
    		session.remove("application.focus.navigation");
    	}
    	else
    	{
    		super.onBackPressed();
    	}
    }
    
}
