/*
 * Stand-in for a page of the PDFNet SDK's PDF document: its size and crop box, handed on to
 * PDFBox. The size is that of the crop box as the page is shown, turned by the page's rotation.
 * A crop box set here belongs to this page object: the document's page takes it only while
 * PDFDraw draws this object, so other threads reading the page meanwhile see it uncropped.
 */
package pdftron.PDF;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import pdftron.Common.PDFNetException;

public class Page {

    final PDFDoc mDoc;
    final int mIndex;
    private PDRectangle mCropBox;

    Page(PDFDoc doc, int index) {
        mDoc = doc;
        mIndex = index;
    }

    public double getPageWidth() throws PDFNetException {
        synchronized (mDoc.mDocument) {
            PDPage page = mDoc.mDocument.getPage(mIndex);
            return isTurned(page) ? cropBox(page).getHeight() : cropBox(page).getWidth();
        }
    }

    public double getPageHeight() throws PDFNetException {
        synchronized (mDoc.mDocument) {
            PDPage page = mDoc.mDocument.getPage(mIndex);
            return isTurned(page) ? cropBox(page).getWidth() : cropBox(page).getHeight();
        }
    }

    public Rect getCropBox() throws PDFNetException {
        synchronized (mDoc.mDocument) {
            PDRectangle box = cropBox(mDoc.mDocument.getPage(mIndex));
            return new Rect(box.getLowerLeftX(), box.getLowerLeftY(), box.getUpperRightX(), box.getUpperRightY());
        }
    }

    public void setCropBox(Rect box) throws PDFNetException {
        mCropBox = new PDRectangle((float) Math.min(box.mX1, box.mX2), (float) Math.min(box.mY1, box.mY2),
                (float) Math.abs(box.mX2 - box.mX1), (float) Math.abs(box.mY2 - box.mY1));
    }

    /** The crop box of the document's page as this object shows it; the caller holds the document. */
    PDRectangle cropBox(PDPage page) {
        return mCropBox != null ? mCropBox : page.getCropBox();
    }

    private static boolean isTurned(PDPage page) {
        return page.getRotation() % 180 != 0;
    }
}
