/*
 * Static text helpers for tokenizing and joining, reading text from streams, files and URLs,
 * writing a string to a file, building URL-safe slugs, capitalizing words and stripping selected
 * HTML. The read helpers log or print a failure and return null instead of throwing.
 */
package com.evdarix.ml451.core.additions;

import android.util.Log;

import org.apache.commons.io.IOUtils;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

public class Strings {

	public static String asString(Object object) {
		return object == null ? null : (
			object instanceof String ? (String) object : String.valueOf(object)
		);
	}

	/**
	 * Each character of separator is a delimiter and empty tokens are dropped, so split("a,,b;c",
	 * ",;") gives ["a","b","c"].
	 */
	public static String[] split(String string, String separator) {
		StringTokenizer st = new StringTokenizer(string, separator);
		ArrayList<String> result = new ArrayList<String>();

		while( st.hasMoreTokens() ) {
			result.add(st.nextToken());
		}

		return result.toArray(new String[result.size()]);
	}

	/**
	 * The separator goes only between items, so {"a","b","c"} with "-" gives "a-b-c", and an empty
	 * array gives "".
	 */
	public static String join(String[] components, String separator) {
		int len = components.length;
		StringBuilder str = new StringBuilder();

		if( len != 0 ) {
			str.append(components[0]);
		}

		for(int i=1; i<len; i++) {
			str.append(separator);
			str.append(components[i]);
		}

		return str.toString();
	}

	public static String join(List<String> components, String separator) {
		int len = components.size();
		StringBuilder str = new StringBuilder();

		if( len != 0 ) {
			str.append(components.get(0));
		}

		for(int i=1; i<len; i++) {
			str.append(separator);
			str.append(components.get(i));
		}

		return str.toString();
	}

	/**
	 * Returns null for a null stream or a failed read, and leaves the stream open for the caller
	 * to close.
	 */
	public static String convertStreamToString(java.io.InputStream inputStream) {
		String string = null;

		try {
			string = inputStream == null ? null : IOUtils.toString(inputStream);
		} catch( IOException ioe ) {
			Log.w("451", ioe.getMessage());
		}

		return string;
	}

	public static void saveStringToFile(String filepath, String content) throws IOException {
		BufferedWriter bw = new BufferedWriter(new FileWriter(filepath));
		try {
			bw.write(content);
		} finally {
			bw.close();
		}
	}

	public static String getStringFromFile(String filepath) throws IOException {
		String string = null;

		try {
			// A missing file is logged and yields null rather than an exception, and the stream is
			// closed quietly whatever the read outcome.
			FileInputStream fis = new FileInputStream(filepath);
			try {
				string = convertStreamToString(fis);
			} finally {
				IOUtils.closeQuietly(fis);
			}
		} catch( FileNotFoundException fnfe ) {
			Log.w("451", "File "+filepath+" doesn't exist.");
		}

		return string;
	}

	/**
	 * Example: "Café Noir" becomes "Cafe Noir", then "cafe-noir"; other special characters are
	 * percent-encoded, so "a&b" gives "a%26b".
	 */
	public static String slugify(String original) {
		if( original == null || original.length() == 0 ) return "";

		String slug = normalize(original).replace(" ", "-").toLowerCase();
		String encoded = null;

		try {
			encoded = URLEncoder.encode(slug, "UTF-8");
		} catch (UnsupportedEncodingException uee) {

		}

		return encoded;
	}

	private static String normalize(String original) {
		if( original == null || original.length() == 0 ) return "";

		// NFD splits "é" into "e" plus a combining mark, and the regex then deletes every
		// non-ASCII code point, so letters with no ASCII base vanish.
		return Normalizer.normalize(original, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
	}

	/**
	 * The word must be non-empty; ucwords only passes words of length one or more.
	 */
	public static String ucfirst(String word) {
		return word.substring(0, 1).toUpperCase() + word.substring(1);
	}

	public static String ucwords(String str) {
		String result = "";

		// Splitting on whitespace runs and skipping empty pieces collapses spacing, so "  hello
		// world" gives "Hello World".
		for( String word : str.split("\\s+") ) {
			if( word.length() == 0 ) continue;
			result += ucfirst(word) + " ";
		}

		return result.trim();
	}

	public static String removeLastComponent(String input, String key) {
		// key must occur in input; everything from its last occurrence on is dropped, so ("a/b/c",
		// "/") gives "a/b".
		return input.substring(0, input.lastIndexOf(key));
	}

	public static String cleanHTML(String input) {
		// List items are hidden rather than deleted by turning their tags into HTML comment
		// delimiters. DOTALL lets an img or script block span lines, and the lazy .+? stops at the
		// first closing tag.
		String result = input.replaceAll("<li\\b", "<!--").replaceAll("</li>", "</li-->");

		return Pattern.compile("<img .+?</img>|<script .+?</script>", Pattern.DOTALL).matcher(result).replaceAll("");
	}

	public static String getStringFromURL(String url) {
		InputStream is = Files.getStreamFromURL(url);
		String string = null;

		// A null stream yields null; a failed read or a failed close also yields null after
		// printing the stack trace.
		if( is == null ) return string;

		try {
			string = IOUtils.toString(is);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			IOUtils.closeQuietly(is);
			return null;
		}

		try {
			is.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
			string = null;
		}

		return string;
	}
}
