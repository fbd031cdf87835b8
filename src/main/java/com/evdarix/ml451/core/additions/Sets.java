/*
 * Collects the given objects into a new HashSet sized for them; objects equal to each other are
 * kept once.
 */
package com.evdarix.ml451.core.additions;

import java.util.HashSet;
import java.util.Set;

public class Sets
{
    public static Set<? extends Object> asSet(Object... objects)
    {
        int len = objects.length;
        Set<Object> set = new HashSet<Object>(len);
        
        for(Object o : objects)
        {
            set.add(o);
        }
        
        return set;
    }
}
