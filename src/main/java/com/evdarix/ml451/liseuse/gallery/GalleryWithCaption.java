/*
 * Full-screen view that stacks a swipeable page gallery, a caption strip along the bottom and a
 * close button near the top-left, in that drawing order because FrameLayout draws later children
 * on top. Selecting a page shows its caption, drops cached pages far from view and resets zoom
 * outside the visible range. A confirmed single tap toggles the caption, and touching the close
 * button asks the owning GalleryPlugin to fade this view out and remove it. images, multitouch and
 * backgroundColor must be set before initGallery runs, because the adapter sizes its cache from
 * images and its page builder reads the other two.
 */
package com.evdarix.ml451.liseuse.gallery;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdarix.ml451.core.additions.Bitmaps;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Map;

public class GalleryWithCaption extends FrameLayout
{
  // Textview to display caption which overlapped to gallery
  private TextView mCaptchaText = null;
  
  // The layout which is main containist of caption textview
  private FrameLayout mCaptchaLayout = null;
  
  // The gallery
  private GalleryViewTouch mGalleryView = null;
  
  // The gallery Adapter
  private ViewsAdapter mGalleryViewAdapter = null;
  
  //The gallery parent who can remove
  private GalleryPlugin mParent = null;

  // The images data
  ArrayList<Map<String,Object>> images = new ArrayList<Map<String,Object>>();
  
  GestureDetector mSingleTabDetector = null;
  
  /**
   * Remembers whether the user hid the caption, so page changes keep it hidden until toggled back.
   */
  private Boolean showCaption = true;
  private Context mContext = null;

  private String caption;
  private FrameLayout mTopBar;
  private ImageView mCloseButton;
  private boolean multitouch;
  private int backgroundColor;
  private TextView mTitle;
  private ImageView mCloser;
  
  public GalleryWithCaption(Context context, GalleryPlugin parent, ArrayList<Map<String,Object>> images, boolean multitouch, int mBackgroundColor) {
    super(context);
    mContext = context;
    this.images = images;
    this.multitouch = true;  // always forced on
    this.backgroundColor = mBackgroundColor;
    
    initGallery();
    initCaption();
    initTopBar();
    initListeners();
    
    mParent = parent;
    
    showCaption = true;
  }
  
  public void initListeners() {
    setClickable(true);
    mSingleTabDetector = new GestureDetector(getContext(), new SingleTabListener());
  }
  
  public void initCaption() {
    mCaptchaLayout = new FrameLayout(mContext);
    // 0xB3000000 is ARGB black at alpha 0xB3 (179 of 255), about 70 percent opaque, so the page
    // shows through the strip.
    mCaptchaLayout.setBackgroundColor(0xB3000000);
    
    mCaptchaText = new TextView(mContext);
    mCaptchaText.setTextColor(Color.WHITE);
    mCaptchaText.setTypeface(Typeface.DEFAULT_BOLD);
    mCaptchaText.setGravity(Gravity.CENTER);
    mCaptchaText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
    mCaptchaText.setPadding(30, 0, 30, 0);
    
    mCaptchaLayout.addView(mCaptchaText, new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, Gravity.CENTER));
    
