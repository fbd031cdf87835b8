/*
 * Stand-in for the PDFNet SDK's PDF document, which can't be had here. It hands on to PDFBox: the
 * document is read from a file, or from a stream into memory.
 */
package pdftron.PDF;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.PDDocument;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import pdftron.Common.PDFNetException;

public class PDFDoc {

    final PDDocument mDocument;

    public PDFDoc(String path) throws PDFNetException {
        try {
            mDocument = Loader.loadPDF(new File(path));
        } catch (IOException e) {
            throw new PDFNetException(e);
        }
    }

    public PDFDoc(InputStream stream) throws PDFNetException {
        try {
            mDocument = Loader.loadPDF(new RandomAccessReadBuffer(stream));
        } catch (IOException e) {
            throw new PDFNetException(e);
        }
    }

    /** The page of the given number, counted from 1. */
    public Page getPage(int pageNumber) throws PDFNetException {
        if (pageNumber < 1 || pageNumber > pageCount()) {
            throw new PDFNetException("No page " + pageNumber);
        }
        return new Page(this, pageNumber - 1);
    }

    int pageCount() {
        synchronized (mDocument) {
            return mDocument.getNumberOfPages();
        }
    }
}
