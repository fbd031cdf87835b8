/*
 * Stand-in for the PDFNet SDK's rectangle in page space (points, y growing upward), given by two
 * corners.
 */
package pdftron.PDF;

import pdftron.Common.PDFNetException;

public class Rect {

    final double mX1;
    final double mY1;
    final double mX2;
    final double mY2;

    public Rect(double x1, double y1, double x2, double y2) throws PDFNetException {
        mX1 = x1;
        mY1 = y1;
        mX2 = x2;
        mY2 = y2;
    }

    public double getX1() throws PDFNetException {
        return mX1;
    }

    public double getY1() throws PDFNetException {
        return mY1;
    }

    public double getWidth() throws PDFNetException {
        return Math.abs(mX2 - mX1);
    }

    public double getHeight() throws PDFNetException {
        return Math.abs(mY2 - mY1);
    }
}
