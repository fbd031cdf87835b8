package com.evdarix.ml451.core.additions;

import android.graphics.Rect;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A box layout drawn in ASCII art: cells are framed with '+', '-' and '|' and named by the letter
 * inside them, and getInfo scales the art to a size. For example
 *
 *   +--+---+
 *   |a | b |
 *   +--+---+
 *   |  c   |
 *   +------+
 *
 * gives a the left 3/7 of the top half, b the rest of it and c the bottom half. Layouts added with
 * addCachedLayout are reused for the same art.
 */
public class AsciiLayout {
	private static final Map<String, AsciiLayout> sCachedLayouts = Collections.synchronizedMap(new HashMap<String, AsciiLayout>());
	
	public String mArt;
	public Map<String, Object> mMapping;
	
	/**
	 * Each cell's borders, in columns and rows of the art.
	 */
	private Map<String, Rect> mCells = new HashMap<String, Rect>();
	private int mColumns = 1;
	private int mRows = 1;
	
	private AsciiLayout(String art, Map<String, Object> mapping) {
		mArt = art;
		mMapping = mapping;
		
		String[] lines = art.split("\n");
		
		for (String line : lines) {
			mColumns = Math.max(mColumns, line.length() - 1);
		}
		mRows = Math.max(1, lines.length - 1);
		
		for (int row = 0; row < lines.length; row++) {
			for (int column = 0; column < lines[row].length(); column++) {
				char c = lines[row].charAt(column);
				String key = String.valueOf(c);
				
				// The first letter found names the cell; from it the borders are searched outwards.
				if (Character.isLetterOrDigit(c) && !mCells.containsKey(key)) {
					int left = column;
					while (left > 0 && "|+".indexOf(charAt(lines, row, left)) == -1) left--;
					int right = column;
					while (right < lines[row].length() - 1 && "|+".indexOf(charAt(lines, row, right)) == -1) right++;
					int top = row;
					while (top > 0 && "-+".indexOf(charAt(lines, top, column)) == -1) top--;
					int bottom = row;
					while (bottom < lines.length - 1 && "-+".indexOf(charAt(lines, bottom, column)) == -1) bottom++;
					
					mCells.put(key, new Rect(left, top, right, bottom));
				}
			}
		}
	}
	
	private static char charAt(String[] lines, int row, int column) {
		return column < lines[row].length() ? lines[row].charAt(column) : ' ';
	}
	
	public static AsciiLayout layout() {
		return new AsciiLayout("", new HashMap<String, Object>());
	}
	
	public static AsciiLayout layoutWithAsciiArtString(String art) {
		AsciiLayout layout = sCachedLayouts.get(art);
		
		return layout != null ? layout : new AsciiLayout(art, new HashMap<String, Object>());
	}
	
	public static AsciiLayout layoutWithAsciiArtString(String art, Map<String, Object> mapping) {
		return new AsciiLayout(art, mapping);
	}
	
	public static AsciiLayout layoutWithAsciiArtLines(List<String> lines) {
		return layoutWithAsciiArtString(Strings.join(lines, "\n"));
	}
	
	public static void addCachedLayout(AsciiLayout layout) {
		sCachedLayouts.put(layout.mArt, layout);
	}
	
	/**
	 * Each cell's rect at the given size, keyed by its letter.
	 */
	public Map<String, Rect> getInfo(int width, int height) {
		Map<String, Rect> info = new HashMap<String, Rect>();
		
		for (String key : mCells.keySet()) {
			Rect cell = mCells.get(key);
			info.put(key, new Rect(cell.left * width / mColumns, cell.top * height / mRows, cell.right * width / mColumns, cell.bottom * height / mRows));
		}
		
		return info;
	}
}
