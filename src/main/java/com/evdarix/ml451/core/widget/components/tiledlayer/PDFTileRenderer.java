/*
 * Renders a rectangle of one PDF page to a Bitmap through one shared instance. setDoc must run
 * before any render, since it stores the document and builds the PDFDraw with caching turned off.
 */
package com.evdarix.ml451.core.widget.components.tiledlayer;

import android.content.Context;
import android.graphics.Bitmap;

import com.evdarix.ml451.widget.components.tiledlayer.util.ImagePDFRenderer;

import pdftron.Common.PDFNetException;
import pdftron.PDF.PDFDoc;
import pdftron.PDF.PDFDraw;
import pdftron.PDF.Page;
import pdftron.PDF.Rect;

public class PDFTileRenderer
{
	private static PDFTileRenderer instance = null;

	private PDFDoc mDoc;
	private PDFDraw mDraw;
	private ImagePDFRenderer mRenderer;

	private int mDPI = 72;

	public static synchronized PDFTileRenderer defaultInstance()
	{
		if(instance == null)
		{
			instance = new PDFTileRenderer();
		}
		return instance;
	}

	public ImagePDFRenderer getRenderer()
	{
		return mRenderer;
	}

	public void initImageRenderer(Context context)
	{
		mRenderer = new ImagePDFRenderer(context);
	}

	public void setDoc(PDFDoc doc)
	{
		mDoc = doc;
		try
		{
			mDraw = new PDFDraw();
			mDraw.setCaching(false);
		}catch (PDFNetException e)
		{
			e.printStackTrace();
		}
	}

	public void setDPI(int dpi)
	{
		mDPI = dpi;
	}

	/**
	 * Synchronized so that one call's DPI and crop box are never mixed with another's. Any
	 * exception, including the one from calling before setDoc, returns null, and the crop box
	 * stays set on the page afterwards.
	 */
	public synchronized Bitmap doRenderForRect(Rect rect, int page) {
		Bitmap image = null;
		try
		{
			mDraw.setDPI(mDPI);
			Page pg = mDoc.getPage(page);
			pg.setCropBox(rect);
			image = mDraw.getBitmap(pg);
		} catch (Exception e)
		{
		}
		return image;
	}

}
