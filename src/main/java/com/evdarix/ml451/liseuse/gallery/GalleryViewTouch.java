/*
 * Gallery subclass that shares touch gestures with the zoomable image on the selected page. For
 * each event it decides whether that image may keep dragging, and when the image is unzoomed it
 * also feeds the event to the gallery's own scrolling.
 */
package com.evdarix.ml451.liseuse.gallery;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.widget.Gallery;

public class GalleryViewTouch extends Gallery {
    private PointF m_start  = new PointF();
    private TouchImageView imageView;

    public GalleryViewTouch(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
    	
    	if (getSelectedView() == null)
    		return super.onInterceptTouchEvent(event);
    	// Index 1 is the TouchImageView, since SpinnerImageView adds its spinner first and the
    	// image second.
    	imageView = (TouchImageView) ((SpinnerImageView)getSelectedView()).getChildAt(1);

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_DOWN: {
                imageView.isDraggable = true;
                break;
            }
            case MotionEvent.ACTION_DOWN: {
                m_start.set(event.getX(), event.getY());
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // A leftward move while the image reports isRight, or a rightward move while it
                // reports isLeft, clears isDraggable; a second finger going down sets it again.
                if ((event.getX() - m_start.x < 0 && imageView.isRight) ||
                        (event.getX() - m_start.x > 0 && imageView.isLeft)) {
                    imageView.isDraggable = false;
                }
                break;
            }
        }

        // At a saveScale of 1 the gallery's onTouchEvent also receives the event, so swipes page
        // through the gallery.
        if (imageView.saveScale == 1)
            onTouchEvent(event);

        return super.onInterceptTouchEvent(event);
    }
}
