/*
 * Turns margin specs into scaled values or a left, top, right, bottom float array, and shrinks a
 * Rect by those margins. A spec is one number or a space-separated string of numbers and
 * percentages. Percentages use the base width for left and right and the base height for top and
 * bottom.
 */
package com.evdarix.ml451.core.additions;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * Margins helpers
 *
 * ⚠ Object arguments can either be ( Number | String )
 * ⚠ Strings are read as: [ topMargin | rightMargin | bottomMargin | leftMargin ]
 * ⚠ Results are: [ leftMargin | topMargin | rightMargin | bottomMargin ]
 */

public class Margins {

	///////////////////////
	// Margins
	///////////////////////

	public static Object scaledMargins(Object iObject) {
		if(iObject == null) { return null; }
		else if( iObject instanceof String ) {
			String string = (String)iObject;
			List<String> elements = new ArrayList<String>();
			// Each token without % is multiplied by Units.scaleFactor(), and percentages pass
			// through. With factor 2, "10 5%" becomes "20.0 5%". A Number input returns a Float.
			for(String value : Strings.split(string, " ")) {
				if(!value.endsWith("%")) {
					float valFloat = Float.valueOf(value) * Units.scaleFactor();
					elements.add( String.valueOf(valFloat) );
				} else {
					elements.add(value);
				}
			}
			return Strings.join(elements, " ");
		} else {
			return ((Number) iObject).floatValue() * Units.scaleFactor();
		}

	}

	public static float[] asMargins(Object iObject) {
		// Both bases are zero, so any percentage resolves to 0.
		return Margins.asMargins(iObject, 0.0f, 0.0f);
	}

	public static float[] asMargins(Object iObject, float iBaseWidth, float iBaseHeight) {
		if(iObject == null) { return new float[] {0.0f, 0.0f, 0.0f, 0.0f}; }
		else if( iObject instanceof String ) {
			String string = (String)iObject;
			List<Object> values = new ArrayList<Object>();
			for(String s : Strings.split(string, " ")) { values.add(s); }

			int len = values.size();

			// Two or three values are read as vertical then horizontal, and a third value is
			// ignored. One value sets all four sides. Example with base 200x100: "10% 20" gives
			// {20, 10, 20, 10}.
			if(len >= 4)      return new float[] {
					Margins.singleMargin(values.get(3), iBaseWidth),
					Margins.singleMargin(values.get(0), iBaseHeight),
					Margins.singleMargin(values.get(1), iBaseWidth),
					Margins.singleMargin(values.get(2), iBaseHeight)};
			else if(len >= 2) { float x = Margins.singleMargin(values.get(1), iBaseWidth);
								float y = Margins.singleMargin(values.get(0), iBaseHeight);
								return new float[] {x, y, x, y}; }
			else if(len == 1) { float x = Margins.singleMargin(values.get(0), iBaseWidth);
			                    float y = Margins.singleMargin(values.get(0), iBaseHeight);
			                    return new float[] { x, y, x, y }; }
			else              return new float[] {0.0f, 0.0f, 0.0f, 0.0f};
		} else {
			float x = Margins.singleMargin(iObject, iBaseWidth);
			float y = Margins.singleMargin(iObject, iBaseHeight);
			return new float[] { x, y, x, y };
		}
	}

	/**
	 * Left and top are truncated to int, and right and bottom never fall below them, so width and
	 * height stay non-negative. Example: (0,0,100,50) with left 10 and right 95 gives left 10 and
	 * right 10.
	 */
	public static Rect sizeAfterApplyingMargin(float iLeftMargin, float iTopMargin, float iRightMargin, float iBottomMargin, Rect iRect) {
		return  new Rect( (int)(iRect.left + iLeftMargin),
				          (int)(iRect.top  + iTopMargin),
		                  Math.round(Math.max((int) (iRect.left  + iLeftMargin),  iRect.right - iRightMargin)),
		                  Math.round(Math.max((int) (iRect.top   + iTopMargin), iRect.bottom - iBottomMargin)));
	}

	public static Rect sizeAfterApplyingMargin(Object iObject, Rect iRect) {
		float[] margins = Margins.asMargins(iObject, iRect.width(), iRect.height());
		return Margins.sizeAfterApplyingMargin(margins[0], margins[1], margins[2], margins[3], iRect);
	}

	/**
	 * A trailing % is scaled by iBase/100, so "25%" of 80 is 20. Other strings go through
	 * Float.valueOf, which throws on text that isn't a number.
	 */
	private static float singleMargin(Object iObject, float iBase) {
		float res;
		if(iObject instanceof String) {
			String margin = (String) iObject;
			if(margin.endsWith("%")) {
				String nb = margin.substring(0, margin.length() - 1);
				res = Float.valueOf(nb) * iBase / 100.0f;
			} else { res = Float.valueOf(margin); }
		} else {
			res = ((Number)iObject).floatValue();
		}
		return res;
	}
}
