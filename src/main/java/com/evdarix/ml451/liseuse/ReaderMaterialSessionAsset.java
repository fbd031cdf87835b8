/*
 * Downloads an XML description of an issue, converts it to nested maps, and reshapes it into a
 * "pages" list and a "document" map for the reader. Each page entry drops its boxes and text,
 * renames hdpage, ldpage and thumbnail to hd, ld and tn, prefixes their sources with "gen/", and
 * turns their format into a MIME-style type. Document entries collapse to plain text or become
 * attribute maps. A null URL, or any Throwable during the work, returns null.
 */
package com.evdarix.ml451.liseuse;

import android.util.Log;

import com.evdarix.ml451.core.additions.Booleans;
import com.evdarix.ml451.core.additions.Strings;
import com.evdarix.ml451.core.additions.XML2Map;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReaderMaterialSessionAsset {
    
    public static Map<String, Object> getMaterial(String aurl) {
        Map<String, Object> map = null;
        
       try {
            if (aurl != null) {
                String url = aurl;
                
                Log.i("451", "BEGIN READ MATERIAL");
                String xmlData = Strings.getStringFromURL(url);
                // The parsed tree must have material, then data, then page. Any missing level or
                // wrong type throws, and the catch turns that into null.
                Map<String,Object> materialDict = (Map<String,Object>)Booleans.withBoolAsDecimal(XML2Map.getDictionaryForXMLString(xmlData));
                Log.i("451", "END READ MATERIAL");
                
                // return map
                map = new HashMap<String, Object>();
                
                // pages informations
                List<Object> pagesInfoContainerArray = new ArrayList<Object>();
                // "page" must be a List. Any other value makes the cast throw, and the method then
                // returns null.
                List<Object> pagesData = (List<Object>)((Map<String,Object>)((Map<String,Object>)materialDict.get("material")).get("data")).get("page");
                // The double cast through a raw List only changes the declared element type. Each
                // element must still be a map.
                for (Map<String,Object> page : (List<Map<String,Object>>)(List)pagesData) {
                    Map<String, Object> formattedPageDatas = new HashMap<String, Object>();
                    for (String key : page.keySet()) {
                        // "boxes" and "text" are dropped from each page. Keys other than the three
                        // image variants are copied unchanged.
                        if (!key.equals("boxes")&&!key.equals("text")) {
                            if (key.equals("hdpage")) {
                                Map<String, Object> formattedHdDatas = new HashMap<String, Object>();
                                
                                Map<String, Object> hdPageDict = (Map<String, Object>)page.get(key);
                                for (String keyName : hdPageDict.keySet()) {
                                    if (!keyName.equals("text")) {
                                        if (keyName.equals("src")) {
                                            formattedHdDatas.put(keyName, "gen/"+hdPageDict.get(keyName));
                                        } else if (keyName.equals("format")) {
                                            // HD pages get "application/" before their format,
                                            // while the ld and tn variants below get "image/". For
                                            // example, format "jpg" on ldpage gives "image/jpg".
                                            String type = "application/"+hdPageDict.get(keyName);
                                            formattedHdDatas.put("type", type);
                                        } else {
                                            formattedHdDatas.put(keyName, hdPageDict.get(keyName));
                                        } 
                                    }
                                }
                                // set data in dico
                                formattedPageDatas.put("hd", formattedHdDatas);
                                
                            } else if (key.equals("ldpage")) {
                                Map<String, Object> formattedLdDatas = new HashMap<String, Object>();
                                
                                Map<String, Object> ldPageDict = (Map<String, Object>)page.get(key);
                                for (String keyName : ldPageDict.keySet()) {
                                    if (!keyName.equals("text")) {
                                        if (keyName.equals("src")) {
                                            formattedLdDatas.put(keyName, "gen/"+ldPageDict.get(keyName));
                                        } else if (keyName.equals("format")) {
                                            String type = "image/"+ldPageDict.get(keyName);
                                            formattedLdDatas.put("type", type);
                                        } else {
                                            formattedLdDatas.put(keyName, ldPageDict.get(keyName));
                                        }
                                    }
                                }
                                // set data in dico
                                formattedPageDatas.put("ld", formattedLdDatas);
                                
                            } else if (key.equals("thumbnail")) {
                                Map<String, Object> formattedTnDatas = new HashMap<String, Object>();
                                
                                Map<String, Object> tnPageDict = (Map<String, Object>)page.get(key);
                                for (String keyName : tnPageDict.keySet()) {
                                    if (!keyName.equals("text")) {
                                        if (keyName.equals("src")) {
                                            formattedTnDatas.put(keyName, "gen/"+tnPageDict.get(keyName));
                                        } else if (keyName.equals("format")) {
                                            String type = "image/"+tnPageDict.get(keyName);
                                            formattedTnDatas.put("type", type);
                                        } else {
                                            formattedTnDatas.put(keyName, tnPageDict.get(keyName));
                                        }
                                    }
                                }
                                // set data in dico
                                formattedPageDatas.put("tn", formattedTnDatas);
                                
                            } else {
                                formattedPageDatas.put(key, page.get(key));
                            }
                        }
                    }
                    pagesInfoContainerArray.add(formattedPageDatas);
                }
                map.put("pages", pagesInfoContainerArray);
                
                // issue informations
                Map<String,Object> documentInfo = ((Map<String,Object>)((Map<String,Object>)materialDict.get("material")).get("document"));
                Map<String, Object> formattedDocumentInfo = new HashMap<String, Object>();
                for (String key : documentInfo.keySet()) {
                    // "text" and "zoomlevels" are skipped. Every other child must be a map. A
                    // child with fewer than two entries collapses to its "text" value, so {text:
                    // "Title"} becomes "Title". A lone non-text attribute therefore collapses to
                    // null.
                    if (!key.equals("text")&&!key.equals("zoomlevels")) {
                        Map<String, Object> current = (Map<String, Object>)documentInfo.get(key);
                        if (current.size() < 2) {
                            formattedDocumentInfo.put(key, current.get("text"));
                        } else {
                            Map<String, Object> info = new HashMap<String, Object>();
                            for (String keyName : current.keySet()) {
                                if (!keyName.equals("text")) {
                                    info.put(keyName, ((Map<String, Object>)documentInfo.get(key)).get(keyName));
                                }
                            }
                            formattedDocumentInfo.put(key, info);
                        }
                    }
                }
                
                // Only a "key" entry that became an attribute map with a String src gets the
                // "gen/" prefix.
                if (formattedDocumentInfo.get("key") instanceof Map && ((Map)formattedDocumentInfo.get("key")).get("src") instanceof String) {
                    ((Map)formattedDocumentInfo.get("key")).put("src", "gen/"+((Map)formattedDocumentInfo.get("key")).get("src"));
                }
                
                map.put("document", formattedDocumentInfo);

            }
            
        } catch (Throwable e) {
            e.printStackTrace();
            map = null;
        }
        
        return map;
    }
}
