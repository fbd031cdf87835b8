package com.evdarix.kioskcore.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Lists
{
    /**
     * A new mutable list of the given items, nulls included. The list is raw so that callers can
     * cast it to the element type they hold.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static List asList(Object... items)
    {
        return new ArrayList(Arrays.asList(items));
    }
}
