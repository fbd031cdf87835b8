/*
 * Stand-in for the PDFNet SDK's checked exception, raised by the PDF stand-ins in pdftron.PDF when
 * a document can't be read or a page doesn't exist.
 */
package pdftron.Common;

public class PDFNetException extends Exception {

    public PDFNetException(String message) {
        super(message);
    }

    public PDFNetException(Throwable cause) {
        super(cause);
    }
}
