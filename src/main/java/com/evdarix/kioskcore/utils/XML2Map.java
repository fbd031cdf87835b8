/*
 * Parses XML with SAX into nested maps. Each element becomes a map of its attribute strings,
 * stored in its parent's map under its tag name, with its trimmed text under the key text. A stack
 * of maps follows the open elements, and a parallel stack of text buffers keeps each parent's text
 * apart from its children's. The result is the bottom map, which holds the document element, and
 * any parse failure yields null.
 */
package com.evdarix.kioskcore.utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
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
	// -- CONSTANTS --

	private final static String sTextNodeKey = "text";

	// -- ATTRIBUTES --

	private XMLReaderHandler mHandler;
	private List<Map<String, Object>> mDictionaryStack;
	private StringBuilder mTextInProgress;
	private List<StringBuilder> mTextStack;

	// -- PUBLIC METHODS --

	public static Map<String, Object> getDictionaryForXMLStream(InputStream is)
	{
		XML2Map reader = new XML2Map();

		return reader.getObjectWithStream(is);
	}

	public static Map<String, Object> getDictionaryForXMLString(String str)
	{
		InputStream is = new ByteArrayInputStream(str.getBytes());

		return getDictionaryForXMLStream(is);
	}

	public XML2Map()
	{
		super();
	}

	public Map<String, Object> getObjectWithStream(InputStream is)
	{
		// State is reset on each call, so one instance can parse several streams in turn.
		mDictionaryStack = new ArrayList<>();
		mTextInProgress = new StringBuilder();
		mTextStack = new ArrayList<>();
		mDictionaryStack.add(new HashMap<String, Object>());

		try
		{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();

			mHandler = new XMLReaderHandler();
			xr.setContentHandler(mHandler);
			xr.setEntityResolver(mHandler);
			xr.parse(new InputSource(is));

			return mDictionaryStack.get(0);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return null;
	}

	// -- PRIVATE INNER CLASS --

	private class XMLReaderHandler extends DefaultHandler
	{
		@Override
		public InputSource resolveEntity(String publicId, String systemId)
		{
			// External entities are never fetched
			return new InputSource(new StringReader(""));
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
		{
			final Map<String, Object> parentDict = mDictionaryStack.get(mDictionaryStack.size() - 1);

			/* Attributes */

			int len = attributes.getLength();
			Map<String, Object> childDict = new HashMap<>(len);

			for (int i = 0; i < len; i++)
			{
				String key = attributes.getQName(i);
				String value = attributes.getValue(i);

				childDict.put(key, value);
			}

			/* Children */

			Object existingValue = parentDict.get(qName);

			// A repeated tag turns the single map into a list: for <a><b/><b/></a> the first b
			// stores a map, the second replaces it with [map, map], and a third would be appended.
			if (existingValue != null)
			{
				List<Map<String, Object>> array;

				if (existingValue instanceof List)
				{
					array = (List<Map<String, Object>>) existingValue;
				}
				else
				{
					array = new ArrayList<>(2);
					array.add((Map<String, Object>) existingValue);
					parentDict.put(qName, array);
				}

				array.add(childDict);
			}
			else
			{
				parentDict.put(qName, childDict);
			}

			mDictionaryStack.add(childDict);
			// The parent's text buffer is set aside here. For <a>x<b/>y</a>, both x and y land in
			// a's buffer, so a gets text xy while b's text stays separate.
			mTextStack.add(mTextInProgress);
			mTextInProgress = new StringBuilder();
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException
		{
			Map<String, Object> dictInProgress = mDictionaryStack.get(mDictionaryStack.size() - 1);

			// Text buffered for this element goes to the element closing now.
			// Whitespace-only text is stored as "" after trimming.
			if (mTextInProgress.length() > 0)
			{
				dictInProgress.put(sTextNodeKey, mTextInProgress.toString().trim());
				mTextInProgress = new StringBuilder();
			}

			mDictionaryStack.remove(mDictionaryStack.size() - 1);
			// Restoring the parent's buffer lets text after this closing tag continue the parent's
			// text.
			mTextInProgress = mTextStack.remove(mTextStack.size() - 1);
		}

		@Override
		public void characters(char ch[], int start, int length) throws SAXException
		{
			// SAX may deliver one text run over several calls, so this method only appends and
			// endElement stores the total.
			for (int i = start; i < start + length; i++)
				mTextInProgress.append(ch[i]);
		}
	}
}
