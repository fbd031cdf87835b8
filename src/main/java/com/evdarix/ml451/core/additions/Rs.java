/*
 * Looks up a resource id from a dotted name such as "drawable.icon" in the current activity's
 * package.
 */
package com.evdarix.ml451.core.additions;

import com.evdarix.ml451.core.activity.ML451Activity;

/**
 * Used to get app resources like drawable, layout, layout-large ...
 */
public class Rs
{
    /**
     * Every part before the last is joined without separators as the type and the last is the
     * name, so "layout.main" gives type layout and name main; getIdentifier returns 0 when nothing
     * matches.
     */
    public static int get(String str)
    {
        String[] comps = Strings.split(str, ".");
        int      len = comps.length - 1;
        StringBuilder   resTypeBuilder = new StringBuilder();
        int      i;
        
        for(i = 0; i < len; i++)
        {
            resTypeBuilder.append(comps[i]);
        }
        
        return ML451Activity.getCurrent().getResources().getIdentifier(comps[len], resTypeBuilder.toString(), ML451Activity.getCurrent().getPackageName());
    }
}
