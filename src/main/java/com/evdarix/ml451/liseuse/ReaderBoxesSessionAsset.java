/*
 * Builds, for each page of a reader issue, a list of box descriptions read from property-list
 * files under a base URL. getBoxes takes the page count from the "material" map and fetches one
 * zero-padded plist per page. For each box it renames keys to lower snake_case, turns pixel
 * geometry into percentage strings of the page size through FloatToPercent, and rewrites relative
 * resource paths under "gen". The result maps "by_page" to one list per page, in page order, with
 * an empty list where PlistReader.fromUrl returns null.
 */
package com.evdarix.ml451.liseuse;

import android.util.Log;

import com.evdarix.ml451.core.additions.PlistReader;
import com.evdarix.ml451.core.additions.Strings;
import com.evdarix.ml451.core.session.SessionAsset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReaderBoxesSessionAsset extends SessionAsset {
    
    /**
     * Returns null unless mParams holds a String under "url". "material" must be a map with a
     * "pages" list; otherwise the cast or lookup throws. That list is used only for its size.
     */
    public static Map<String, Object> getBoxes(Map<String, Object> mParams) {
        if (mParams.get("url") instanceof String) {
            Log.i("451", "Load boxes");
            Map<String, Object> materialDict = (Map<String, Object>) mParams.get("material");
            int numberOfPages = ((List) materialDict.get("pages")).size();
            String url = (String)mParams.get("url");
            
            Map<String, Object> map = new HashMap<String, Object>();
            List<List<Object>> containerArray = new ArrayList<List<Object>>();
            for (int pageIndex = 0; pageIndex < numberOfPages; pageIndex++) {
                String plistName = null;
                // Page numbers are 1-based, so index 0 becomes "1" and then "0001.plist", and
                // index 122 becomes "0123.plist". A number with five or more digits matches no
                // branch, so plistName stays null.
                String page = ""+(pageIndex+1);
                int chars = page.length();
                // page plist names are zero-padded to four digits
                if (chars == 1) { plistName = "000"+page+".plist"; }
                else if (chars == 2) { plistName = "00"+page+".plist"; }
                else if (chars == 3) { plistName = "0"+page+".plist"; }
                else if (chars == 4) { plistName = page+".plist"; }
                String plistURL = url + "/"+plistName;
                
                Map<String,Object> plist = PlistReader.fromUrl(plistURL);
                if (plist != null) {
                    // Concatenating with "" lets the value be a Number or a String. A missing key
                    // becomes "null", and Float.valueOf then throws NumberFormatException.
                    float pageWidth = Float.valueOf(""+plist.get("MLPageWidth"));
                    float pageHeight = Float.valueOf(""+plist.get("MLPageHeight"));
                
                    List<Object> arrayForPage = new ArrayList<Object>();
                    // MLPageBoxes must be a list of maps. Each box yields one formatted map, kept
                    // in list order.
                    for (Map<String,Object> box : (List<Map<String,Object>>)plist.get("MLPageBoxes")) {
                        Map<String, Object> formattedBox = new HashMap<String, Object>();
                        // Each key goes to the first branch that matches it. Some branches also
                        // read sibling keys from the same box.
                        for (String keyName : box.keySet()) {
                            if (keyName.equals("MLBoxRect")) {
                                Map<String,Object> boxRect = (Map<String,Object>)box.get("MLBoxRect");
                                for (String key : boxRect.keySet()) {
                                    String copyKey = key;
                                    // Rect keys lose their prefix and are split before each
                                    // uppercase letter, so "MLBoxLeft" becomes "left". Digits also
                                    // equal their uppercase form, so they get an underscore too:
                                    // "Top2" becomes "top_2".
                                    copyKey = copyKey.replace("MLBox", "");
                                    copyKey = copyKey.replace("ML", "");
                                    
                                    StringBuilder filteredCopyKeyBuilder = new StringBuilder();
                                    int len = copyKey.length();
                                    for (int charIndex = 0; charIndex < len; charIndex++) {
                                        String charStr = ""+copyKey.charAt(charIndex);
                                        String uppercase = charStr.toUpperCase();
                                        if (charIndex > 0 && charStr.equals(uppercase)) {
                                            filteredCopyKeyBuilder.append('_');
                                            filteredCopyKeyBuilder.append(copyKey.charAt(charIndex));
                                        } else {
                                            filteredCopyKeyBuilder.append(copyKey.charAt(charIndex));
                                        }
                                    }
                                    String filteredCopyKey = filteredCopyKeyBuilder.toString();
                                    String noCapsFilteredCopyKey = filteredCopyKey.toLowerCase();
                                    float pixelDimension = Float.valueOf(""+boxRect.get(key));
                                    float percentDimension;
                                    // Only Height and Top are measured against the page height;
                                    // every other rect key is measured against the width. For
                                    // example, MLBoxLeft 150 on a page 600 wide gives 0.25, which
                                    // becomes "25.00%".
                                    if (key.equals("MLBoxHeight")||key.equals("MLBoxTop")) {
                                        percentDimension = pixelDimension/pageHeight;
                                    }
                                    else {
                                        percentDimension = pixelDimension/pageWidth;
                                    }
                                    formattedBox.put(noCapsFilteredCopyKey, FloatToPercent(percentDimension));
                                }
                            }
                            else if (keyName.equals("MLIconExternalImage")) {
                                String currentValue = (String)box.get(keyName);
                                // Remove "../.." patern
                                String ressourcesPath = currentValue.replace("../..", "gen");
    
                                formattedBox.put("icon_external_image",ressourcesPath);
                            }
                            else if (keyName.equals("MLBoxThumbnail")) {
                                String currentValue = (String)box.get(keyName);
                                // Remove "../.." patern
                                String ressourcesPath = currentValue.replace("../..", "gen");
    
                                formattedBox.put("thumbnail",ressourcesPath);
                            }
                            else if (keyName.equals("MLBoxContentURL") && "article".equals(box.get("MLBoxType"))) {
                                String copyKey = "href";
                                String currentHrefValue = (String)box.get(keyName);
                                
                                // Récupère le MID en fin de string
                                String[] fragment = Strings.split(currentHrefValue, "/");
                                String articleMID = fragment[fragment.length-1];
                                
                                articleMID = articleMID.replace(".html", "");
                                formattedBox.put(copyKey, articleMID);
                            }
                            else if (keyName.equals("MLBoxContentURL") && (((String)box.get("MLBoxType")).startsWith("video") || ((String)box.get("MLBoxType")).startsWith("link") || ((String)box.get("MLBoxType")).startsWith("audio") || ((String)box.get("MLBoxType")).startsWith("slideshow"))) {
                                String copyKey = "contentURL";
                                String currentValue = (String)box.get(keyName);
                                
                                // Only the exact types video, audio and slideshow get their paths
                                // rewritten. "../../v.mp4" becomes "gen/v.mp4", and
                                // "../media/v.mp4" becomes "gen/media/v.mp4". Other video, link,
                                // audio or slideshow prefixes keep the URL as it is.
                                if ("video".equals(box.get("MLBoxType")) || "audio".equals(box.get("MLBoxType")) || "slideshow".equals(box.get("MLBoxType"))) {
                                    String videoPath = currentValue.replace("../..", "gen");
                                    if (!currentValue.startsWith("../..") && currentValue.startsWith("../")) {
                                        videoPath = currentValue.replace("../", "gen/");
                                    }
                                    currentValue = videoPath;
                                }
                                else if ("link".equals(box.get("MLBoxType")) && currentValue.startsWith("evdarix://reader/leafmode")) {
                                    // A leafmode link is reduced to the text after its last "/".
                                    String[] comps = Strings.split(currentValue, "/");
                                    String sub = comps[comps.length -1];
                                    currentValue = sub;
                                }
                                
                                formattedBox.put(copyKey, currentValue);
                            }
                            else if (keyName.equals("MLIconWidth")) {
                                // Icon width is measured against the page width, and icon height
                                // against the page height.
                                float pixelDimension = Float.valueOf(""+box.get(keyName));
                                formattedBox.put("icon_width", FloatToPercent(pixelDimension/pageWidth));
                            }
                            else if (keyName.equals("MLIconHeight")) {
                                float pixelDimension = Float.valueOf(""+box.get(keyName));
                                formattedBox.put("icon_height", FloatToPercent(pixelDimension/pageHeight));
                            }
                            else if (keyName.equals("MLIconOffset")) {
                                Map<String,Object> iconOffsetDict = (Map<String,Object>)box.get(keyName);
                                for (String key : iconOffsetDict.keySet()) {
                                    if (key.equals("MLIconOffsetLeft")) {
                                        // The icon is centred on the box centre and then shifted
                                        // by the offset. With left 100, width 200, offset 10 and
                                        // icon width 40, that gives 100+100+10-20 = 190, which on
                                        // a 600-wide page is "31.66%". This needs MLBoxRect and
                                        // MLIconWidth in the same box.
                                        float MLBoxWidth = Float.valueOf(""+((Map<String,Object>)box.get("MLBoxRect")).get("MLBoxWidth"));
                                        float MLBoxLeft  = Float.valueOf(""+((Map<String,Object>)box.get("MLBoxRect")).get("MLBoxLeft"));
                                        float MLIconWidth  = Float.valueOf(""+box.get("MLIconWidth"));
                                        float centerLeft = MLBoxLeft+(MLBoxWidth/2.0f);
                                        float centerLeftOff = centerLeft +(Float.valueOf(""+iconOffsetDict.get(key))) - MLIconWidth/2.0f;
                                        formattedBox.put("icon_left",FloatToPercent(centerLeftOff/pageWidth));
                                    }
                                    else if (key.equals("MLIconOffsetTop")) {
                                        float MLBoxHeight = Float.valueOf(""+((Map<String,Object>)box.get("MLBoxRect")).get("MLBoxHeight"));
                                        float MLBoxTop    = Float.valueOf(""+((Map<String,Object>)box.get("MLBoxRect")).get("MLBoxTop"));
                                        float MLIconHeight= Float.valueOf(""+box.get("MLIconHeight"));
                                        float centerTop = MLBoxTop+(MLBoxHeight/2.0f);
                                        // Same centring as for left, done vertically with the box
                                        // top, box height and icon height.
                                        float centerLeftOff = centerTop +(Float.valueOf(""+iconOffsetDict.get(key))) - MLIconHeight/2.0f;
                                        formattedBox.put("icon_top",FloatToPercent(centerLeftOff/pageHeight));
                                    }
                                }
                            }
                            else {
                                // Any other key is renamed by the same rule as the rect keys, so
                                // "MLBoxType" becomes "type". Its value is copied unchanged.
                                String copyKey = keyName;
                                copyKey = copyKey.replace("MLBox", "");
                                copyKey = copyKey.replace("ML", "");
                                
                                StringBuilder filteredCopyKeyBuilder = new StringBuilder();
                                int len = copyKey.length();
                                for (int charIndex = 0; charIndex < len; charIndex++) {
                                    String charStr = ""+copyKey.charAt(charIndex);
                                    String uppercase = charStr.toUpperCase();
                                    if (charIndex > 0 && charStr.equals(uppercase)) {
                                        filteredCopyKeyBuilder.append('_');
                                        filteredCopyKeyBuilder.append(copyKey.charAt(charIndex));
                                    } else {
                                        filteredCopyKeyBuilder.append(copyKey.charAt(charIndex));
                                    }
                                }
                                String filteredCopyKey = filteredCopyKeyBuilder.toString();
                                String noCapsFilteredCopyKey = filteredCopyKey.toLowerCase();
                                
                                // set data in dico
                                formattedBox.put(noCapsFilteredCopyKey, box.get(keyName));
                            }
                        }
                        arrayForPage.add(formattedBox);
                    }
                    containerArray.add(arrayForPage);
                } else {
                    List<Object> arrayForPage = new ArrayList<Object>();
                    containerArray.add(arrayForPage);
                }
            }
            map.put("by_page", containerArray);
            return map;
        }
        return null;
    }
    
    /**
     * Formats a ratio as a percentage with two decimals, clamped to 0 and 100. Adding 100000 keeps
     * leading zeros, so "digits" always has five characters. Only the first four are used, which
     * truncates the third decimal: 0.123456 rounds to 12346 and prints as "12.34%".
     */
    private static String FloatToPercent(float input) {
        String result;
        
        if (input >= 1.0f)
            return "100.00%";
        else if (input <= 0.0f)
            return "0.00%";
        else {
            int left = 100000 + Math.round(100000.0f * input);
            // Input just below 1, such as 0.999996, rounds up to 200000 and is shown as "100.00%".
            if (left >= 200000)
                return "100.00%";
            String digits = String.valueOf(left).substring(1);
            result = "";
            result +=  (""+digits.charAt(0)) + (digits.charAt(1)) + "." + (digits.charAt(2)) + (digits.charAt(3))+"%";

            // Strips leading zeros but keeps one zero before the point. "03.12%" becomes "3.12%",
            // and "00.40%" becomes "0.40%".
            while (result.startsWith("0") && !result.startsWith("0."))
                result = result.substring(1);
        }

        return result;
    }
}
