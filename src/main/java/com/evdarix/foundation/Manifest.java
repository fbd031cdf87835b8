/*
 * Parses manifest.xml from a directory into Product objects, kept both in document order and by
 * href. The constructor runs a namespace-aware SAX parse, with external entities turned off where
 * the parser allows it, and feeds the events to ManifestHandler. The handler builds a Product for
 * every product element it meets. Parse errors are only logged, so a missing or broken manifest
 * leaves a Manifest with fewer or no products instead of throwing.
 */
package com.evdarix.foundation;

import android.net.Uri;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Represents a manifest
 */
public class Manifest {
    private final static String TAG = "MLFoundation";

    private Hashtable<String, Product> mProductsByHref;
    private ArrayList<Product> mProducts;
    private Uri mPath;
    private ManifestHandler mHandler;
    /**
     * Equals this; the inner handler passes it to each Product as its owning manifest.
     */
    private Manifest mManifest;
    private Foundation.FoundationContext mFoundationContext;

    public Manifest(Foundation.FoundationContext foundationContextP, Uri path) {
        mPath = path;
        mHandler = new ManifestHandler();
        mProducts = new ArrayList<Product>();
        mProductsByHref = new Hashtable<String, Product>();
        mManifest = this;
        mFoundationContext = foundationContextP;

        MLLog.i(TAG, "new Manifest() from " + path.getPath() + "/manifest.xml");
        FileInputStream stream = null;

        try {
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            // The handler reads local names, which a parser reports only with namespaces on.
            parserFactory.setNamespaceAware(true);
            SAXParser parser = parserFactory.newSAXParser();
            XMLReader xmlReader = parser.getXMLReader();
            try {
                // With external entities off, the parser does not fetch files or URLs named in a
                // DOCTYPE.
                xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception e) {
                // the parser does not support disabling external entities
            }
            xmlReader.setContentHandler(mHandler);
            stream = new FileInputStream(path.getPath() + "/manifest.xml");
            InputSource source = new InputSource(stream);
            // Products are added during this call; those parsed before an error are kept.
            xmlReader.parse(source);
        } catch (Exception e) {
            MLLog.e(TAG, "Manifest() -> " + e.toString());
            for (StackTraceElement s : e.getStackTrace()) {
                MLLog.e(TAG, "    " + s.toString());
            }
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                    // nothing more can be done if closing fails
                }
            }
        }
    }

    /**
     * Obtain product by href
     */
    public Product getProduct(String href) {
        // Returns null for an unknown href. If two products share an href, this returns the later
        // one, while getProducts still lists both.
        Product ret = null;
        ret = mProductsByHref.get(href);
        return ret;
    }

    /**
     * Obtain all products
     */
    public Product[] getProducts() {
        // Returns a new array, so callers cannot change the internal list.
        Product[] products = mProducts.toArray(new Product[mProducts.size()]);
        return products;
    }

    public Uri getPath() {
        return mPath;
    }

    /**
     * To parse XML
     */
    private class ManifestHandler extends DefaultHandler {
        /**
         * Counts how many elements of each local name are currently open; a name is removed when
         * its count falls back to zero.
         */
        private Hashtable<String, Integer> mIn;

        public ManifestHandler() {
            mIn = new Hashtable<String, Integer>();
        }

        public void startElement(String uri, String name, String qName,
                Attributes atts) {
            mIn.put(name, inElement(name) + 1);

            if (name.equals("product")) {
                MLLog.d(TAG, "Manifest() -> product " + atts.getValue("", "href"));
                // Attributes are read with an empty namespace. encrypted counts as true unless it
                // is missing, "0", empty or "false", so both "1" and "yes" mean encrypted.
                Product product = new Product(mManifest, atts.getValue("", "href"), atts.getValue("", "readername"), atts.getValue("", "readerversion"), atts.getValue("", "type"), ((atts.getValue("", "encrypted") != null) && !atts.getValue("", "encrypted").equals("0") && !atts.getValue("", "encrypted").equals("") && !atts.getValue("", "encrypted").equals("false")), atts.getValue("", "key"), mFoundationContext, atts.getValue("", "title"), atts.getValue("", "subtitle"));
                mProducts.add(product);
                mProductsByHref.put(product.getHref(), product);
            }
        }

        /**
         * Two nested open <product> elements give a count of 2; the first close drops it to 1 and
         * the second removes the name.
         */
        public void endElement(String namespaceURI, String localName, String qName) {
            if (mIn.containsKey(localName)) {
                if (mIn.get(localName) <= 1) {
                    mIn.remove(localName);
                } else {
                    mIn.put(localName, mIn.get(localName) - 1);
                }
            }
        }

        /**
         * Gives 0 for a name that is not currently open.
         */
        private int inElement(String name) {
            return mIn.containsKey(name) ? mIn.get(name) : 0;
        }
    }
}
