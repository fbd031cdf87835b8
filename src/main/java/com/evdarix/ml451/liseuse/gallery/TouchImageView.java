package com.evdarix.ml451.liseuse.gallery;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Image that a pinch zooms (with multitouch) and a drag pans while zoomed. It takes every touch;
 * at scale 1 the gallery holding it pages with the same touches (GalleryViewTouch).
 */
public class TouchImageView extends ImageView {

    private static final float MAX_SCALE = 4.0f;

    /** Whether a drag pans the image; the gallery clears it to page instead. */
    public boolean isDraggable = false;
    /** Whether the image's left, or right, edge is in view. */
    public boolean isLeft = true;
    public boolean isRight = true;
    /** The zoom over the fitted image, 1 when not zoomed. */
    public float saveScale = 1.0f;

    private ImageView.ScaleType mMode;
    private Matrix mMatrix = new Matrix();
    private PointF mLast = new PointF();
    private ScaleGestureDetector mScaleDetector;

    /**
     * The caller shows the image from source itself.
     */
    public TouchImageView(Context context, String source, ImageView.ScaleType mode, boolean multitouch) {
        super(context);
        mMode = mode;
        setScaleType(mode);

        if (multitouch) {
            mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    zoomTo(saveScale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                    return true;
                }
            });
        }
    }

    /**
     * Zooms about the centre to the given scale; 0, as any scale up to 1, fits the image again.
     */
    public void forceScale(float scale) {
        zoomTo(scale, getWidth() / 2.0f, getHeight() / 2.0f);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mScaleDetector != null) {
            mScaleDetector.onTouchEvent(event);
        }

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mLast.set(event.getX(), event.getY());
                isDraggable = saveScale > 1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (isDraggable && saveScale > 1 && event.getPointerCount() == 1) {
                    mMatrix.postTranslate(event.getX() - mLast.x, event.getY() - mLast.y);
                    keepInView();
                }
                mLast.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_UP:
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                mLast.set(event.getX(remaining), event.getY(remaining));
                break;
        }
        return true;
    }

    private void zoomTo(float scale, float focusX, float focusY) {
        scale = Math.min(MAX_SCALE, scale);
        if (scale <= 1 || getDrawable() == null) {
            saveScale = 1.0f;
            setScaleType(mMode);
            isLeft = true;
            isRight = true;
            return;
        }
        if (saveScale == 1) {
            // Zooming starts from the image as the scale type fits it.
            mMatrix.set(getImageMatrix());
            setScaleType(ImageView.ScaleType.MATRIX);
        }
        mMatrix.postScale(scale / saveScale, scale / saveScale, focusX, focusY);
        saveScale = scale;
        keepInView();
    }

    // Keeps the image over the view: centred where smaller, with no gap at an edge where larger.
    private void keepInView() {
        RectF rect = new RectF(getDrawable().getBounds());
        mMatrix.mapRect(rect);
        float dx = rect.width() < getWidth() ? (getWidth() - rect.width()) / 2 - rect.left : Math.min(0, -rect.left) + Math.max(0, getWidth() - rect.right);
        float dy = rect.height() < getHeight() ? (getHeight() - rect.height()) / 2 - rect.top : Math.min(0, -rect.top) + Math.max(0, getHeight() - rect.bottom);
        mMatrix.postTranslate(dx, dy);
        isLeft = rect.left + dx >= 0;
        isRight = rect.right + dx <= getWidth();
        setImageMatrix(mMatrix);
    }
}
