/*
 * Resolves font names to Typeface objects. Alias names are translated through a fixed table to
 * asset names, fonts are loaded from the app assets on first use and cached, and a failed load
 * falls back to the default SansSerif face. A text size factor is also computed once at class load
 * from how wide "Aa" renders.
 */
package com.evdarix.ml451.core.additions;

import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.widget.TextView;

import com.evdarix.ml451.core.activity.ML451Activity;

import java.util.HashMap;
import java.util.Map;

public class Typefaces {
	/**
	 * Entries alternate alias and asset name; a name missing here is used as the asset name
	 * itself.
	 */
	@SuppressWarnings("unchecked")
	private static final Map<String, String> sFontMap = (Map) Maps.asMap(new Object[]{
		"Helvetica",                   "Roboto-Regular",
        "Helvetica-Bold",              "Roboto-Bold",
        "Helvetica-BoldOblique",       "Roboto-BoldItalic",
        "Helvetica-Light",             "Roboto-Light",
        "Helvetica-LightOblique",      "Roboto-LightItalic",
        "Helvetica-Oblique",           "Roboto-Italic",
		"HelveticaNeue",               "Roboto-Regular",
        "HelveticaNeue-Bold",          "Roboto-Bold",
        "HelveticaNeue-BoldItalic",    "Roboto-BoldItalic",
		"HelveticaNeue-CondensedBlack","Roboto-Black",
		"HelveticaNeue-CondensedBold", "Roboto-BoldCondensed",
        "HelveticaNeue-Italic",        "Roboto-Italic",
        "HelveticaNeue-Light",         "Roboto-Light",
        "HelveticaNeue-LightItalic",   "Roboto-LightItalic",
        "HelveticaNeue-Medium",        "Roboto-Medium",
        "HelveticaNeue-UtraLight",     "Roboto-Thin",
        "HelveticaNeue-UtraLightItalic","Roboto-ThinItalic",
        "TimesNewRomanPS-BoldItalicMT", "DroidSerif-BoldItalic",
        "TimesNewRomanPS-BoldMT",       "DroidSerif-Bold",
        "TimesNewRomanPS-ItalicMT",     "DroidSerif-Italic",
        "TimesNewRomanPSMT",            "DroidSerif-Regular",
        "Serif-BoldItalic",            "DroidSerif-BoldItalic",
        "Serif-Bold",                  "DroidSerif-Bold",
        "Serif-Italic",                "DroidSerif-Italic",
        "Serif",                       "DroidSerif-Regular",
		"SansSerif-BoldItalic",        "Roboto-BoldItalic",
        "SansSerif-Bold",              "Roboto-Bold",
        "SansSerif-Italic",            "Roboto-Italic",
        "SansSerif",                   "Roboto-Regular",
        "SansSerif-LightItalic",       "Roboto-LightItalic",
        "SansSerif-Light",             "Roboto-Light",
        "SansSerif-Medium",            "Roboto-Medium",
        "SansSerif-MediumItalic",      "Roboto-MediumItalic"
	});

	private static final Map<String, Typeface> sTypefaces = new HashMap<String, Typeface>();

	/**
	 * sFontMap and sTypefaces are declared above because this call already reads them during class
	 * initialization.
	 */
	private static final Typeface sDefaultTypeface = asTypeface("SansSerif");

	private static final float sTextSizeFactor = makeTextSizeFactor();

	public static Typeface asTypeface(String string) {
		Typeface typeface;

		if(string == null) {
			typeface = sDefaultTypeface;
		} else {
			String mapValue = sFontMap.get(string);

			if(mapValue != null) {
				string = mapValue;
			}


			// The cache is keyed by the resolved asset name, so "Helvetica" and "SansSerif" share
			// the Roboto-Regular entry.
			typeface = sTypefaces.get(string);

			if(typeface == null) {

				try {
					// Example: "Helvetica-Bold" loads ml451/fonts/Roboto-Bold.ttf from the current
					// activity's assets.
					typeface = Typeface.createFromAsset(ML451Activity.getCurrent().getAssets(), "ml451/fonts/" + string + ".ttf");
				}catch(Throwable t) {
					Log.e("451", "Error loading font "+string+": "+t.getMessage());
				}

				if(typeface != null) {
					sTypefaces.put(string, typeface);
				} else {
					// Caching the fallback under the failed name means a missing asset is tried
					// only once.
					typeface = sDefaultTypeface;
					sTypefaces.put(string, typeface);
				}
			}
		}

		return typeface;
	}

	/* Measures with a base font size of 100 * density */
	private static float makeTextSizeFactor() {
		// A current activity must exist when Typefaces is first used, since this runs during class
		// initialization.
		TextView label = new TextView(ML451Activity.getCurrent());
		label.setTypeface(Typefaces.asTypeface("SansSerif"));
		float density = DeviceInfo.getDensity();
		float size = 100 * density;
		float textSizeFactor;

		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, size); // base size of text computed from the density*100

		// shrink the text until "Aa" is at most 30px wide
		float width = label.getPaint().measureText("Aa");
		while(width > 30) {
			size-=0.5f;
			label.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
			width = label.getPaint().measureText("Aa");
		}

		// Example: with density 2 the search starts at 200 px; if "Aa" first fits at 40 px, the
		// factor is 3 × 40 / 200 = 0.6, then multiplied by Units.scaleFactor().
		textSizeFactor = 3 * size / (100 * density);

		return textSizeFactor*Units.scaleFactor();
	}

	public static float textSizeFactor() {
		return sTextSizeFactor;
	}
}
