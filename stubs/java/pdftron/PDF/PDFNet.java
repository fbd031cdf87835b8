/*
 * Stand-in for the PDFNet SDK's entry point, which can't be had here. The PDF stand-ins hand on to
 * PDFBox, which needs no start-up, so there is nothing to initialise and no licence key is read.
 */
package pdftron.PDF;

import android.content.Context;

import pdftron.Common.PDFNetException;

public class PDFNet {

    public static void initialize(Context context) throws PDFNetException {
    }

    public static void initialize(Context context, String licenseKey) throws PDFNetException {
    }
}