    // The strip is 100 pixels tall at the bottom and stays invisible until setCaptionText receives
    // a caption.
    addView(mCaptchaLayout, new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, 100, Gravity.BOTTOM));
    mCaptchaLayout.setVisibility(View.INVISIBLE);
    
  }
  
  public void initTopBar() {
  mCloseButton = new ImageView(mContext);
    // Any touch event reaching this listener starts a 200 ms fade-out removal; repeated events do
    // nothing more, because removeGallery clears its reference on the first call.
    mCloseButton.setOnTouchListener(new View.OnTouchListener() {
      
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        Log.d("451", "onTouch");
        mParent.removeGallery(200);
        return false;
      }
    });
    
    mCloseButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    mCloseButton.setLayoutParams(new FrameLayout.LayoutParams(50,50));
    
    String srcClose = "assets://ml451/bin/res/img/icon-close-white.png";
    try {
      ImageLoader.getInstance().displayImage(srcClose, mCloseButton);
      
    }
    catch (Exception e) {
      srcClose = srcClose.replace("assets://", "file:///android_asset/");
      Bitmap bmp = Bitmaps.fromURL(srcClose);
      mCloseButton.setImageBitmap(bmp);
    }
    
    
    addView(mCloseButton);
  }
  
  @Override
  protected void onLayout(boolean changed, int left, int top, int right,
      int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    // Runs after the FrameLayout pass, so these fixed pixel bounds (50 wide and 48 tall at x 40)
    // override the 50x50 layout params.
    mCloseButton.layout(40, 0, 90, 48);
  }

  public void setCaptionText(String _caption) {
    // A null caption leaves the previous text and visibility unchanged.
    if (_caption == null) return;
    caption = _caption;
    mCaptchaText.setText(_caption);
    // Visibility follows showCaption, so a caption the user hid with a tap stays hidden on later
    // pages.
    if (_caption != null && showCaption) {
      mCaptchaLayout.setVisibility(View.VISIBLE);
    }
    else {
      mCaptchaLayout.setVisibility(View.INVISIBLE);
    }
  }
  
  public void initGallery() {
    mGalleryView = new GalleryViewTouch(getContext());
    // A spacing of -1 makes neighbouring pages overlap by one pixel.
    mGalleryView.setSpacing(-1);
    mGalleryView.setPadding(4, 0, 4, 0);
    
    mGalleryViewAdapter = new ViewsAdapter((Activity)getContext(), images) {
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        // Pages are built once per position and reused from the adapter's cache until
        // clearInvisibleImages drops them.
        SpinnerImageView iv = (SpinnerImageView) getView(position);
        if (iv == null) {
          int spinnerColor = Color.WHITE;
          
          // The spinner is white on the default black background and black on any other background
          // colour.
          if (backgroundColor != Color.BLACK){
            spinnerColor = Color.BLACK;
          }
          
          // Each image map supplies its URL under "img" and its caption under "caption"; both are
          // cast to String.
          Map<String, Object> image = (Map<String, Object>) getItem(position);
          iv = new SpinnerImageView(getContext(), (String) image.get("img"), (String) image.get("caption"), ImageView.ScaleType.FIT_CENTER, spinnerColor, multitouch);
      
          setView(position, iv);
        }
        iv.setLayoutParams(new Gallery.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        
        return iv;
      }
    };
    mGalleryView.setAdapter(mGalleryViewAdapter);
    mGalleryView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      
      
      @Override
      public void onItemSelected(AdapterView< ? > parent, View view,
          int position, long id) {
        
        // Set the text view with caption.
        setCaptionText(((SpinnerImageView)view).caption);
        
        // Clear the memory from the invisible Views
        mGalleryViewAdapter.clearInvisibleImages(mGalleryView.getFirstVisiblePosition(), mGalleryView.getLastVisiblePosition());
        
        // Reset the scale of the pages around the selection
        mGalleryViewAdapter.setScaleImages(mGalleryView.getFirstVisiblePosition(), mGalleryView.getLastVisiblePosition());
        
      }

      @Override
      public void onNothingSelected(AdapterView< ? > parent) {
        
      }
    });
    
    mGalleryView.setBackgroundColor(backgroundColor);
    addView(mGalleryView, new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
  }
  
  public void clear() {
    for (View currentView : mGalleryViewAdapter.getViews()) {
      SpinnerImageView view = (SpinnerImageView) currentView;
      if (view != null) { 
        view.clear();
      }
    }
  }
  
  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    // Both the tap detector and the close button see every event before normal dispatch; the
    // default return value is kept, so interception is unchanged.
    mSingleTabDetector.onTouchEvent(ev);
    mCloseButton.onTouchEvent(ev);
    return super.onInterceptTouchEvent(ev);
  }
  
  public void toogleCaption() {
    // The caption appears only when it is hidden and a caption has been set; every other case
    // hides it and sets showCaption false.
    if (mCaptchaLayout.getVisibility() == View.INVISIBLE && caption != null) {
      showCaption = true;
      mCaptchaLayout.setVisibility(View.VISIBLE);
    }
    else {
      showCaption = false;
      mCaptchaLayout.setVisibility(View.INVISIBLE);
    }
  }
  
  private class SingleTabListener extends GestureDetector.SimpleOnGestureListener {

    /**
     * onSingleTapConfirmed fires only once a double tap has been ruled out, so double taps do not
     * toggle the caption.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
      toogleCaption();
      return true;
    }
  }  
}
