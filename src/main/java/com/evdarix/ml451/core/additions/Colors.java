/*
 * Converts color descriptions into packed ARGB ints for Android drawing. asColor accepts strings
 * in four forms: "random", rgb()/rgba() functional notation, "#" hex, and names looked up in a
 * lazily built table. It keeps each result except random in a static map keyed by the input
 * string. Anything it cannot recognize, and any non-String input, yields opaque black. Parse
 * errors in the functional and hex forms propagate as exceptions and leave the cache unchanged.
 */
package com.evdarix.ml451.core.additions;

import android.graphics.Color;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class Colors {
    /**
     * Name-to-color table, null until getColorTable first fills it; after that the same map is
     * returned on every call.
     */
    private static Map<String, Integer> sColorTable;
    /**
     * Memo of earlier results keyed by the untrimmed input object, so " red" and "red" are stored
     * as separate entries. Entries are never removed, and unrecognized strings are stored too,
     * mapped to black.
     */
    private static final Map<Object, Integer> sCache = new HashMap<Object, Integer>();

    /**
     * Returns the ARGB int for a color string, checking the cache first and otherwise trying the
     * forms in a fixed order: "random", functional notation ending in ")", "#" hex, then a table
     * name. Non-String values, null included, skip all of this and return black without touching
     * the cache.
     */
    public static int asColor(Object value) {
        // Default result for non-String input and for strings no branch recognizes.
        int color = Color.BLACK;

        if (value instanceof String) {

            // The lookup uses the raw value, before trimming, matching how results are stored
            // below.
            Integer cacheValue = sCache.get(value);

            if (cacheValue != null) {
                color = cacheValue.intValue();

            } else {
                // Trimming lets " #fff " parse, but the cache key stays the untrimmed original.
                final String string = ((String) value).trim();

                if (string.equals("random")) {
                    final Random random = new Random();

                    // Each channel is 64 + nextInt(128), so it falls between 64 and 191 and never
                    // reaches 0 or 255; alpha is fully opaque.
                    color = Color.argb(255, 64 + random.nextInt(128), 64 + random.nextInt(128), 64 + random.nextInt(128));

                    // Random colors are never cached
                    return color;

                } else if (string.endsWith(")")) {

                    // A string ending in ")" that starts with neither "rgba(" nor "rgb(", such as
                    // "hsl(0,0,0)", falls out of this branch and is cached as black further down.
                    if (string.startsWith("rgba(")) {
                        // substring(5, length - 1) strips the "rgba(" prefix and the closing ")",
                        // leaving for example "255, 0, 0, 0.5".
                        final String[] components = Strings.split(string.substring(5, string.length() - 1), ",");

                        // Red, green and blue must be integers and alpha a number. Fewer than four
                        // components, or a non-numeric part, throws, and nothing is cached for
                        // that input.
                        final int red = Integer.valueOf(components[0].trim());
                        final int green = Integer.valueOf(components[1].trim());
                        final int blue = Integer.valueOf(components[2].trim());
                        final float alpha = Float.valueOf(components[3].trim());

                        // Alpha is a fraction scaled to 0..255: 0.5 gives round(127.5) = 128, so
                        // "rgba(255, 0, 0, 0.5)" becomes red at alpha 128.
                        color = Color.argb(Math.round(255 * alpha), red, green, blue);

                        sCache.put(value, color);
                        return color;

                    } else if (string.startsWith("rgb(")) {
                        // This works like the rgba branch, but substring(4, ...) drops the shorter
                        // "rgb(" prefix and only three integer components are read. The result is
                        // fully opaque.
                        final String[] components = Strings.split(string.substring(4, string.length() - 1), ",");

                        final int red = Integer.valueOf(components[0].trim());
                        final int green = Integer.valueOf(components[1].trim());
                        final int blue = Integer.valueOf(components[2].trim());

                        color = Color.rgb(red, green, blue);

                        sCache.put(value, color);
                        return color;
                    }

                } else if (string.startsWith("#")) {
                    // A four-character string is the short "#rgb" form, and each digit is doubled,
                    // so "#f80" becomes "#ff8800". Any other length goes to parseColor unchanged.
                    final String value2 = (string.length() == 4) ? "#" + string.substring(1, 2) + string.substring(1, 2)
                            + string.substring(2, 3)
                            + string.substring(2, 3)
                            + string.substring(3, 4)
                            + string.substring(3, 4) : string;

                    // Color.parseColor throws IllegalArgumentException for input it cannot read,
                    // and in that case nothing is cached.
                    color = Color.parseColor(value2);
                    sCache.put(value, color);
                    return color;

                } else {
                    // Names must match exactly after trimming, so case counts: "Red" misses and
                    // ends up black, and the mixed-case extra names must be given in that exact
                    // case.
                    final Integer result = getColorTable().get(string);

                    if (result != null) {
                        final int color2 = result.intValue();

                        sCache.put(value, color2);
                        return color2;
                    }
                }

                // Reached when a named lookup misses or a ")" string has no rgb/rgba prefix.
                // Caching black here means later calls with the same string skip the parsing
                // attempts. color still holds its initial black, so black is what is returned.
                sCache.put(value, Color.BLACK);
            }
        }

        // Cache hits, non-String input and unrecognized strings end here; every freshly parsed
        // form has already returned.
        return color;
    }

    /**
     * Builds the name table on first use and returns the same map afterwards. Arguments alternate
     * name and color, and the raw Map cast is what needs the unchecked suppression. Besides the
     * CSS color keywords, six extra mixed-case names carry their hex values in trailing comments.
     * "clear" and "transparent" both map to Color.TRANSPARENT, the only entries with zero alpha.
     * Spellings such as "gray" and "grey" are separate keys with equal values.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Integer> getColorTable() {
        return (sColorTable != null) ? sColorTable :
                (sColorTable = (Map) Maps.asMap(
                        "aliceblue", Color.rgb(240, 248, 255),
                        "antiquewhite", Color.rgb(250, 235, 215),
                        "aqua", Color.rgb(0, 255, 255),
                        "aquamarine", Color.rgb(127, 255, 212),
                        "azure", Color.rgb(240, 255, 255),
                        "beige", Color.rgb(245, 245, 220),
                        "bisque", Color.rgb(255, 228, 196),
                        "black", Color.rgb(0, 0, 0),
                        "blanchedalmond", Color.rgb(255, 235, 205),
                        "blue", Color.rgb(0, 0, 255),
                        "blueviolet", Color.rgb(138, 43, 226),
                        "brown", Color.rgb(165, 42, 42),
                        "burlywood", Color.rgb(222, 184, 135),
                        "cadetblue", Color.rgb(95, 158, 160),
                        "chartreuse", Color.rgb(127, 255, 0),
                        "chocolate", Color.rgb(210, 105, 30),
                        "coral", Color.rgb(255, 127, 80),
                        "cornflowerblue", Color.rgb(100, 149, 237),
                        "cornsilk", Color.rgb(255, 248, 220),
                        "crimson", Color.rgb(220, 20, 60),
                        "cyan", Color.rgb(0, 255, 255),
                        "darkblue", Color.rgb(0, 0, 139),
                        "darkcyan", Color.rgb(0, 139, 139),
                        "darkgoldenrod", Color.rgb(184, 134, 11),
                        "darkgray", Color.rgb(169, 169, 169),
                        "darkgreen", Color.rgb(0, 100, 0),
                        "darkgrey", Color.rgb(169, 169, 169),
                        "darkkhaki", Color.rgb(189, 183, 107),
                        "darkmagenta", Color.rgb(139, 0, 139),
                        "darkolivegreen", Color.rgb(85, 107, 47),
                        "darkorange", Color.rgb(255, 140, 0),
                        "darkorchid", Color.rgb(153, 50, 204),
                        "darkred", Color.rgb(139, 0, 0),
                        "darksalmon", Color.rgb(233, 150, 122),
                        "darkseagreen", Color.rgb(143, 188, 143),
                        "darkslateblue", Color.rgb(72, 61, 139),
                        "darkslategray", Color.rgb(47, 79, 79),
                        "darkslategrey", Color.rgb(47, 79, 79),
                        "darkturquoise", Color.rgb(0, 206, 209),
                        "darkviolet", Color.rgb(148, 0, 211),
                        "deeppink", Color.rgb(255, 20, 147),
                        "deepskyblue", Color.rgb(0, 191, 255),
                        "dimgray", Color.rgb(105, 105, 105),
                        "dimgrey", Color.rgb(105, 105, 105),
                        "dodgerblue", Color.rgb(30, 144, 255),
                        "firebrick", Color.rgb(178, 34, 34),
                        "floralwhite", Color.rgb(255, 250, 240),
                        "forestgreen", Color.rgb(34, 139, 34),
                        "fuchsia", Color.rgb(255, 0, 255),
                        "gainsboro", Color.rgb(220, 220, 220),
                        "ghostwhite", Color.rgb(248, 248, 255),
                        "gold", Color.rgb(255, 215, 0),
                        "goldenrod", Color.rgb(218, 165, 32),
                        "gray", Color.rgb(128, 128, 128),
                        "green", Color.rgb(0, 128, 0),
                        "greenyellow", Color.rgb(173, 255, 47),
                        "grey", Color.rgb(128, 128, 128),
                        "honeydew", Color.rgb(240, 255, 240),
                        "hotpink", Color.rgb(255, 105, 180),
                        "indianred", Color.rgb(205, 92, 92),
                        "indigo", Color.rgb(75, 0, 130),
                        "ivory", Color.rgb(255, 255, 240),
                        "khaki", Color.rgb(240, 230, 140),
                        "lavender", Color.rgb(230, 230, 250),
                        "lavenderblush", Color.rgb(255, 240, 245),
                        "lawngreen", Color.rgb(124, 252, 0),
                        "lemonchiffon", Color.rgb(255, 250, 205),
                        "lightblue", Color.rgb(173, 216, 230),
                        "lightcoral", Color.rgb(240, 128, 128),
                        "lightcyan", Color.rgb(224, 255, 255),
                        "lightgoldenrodyellow", Color.rgb(250, 250, 210),
                        "lightgray", Color.rgb(211, 211, 211),
                        "lightgreen", Color.rgb(144, 238, 144),
                        "lightgrey", Color.rgb(211, 211, 211),
                        "lightpink", Color.rgb(255, 182, 193),
                        "lightsalmon", Color.rgb(255, 160, 122),
                        "lightseagreen", Color.rgb(32, 178, 170),
                        "lightskyblue", Color.rgb(135, 206, 250),
                        "lightslategray", Color.rgb(119, 136, 153),
                        "lightslategrey", Color.rgb(119, 136, 153),
                        "lightsteelblue", Color.rgb(176, 196, 222),
                        "lightyellow", Color.rgb(255, 255, 224),
                        "lime", Color.rgb(0, 255, 0),
                        "limegreen", Color.rgb(50, 205, 50),
                        "linen", Color.rgb(250, 240, 230),
                        "magenta", Color.rgb(255, 0, 255),
                        "maroon", Color.rgb(128, 0, 0),
                        "mediumaquamarine", Color.rgb(102, 205, 170),
                        "mediumblue", Color.rgb(0, 0, 205),
                        "mediumorchid", Color.rgb(186, 85, 211),
                        "mediumpurple", Color.rgb(147, 112, 219),
                        "mediumseagreen", Color.rgb(60, 179, 113),
                        "mediumslateblue", Color.rgb(123, 104, 238),
                        "mediumspringgreen", Color.rgb(0, 250, 154),
                        "mediumturquoise", Color.rgb(72, 209, 204),
                        "mediumvioletred", Color.rgb(199, 21, 133),
                        "midnightblue", Color.rgb(25, 25, 112),
                        "mintcream", Color.rgb(245, 255, 250),
                        "mistyrose", Color.rgb(255, 228, 225),
                        "moccasin", Color.rgb(255, 228, 181),
                        "navajowhite", Color.rgb(255, 222, 173),
                        "navy", Color.rgb(0, 0, 128),
                        "oldlace", Color.rgb(253, 245, 230),
                        "olive", Color.rgb(128, 128, 0),
                        "olivedrab", Color.rgb(107, 142, 35),
                        "orange", Color.rgb(255, 165, 0),
                        "orangered", Color.rgb(255, 69, 0),
                        "orchid", Color.rgb(218, 112, 214),
                        "palegoldenrod", Color.rgb(238, 232, 170),
                        "palegreen", Color.rgb(152, 251, 152),
                        "paleturquoise", Color.rgb(175, 238, 238),
                        "palevioletred", Color.rgb(219, 112, 147),
                        "papayawhip", Color.rgb(255, 239, 213),
                        "peachpuff", Color.rgb(255, 218, 185),
                        "peru", Color.rgb(205, 133, 63),
                        "pink", Color.rgb(255, 192, 203),
                        "plum", Color.rgb(221, 160, 221),
                        "powderblue", Color.rgb(176, 224, 230),
                        "purple", Color.rgb(128, 0, 128),
                        "red", Color.rgb(255, 0, 0),
                        "rosybrown", Color.rgb(188, 143, 143),
                        "royalblue", Color.rgb(65, 105, 225),
                        "saddlebrown", Color.rgb(139, 69, 19),
                        "salmon", Color.rgb(250, 128, 114),
                        "sandybrown", Color.rgb(244, 164, 96),
                        "seagreen", Color.rgb(46, 139, 87),
                        "seashell", Color.rgb(255, 245, 238),
                        "sienna", Color.rgb(160, 82, 45),
                        "silver", Color.rgb(192, 192, 192),
                        "skyblue", Color.rgb(135, 206, 235),
                        "slateblue", Color.rgb(106, 90, 205),
                        "slategray", Color.rgb(112, 128, 144),
                        "slategrey", Color.rgb(112, 128, 144),
                        "snow", Color.rgb(255, 250, 250),
                        "springgreen", Color.rgb(0, 255, 127),
                        "steelblue", Color.rgb(70, 130, 180),
                        "tan", Color.rgb(210, 180, 140),
                        "teal", Color.rgb(0, 128, 128),
                        "thistle", Color.rgb(216, 191, 216),
                        "tomato", Color.rgb(255, 99, 71),
                        "turquoise", Color.rgb(64, 224, 208),
                        "violet", Color.rgb(238, 130, 238),
                        "wheat", Color.rgb(245, 222, 179),
                        "white", Color.rgb(255, 255, 255),
                        "whitesmoke", Color.rgb(245, 245, 245),
                        "yellow", Color.rgb(255, 255, 0),
                        "yellowgreen", Color.rgb(154, 205, 50),

                        "viewFlipsideBackgroundColor", Color.rgb(17, 17, 19),    // #111113
                        "scrollViewTexturedBackgroundColor", Color.rgb(81, 83, 95),    // #51535F
                        "groupTableViewBackgroundColor", Color.rgb(185, 192, 201),    // #B9C0C9
                        "lightTextColor", Color.rgb(135, 135, 135),    // #878787
                        "darkTextColor", Color.rgb(0, 0, 0),    // #000000
                        "underPageBackgroundColor", Color.rgb(167, 169, 176),    // #A7A9B0

                        "clear", Color.TRANSPARENT,
                        "transparent", Color.TRANSPARENT
                ));
    }
}
