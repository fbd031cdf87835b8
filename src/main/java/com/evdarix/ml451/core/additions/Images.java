package com.evdarix.ml451.core.additions;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import com.evdarix.ml451.core.activity.ML451Activity;

import java.io.InputStream;

public class Images
{
    private static Cache sSizes = Cache.forName("imagesize");

    public static Rect getImageSize(String assetname)
    {
        return getImageSize(ML451Activity.getCurrent(), assetname);
    }

    /**
     * Returns a Rect at 0,0 sized to the image, or null for a null name, undecodable data or any thrown error; only
     * successes are cached, so failures retry on the next call.
     */
    public static Rect getImageSize(Context context, String assetname)
    {
        Rect result;
        result = null;
        if (assetname == null)
        {
            result = null;
        }
        else
        {
            BitmapFactory.Options options;
            options = new BitmapFactory.Options();

            try
            {
                InputStream stream;

                result = (Rect)sSizes.get(assetname);

                if (result == null)
                {
                    // decode only the bounds, not the pixels
                    options.inJustDecodeBounds = true;

                    stream = Files.getStreamFromURL(assetname);

                    BitmapFactory.decodeStream(stream, null, options);

                    try
                    {
                        stream.close();
                    }
                    catch (Throwable t) {}

                    // Undecodable data leaves outWidth and outHeight at -1; that is neither
                    // returned nor cached.
                    if (options.outWidth >= 0 && options.outHeight >= 0)
                    {
                        result = new Rect(0, 0, options.outWidth, options.outHeight);

                        sSizes.put(assetname, result);
                    }
                }
            }
            catch (Throwable t)
            {
                t.printStackTrace();
                result = null;
            }
        }

        return result;
    }
}
