/*
 * Computes a pyramid of levels for an image size. The top level is the base-2 logarithm of the
 * larger side, rounded up, and each lower level halves both sides by integer division.
 */
package com.evdarix.ml451.core.widget.components.tiledlayer;

import android.graphics.Rect;
import android.util.Log;

public class TiledLayerLevel {

	public static int getMaximumLevel(int width, int height)
	{
		// log base 2 = ln(x) / ln(2)
		int top = (int)Math.ceil(Math.log(Math.max(width, height)) / Math.log(2));
		return top;
	}

	public static void computeLevels(int width, int height, int tileSize)
	{
		int top = getMaximumLevel(width, height);
		for (int i = top; i >= 0; i--)
		{
			int columns = (int)Math.ceil(width / tileSize);
			int rows = (int)Math.ceil(height / tileSize);
			Log.d("451", "level " + i + " is " + width + " x " + height + " (" + columns + " columns, " + rows + " rows)");
			width = (int)Math.ceil(width / 2);
			height = (int)Math.ceil(height / 2);
		}

	}

	/**
	 * Halves before comparing, so the top level is tested at half size. For 800 by 600 at zoom
	 * 0.25 the target is 200 by 150, reached at level 9; a zoom above 0.5 gives 0
	 */
	public static int getLevelForZoom(int width, int height, float zoom, int tileSize)
	{
		int top = getMaximumLevel(width, height);
		int lwidth = (int)(width * zoom);
		int lheight = (int)(height * zoom);
		for (int i = top; i >= 0; i--)
		{
			width = (int)Math.ceil(width / 2);
			height = (int)Math.ceil(height / 2);

			if (width >= lwidth && height >= lheight)
			{
				return i;
			}
		}
		return 0;
	}


	/**
	 * Uses the same halving, so for 800 by 600 level 9 is 200 by 150; a level the loop never
	 * reaches gives an empty rect
	 */
	public static Rect getSizeForLevel(int width, int height, int llevel, int tileSize)
	{
		int top = getMaximumLevel(width, height);

		for (int i = top; i >= 0; i--)
		{
			width = (int)Math.ceil(width / 2);
			height = (int)Math.ceil(height / 2);

			if (llevel == i)
			{
				Rect rect = new Rect(0, 0, width, height);
				return rect;
			}
		}
		return new Rect(0, 0, 0, 0);
	}
}
