/*
 * Gallery adapter that keeps one cached page view per image position and leaves page building to a
 * subclass through the abstract getView. Besides the usual BaseAdapter lookups, it lets the
 * gallery drop cached pages well away from the visible range, prebuild the ones just beside it,
 * and reset the zoom of every page outside it.
 */
package com.evdarix.ml451.liseuse.gallery;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Map;

  public abstract class ViewsAdapter extends BaseAdapter {
    private Activity mContext;
    protected ArrayList<View> mViews = new ArrayList<View>();
    protected ArrayList<Map<String,Object>> mImages = null;
    
    /**
     * getCount reads mImages, so the list is assigned first. The cache then gets one null slot per
     * image, and its size is fixed from here on, so a position past the original count throws in
     * setView.
     */
    public ViewsAdapter(Activity context, ArrayList<Map<String,Object>> images) {
      mContext = context;
      mImages = images;
      int len = getCount();
      for (int i = 0; i < len; i++) {
        mViews.add(null);
      }
    }
    
    public int getCount() {
      return mImages.size();
    }
  
    public Object getItem(int pos) {
      return mImages.get(pos);
    }
  
    /**
     * Positions double as item ids.
     */
    public long getItemId(int pos) {
      return pos;
    }
    
    public View getView(int position) {
      return mViews.get(position);
    }
    
    public void setView(int position, View view) {
      mViews.set(position, view);
    }
    
    public View[] getViews() {
      // Returns a snapshot array that still contains null slots.
      return mViews.toArray(new View[mViews.size()]);
    }
    
    
    public void setScaleImages(int firstPos, int lastPos) {
      int len = getCount();
      SpinnerImageView mSpinImageView;
      
      for (int filterPosition = 0; filterPosition < len; filterPosition++) {
        // With firstPos 3 and lastPos 5, positions 0–2 and 6 onward are reset.
        if (filterPosition <= firstPos - 1 || filterPosition >= lastPos + 1) {
          mSpinImageView = ((SpinnerImageView) getView(filterPosition));
          if (mSpinImageView != null) {
            // Child 1 of a SpinnerImageView is its TouchImageView.
            TouchImageView view = (TouchImageView) (mSpinImageView.getChildAt(1));
            view.forceScale(0.0f);  
          }
        }
      }
    }
  
    public void clearInvisibleImages(int firstPos, int lastPos) {
      int len = getCount();
      View mView;
      View mNewView;
      
      for (int filterPosition = 0; filterPosition < len; filterPosition++) {
        // With firstPos 3 and lastPos 5, slots 0–1 and 7 onward are emptied, while 2 and 6 are
        // built if missing, so one page on each side of the visible range stays cached.
        if (filterPosition < firstPos - 1 || filterPosition > lastPos + 1) {
          mView = getView(filterPosition);
          if (mView != null) {
            setView(filterPosition, null);
          }
        }
        else if (filterPosition < firstPos && filterPosition >= firstPos - 1 || 
               (filterPosition > lastPos && filterPosition <= lastPos + 1)) { // rebuild the views right next to the visible range
          mView = getView(filterPosition);
          if (mView == null) {
            // The subclass builds the page with no recycled view and no parent.
            mNewView = getView(filterPosition, null, null);
            setView(filterPosition, mNewView);
          }
        }  
      }
    }
  
    public Activity getContext() {
      return mContext;
    }
    
    public abstract View getView(int position, View convertView, ViewGroup parent);  
  }
