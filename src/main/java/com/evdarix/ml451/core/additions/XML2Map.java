/*
 * Parses XML with SAX into nested maps. Each element becomes a map of its attributes, stored in
 * its parent map under the element's qualified name, and sibling elements that repeat a name are
 * collected into a list. An element's text is stored trimmed under the key "text". A stack of open
 * element maps and a stack of saved text buffers follow the SAX start and end events; the map at
 * the bottom of the stack is the root map that is returned.
 */
package com.evdarix.ml451.core.additions;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class XML2Map
{
    private static final String sTextNodeKey = "text";
    /**
     * Index 0 is the root map that receives the document element; the last entry is the element
     * currently open.
     */
    private List<Map<String, Object>> mDictionaryStack;
    private StringBuilder mTextInProgress;
    /**
     * Keeps each parent's partial text while a child is open, so text before and after the child
     * both end up on the parent.
     */
    private List<StringBuilder> mTextStack;
    private XMLReaderHandler mHandler;

    private class XMLReaderHandler extends DefaultHandler
    {
        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
        {
            Map<String, Object> parentDict = mDictionaryStack.get(mDictionaryStack.size() - 1);
            int len = attributes.getLength();
            // Attribute values are keyed by qualified name and stored as strings.
            Map<String, Object> childDict = new HashMap<String, Object>(len);
            for (int i = 0; i < len; i++)
            {
            	childDict.put(attributes.getQName(i), attributes.getValue(i));
            }
            // Repeated elements with the same name are collected into a list
            Object existingValue = parentDict.get(qName);
            if (existingValue != null)
            {
            	List<Map<String, Object>> array;
                // The second occurrence turns the single map into a two-element list, and later
                // occurrences append to it. For example, <a><b/><b/></a> gives a the entry b
                // mapped to a list of two maps.
                if (existingValue instanceof List<?>)
                {
                	array = (List<Map<String, Object>>)existingValue;
                }
                else
                {
                	array = new ArrayList<Map<String, Object>>(2);
                	array.add((Map<String, Object>)existingValue);
                	parentDict.put(qName, array);
                }
                array.add(childDict);
            }
            else
            {
            	parentDict.put(qName, childDict);
            }
            // Opening a child makes its map current and sets aside the parent's text buffer, so
            // the child collects its text separately.
            mDictionaryStack.add(childDict);
            mTextStack.add(mTextInProgress);
            mTextInProgress = new StringBuilder();
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException
        {
        	Map<String, Object> dictInProgress = mDictionaryStack.get(mDictionaryStack.size() - 1);
            // Text buffered for this element goes to the element now closing. Whitespace-only
            // text is stored as an empty string.
            if (mTextInProgress.length() > 0)
            {
            	dictInProgress.put(sTextNodeKey, mTextInProgress.toString().trim());
            	mTextInProgress = new StringBuilder();
            }
            mDictionaryStack.remove(mDictionaryStack.size() - 1);
            // Restoring the parent's buffer lets text after this child append to the text the
            // parent had before it.
            mTextInProgress = mTextStack.remove(mTextStack.size() - 1);
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException
        {
            // SAX may deliver one text run across several calls, so each call appends to the
            // buffer.
            for (int i = start; i < start + length; i++)
            {
            	mTextInProgress.append(ch[i]);
            }
        }
    }

    public static Map<String, Object> getDictionaryForXMLStream(InputStream input)
    {
        XML2Map reader = new XML2Map();
        Map<String, Object> result = reader.getObjectWithStream(input);
        return result;
    }

    public static Map<String, Object> getDictionaryForXMLString(String xml)
    {
        // The string is encoded with the platform default charset before parsing.
        return getDictionaryForXMLStream(new ByteArrayInputStream(xml.getBytes()));
    }

    public Map<String, Object> getObjectWithStream(InputStream input)
    {
        // Resetting all state here lets one instance parse more than once.
        mDictionaryStack = new ArrayList<Map<String, Object>>();
        mTextInProgress = new StringBuilder();
        mTextStack = new ArrayList<StringBuilder>();
        mDictionaryStack.add(new HashMap<String, Object>());
        try
        {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            XMLReader xmlReader = parser.getXMLReader();
            try
            {
                xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch (Exception ignored)
            {
                // Parser does not support these features
            }
            mHandler = new XMLReaderHandler();
            xmlReader.setContentHandler(mHandler);
            Log.e("451", "INPUT STREAM " + input);
            xmlReader.parse(new InputSource(input));
            // The root map holds one entry, keyed by the document element's name.
            return mDictionaryStack.get(0);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Any parser setup or parse failure ends here and produces null.
        return null;
    }
}
