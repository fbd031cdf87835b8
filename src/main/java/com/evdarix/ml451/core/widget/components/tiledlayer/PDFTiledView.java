/*
 * Splits a PDF page into a grid of tile views and asks the shared image renderer to load each tile
 * that lies in the visible area. The grid is built on the first layout that has a size, and the
 * whole view then counts as visible. After that, a scroll end passes the zoomer's visible rect to
 * setVisibleRect, and a zoom end picks a level whose DPI goes to PDFTileRenderer.
 * initImageRenderer must have run on that singleton first.
 */
package com.evdarix.ml451.core.widget.components.tiledlayer;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evdarix.ml451.core.additions.object.ExtendedView;
import com.evdarix.ml451.core.widget.widgets.components.zoomer.MultiTouchView;
import com.evdarix.ml451.core.widget.widgets.components.zoomer.ZoomerLayoutWidgetView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pdftron.Common.PDFNetException;
import pdftron.PDF.PDFDoc;

public class PDFTiledView extends ExtendedView
{
	@Override
	public void layoutSubviews(int spawnWidth, int spawnHeight)
	{
		super.layoutSubviews(spawnWidth, spawnHeight);

		extended().setHeight(spawnHeight);
		extended().setWidth(spawnWidth);

		// The tiles are made once, when this view has a size, and drawn for the whole view.
		boolean first = mTiles.isEmpty() && spawnWidth > 0 && spawnHeight > 0;
		if (first)
			createImageViews();

		if (mZoomer == null) {
			mZoomer = this.getZoomer();
			mListener = new MultiTouchView.MultiTouchListener() {
				@Override
				public void onZoomEnd(float mFinalZoomX, float mFinalZoomY, float mFinalZoomZ) {
					// A zoom of 1.5 to 3.0 gives level 2, above 3.0 gives level 3, and 1.0 to just
					// under 1.5 gives level 1; below 1.0 the level is kept. For example, a zoom of
					// 2.0 gives level 2 and 200 DPI
					if (mFinalZoomX >= (float) 1.5 && mFinalZoomX <= (float) 3.0)
						setLevel(2);
					else if (mFinalZoomX > (float) 3.0)
						setLevel(3);
					else if (mFinalZoomX >= (float) 1.0 && mFinalZoomX <= (float) 1.5)
						setLevel(1);
				}

				@Override
				public void onZoomBegin(float mFinalZoomX, float mFinalZoomY, float mFinalZoomZ) {
				}

				@Override
				public void onZoom(float mFinalZoomX, float mFinalZoomY, float mFinalZoomZ) {
				}

				@Override
				public void onScrollBegin(float mFirstScrollX, float mFirstScrollY) {
				}

				@Override
				public void onScroll(float mFinalScrollX, float mFinalScrollY) {
				}

				@Override
				public void onScrollEnd(float mFirstScrollX, float mFirstScrollY) {
					Log.d("451", "rect =" + mZoomer.getVisibleRect());
					// Loads the tiles whose view rect intersects the area the zoomer now shows
					setVisibleRect(mZoomer.getVisibleRect());
				}
			};
			mZoomer.setListner(mListener);
		}
		// Runs after the listener is set up, so the first load covers the whole view
		if (first)
			setVisibleRect(new Rect(0, 0, spawnWidth, spawnHeight));
	}

	private int mLevel = 1;
	private int tileSize = 128;
	private int dpi = 150;

	private PDFDoc mDoc;
	private int mPage;
	private List<TileImageView> mTiles;
	private MultiTouchView mZoomer;
	private MultiTouchView.MultiTouchListener mListener;

	public PDFTiledView(Context context, PDFDoc doc, int page)
	{
		super(context);
		mDoc = doc;
		mPage = page;

		mTiles = new ArrayList<TileImageView>();
		visibleRect = new Rect(0, 0, 0, 0);

		setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
	}

	/**
	 * Walks up the parents until one is a ZoomerLayoutWidgetView and returns its first child as
	 * the MultiTouchView, or null when the parents run out
	 */
	public MultiTouchView getZoomer()
	{
		View element = this;
		while (element.getParent() != null)
		{
			if (element instanceof ZoomerLayoutWidgetView)
			{
				MultiTouchView view = (MultiTouchView) ((ZoomerLayoutWidgetView) element).getChildAt(0);

				return view;
			}

			element = (View) element.getParent();
		}
		return null;
	}

