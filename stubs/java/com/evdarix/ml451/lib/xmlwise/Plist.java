/*
 * Stand-in for the xmlwise property-list reader (xmlwise.Plist), which no registry here serves.
 * It hands the parsing on to dd-plist (com.googlecode.plist) and turns its objects into plain Java
 * maps, lists, strings, numbers, booleans and dates, as xmlwise hands them out.
 */
package com.evdarix.ml451.lib.xmlwise;

import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Plist
{
    @SuppressWarnings("unchecked")
    public static Map<String, Object> load(File file) throws Exception
    {
        // Unlike xmlwise, which reads only XML property lists, this stub parses any format
        // dd-plist reads, binary included. A parse failure surfaces as dd-plist's exception, not
        // xmlwise's.
        return (Map<String, Object>) toJava(PropertyListParser.parse(file));
    }

    private static Object toJava(NSObject object)
    {
        if (object instanceof NSDictionary)
        {
            Map<String, Object> map = new HashMap<String, Object>();
            for (Map.Entry<String, NSObject> entry : ((NSDictionary) object).entrySet())
            {
                map.put(entry.getKey(), toJava(entry.getValue()));
            }
            return map;
        }
        if (object instanceof NSArray)
        {
            List<Object> list = new ArrayList<Object>();
            for (NSObject item : ((NSArray) object).getArray())
            {
                list.add(toJava(item));
            }
            return list;
        }
        if (object instanceof NSNumber)
        {
            NSNumber number = (NSNumber) object;
            switch (number.type())
            {
                case NSNumber.BOOLEAN:
                    return number.boolValue();
                case NSNumber.INTEGER:
                    return number.longValue() == number.intValue() ? (Object) number.intValue() : (Object) number.longValue();
                default:
                    return number.doubleValue();
            }
        }
        if (object instanceof NSString)
        {
            return ((NSString) object).getContent();
        }
        if (object instanceof NSDate)
        {
            return ((NSDate) object).getDate();
        }
        if (object instanceof NSData)
        {
            return ((NSData) object).bytes();
        }
        return object == null ? null : object.toJavaObject();
    }
}
