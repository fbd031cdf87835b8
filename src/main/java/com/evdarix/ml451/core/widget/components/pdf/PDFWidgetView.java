/*
 * A widget that shows one PDF page in a tiled view. loadParams turns the "source" parameter into a
 * path and a page number, resolves relative paths against the data-source directory, and
 * initializes PDFNet. The first time the document opens, it copies and opens the file, builds the
 * PDFTiledView, and gives the same document to the process-wide PDFTileRenderer. layoutSubviews
 * passes the widget size on to that view, and release tears it down. mView links these steps:
 * while it is null, the later methods leave it alone.
 */
package com.evdarix.ml451.core.widget.components.pdf;

import com.evdarix.ml451.core.additions.Colors;
import com.evdarix.ml451.core.additions.Files;
import com.evdarix.ml451.core.widget.base.WidgetView;
import com.evdarix.ml451.core.widget.components.tiledlayer.PDFTileRenderer;
import com.evdarix.ml451.core.widget.components.tiledlayer.PDFTiledView;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.instructions.RunnableInstruction;

import java.util.Map;

import pdftron.Common.PDFNetException;
import pdftron.PDF.PDFDoc;
import pdftron.PDF.PDFNet;

public class PDFWidgetView extends WidgetView {

    /**
     * This stays null until loadParams opens a document. If opening fails, it stays null on every
     * call.
     */
    private PDFTiledView mView;

    public PDFWidgetView(InstructionsEngineEnvironment environment,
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

        String source = (String) mParams.get("source");
        int pageNumber = 1;
        // A "#" suffix selects the page, e.g. "a.pdf#3" gives page 3.
        if (source.contains("#")) {
            // A non-numeric suffix makes Integer.valueOf throw NumberFormatException, and nothing
            // in loadParams catches it.
            pageNumber = Integer.valueOf(source.substring(source.indexOf('#') + 1));
            source = source.substring(0, source.indexOf('#'));
        }
        // Sources without an http, https or file scheme are treated as relative. For example,
        // "b/a.pdf" becomes the data-source directory path plus "/b/a.pdf".
        if (!source.startsWith("http://") && !source.startsWith("https://") && !source.startsWith("file://")) {
            source = mDataSource.getDirectoryPath() + "/" + source;
        }
        try {
            // This runs on every loadParams call. A failure is only printed, and opening the
            // document is still tried.
            PDFNet.initialize(getContext());
        } catch (PDFNetException p) {
            p.printStackTrace();
        }
        // The view and the shared renderer's document are set up only on the first call that
        // opens the document; later calls reuse mView.
        if (mView == null) {
            PDFDoc doc = null;
            try {
                // doc stays null if copying or opening fails; no view is created then and the
                // shared renderer is left as it is.
                doc = new PDFDoc(Files.copyToSD(source));
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            if (doc == null) {
                return;
            }
            mView = new PDFTiledView(getContext(), doc, pageNumber);
            // The renderer is the shared default instance, so each widget that opens a document
            // makes this setDoc call on that same object.
            PDFTileRenderer.defaultInstance().setDoc(doc);
            PDFTileRenderer.defaultInstance().initImageRenderer(getContext());
            addView(mView);
        }
        // The background is applied on every call, including repeat calls that reuse the existing
        // view.
        mView.setBackgroundColor(Colors.asColor(mParams.get("background")));
    }

    @Override
    public void layoutSubviews(int width, int height) {
        super.layoutSubviews(width, height);
        // Width and height are passed through unchanged, and only once params are loaded and the
        // view exists.
        if (mParams != null && mView != null) {
            mView.extended().setHeight(height);
            mView.extended().setWidth(width);
        }
    }

    @Override
    public boolean release() {
        // The tiled view is released only when the base release returns true, and that result is
        // returned unchanged.
        if (super.release()) {
            if (mView != null) {
                mView.release();
            }
            return true;
        }

        return false;
    }
}
