/*
 * Draws one PDF page as a 3x3 grid of ImageViews and renders each tile on a background task queue.
 * When inputs is null, loadParams initializes PDFNet and creates the nine tiles. When the size
 * changes, layoutSubviews places each tile and queues its render. The render task builds a hashed
 * ".data" file path from the device identifier and the first manifest product, then opens or
 * reuses a cached PDFDoc. It crops the page to the tile's area, draws an RGB565 bitmap and posts
 * it to the main queue. release sets mStop, which cancels queued renders and any bitmap posts
 * still waiting.
 */
package com.evdarix.ml451.core.widget.components.pdf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evdarix.foundation.Foundation;
import com.evdarix.foundation.Product;
import com.evdarix.foundation.Release;
import com.evdarix.ml451.core.additions.Bitmaps;
import com.evdarix.ml451.core.additions.DeviceInfo;
import com.evdarix.ml451.core.additions.Files;
import com.evdarix.ml451.core.additions.MD5;
import com.evdarix.ml451.core.additions.Strings;
import com.evdarix.ml451.core.additions.TaskManager;
import com.evdarix.ml451.core.widget.base.WidgetView;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.instructions.RunnableInstruction;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import pdftron.Common.PDFNetException;
import pdftron.PDF.PDFDoc;
import pdftron.PDF.PDFDraw;
import pdftron.PDF.PDFNet;
import pdftron.PDF.Page;
import pdftron.PDF.Rect;

public class PDFWidgetViewDev extends WidgetView {

    /**
     * Each render task creates this and destroys it in its finally block, so it is null between
     * renders.
     */
    private PDFDraw mDraw;
    private ImageView[] mImageViews;
    private boolean mStop = false;
    /**
     * These hold the last laid-out size. Render tasks read them when they run, to size the output
     * bitmap and pad the crop box.
     */
    private int mLastWidth = 0;
    private int mLastHeight = 0;
    /**
     * This is static, so render tasks of every instance assign it. Each task reads its page right
     * after assigning it.
     */
    private static PDFDoc mDoc;
    private static final Map<String, PDFDoc> sPDFDocsByPath = new HashMap<String, PDFDoc>();
    private static final Set<String> sCopiedFiles = Collections.synchronizedSet(new HashSet<String>());

    public PDFWidgetViewDev(InstructionsEngineEnvironment environment,
                         RunnableInstruction setupInstructions,
                         RunnableInstruction layoutInstructions,
                         String id,
                         String currentContext,
                         Integer varsContextIndex) {
        super(environment, setupInstructions, layoutInstructions, id, currentContext, varsContextIndex);
    }

