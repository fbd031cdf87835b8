/*
 * Adds a full-screen captioned image gallery to a caller-supplied FrameLayout and takes it away
 * again, optionally fading it in or out. showGallery builds a GalleryWithCaption from the current
 * backgroundColor and multitouch values and keeps it as the one tracked view. removeGallery
 * detaches that view and clears the reference, and the gallery's own close button calls back into
 * removeGallery. Both methods are synchronized on this instance.
 */
package com.evdarix.ml451.liseuse.gallery;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Map;

public class GalleryPlugin
{
  private Context mContext = null;
  private GalleryWithCaption mGalleryView = null;
  private String tag = "";
  
  private int backgroundColor = Color.BLACK;
  public boolean multitouch = false;

  public int duration = 300;
  private boolean removable = false;
  private ArrayList<GalleryWithCaption> elements = new ArrayList<GalleryWithCaption>();
  
  public GalleryPlugin(Context context) {
    mContext = context;
  }
  
  /**
   * A duration of zero or less shows the gallery at once with no fade.
   */
  public synchronized void showGallery(FrameLayout container, ArrayList<Map<String,Object>> images, int _duration) {
    mGalleryView = new GalleryWithCaption(mContext, this, images, multitouch, backgroundColor);
    container.addView(mGalleryView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
 
    if (removable) {
      mGalleryView.setTag("removable");
    }
     
    if (!tag.equals("")){
      String oldTag = (String) mGalleryView.getTag();
      oldTag = oldTag+" : "+oldTag;
      mGalleryView.setTag(oldTag);
    }
 
    if (_duration > 0) {
      final AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
      animation.setInterpolator(new AccelerateDecelerateInterpolator());
      animation.setDuration(_duration);
      // fillAfter false drops the animation's transform once it ends, leaving the view at its
      // normal full opacity.
      animation.setFillAfter(false);
      mGalleryView.startAnimation(animation);
      
    }
    
  }
  
  public synchronized void removeGallery(int _duration) {
    if (mGalleryView != null) {
      // The field is cleared before any animation starts, so a second call during the fade-out
      // finds null and does nothing, and showGallery may assign a new view meanwhile.
      final GalleryWithCaption view = mGalleryView;
      mGalleryView = null;
      final Runnable r = new Runnable() {
        public void run() {
          // Frees the page views before detaching the gallery from whichever parent it was added
          // to.
          view.clear();
          ((ViewGroup) view.getParent()).removeView(view);
        }
      };
      
      // With a positive duration the removal waits for onAnimationEnd; otherwise it runs
      // immediately on the calling thread.
      if (_duration > 0) {
        final AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setDuration(_duration);
        animation.setFillAfter(false);
        animation.setAnimationListener(new Animation.AnimationListener()
          {
          public void onAnimationEnd(Animation animation)
          {
            r.run();
          }

          public void onAnimationRepeat(Animation animation)
          {
          }

          public void onAnimationStart(Animation animation)
          {
          }

        });
        view.startAnimation(animation);
      }
      else {
        r.run();
      }
    }
  }
  
  /**
   * Resets the settings read by the next showGallery: black background, not removable, multitouch
   * on.
   */
  void initParameters() {
    backgroundColor = Color.BLACK;
    removable = false;
    multitouch = true;
  }
}
