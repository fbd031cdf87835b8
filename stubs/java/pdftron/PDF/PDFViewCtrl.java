/*
 * Stand-in for the PDFNet SDK's PDF viewer control, which can't be had here. A plain viewer: it
 * shows the current page fitted to the view (two facing pages, odd ones on the left, in
 * presentation mode 3), drawn by PDFDraw off the main thread. A pinch or double tap zooms, a drag
 * pans with scrollBy, so children move with the pages, and a horizontal swipe turns the page while
 * page sliding is on. The gesture methods are protected, for subclasses to take over. Only the
 * fit-page view mode is drawn, and nothing is cached beyond the pages shown.
 */
package pdftron.PDF;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class PDFViewCtrl extends ViewGroup {

    public interface PageChangeListener {
        void onPageChange(int lastPage, int currentPage, int state);
    }

    public interface RenderingListener {
        void onRenderingStarted();

        void onRenderingFinished();
    }

    private static final int FACING = 3;

    private static final ExecutorService sRenderer = Executors.newSingleThreadExecutor(new ThreadFactory() {
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "PDFViewCtrl");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleDetector;
    private final RectF mDestination = new RectF();

    private PDFDoc mDoc;
    private int mCurrentPage = 1;
    private int mPresentationMode = 1;
    private boolean mPageSliding = true;
    private boolean mDestroyed;
    private double mZoom = 1;
    private double mMinZoom = 1;
    private double mMaxZoom = 4;
    private int mClientBackground = Color.GRAY;
    private PageChangeListener mPageChangeListener;
    private RenderingListener mRenderingListener;

    // The pages shown, as drawn at zoom 1, and their fitted size together
    private Bitmap[] mPages;
    private double mContentWidth;
    private double mContentHeight;
    private int mGeneration;
    private Future<?> mRendering;

    public PDFViewCtrl(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return PDFViewCtrl.this.onDown(e);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return PDFViewCtrl.this.onScroll(e1, e2, distanceX, distanceY);
            }

            @Override
            public void onLongPress(MotionEvent e) {
                PDFViewCtrl.this.onLongPress(e);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return PDFViewCtrl.this.onDoubleTap(e);
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return swipe(velocityX, velocityY);
            }
        });
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                return PDFViewCtrl.this.onScale(detector);
            }
        });
    }

    public void setDoc(PDFDoc doc) {
        mDoc = doc;
        mPages = null;
        render();
    }

    public PDFDoc getDoc() {
        return mDoc;
    }

    public void closeDoc() {
        mDoc = null;
        mPages = null;
        mGeneration++;
        invalidate();
    }

    public void closeTool() {
        // No annotation or selection tool is ever open.
    }

    public void destroy() {
        mDestroyed = true;
        closeDoc();
    }

    public void purgeMemory() {
        mPages = null;
        render();
    }

    /** 1 shows a single page, 3 two facing pages with the odd one on the left. */
    public void setPagePresentationMode(int mode) {
        mPresentationMode = mode;
        render();
    }

    public void setPageViewMode(int mode) {
        // Pages are always fitted whole into the view (mode 0).
    }

    public void setZoomLimits(int mode, double min, double max) {
        // The limits are relative to the fitted page (mode 2).
        mMinZoom = min;
        mMaxZoom = max;
        zoomTo(mZoom, 0, 0);
    }

    public double getZoom() {
        return mZoom;
    }

    public double getCanvasWidth() {
        return mContentWidth * mZoom;
    }

    public double getCanvasHeight() {
        return mContentHeight * mZoom;
    }

    public void setCaching(boolean caching) {
        // Nothing is cached beyond the pages shown.
    }

    public void setRenderedContentCacheSize(long megabytes) {
        // Nothing is cached beyond the pages shown.
    }

    public void setProgressiveRendering(boolean progressive) {
        // Pages are shown once drawn whole.
    }

    public void setClientBackgroundColor(int red, int green, int blue, boolean transparent) {
        mClientBackground = transparent ? Color.TRANSPARENT : Color.rgb(red, green, blue);
        invalidate();
    }

    public void setBuiltInPageSlidingEnabled(boolean enabled) {
        mPageSliding = enabled;
    }

    public void setPageChangeListener(PageChangeListener listener) {
        mPageChangeListener = listener;
    }

    public void setRenderingListener(RenderingListener listener) {
        mRenderingListener = listener;
    }

    /** Shows the page of the given number, counted from 1, and tells the listener afterwards. */
    public boolean setCurrentPage(int page) {
        if (page < 1 || (mDoc != null && page > mDoc.pageCount())) {
            return false;
        }
        final int lastPage = mCurrentPage;
        mCurrentPage = page;
        if (page != lastPage) {
            mZoom = Math.max(mMinZoom, Math.min(mMaxZoom, 1));
            scrollTo(0, 0);
            mPages = null;
            render();
            mHandler.post(new Runnable() {
                public void run() {
                    if (mPageChangeListener != null) {
                        mPageChangeListener.onPageChange(lastPage, mCurrentPage, 0);
                    }
                }
            });
        }
        return true;
    }

    /** Waits up to the given time for the pages being drawn. */
    public void waitForRendering(int milliseconds) {
        Future<?> rendering = mRendering;
        if (rendering != null) {
            try {
                rendering.get(milliseconds, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                // Not drawn in time, or failed: the pages show when they are drawn.
            }
        }
    }

    protected boolean onDown(MotionEvent e) {
        return true;
    }

    protected boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        scrollBy((int) distanceX, (int) distanceY);
        keepInCanvas();
        return true;
    }

    protected void onLongPress(MotionEvent e) {
    }

    protected boolean onDoubleTap(MotionEvent e) {
        zoomTo(mZoom > 1 ? 1 : 2, e.getX(), e.getY());
        return true;
    }

    protected boolean onScale(ScaleGestureDetector detector) {
        zoomTo(mZoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureChildren(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // A child keeps the bounds its owner gave it with layout(); one never placed gets its
        // measured size at the top left.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getRight() == 0 && child.getBottom() == 0) {
                child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
            } else {
                child.layout(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
            }
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        mPages = null;
        render();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(mClientBackground);
        Bitmap[] pages = mPages;
        if (pages == null) {
            return;
        }
        // Centred while smaller than the view, else from the top left of the scrolled canvas
        float left = (float) Math.max(0, (getWidth() - getCanvasWidth()) / 2);
        float top = (float) Math.max(0, (getHeight() - getCanvasHeight()) / 2);
        for (Bitmap page : pages) {
            float width = (float) (page.getWidth() * mZoom);
            mDestination.set(left, top, left + width, top + (float) (page.getHeight() * mZoom));
            canvas.drawBitmap(page, null, mDestination, null);
            left += width;
        }
    }

    // The first page of the pages shown
    private int firstShownPage() {
        return (mPresentationMode == FACING && mCurrentPage % 2 == 0) ? mCurrentPage - 1 : mCurrentPage;
    }

    private boolean swipe(float velocityX, float velocityY) {
        if (!mPageSliding || mZoom > 1 || mScaleDetector.isInProgress() || Math.abs(velocityX) <= Math.abs(velocityY)) {
            return false;
        }
        int step = mPresentationMode == FACING ? 2 : 1;
        return setCurrentPage(velocityX < 0 ? firstShownPage() + step : firstShownPage() - step);
    }

    private void zoomTo(double zoom, float focusX, float focusY) {
        zoom = Math.max(mMinZoom, Math.min(mMaxZoom, zoom));
        double factor = zoom / mZoom;
        mZoom = zoom;
        scrollTo((int) ((getScrollX() + focusX) * factor - focusX), (int) ((getScrollY() + focusY) * factor - focusY));
        keepInCanvas();
        invalidate();
    }

    private void keepInCanvas() {
        int maxX = (int) Math.max(0, getCanvasWidth() - getWidth());
        int maxY = (int) Math.max(0, getCanvasHeight() - getHeight());
        scrollTo(Math.max(0, Math.min(maxX, getScrollX())), Math.max(0, Math.min(maxY, getScrollY())));
    }

    // Fits the pages shown into the view and draws them off the main thread.
    private void render() {
        final int generation = ++mGeneration;
        if (mDoc == null || mDestroyed || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        int first = firstShownPage();
        int count = (mPresentationMode == FACING && first < mDoc.pageCount()) ? 2 : 1;
        final Page[] pages = new Page[count];
        final double[] widths = new double[count];
        final double[] heights = new double[count];
        double width = 0;
        double height = 0;
        try {
            for (int i = 0; i < count; i++) {
                pages[i] = mDoc.getPage(first + i);
                widths[i] = pages[i].getPageWidth();
                heights[i] = pages[i].getPageHeight();
                width += widths[i];
                height = Math.max(height, heights[i]);
            }
        } catch (Exception e) {
            return;
        }
        final double fit = Math.min(getWidth() / width, getHeight() / height);
        mContentWidth = width * fit;
        mContentHeight = height * fit;
        keepInCanvas();
        if (mRenderingListener != null) {
            mRenderingListener.onRenderingStarted();
        }
        mRendering = sRenderer.submit(new Runnable() {
            public void run() {
                final Bitmap[] bitmaps = new Bitmap[pages.length];
                try {
                    for (int i = 0; i < pages.length; i++) {
                        PDFDraw draw = new PDFDraw();
                        draw.setImageSize((int) Math.round(widths[i] * fit), (int) Math.round(heights[i] * fit), true);
                        bitmaps[i] = draw.getBitmap(pages[i]);
                    }
                } catch (Exception e) {
                    return;
                }
                mHandler.post(new Runnable() {
                    public void run() {
                        if (generation == mGeneration) {
                            mPages = bitmaps;
                            invalidate();
                            if (mRenderingListener != null) {
                                mRenderingListener.onRenderingFinished();
                            }
                        }
                    }
                });
            }
        });
    }
}
