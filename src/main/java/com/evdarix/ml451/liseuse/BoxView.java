/*
 * Draws one box of a page from its parameter map: a thumbnail filling the box, plus an optional
 * background colour and an optional icon. The box's position and size come from percentage strings
 * in the map. The box keeps its LiseuseView to reach the image roots, the popup and a long-click
 * flag shared with that view. An article box opens its article when that flag is set 1.3 s after a
 * press.
 */
package com.evdarix.ml451.liseuse;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evdarix.ml451.core.additions.Bitmaps;
import com.evdarix.ml451.core.additions.Colors;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Map;

public class BoxView  extends FrameLayout {
	
	// ----------------------------------------
	// Attributes 
	// ----------------------------------------

	private Map<String, Object> mParams;
	private  IconView mIcon;
	private ImageView mThumbnail;
	private LiseuseView mView;
	final Handler handler = new Handler();
	private String mSrc;
	
	
	// ----------------------------------------
	// Constructors
	// ----------------------------------------

	public BoxView(Context context) {
		super(context);
	}

	@SuppressWarnings("unchecked")
	public BoxView(Context context,  Map<String, Object> params, LiseuseView view) 
	{
		super(context);		
		mParams = (Map<String, Object>)params;
		mView = view;

		// The icon is built unless "icon_hidden" reads as "true" in any case. It is not added to
		// this box, so the caller of getIcon must place it.
		if(mParams.containsKey("icon_left") && (!(mParams.containsKey("icon_hidden")) || !Boolean.valueOf(""+(mParams.get("icon_hidden")))))
		{
			Log.d("451","haveIcon");
			mIcon = new IconView(context, mParams, mView);
		}
	
		this.mThumbnail = new ImageView(this.getContext());
		this.addView(mThumbnail);
		this.mThumbnail.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
		
		if(mParams.containsKey("thumbnail")){
			
			try{
				// The loader path starts from mImageRoot, while the fallback bitmap path starts
				// from mRoot.
				ImageLoader.getInstance().displayImage(mView.mImageRoot+mParams.get("thumbnail"), mThumbnail);
			}
			catch(Exception e)
			{
				Bitmap bmp = Bitmaps.fromURL(mView.mRoot+mParams.get("thumbnail"));
				this.mThumbnail.setImageBitmap(bmp);
			}
		}
		
		if(mParams.containsKey("background_color")){
			int color = Colors.asColor(mParams.get("background_color"));

			this.setBackgroundColor(color);
		}
		
		// "href" takes precedence over "contentURL"; if neither is present, mSrc stays null.
		if(mParams.containsKey("href")){
			mSrc = (String)mParams.get("href");		
		}
		else{
			mSrc = (String)mParams.get("contentURL");
		}
		
	}

	// ----------------------------------------
	// Override
	// ----------------------------------------
	
	// Opens the article after a long press on an article box
	Runnable mLongPressed = new Runnable() {
	    public void run() {
	    	// Opens the article only for article boxes, and only if the flag was set true after
	    	// the press; this class itself only clears the flag.
	    	if(mParams.get("type").equals("article") && mView.mLongClick)
	    	{
	    		Log.d("451", "src =" +mSrc);
	    		Intent intent = new Intent(getContext(), ArticlesActivity.class);
	    		Bundle bundle = new Bundle();
	    		bundle.putString("mid",mSrc);
	    		intent.putExtras(bundle);
	    		getContext().startActivity(intent);
	    	}
	    }   
	 };
	
	 /**
	  * ACTION_DOWN clears the shared flag, and each call posts the long-press check to run 1300 ms
	  * later. Returning false leaves the event unconsumed, so Android normally sends no further
	  * events of that gesture here.
	  */
	 public boolean onTouchEvent(MotionEvent event) {
		 
	     if (event.getAction() == MotionEvent.ACTION_DOWN) {        
	    	 mView.mLongClick = false;
	     }

	     handler.postDelayed(mLongPressed, 1300);
	     return false;
     }
	
	public void showWeb(String url)
	{
		SpinnerWebView mWeb = new SpinnerWebView(getContext());
		mWeb.getWebview().loadUrl(url);
		mWeb.getWebview().getSettings().setUseWideViewPort(true);
		mWeb.getWebview().getSettings().setSupportZoom(false);
		mWeb.getWebview().getSettings().setBuiltInZoomControls(false);
		mWeb.getWebview().getSettings().setLoadWithOverviewMode(true);
		mWeb.getWebview().getSettings().setDisplayZoomControls(false);
		mWeb.getWebview().setHorizontalScrollBarEnabled(false);
		// Shown in the LiseuseView popup with the same web settings as the article pages.
		mView.showPopupWithContent(mWeb, -1);
	}
	
	// ----------------------------------------
	// Functions
	// ----------------------------------------
	public ImageView getIcon()
	{
		return this.mIcon;
	}
	
	/**
	 * Drops the last character of the "left" string, expected to be "%", and divides by 100: "25%"
	 * gives 0.25. An empty string throws StringIndexOutOfBoundsException.
	 */
	public float getPourcentLeft()
	{
		
		int size =  ((String)(this.mParams.get("left"))).length();
		String left =   ((String)(this.mParams.get("left"))).substring(0,size -1);
		
		
		return Float.valueOf(left)/100;
	}
	
	/**
	 * Same conversion as getPourcentLeft, applied to "top".
	 */
	public float getPourcentTop()
	{
		
		int size =  ((String)(this.mParams.get("top"))).length();
		String top =   ((String)(this.mParams.get("top"))).substring(0,size -1);
		
		
		return Float.valueOf(top)/100;
	}
	
	/**
	 * Same conversion as getPourcentLeft, applied to "height".
	 */
	public float getPourcentHeight()
	{
		
		int size =  ((String)(this.mParams.get("height"))).length();
		String height =   ((String)(this.mParams.get("height"))).substring(0,size -1);
		
		
		return Float.valueOf(height)/100;
	}
	
/**
 * Same conversion as getPourcentLeft, applied to "width".
 */
public float getPourcentWidth()
{
	
	int size =  ((String)(this.mParams.get("width"))).length();
	String width =   ((String)(this.mParams.get("width"))).substring(0,size -1);
	
	
	return Float.valueOf(width)/100;
}

}
