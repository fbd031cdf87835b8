/*
 * A PDFViewCtrl subclass that the code constructor sets up to show one page, without touch input,
 * of a PDF opened from a path. It sets the page modes, turns on progressive rendering, sizes the
 * render cache from the heap limit, and turns off clicks and built-in page sliding. Then it opens
 * the document and moves to the requested page. release() tears the control down, and
 * onLowMemory() only frees cached rendering.
 */
package com.evdarix.ml451.core.widget.components.pdf;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import pdftron.PDF.PDFDoc;
import pdftron.PDF.PDFViewCtrl;

public class PDFView extends PDFViewCtrl {

    public PDFView(Context context, int pageNumber, String pdfDocPath, Boolean fileEncrypted) {
        super(context, null);
        setPagePresentationMode(1);
        setPageViewMode(0);
        setProgressiveRendering(true);
        // maxMemory is divided by 10,240,000 using integer division and then halved. For example,
        // 268,435,456 bytes gives 26, and the cache size becomes 13.
        long maxMem = Runtime.getRuntime().maxMemory();
        long MB = 1024*10000;
        maxMem/=MB;
        long cacheSize=(long) (maxMem*.5);
        setRenderedContentCacheSize(cacheSize);
        setClickable(false);
        setBuiltInPageSlidingEnabled(false);
        // Encrypted files get no document here, but setCurrentPage still runs. An open failure is
        // printed, and construction goes on without a document.
        if (!fileEncrypted) {
            PDFDoc doc;
            try {
                doc = new PDFDoc(pdfDocPath);
                setDoc(doc);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
        setCurrentPage(pageNumber);
    }

    /**
     * The layout-inflation constructor applies none of the setup done in the other constructor.
     */
    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean onDown(MotionEvent motionEvent) {
        return false;
    }

    @Override
    protected boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public void onMeasure(int width, int height) {
        super.onMeasure(width, height);
    }

    /**
     * The document is closed first and destroy() runs last, after the tool is closed and memory is
     * purged.
     */
    public void release() {
        closeDoc();
        closeTool();
        purgeMemory();
        destroy();
    }

    public void onLowMemory() {
        purgeMemory();
    }
}