    @Override
    public void loadParams(Map<String, Object> params, Map<String, Object> inputs) {
        super.loadParams(params, inputs);

        // Setup runs only when inputs is null. Otherwise mImageViews stays as it was; if it is
        // still null, layoutSubviews does nothing.
        if (inputs == null) {
            try {
                PDFNet.initialize(getContext(), "YOUR_PDFNET_LICENSE_KEY");
            } catch (PDFNetException e) {
                e.printStackTrace();
            }
            try {
                mImageViews = new ImageView[9];
                for (int i = 0; i < 9; i++) {
                    mImageViews[i] = new ImageView(getContext());
                    addView(mImageViews[i]);
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

    @Override
    public void layoutSubviews(int width, int height) {
        super.layoutSubviews(width, height);
        // Tiles are rendered again only for a positive size that differs from the last one.
        // Repeating the same size queues no work.
        if ((mImageViews != null) && (width > 0) && (height > 0) && ((mLastWidth != width) || (mLastHeight != height))) {
            mLastWidth = width;
            mLastHeight = height;
            // 3x3 tiles: center first, then edges, then corners
            for (Integer i : new Integer[]{4,5,3,1,7,0,2,6,8}) {
                layoutAndRender(i, width, height);
            }
        }
    }

    protected void layoutAndRender(final int i, final int width, final int height) {
        // For width 900, each tile is 301 pixels wide at x 0, 300 or 600, so neighbouring tiles
        // overlap by one pixel. Tile 5 sits in column 2, row 1.
        mImageViews[i].setLayoutParams(new FrameLayout.LayoutParams(width / 3 + 1, height / 3 + 1));
        mImageViews[i].setX((i % 3) * width / 3);
        mImageViews[i].setY((i / 3) * height / 3);
        TaskManager.byName("pdf").add(new Runnable() {
            @Override
            public void run() {
                try {
                    if ((!mStop)) {
                        String source = (String) mParams.get("source");
                        if (source == null) {
                            return;
                        }
                        int pageNumber = 1;
                        if (source.contains("#")) {
                            String[] tokens = Strings.split(source, "#");
                            source = tokens[0];
                            pageNumber = Integer.valueOf(tokens[1]);
                        }
                        if (!source.startsWith("http://") && !source.startsWith("https://") && !source.startsWith("file://")) {
                            source = mDataSource.getDirectoryPath() + "/" + source;
                        }
                        // Only the last segment of the source path is used. The document read is
                        // the ".data" file named by the MD5 of the identifier, " ~ ", the product
                        // path, "/content/hd/" and that file name.
                        String uid = DeviceInfo.getUniqueIdentifier();
                        Foundation.FoundationContext fc = Foundation.createContext((Activity) getContext(), Foundation.toApp("1"), Foundation.toUsr("1"));
                        String origin = Uri.parse(mDataSource.getDirectoryPath()).getPath();
                        // origin is the parent of the data-source directory path, and it locates
                        // the release whose manifest supplies the first product.
                        origin = origin.substring(0, origin.lastIndexOf("/"));
                        Release rel = new Release(fc, origin);
                        Product p = rel.getManifest().getProducts()[0];
                        String[] res = Strings.split(source, "/");
                        String tgt = "gen/content/hd/".concat(res[res.length - 1]);
                        String hash = MD5.encode(uid + " ~ " + p.getUri().getPath() + "/content/hd/" + res[res.length - 1]);
                        String pdfDocPath = "file://" + p.getUri().getPath() + "/gen/" + hash + ".data";

                        if (sPDFDocsByPath.containsKey(pdfDocPath)) {
                            mDoc = sPDFDocsByPath.get(pdfDocPath);
                        } else {
                            mDoc = new PDFDoc(Files.getStreamFromURL(pdfDocPath));
                            sPDFDocsByPath.put(pdfDocPath, mDoc);
                        }
                        float density = 1;
                        mDraw = new PDFDraw();
                        mDraw.setCaching(false);
                        // With density 1, this is mLastWidth plus mLastWidth*3/width in integer
                        // division. When the size is unchanged, 900 gives 903.
                        mDraw.setImageSize((int) ((mLastWidth + mLastWidth * 3 / width) * density), (int) ((mLastHeight + mLastHeight * 3 / height) * density), false);
                        Page pg = mDoc.getPage(pageNumber);
                        final Rect o = pg.getCropBox();
                        Rect r = o;
                        double w = pg.getPageWidth();
                        double h = pg.getPageHeight();
                        // Crop the page to this tile's third in each direction (PDF y axis points up)
                        double x = r.getX1() + (i % 3) * w / 3.0;
                        double y = r.getY1() + 2 * h / 3.0 - (i / 3) * h / 3.0;
                        final Bitmap bm;
                        try {
                            pg.setCropBox(new Rect(
                                    x,
                                    y,
                                    x + w / 3.0 + 1.0 * ((1.0 * w / ((mLastWidth) * 3))),
                                    y + h / 3.0 + 1.0 * ((1.0 * h / ((mLastHeight) * 3)))
                            ));
                            bm = Bitmaps.asRGB565Bitmap(mDraw.getBitmap(pg));
                        } finally {
                            pg.setCropBox(o);
                            mDraw.destroy();
                            mDraw = null;
                        }
                        // mStop is checked again on the main queue, because release may run
                        // between drawing and posting.
                        TaskManager.main().add(new Runnable() {
                            @Override
                            public void run() {
                                if (!mStop) {
                                    mImageViews[i].setImageBitmap(bm);
                                    invalidate();
                                }
                            }
                        }, false);
                    }
                } catch (Throwable throwable) {
                    // A failure affects only this tile, and its ImageView keeps whatever it showed
                    // before.
                    throwable.printStackTrace();
                }
            }
        }, false);
    }

    @Override
    public boolean release() {
        // mStop is set first so that pending posts see it. Only views holding a BitmapDrawable are
        // cleared.
        mStop = true;
        if (mImageViews != null) {
            for (ImageView imageView : mImageViews) {
                if (imageView != null) {
                    Drawable dr = imageView.getDrawable();
                    if (dr instanceof BitmapDrawable) {
                        ((BitmapDrawable) dr).getBitmap();
                        imageView.setImageBitmap(null);
                    }
                }
            }
        }

        return super.release();
    }
}
