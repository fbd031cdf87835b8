/*
 * String helpers that read text from streams, files and URLs, write text to files, and reshape
 * text into slugs and capitalised words. Stream and file reading share convertStreamToString,
 * which decodes UTF-8, ends every line with a newline and closes the stream; read failures there
 * are logged and give null rather than an exception. slugify relies on normalize to strip accents
 * before it adds hyphens and URL-encodes.
 */
package com.evdarix.api.util.string;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.Normalizer;

public class StringUtil {

    private static final String TAG = "MLKC";

    /**
     * Returns null for a null stream or for any read error; otherwise every line, including the
     * last, ends with "\n", so an input of "a", newline, "b" gives "a\nb\n".
     */
    public static String convertStreamToString(InputStream is) {
        String convertStreamToString = null;
        if(is != null) {
            try {
                StringBuilder sb = new StringBuilder();
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                } finally {
                    // Closing in finally releases the stream even when reading fails, so the
                    // caller's stream is always consumed.
                    is.close();
                }
                convertStreamToString = sb.toString();
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }

        return convertStreamToString;
    }

    /**
     * FileWriter overwrites the file using the platform default charset; the writer is closed even
     * if the write fails.
     */
    public static void saveStringToFile(String fileName, String string) throws IOException {
        BufferedWriter writer = null;
        writer = new BufferedWriter(new FileWriter(fileName));
        try {
            writer.write(string);
        } finally {
            writer.close();
        }
    }

    /**
     * A missing file throws from the FileInputStream constructor, but read errors are caught
     * inside convertStreamToString and return null; that method also closes the stream.
     */
    public static String getStringFromFile(String path) throws IOException {
        FileInputStream os = null;
        os = new FileInputStream(path);
        return StringUtil.convertStreamToString(os);
    }

    /**
     * Example: "Crème Brûlée" normalizes to "Creme Brulee", becomes "creme-brulee", and
     * URL-encoding leaves it unchanged; null or empty input returns an empty string.
     */
    public static String slugify(String raw) {
        String str = "";

        if (!(raw == null || raw.length() == 0)) {
            str = normalize(raw);

            // replace spaces with hyphens
            str = str.replace(" ", "-").toLowerCase();

            try {
                // Escapes any remaining punctuation, so "a&b" becomes "a%26b".
                str = URLEncoder.encode(str, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                str = null;
            }
        }

        return str;
    }

    private static String normalize(String raw) {
        String str = "";

        if (!(raw == null || raw.length() == 0)) {
            // NFD splits an accented letter into its base letter plus a combining mark; dropping
            // everything non-ASCII then removes the marks, along with any other non-ASCII
            // character.
            str = Normalizer.normalize(raw, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
        }

        return str;
    }

    /**
     * Needs at least one character: an empty string makes substring(0, 1) throw.
     */
    public static String ucfirst(String str) {
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }

    /**
     * Splits on runs of whitespace and joins with single spaces, so "hello   world" gives "Hello
     * World". Leading whitespace yields an empty first token, which is skipped.
     */
    public static String ucwords(String str) {
        String ret = "";

        String[] mots = str.split("\\s+");

        for (String mot : mots) {
            if (mot.isEmpty()) continue;
            ret += ucfirst(mot) + " ";
        }

        return ret.trim();
    }

    /**
     * Uses the platform default charset and joins lines with no separator, so line breaks are
     * lost; a malformed URL or any I/O error returns null.
     */
    public static String getStringFromURL(String url_str) {
        String ret = null;
        try {
            ret = "";
            BufferedReader in = new BufferedReader(new InputStreamReader(new URL(url_str).openStream()));
            try {
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    ret += inputLine;
                }
            } finally {
                in.close();
            }
        } catch (MalformedURLException e) {
            ret = null;
        } catch (IOException e) {
            ret = null;
        }
        return ret;
    }

}
