/*
 * Loads a property list from a file or asset URL into a map, returning null when the file is
 * missing or anything fails.
 */
package com.evdarix.ml451.core.additions;

import android.net.Uri;

import com.evdarix.ml451.lib.xmlwise.Plist;

import java.io.File;
import java.util.Map;

public class PlistReader
{
    /**
     * Synchronized on the class, so loads run one at a time.
     */
    public static synchronized Map<String, Object> fromUrl(String url) 
    {
        Map<String, Object> map = null;
        
        try
        {
            // Assets are first copied out by Files.copyToSD, because Plist.load reads a File and
            // assets are not plain files on disk.
            if(url.startsWith("file:///android_asset/") == true)
            {
                File file = new File(Files.copyToSD(url));
                
                map = Plist.load(file);
            }
            else
            {
                Uri uri = Uri.parse(url);
                File file = new File(uri.getPath());
                
                if(file.isFile() == true)
                {
                    map = Plist.load(file);
                }
            }
        }
        catch(Throwable e)
        {
        }
        
        return map;
    }
}
