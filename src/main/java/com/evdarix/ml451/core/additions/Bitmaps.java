package com.evdarix.ml451.core.additions;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.apache.commons.io.IOUtils;

import java.io.InputStream;

public class Bitmaps
{
    /**
     * Decodes the stream, or returns null for a null stream or undecodable data.
     */
    public static Bitmap asBitmap(InputStream stream)
    {
        return stream == null ? null : BitmapFactory.decodeStream(stream);
    }

    /**
     * Decodes the image at the URL (as Files.getStreamFromURL opens it) and closes its stream, or
     * returns null when it cannot be opened or decoded.
     */
    public static Bitmap fromURL(String url)
    {
        InputStream stream = Files.getStreamFromURL(url);
        try
        {
            return asBitmap(stream);
        }
        finally
        {
            IOUtils.closeQuietly(stream);
        }
    }

    /**
     * Decodes the stream and scales the image to width x height.
     */
    public static Bitmap asBitmap(InputStream stream, int width, int height)
    {
        Bitmap bitmap = asBitmap(stream);
        return bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * A 16-bit copy of the bitmap, half the memory of ARGB_8888.
     */
    public static Bitmap asRGB565Bitmap(Bitmap bitmap)
    {
        return bitmap == null ? null : bitmap.copy(Bitmap.Config.RGB_565, false);
    }
}
