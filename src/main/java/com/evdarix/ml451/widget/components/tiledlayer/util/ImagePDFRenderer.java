/*
 * Turns a request map into a rendered PDF tile: processBitmap reads the "rect" and "page" entries
 * and passes them to the shared PDFTileRenderer instance.
 */
package com.evdarix.ml451.widget.components.tiledlayer.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.evdarix.ml451.core.widget.components.tiledlayer.PDFTileRenderer;

import java.util.Map;

import pdftron.PDF.Rect;

public class ImagePDFRenderer extends ImageWorker {
	public ImagePDFRenderer(Context context) {
		super(context);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Bitmap processBitmap(Object data) {
		Map<String,Object> conf=(Map<String,Object>)data;
	    // Page may be any value whose text is a decimal integer.
	    String p=""+conf.get("page");
	    return PDFTileRenderer.defaultInstance().doRenderForRect((Rect)conf.get("rect"),Integer.valueOf(p));
	}


}
