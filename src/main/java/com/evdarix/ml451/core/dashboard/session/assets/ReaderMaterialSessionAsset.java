/*
 * Downloads an XML material description from the "url" param, turns it into nested maps with
 * XML2Map and reshapes it into a "pages" list and a "document" map, which are stored in the
 * session under the asset's target. Each page's hdpage, ldpage and thumbnail become "hd", "ld" and
 * "tn" maps whose format turns into a MIME type and whose src is prefixed with "gen/"; "boxes"
 * becomes "boxfile". Booleans.withBoolAsDecimal is applied to the parsed data and again to the
 * result. Any failure inside the try is printed and leaves the session untouched, since the put is
 * its last step.
 */
package com.evdarix.ml451.core.dashboard.session.assets;

import com.evdarix.ml451.core.additions.Booleans;
import com.evdarix.ml451.core.additions.Strings;
import com.evdarix.ml451.core.additions.XML2Map;
import com.evdarix.ml451.core.session.SessionAsset;
import com.evdarix.ml451.core.session.SessionBridge;
import com.evdarix.ml451.core.widget.base.WidgetView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReaderMaterialSessionAsset extends SessionAsset {

    @Override
    public void interact(SessionBridge bridge, Map<String, Object> params, WidgetView widget, String channel) {
        super.interact(bridge, params, widget, channel);

        if(mParams.get("url") == null) return;

        // This cast sits outside the try, so a non-String url throws out of interact instead of
        // being caught below.
        String urlToMaterial = (String) mParams.get("url");

        try {
            Map<String, Object> materialDictionary = XML2Map.getDictionaryForXMLString(Strings.getStringFromURL(urlToMaterial));

            Object transformedData = Booleans.withBoolAsDecimal(materialDictionary);
            materialDictionary = (Map<String, Object>) transformedData;

            Map<String, Object> containerDictionary = new HashMap<>();
            List<Object> pagesInfoContainerArray = new ArrayList<>();


            // The page list is reached through material, then data, then page; a missing level or
            // a value of another type throws, and the catch below handles it.
            List<Map<String, Object>> pages = (List<Map<String, Object>>) ((Map<String, Object>)((Map<String, Object>) materialDictionary.get("material")).get("data")).get("page");

            for(Map<String, Object> page : pages) {

                Map<String, Object> formattedPageDatas = new HashMap<>();

                for(String pageKey : page.keySet()) {

                    // "text" entries are dropped at page level and inside every sub-map; a boxes
                    // value "b/1.plist" becomes boxfile "gen/b/1.plist".
                    if(pageKey.equals("boxes") || pageKey.equals("text")) {
                        if (pageKey.equals("boxes")) {
                            formattedPageDatas.put("boxfile", "gen/" + page.get(pageKey));
                        }
                    } else if(pageKey.equals("hdpage")) {

                        Map<String, Object> formattedHdDatas = new HashMap<>();
                        Map<String, Object> hdPageDictionary = (Map<String, Object>) page.get(pageKey);

                        for(String hdDatasKey : hdPageDictionary.keySet()) {
                            if(!hdDatasKey.equals("text")) {
                                if(hdDatasKey.equals("format"))
                                {
                                    // HD pages get an "application/" type, so format "pdf" becomes
                                    // "application/pdf", while ld and thumbnail formats get
                                    // "image/".
                                    String type = "application/" + hdPageDictionary.get(hdDatasKey);
                                    formattedHdDatas.put("type", type);
                                }
                                else if  (hdDatasKey.equals("src"))
                                {
                                    formattedHdDatas.put(hdDatasKey , "gen/" + hdPageDictionary.get(hdDatasKey));
                                }else
                                {
                                    formattedHdDatas.put(hdDatasKey , hdPageDictionary.get(hdDatasKey));
                                }
                            }
                        }
                        formattedPageDatas.put("hd", formattedHdDatas);

                    } else if(pageKey.equals("ldpage")) {

                        Map<String, Object> formattedLdDatas = new HashMap<>();
                        Map<String, Object> ldPageDictionary = (Map<String, Object>) page.get(pageKey);

                        for(String ldDatasKey : ldPageDictionary.keySet()) {
                            if(!ldDatasKey.equals("text")) {

                                if(ldDatasKey.equals("format"))
                                {
                                    String type = "image/" + ldPageDictionary.get(ldDatasKey);
                                    formattedLdDatas.put("type", type);
                                }
                                else if  (ldDatasKey.equals("src"))
                                {
                                    formattedLdDatas.put(ldDatasKey , "gen/" + ldPageDictionary.get(ldDatasKey));
                                }else
                                {
                                    formattedLdDatas.put(ldDatasKey , ldPageDictionary.get(ldDatasKey));
                                }
                            }
                        }
                        formattedPageDatas.put("ld", formattedLdDatas);

                    } else if(pageKey.equals("thumbnail")) {

                        Map<String, Object> formattedTnDatas = new HashMap<>();
                        Map<String, Object> tnPageDictionary = (Map<String, Object>) page.get(pageKey);

                        for(String tnDatasKey : tnPageDictionary.keySet()) {
                            if(!tnDatasKey.equals("text")) {

                                if(tnDatasKey.equals("format"))
                                {
                                    String type = "image/" + tnPageDictionary.get(tnDatasKey);
                                    formattedTnDatas.put("type", type);
                                }
                                else if  (tnDatasKey.equals("src"))
                                {
                                    formattedTnDatas.put(tnDatasKey , "gen/" + tnPageDictionary.get(tnDatasKey));
                                }else
                                {
                                    formattedTnDatas.put(tnDatasKey , tnPageDictionary.get(tnDatasKey));
                                }

                            }
                        }
                        formattedPageDatas.put("tn", formattedTnDatas);

                    } else {
                        // Page keys with no special handling are copied unchanged.
                        formattedPageDatas.put(pageKey, page.get(pageKey));
                    }
                }

                pagesInfoContainerArray.add(formattedPageDatas);

            }
            containerDictionary.put("pages", pagesInfoContainerArray);
            Map<String, Object> documentInfo = ((Map<String, Object>)((Map<String, Object>) materialDictionary.get("material")).get("document"));
            Map<String, Object> formattedDocumentInfo = new HashMap<>();

            // Document children except "text" and "zoomlevels" must be maps. One with fewer than
            // two entries collapses to its "text" value, so {text: "Title"} becomes "Title", and
            // an empty one becomes null. Larger ones keep every entry except "text".
            for (String documentKey : documentInfo.keySet()) {
                if (!documentKey.equals("text") && !documentKey.equals("zoomlevels")) {
                    Map<String, Object> current = (Map<String, Object>) documentInfo.get(documentKey);
                    if (current.size() < 2) {
                        formattedDocumentInfo.put(documentKey, current.get("text"));
                    } else {
                        Map<String, Object> info = new HashMap<>();
                        for (String key : current.keySet()) {
                            if (!key.equals("text")) {
                                info.put(key, (((Map<String, Object>) documentInfo.get(documentKey))).get(key));
                            }
                        }
                        formattedDocumentInfo.put(documentKey, info);
                    }
                }
            }
            // Only a "key" child that stayed a map, meaning it had at least two entries, and that
            // holds a String src gets the "gen/" prefix.
            if(formattedDocumentInfo.get("key") instanceof Map && ((Map<String, Object>)formattedDocumentInfo.get("key")).get("src") instanceof String)
            {
                ((Map<String, Object>)formattedDocumentInfo.get("key")).put("src", "gen/" + ((Map<String, Object>)formattedDocumentInfo.get("key")).get("src"));
            }

            containerDictionary.put("document", formattedDocumentInfo);

            getSession().put(getTarget(), Booleans.withBoolAsDecimal(containerDictionary));

        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }
}
