package com.evdarix.kioskcore.utils;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

public class Strings {

    // Return a string from an object
    public static String asString(Object value) {
        // null stays null instead of becoming the text "null".
        return value == null ? null : (value instanceof String ? (String)value : String.valueOf(value));
    }

    // Return an array from a string
    public static String[] split(String str, String sep) {
        StringTokenizer st = new StringTokenizer(str, sep);
        ArrayList<String> al = new ArrayList<String>();
        while (st.hasMoreTokens()) {
            al.add(st.nextToken());
        }
        return al.toArray(new String[al.size()]);
    }

    // Join an array of strings into a single string
    public static String join(String[] arr, String sep) {
        int n = arr.length;
        int i = 1;
        StringBuilder joiner = new StringBuilder();
        if (n != 0) {
            joiner.append(arr[0]);
        }
        while (i < n) {
            joiner.append(sep);
            joiner.append(arr[i]);
            i++;
        }
        return joiner.toString();
    }
    public static String join(List<String> arr, String sep) {
        int n = arr.size();
        int i = 1;
        StringBuilder joiner = new StringBuilder();
        if (n != 0) {
            joiner.append((String)arr.get(0));
        }
        while (i < n) {
            joiner.append(sep);
            joiner.append((String)arr.get(i));
            i++;
        }
        return joiner.toString();
    }

    public static void saveStringToFile(String path, String content) throws IOException {
        BufferedWriter bw = new BufferedWriter(new FileWriter(path));
        try {
            bw.write(content);
        } finally {
            bw.close();
        }
    }

    // Convert a string to a valid slug (folder name)
    public static String slugify(String str) {
        if ((str == null) || (str.length() == 0)) {
            return "";
        }
        String ret = null;
        str = normalize(str).replace(" ", "-").toLowerCase();
        try {
            ret = URLEncoder.encode(str, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
        }
        return ret;
    }

    private static String normalize(String input) {

        if (input == null || input.length() == 0) {
            return "";
        }

        // Decomposed form
        CharSequence normalized = Normalizer.normalize(input, Normalizer.Form.NFD);
        // Strip out any non-ASCII characters, including combining ones
        return normalized.toString().replaceAll("[^\\p{ASCII}]", "");
    }

    // ucfirst: Make a string's first character uppercase
    public static String ucfirst(String str) {
        // Requires at least one character.
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }

    // ucwords: Uppercase the first character of every word in a string
    public static String ucwords(String str) {
        String ret = "";
        // Runs of whitespace come out as single spaces.
        for (String word : str.split("\\s+")) {
            if (word.isEmpty()) continue;
            ret += Strings.ucfirst(word) + " ";
        }
        return ret.trim();
    }

    // Strip a string from the last occurrence of a specified substring
    public static String removeLastComponent(String str, String separator) {
        // The separator must occur in str: removeLastComponent("a/b/c", "/") gives "a/b".
        return str.substring(0, str.lastIndexOf(separator));
    }

    // Comment out list items and remove img and script elements
    public static String cleanHTML(String html) {
        // List items are turned into HTML comments, so their markup stays in the text but is not
        // rendered.
        html = html.replaceAll("<li\\b", "<!--").replaceAll("</li>", "</li-->");
        // DOTALL lets an element span several lines. The lazy match stops at the nearest closing
        // tag. Only tags with a space after the name and an explicit closing tag are matched.
        Pattern pattern = Pattern.compile("<img .+?</img>|<script .+?</script>", Pattern.DOTALL);
        html = pattern.matcher(html).replaceAll("");

        return html;
    }

}
