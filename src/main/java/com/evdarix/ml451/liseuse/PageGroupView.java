package com.evdarix.ml451.liseuse;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.Map;

/**
 * Two PageViews side by side showing a two-page spread.
 */
public class PageGroupView extends FrameLayout{

	private PageView 		mLeft;
	private PageView 		mRight;
	private Map<String,Object> 	mParams;
	private LiseuseView		mView;
	
	public PageGroupView (Context context, LiseuseView view) {
		super(context);
		mView = view;
		mLeft = new PageView(context, mView);
		mRight = new PageView(context, mView);

		this.addView(mLeft);
		this.addView(mRight);
	}
	
	public PageView getPageLeft(){
		return mLeft;
	}
	
	public PageView getPageRight(){
		return mRight;
	}
	
	public PageGroupView(Context context, Map<String,Object> params) {
		super(context);
		mParams = params;
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Children are placed in local coordinates from 0 and split at half the width. For example, a
		// width of 2000 gives a left page of 0 to 1000 and a right page of 1000 to 2000.
		mLeft.layout(   0, 0, (r - l) / 2, b - t);
		mLeft.onLayout(true,   0,0,(r-l)/2,b-t);
		mRight.layout((r - l) / 2, 0, r - l, b - t);
		mRight.onLayout(true,(r-l)/2,0,r-l,b-t);
		
		
		
	}

}
