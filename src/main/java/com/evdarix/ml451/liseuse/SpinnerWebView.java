/*
 * A FrameLayout that lays a centred 50x50 SpinnerView over a WebView. The spinner is shown when a
 * page starts loading and hidden when it finishes. A font-size factor is kept in the "savefont"
 * preferences and applied as a multiple of the WebView's default font size recorded at
 * construction. mId is never assigned in this class, so every instance reads and writes the key
 * "MLWebWidgetView_font_0".
 */
package com.evdarix.ml451.liseuse;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

public class SpinnerWebView extends FrameLayout {
	
	private WebView mWebview;
	@SuppressWarnings("unused")
	private int mId;
	// The font size the factor scales
	private int mDefaultFontSize;
	
	private SpinnerView spinnerView;
	
	public SpinnerWebView(Context context) {
		super(context);
				
		mWebview = new WebView(context);
		// Recorded before any scaling, so the factor always applies to the WebView's initial size
		// rather than compounding.
		mDefaultFontSize = mWebview.getSettings().getDefaultFontSize();
		
		this.addView(mWebview,  new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, Gravity.CENTER));
		
		initPlugin();
		initListeners();
		
		spinnerView = new SpinnerView(getContext(), Color.BLACK);
	    this.addView(spinnerView, new LayoutParams(50, 50, Gravity.CENTER));
	    // Added after the WebView and brought to the front, so it is drawn on top.
	    spinnerView.bringToFront();
	}
	
	public WebView getWebview() { return mWebview; }
	
    public void initPlugin() {
		// enable all plugins
		mWebview.getSettings().setPluginsEnabled(true);
		mWebview.getSettings().setPluginState(WebSettings.PluginState.ON); 
		mWebview.getSettings().setAllowFileAccess(true);
		mWebview.getSettings().setDomStorageEnabled(true); 
		mWebview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebview.getSettings().setUseWideViewPort(true); 
		mWebview.getSettings().setSupportZoom(true);
		mWebview.getSettings().setBuiltInZoomControls(true); 
		mWebview.getSettings().setLoadWithOverviewMode(true); 
		mWebview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		
		this.requestFocus(FOCUS_DOWN); 
    }
	
	public void initListeners() {
		
		mWebview.setWebChromeClient(new WebChromeClient());
		
        // Asks for focus on press and release so the page can take key input. Returning false
        // leaves the touch to the WebView.
        mWebview.setOnTouchListener(new View.OnTouchListener() { 
            public boolean onTouch(View v, MotionEvent event) { 
                switch (event.getAction()) { 
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP: 
                    if (!v.hasFocus()) { 
                        v.requestFocus(); 
                    }
                    break; 
                } 
                return false; 
            } 
        }); 
		
		mWebview.setWebViewClient(new WebViewClient() {
            
            @Override
            public void onPageFinished(WebView view, String url) {
            	spinnerView.setVisibility(View.INVISIBLE);
            	
            	// Keeps the current zoom as the initial scale in percent, so a scale of 1.5 gives
            	// 150.
            	view.setInitialScale((int)(100*view.getScale())); 
            	
            	if (getFontSizeFactor() != 1.0f) {
	        		applyFontSizeFactor();
            	}
            }
            
            @Override 
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            	spinnerView.setVisibility(View.VISIBLE);
            }

            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });
	}
	
	   
    public void decreaseFont() {
        float factor = getFontSizeFactor();
        // do not allow too small font size (3 times maximum amplitude for accessibility)
        if (factor > 0.33) {
            factor /= 1.25;
            setFontSizeFactor(factor);
        }
        applyFontSizeFactor();
    }

    public void increaseFont() {
        float factor = getFontSizeFactor();
        // do not allow too big font size
        if (factor < 3.0f) {
            factor *= 1.25;
            setFontSizeFactor(factor);
        }
        applyFontSizeFactor();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    } 
    
    public void clear() {
    	mWebview.clearView();
    	mWebview.destroy();
    	spinnerView.destroyDrawingCache();
    }
    

    
    public float getFontSizeFactor() {
        SharedPreferences settings = getContext().getSharedPreferences("savefont", 0);
        settings.edit();
        // A missing, zero or negative stored value means an unscaled font.
        float factor = settings.getFloat("MLWebWidgetView_font_" + this.mId, 0);
        if (factor <= 0)
            factor = 1.0f;
        return factor;
    }

    public void setFontSizeFactor(float factor) {
        if (factor <= 0)
            factor = 1.0f;
        SharedPreferences settings = getContext().getSharedPreferences("savefont", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putFloat("MLWebWidgetView_font_" + this.mId, factor);
        editor.commit();
    }

    /**
     * Scales the WebView's first default size. Factor 1.25 with size 16 gives 125*16/100 = 20,
     * and integer division truncates.
     */
    public void applyFontSizeFactor() {
        try {
            int fontSizeInPercent = Math.round(getFontSizeFactor() * 100);
            // A factor of 0.8 with size 16 gives 80*16/100 = 12.
            int fontSize = fontSizeInPercent * mDefaultFontSize / 100;
            mWebview.getSettings().setDefaultFontSize(fontSize);
        }
        catch (Exception e) {
            // Nothing to do
        }
    }
    

    
}
