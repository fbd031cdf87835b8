/*
 * Stand-in for the PDFNet SDK's page rasteriser, which can't be had here. It hands on to PDFBox:
 * the page's crop box is drawn on white into a BufferedImage, whose pixels are copied into an
 * Android Bitmap. The size comes from setImageSize when given, else from the DPI.
 */
package pdftron.PDF;

import android.graphics.Bitmap;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

import pdftron.Common.PDFNetException;

public class PDFDraw {

    private int mDPI = 72;
    private int mWidth;
    private int mHeight;
    private boolean mPreserveAspectRatio;

    public PDFDraw() throws PDFNetException {
    }

    public void setCaching(boolean caching) {
        // Nothing is cached: each call draws the page afresh.
    }

    public void setDPI(int dpi) {
        mDPI = dpi;
        mWidth = 0;
        mHeight = 0;
    }

    public void setImageSize(int width, int height, boolean preserveAspectRatio) {
        mWidth = width;
        mHeight = height;
        mPreserveAspectRatio = preserveAspectRatio;
    }

    public Bitmap getBitmap(Page page) throws PDFNetException {
        double pageWidth = page.getPageWidth();
        double pageHeight = page.getPageHeight();
        float scaleX = mDPI / 72f;
        float scaleY = scaleX;
        if (mWidth > 0 && mHeight > 0) {
            scaleX = (float) (mWidth / pageWidth);
            scaleY = (float) (mHeight / pageHeight);
            if (mPreserveAspectRatio) {
                scaleX = scaleY = Math.min(scaleX, scaleY);
            }
        }
        int width = Math.max(1, (int) Math.round(pageWidth * scaleX));
        int height = Math.max(1, (int) Math.round(pageHeight * scaleY));
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, width, height);
        // PDFBox clears the page with the background colour before drawing it
        graphics.setBackground(Color.WHITE);
        try {
            synchronized (page.mDoc.mDocument) {
                PDPage pdPage = page.mDoc.mDocument.getPage(page.mIndex);
                PDRectangle box = pdPage.getCropBox();
                pdPage.setCropBox(page.cropBox(pdPage));
                try {
                    new PDFRenderer(page.mDoc.mDocument).renderPageToGraphics(page.mIndex, graphics, scaleX, scaleY);
                } finally {
                    pdPage.setCropBox(box);
                }
            }
        } catch (IOException e) {
            throw new PDFNetException(e);
        } finally {
            graphics.dispose();
        }
        int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    public void destroy() {
        // Nothing is held between calls.
    }
}
