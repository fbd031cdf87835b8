/*
 * Converts loosely typed values to float, int or long, treating null as zero and a trailing % as a
 * percentage.
 */
package com.evdarix.ml451.core.additions;

public class Numbers
{
    /**
     * A percent string scales refValue: "50%" with refValue 200 gives 50 * 200 * 0.01 = 100. Other
     * strings, and non-numeric objects through their toString, are parsed as floats, so unparsable
     * text throws NumberFormatException.
     */
    public static float asFloat(Object obj, float refValue)
    {
        float result = 0;
        
        if(obj == null)
        {
            
        }
        else if(obj instanceof String)
        {
            if(((String)obj).endsWith("%") == true)
            {
                result = Float.valueOf(((String)obj).substring(0, ((String)obj).length() - 1)).floatValue() * refValue * 0.01f;
            }
            else
            {
                result = Float.valueOf((String)obj).floatValue();
            }
        }
        else if(obj instanceof Number)
        {
            result = ((Number)obj).floatValue();
        }
        else
        {
            result = Float.valueOf(obj + "").floatValue();
        }
        
        return result;
    }
    
    /**
     * Same rules without a reference value, so "50%" gives 0.5.
     */
    public static float asFloat(Object obj)
    {
        float result = 0;
        
        if(obj == null)
        {
            
        }
        else if(obj instanceof String)
        {
            if(((String)obj).endsWith("%") == true)
            {
                result = Float.valueOf(((String)obj).substring(0, ((String)obj).length() - 1)).floatValue() * 0.01f;
            }
            else
            {
                result = Float.valueOf((String)obj).floatValue();
            }
        }
        else if(obj instanceof Number)
        {
            result = ((Number)obj).floatValue();
        }
        else
        {
            result = Float.valueOf(obj + "").floatValue();
        }
        
        return result;
    }

    
    
    /**
     * Numbers and plain strings pass through double and are truncated toward zero: 3.9 and "3.9"
     * give 3, -3.9 gives -3. Percent strings and null go through asFloat, so "250%" gives 2 and
     * null gives 0.
     */
    public static int asInt(Object obj)
    {
        if(obj instanceof Number)
        {
            return (int)((Number)obj).doubleValue();
        }
        else if(obj instanceof String && ((String)obj).endsWith("%") == false)
        {
            return (int)Double.parseDouble((String)obj);
        }
        return (int)asFloat(obj);
    }
    
    /**
     * Numbers use longValue directly; the other cases follow the same rules as asInt.
     */
    public static long asLong(Object obj)
    {
        if(obj instanceof Number)
        {
            return ((Number)obj).longValue();
        }
        else if(obj instanceof String && ((String)obj).endsWith("%") == false)
        {
            return (long)Double.parseDouble((String)obj);
        }
        return (long)asFloat(obj);
    }
}
