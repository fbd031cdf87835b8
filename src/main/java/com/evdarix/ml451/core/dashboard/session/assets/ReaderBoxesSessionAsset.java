/*
 * Builds, for every page listed in the "material" param, the list of interactive boxes read from a
 * per-page plist fetched from the "url" base, and stores the result in the session under the
 * asset's target. interact drives one pass: for each page it loads the plist, rewrites every box
 * map into a flat map with snake_case keys, percent-of-page geometry strings made by
 * FloatToPercent, and "gen"-rooted local paths. A page whose plist cannot be read still
 * contributes an empty list, so entry i of "by_page" always belongs to page i + 1. The finished
 * container goes through Booleans.withBoolAsDecimal before it is put into the session.
 */
package com.evdarix.ml451.core.dashboard.session.assets;

import android.util.Log;

import com.evdarix.ml451.core.additions.Booleans;
import com.evdarix.ml451.core.additions.PlistReader;
import com.evdarix.ml451.core.additions.Strings;
import com.evdarix.ml451.core.session.SessionAsset;
import com.evdarix.ml451.core.session.SessionBridge;
import com.evdarix.ml451.core.widget.base.WidgetView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReaderBoxesSessionAsset extends SessionAsset {

    @Override
    public void interact(SessionBridge bridge, Map<String, Object> params, WidgetView widget, String channel) {
        super.interact(bridge, params, widget, channel);

        // Only a String "url" goes on; any other value returns without writing anything to the
        // session.
        if(!(mParams.get("url") instanceof String)) return;

        Log.i("451", "Load boxes");

        // Only the size of the "pages" list is used, as the page count; a missing "material" map
        // or "pages" list ends in a NullPointerException here.
        Map<String, Object> materialDictionary = (Map<String, Object>) mParams.get("material");

        List<Map<String, Object>> pages = (List<Map<String, Object>>) materialDictionary.get("pages");
        int pageCount = pages.size();

        String urlBase = (String) mParams.get("url");

        Map<String, Object> containerDictionary = new HashMap<>();
        List<List<Object>> containerArray = new ArrayList<>();


        for(int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
            String pageNumber = pageIndex + 1 + "";

            // Page plists are named by page number on four digits, e.g. "0012.plist"
            String pageUrlEndPart = String.format("%04d.plist", pageIndex + 1);

            Map<String, Object> currentPlist = null;

            if(null != pageUrlEndPart) {
                // With a base of "boxes", page index 0 requests "boxes/0001.plist" and page index
                // 11 requests "boxes/0012.plist".
                currentPlist = PlistReader.fromUrl(urlBase + "/" + pageUrlEndPart);
            }

            if(null != currentPlist) {
                // Width and height are parsed from their string form, so numbers stored as
                // integers, reals or strings all work; every horizontal measure below is divided
                // by pageWidth and every vertical one by pageHeight.
                float pageWidth = Float.valueOf(currentPlist.get("MLPageWidth") + "");
                float pageHeight = Float.valueOf(currentPlist.get("MLPageHeight") + "");

                List<Object> arrayForPage = new ArrayList<>();
                List<Map<String, Object>> boxes = (List<Map<String, Object>>) currentPlist.get("MLPageBoxes");

                // Each box is rewritten key by key; keySet order is unspecified, which does not
                // matter because the MLIconOffset branch reads MLBoxRect and the icon sizes
                // straight from the source map instead of from earlier output.
                for(Map<String, Object> map : boxes) {

                    Map<String, Object> formattedBoxDictionary = new HashMap<>();

                    for(String key : map.keySet()) {

                        // Rect entries are flattened into top-level keys; for example, MLBoxLeft
                        // 150 on a 600-wide page becomes "left" with 0.25, shown as "25.00%".
                        if(key.equals("MLBoxRect")) {

                            Map<String, Object> rect = (Map<String, Object>) map.get("MLBoxRect");
                            for(String rectKey : rect.keySet()) {

                                // Key names are converted by removing "MLBox", then "ML", putting
                                // '_' before every later character that equals its upper case, and
                                // lowercasing; digits count too, so "Page2" becomes "page_2".
                                String copy = rectKey;
                                copy = copy.replace("MLBox", "");
                                copy = copy.replace("ML", "");

                                StringBuilder stringForCharFiltering = new StringBuilder();
                                int copyLength = copy.length();

                                for(int stringIndex = 0; stringIndex < copyLength; stringIndex++) {
                                    String copyChar = copy.charAt(stringIndex) + "";
                                    String upperCaseChar = copyChar.toUpperCase();

                                    if(0 < stringIndex && copyChar.equals(upperCaseChar)) {
                                        stringForCharFiltering.append('_');
                                        stringForCharFiltering.append(copy.charAt(stringIndex));
                                    } else {
                                        stringForCharFiltering.append(copy.charAt(stringIndex));
                                    }
                                }

                                copy = stringForCharFiltering.toString();
                                copy = copy.toLowerCase();

                                float value = Float.valueOf(rect.get(rectKey) + "");

                                // Only MLBoxHeight and MLBoxTop are relative to page height; every
                                // other rect key, including unknown ones, is divided by page
                                // width.
                                value = (rectKey.equals("MLBoxHeight") || rectKey.equals("MLBoxTop")) ? value / pageHeight : value / pageWidth;
                                formattedBoxDictionary.put(copy, FloatToPercent(value));
                            }

                        } else if(key.equals("MLIconExternalImage")) {

                            String currentValue = (String) map.get(key);
                            // String.replace swaps every "../.." occurrence, so "../../img/a.png"
                            // becomes "gen/img/a.png".
                            String localizedPath = currentValue.replace("../..", "gen");

                            formattedBoxDictionary.put("icon_external_image", localizedPath);

                        } else if(key.equals("MLBoxThumbnail")) {

                            String currentValue = (String) map.get(key);
                            String localizedPath = currentValue.replace("../..", "gen");

                            formattedBoxDictionary.put("thumbnail", localizedPath);
                        } else if(key.equals("MLBoxContentURL") && "article".equals(map.get("MLBoxType"))) {

                            String transformedKey = "href";
                            String currentHrefValue = (String) map.get(key);
                            String[] hrefParts = Strings.split(currentHrefValue, "/");
                            // The article id is the last path segment without ".html":
                            // "x/articles/12.html" gives "12".
                            String articleId = hrefParts[hrefParts.length-1].replace(".html", "");

                            formattedBoxDictionary.put(transformedKey, articleId);

                        } else if(key.equals("MLBoxContentURL") && (((String)map.get("MLBoxType")).startsWith("video") || ((String)map.get("MLBoxType")).startsWith("link")|| ((String)map.get("MLBoxType")).startsWith("audio") || ((String)map.get("MLBoxType")).startsWith("slideshow"))) {

                            String transformedKey = "contentURL";
                            String currentValue = (String) map.get(key);
                            String localizedPath = currentValue;

                            // Only exact type names rewrite the path; a type that merely starts
                            // with "video" keeps the URL as given. "../../m/v.mp4" and
                            // "../m/v.mp4" both end up as "gen/m/v.mp4".
                            if("video".equals(map.get("MLBoxType")) || "audio".equals(map.get("MLBoxType")) || "slideshow".equals(map.get("MLBoxType"))) {

                                localizedPath = currentValue.replace("../..", "gen");

                                if(!currentValue.startsWith("../..")) {

                                    if(currentValue.startsWith("../")) {
                                        localizedPath = currentValue.replace("../", "gen/");
                                    }
                                }

                            } else if("link".equals(map.get("MLBoxType"))) {

                                // Leafmode reader links keep only their last path segment, so the
                                // value becomes a bare page or item reference.
                                if(currentValue.startsWith("evdarix://reader/leafmode")) {

                                    String[] components = Strings.split(currentValue, "/");
                                    String endPart = components[components.length - 1];
                                    localizedPath = endPart;
                                }
                            }

                            formattedBoxDictionary.put(transformedKey, localizedPath);

                        } else if(key.equals("MLIconWidth")) {

                            // Icon sizes are relative to the page, like the rect: MLIconWidth 60
                            // on a 600-wide page gives "10.00%".
                            float value = Float.valueOf(map.get(key) + "");
                            value /= pageWidth;

                            formattedBoxDictionary.put("icon_width", FloatToPercent(value));
                        } else if(key.equals("MLIconHeight")) {

                            float value = Float.valueOf(map.get(key) + "");
                            value /= pageHeight;

                            formattedBoxDictionary.put("icon_height", FloatToPercent(value));
                        } else if(key.equals("MLIconOffset")) {

                            // The icon is placed at the box center plus the offset, minus half the
                            // icon size. Left 100, width 200, offset 10, icon width 40, page width
                            // 1000: 200 + 10 − 20 = 190, giving "19.00%". The box needs MLBoxRect
                            // and the matching icon size, otherwise parsing "null" throws
                            // NumberFormatException.
                            Map<String, Object> iconOffsetDictionary = (Map<String, Object>) map.get(key);
                            for (String iconOffsetKey : iconOffsetDictionary.keySet()) {

                                if (iconOffsetKey.equals("MLIconOffsetLeft")) {

                                    float boxWidth = Float.valueOf(((Map<String, Object>) map.get("MLBoxRect")).get("MLBoxWidth") + "");
                                    float left = Float.valueOf(((Map<String, Object>) map.get("MLBoxRect")).get("MLBoxLeft") + "");
                                    float iconWidth = Float.valueOf(map.get("MLIconWidth") + "");

                                    float centerLeft = left + (boxWidth / 2);
                                    float iconOffsetLeft = centerLeft + Float.valueOf(iconOffsetDictionary.get(iconOffsetKey) + "") - (iconWidth / 2);

                                    float value = iconOffsetLeft / pageWidth;

                                    formattedBoxDictionary.put("icon_left", FloatToPercent(value));
                                } else if (iconOffsetKey.equals("MLIconOffsetTop")) {

                                    float boxHeight = Float.valueOf(((Map<String, Object>) map.get("MLBoxRect")).get("MLBoxHeight") + "");
                                    float top = Float.valueOf(((Map<String, Object>) map.get("MLBoxRect")).get("MLBoxTop") + "");
                                    float iconHeight = Float.valueOf(map.get("MLIconHeight") + "");

                                    float centerLeft = top + (boxHeight / 2);
                                    float iconOffsetTop = centerLeft + Float.valueOf(iconOffsetDictionary.get(iconOffsetKey) + "") - (iconHeight / 2);

                                    float value = iconOffsetTop / pageHeight;

                                    formattedBoxDictionary.put("icon_top", FloatToPercent(value));
                                }
                            }
                        } else {

                            // Keys matched by no branch keep their value unchanged under the
                            // converted name, for example MLBoxTitleColor becoming "title_color".
                            String copy = key;
                            copy = copy.replace("MLBox", "");
                            copy = copy.replace("ML", "");

                            StringBuilder stringForCharFiltering = new StringBuilder();
                            int copyLength = copy.length();

                            for(int stringIndex = 0; stringIndex < copyLength; stringIndex++) {
                                String copyChar = copy.charAt(stringIndex) + "";
                                String upperCaseChar = copyChar.toUpperCase();

                                if(0 < stringIndex && copyChar.equals(upperCaseChar)) {
                                    stringForCharFiltering.append('_');
                                    stringForCharFiltering.append(copy.charAt(stringIndex));
                                } else {
                                    stringForCharFiltering.append(copy.charAt(stringIndex));
                                }
                            }

                            copy = stringForCharFiltering.toString();
                            copy = copy.toLowerCase();

                            formattedBoxDictionary.put(copy, map.get(key));
                        }
                    }
                    // Every box yields one map, even when none of its keys produced output.
                    arrayForPage.add(formattedBoxDictionary);
                }

                containerArray.add(arrayForPage);
            } else {
                List<Object> arrayForPage = new ArrayList<>();
                containerArray.add(arrayForPage);
            }
        }
        containerDictionary.put("by_page", containerArray);

        Log.i("451", "Finished loading boxes");

        Object transformedData = Booleans.withBoolAsDecimal(containerDictionary);
        getSession().put(getTarget(), transformedData);
    }

    /**
     * Clamps the ratio to 0..1 and formats it as a percent with two decimals. Adding 100000 keeps
     * six digits; dropping the leading 1 leaves five, and the first four become "dd.dd", so the
     * fifth is cut, not rounded: 0.12345 gives 112345, then "12.34%". Ratios of 0.999995 and up
     * reach 200000 and return "100.00%". A NaN fails both clamps, rounds to 0 and becomes "0.00%".
     */
    private String FloatToPercent(float value) {
        String result;
        if(1 <= value) {
            result = "100.00%";
        } else if(0 >= value) {
            result = "0.00%";
        } else {
            int shifted = 100000 + Math.round(100000.0F * value);
            if(200000 <= shifted) {
                return "100.00%";
            }

            result = String.valueOf(shifted).substring(1);
            result = result.charAt(0) + "" + result.charAt(1) + "." + result.charAt(2) + "" + result.charAt(3) + "%";

            // Leading zeros are stripped, except the one before the point: 0.05 gives "5.00%" and
            // 0.0009 gives "0.09%".
            while(result.startsWith("0") && !result.startsWith("0.")) {
                result = result.substring(1);
            }
        }
        return result;
    }
}
