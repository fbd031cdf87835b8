/*
 * Image view for one tile that carries its area in PDF page space, its place in the parent view in
 * pixels, and the level it was last loaded at.
 */
package com.evdarix.ml451.core.widget.components.tiledlayer;

import android.content.Context;
import android.graphics.Rect;

public class TileImageView extends RecyclingImageView
{

	public TileImageView(Context context) {
		super(context);
	}

	public void setTronRect(pdftron.PDF.Rect rect)
	{
		mTronRect = rect;
	}
	private pdftron.PDF.Rect mTronRect;

	public pdftron.PDF.Rect getTronRect()
	{
		return mTronRect;
	}

	public void setTileRect(Rect rect)
	{
		mRectTile = rect;
	}
	private Rect mRectTile;

	public Rect getTileRect()
	{
		return mRectTile;
	}


	/**
	 * Starts at 0, below any level PDFTiledView assigns
	 */
	private int mLevel = 0;
	public void setLevel(int level) { mLevel = level; }
	public int getLevel() { return mLevel; }
}
