package com.evdarix.ml451.core.additions;

/**
 * The widget engine's name for the kiosk core's Lists: asList(...) gives a mutable list.
 */
public class Lists extends com.evdarix.kioskcore.utils.Lists
{
}
