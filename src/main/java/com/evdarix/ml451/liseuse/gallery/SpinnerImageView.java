/*
 * Page view for one gallery image: a 50x50 loading spinner centred at child index 0 and a
 * TouchImageView at index 1, which other classes fetch with getChildAt(1). bringToFront keeps the
 * image drawn above the spinner.
 */
package com.evdarix.ml451.liseuse.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evdarix.ml451.core.additions.Bitmaps;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.evdarix.ml451.liseuse.SpinnerView;

public class SpinnerImageView extends FrameLayout
{
  private SpinnerView mIndicatorView = null;
  /**
   * Read by the gallery when this page is selected; may be null.
   */
  public String caption = null;
  
  public SpinnerImageView(Context context, String source, String _caption, ImageView.ScaleType mode, int indicatorColor, boolean multitouch) {
    super(context);
    
    mIndicatorView = new SpinnerView(context, indicatorColor);
    addView(mIndicatorView, new FrameLayout.LayoutParams(50, 50, Gravity.CENTER));
    
    mImageView = new TouchImageView(context, source, mode, multitouch);
   
    
    addView(mImageView);
    mImageView.bringToFront();
   
    caption = _caption;
    
    try {
      ImageLoader.getInstance().displayImage(source.replace("file:///android_asset/", "assets://"), mImageView);
    }
    catch (Exception e) {
      Bitmap bmp = Bitmaps.fromURL(source);
      mImageView.setImageBitmap(bmp);
    }
    
  }
  
  public void clear() {
  }
  
  public ImageView getImageView() {
    return mImageView;
  }
  
  private TouchImageView mImageView = null;
  
}
