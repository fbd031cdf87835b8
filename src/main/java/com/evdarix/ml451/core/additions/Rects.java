/*
 * Gives a Rect, or null, as short text, so callers need no null check.
 */
package com.evdarix.ml451.core.additions;

import android.graphics.Rect;

public class Rects
{
    /**
     * "[left,top][right,bottom]", or "null".
     */
    public static String toString(Rect rect)
    {
        return rect == null ? "null" : rect.toShortString();
    }
}
