/*
 * Returns the current thread's stack trace as text, one frame per line, with surrounding
 * whitespace trimmed.
 */
package com.evdarix.ml451.core.additions;

public class Stack
{
    public static String asString()
    {
        String str = "";
        
        for(StackTraceElement elt : Thread.currentThread().getStackTrace())
        {
            str += elt.toString() + "\n";
        }
        
        str = str.trim();
        
        return str;
    }
}