	/**
	 * The grid comes from page 1's size in page units, and the cell sizes from this view's
	 * computed size. A 612 by 792 page gives 4 columns and 6 rows by integer division, so each
	 * cell is a quarter of the computed width and a sixth of its height
	 */
	public void createImageViews()
	{
		// Recuperer la largeur & hauteur de la page
		int width = 0;
		int height = 0;

		try
		{
			width = (int) mDoc.getPage(1).getPageWidth();
		}
		catch (PDFNetException e1)
		{
			e1.printStackTrace();
		}
		try
		{
			height = (int) mDoc.getPage(1).getPageHeight();
		}
		catch (PDFNetException e1)
		{
			e1.printStackTrace();
		}

		// Calculer le nombre de colonnes et de lignes par tranche de 128x128
		// pixels
		int columns = (int) Math.ceil(width / tileSize);
		int rows = (int) Math.ceil(height / tileSize);

		int widthImageView = (int) Math.ceil(extended().getComputedWidth() / columns);
		int heightImageView = (int) Math.ceil(extended().getComputedHeight() / rows);

		TileImageView imageView;
		for (int dy = 0; dy < rows; dy++)
		{
			for (int dx = 0; dx < columns; dx++)
			{
				imageView = new TileImageView(getContext());
				pdftron.PDF.Rect rect = null;
				try
				{
					// PDF page space has its origin at the bottom left, so dy counts tiles up from
					// the page bottom. For a 612 by 792 page the last column then spans 384 to 612
					// and the last row 640 to 792
					rect = new pdftron.PDF.Rect(tileSize * dx, tileSize * dy, tileSize * dx + tileSize, tileSize * dy + tileSize);
					// The last column is widened to the page edge and the last row to the page
					// height.
					if (dx == columns - 1)
					{
						if (dy == rows - 1)
						{
							rect = new pdftron.PDF.Rect(tileSize * dx, tileSize * dy, width, height);
						}
						else
						{
							rect = new pdftron.PDF.Rect(tileSize * dx, tileSize * dy, width, tileSize * dy + tileSize);
						}
					}
					else if (dy == rows - 1)
					{
						rect = new pdftron.PDF.Rect(tileSize * dx, tileSize * dy, tileSize * dx + tileSize, height);
					}
				}
				catch (PDFNetException e)
				{
					e.printStackTrace();
				}

				imageView.setTronRect(rect);
				// Where the tile lies in the view, rows counted up from the bottom
				Rect rectViewLocation = new Rect(dx * widthImageView, (rows - dy - 1) * heightImageView, (dx + 1) * widthImageView, (rows - dy) * heightImageView);
				imageView.setTileRect(rectViewLocation);

				FrameLayout.LayoutParams oParams = new FrameLayout.LayoutParams(widthImageView, heightImageView);
				oParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
				// Bottom-left gravity with a bottom margin of dy cells puts row 0 at the bottom,
				// matching the page rects
				oParams.setMargins(dx * widthImageView, 0, 0, dy * heightImageView);

				imageView.setVisibility(View.INVISIBLE);

				// Each tile fills its cell, so the page shows whole
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);

				addView(imageView);

				imageView.setLayoutParams(oParams);
				mTiles.add(imageView);
			}
		}
	}

	public void clean()
	{
	}

	/**
	 * Every call sets the shared renderer's DPI to level times 100. Only a change to level 2 or 3
	 * stores the level and reloads, so a return to level 1 sets 100 DPI but leaves mLevel and the
	 * tiles as they were
	 */
	public void setLevel(int newLevel)
	{
		dpi = newLevel * 100;
		PDFTileRenderer.defaultInstance().setDPI(dpi);
		if (mLevel == newLevel)
		{
			return;
		}
		if (newLevel >= 2)
		{
			mLevel = newLevel;
			redraw();
		}
	}

	/**
	 * clean does nothing, so this reloads the tiles in the last visible rect at the current level
	 */
	public void redraw()
	{
		clean();
		setVisibleRect(this.visibleRect);
	}

	private Rect visibleRect;

	/**
	 * Tiles outside the rect keep their visibility. Each tile inside is shown, marked with the
	 * current level and passed to the renderer's loader with the page number as a string and its
	 * page rect
	 */
	public void setVisibleRect(Rect rect)
	{
		visibleRect = rect;
		for (TileImageView v : mTiles)
		{
			Log.d("451", "going to render0");
			Log.d("451", "visibleRect =" + visibleRect.toString());
			Log.d("451", "view rect =" + v.getTileRect().toString());
			if (Rect.intersects(v.getTileRect(), visibleRect) == true)
			{
				v.setVisibility(View.VISIBLE);

				Log.d("451", "going to render1 =" + v.getLevel());

				Log.d("451", "currentLevel =" + mLevel);
				if ((v.getLevel() >= mLevel) && v.getDrawable() == null && mLevel >= 1.5)
				{
				}

				Log.d("451", "going to render2");

				v.setLevel(mLevel);
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("page", "" + mPage);
				params.put("rect", v.getTronRect());

				PDFTileRenderer.defaultInstance().getRenderer().loadImage(params, v);
			}
		}
	}

	public void clear()
	{
	}
}
