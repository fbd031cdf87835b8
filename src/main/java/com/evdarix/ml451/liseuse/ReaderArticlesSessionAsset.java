/*
 * Turns an articles plist into lookup structures for the reader. getArticles asks
 * getSortedArticles for the articles grouped by first page. That method reads the plist, keeps the
 * articles that carry an href and tags each with its ID. It then orders the groups through
 * getArticlesPageNumberSortedArray, which finds the distinct first pages, and
 * getArticlesArraySorted, which buckets the articles under them. getArticles flattens the groups
 * into three views: article keys per page, all keys in group order, and renamed article fields by
 * key.
 */
package com.evdarix.ml451.liseuse;

import android.util.Log;

import com.evdarix.ml451.core.additions.PlistReader;
import com.evdarix.ml451.core.session.SessionAsset;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReaderArticlesSessionAsset extends SessionAsset {

    /**
     * Returns a map holding by_page, all and by_mid. It returns null when the parameters have no
     * url or the plist cannot be read. numberOfPages sets the size of by_page. Every page an
     * article lists must lie between 1 and numberOfPages, or the list get throws
     * IndexOutOfBoundsException.
     */
    public static Map<String, Object> getArticles(Map<String, Object> param,
                                                  int numberOfPages) {
        Map<String, Object> finalSorted = null;

        Log.i("451", "START ASSET PLIST");
        if (param.containsKey("url")) {
            String url = (String) param.get("url");
            finalSorted = new HashMap<String, Object>();
            List<Object> sorted = getSortedArticles(url);
            if (sorted != null) {
                // One empty list is created per page so that any 0-based page slot can be fetched
                // directly.
                List<Object> byPageArray = new ArrayList<Object>(numberOfPages);
                for (int i = 0; i < numberOfPages; i++) {
                    byPageArray.add(new ArrayList<Object>());
                }
                List<Object> containerArray = new ArrayList<Object>();
                for (List<Object> objects : (List<List<Object>>) (List<?>) sorted) {
                    for (Map<String, Object> articleDict : (List<Map<String, Object>>) (List<?>) objects) {
                        String mid = (String) articleDict.get("key");
                        // Keys are added in group order, so all lists the articles by ascending
                        // first page.
                        containerArray.add(mid);
                        for (Object page : (List<?>) articleDict.get("pages")) {
                            // Pages are parsed from their string form, so integers and digit
                            // strings both work. Example: an article a1 with pages [3, 4] lands in
                            // slots 2 and 3. The contains check keeps a key only once per page
                            // when a page is repeated.
                            int pageNumber = Integer.valueOf(new StringBuilder()
                                    .append(page).toString());
                            pageNumber -= 1;
                            if (!((List<?>) byPageArray.get(pageNumber))
                                    .contains(mid)) {
                                ((List<Object>) byPageArray.get(pageNumber))
                                        .add(mid);
                            }
                        }
                    }
                }
                finalSorted.put("by_page", byPageArray);
                finalSorted.put("all", containerArray);
                Map<String, Object> container = new HashMap<String, Object>();
                // This second pass builds by_mid. It renames abbrev, href, key and rubric to
                // abstract, src, mid and section. Every ".." in href is replaced by "gen", so
                // "../a/b.html" becomes "gen/a/b.html". All other fields, including the url added
                // during parsing, are copied as they are.
                for (List<Object> objects : (List<List<Object>>) (List<?>) sorted) {
                    for (Map<String, Object> articleDict : (List<Map<String, Object>>) (List<?>) objects) {
                        Map<String, Object> formattedArticlesDict = new HashMap<String, Object>();
                        for (String key : articleDict.keySet()) {
                            if (key.equals("abbrev")) {
                                formattedArticlesDict.put("abstract",
                                        articleDict.get(key));
                            } else if (key.equals("href")) {
                                formattedArticlesDict.put("src",
                                        ((String) articleDict.get(key))
                                                .replace("..", "gen"));
                            } else if (key.equals("key")) {
                                formattedArticlesDict.put("mid",
                                        articleDict.get(key));
                            } else if (key.equals("rubric")) {
                                formattedArticlesDict.put("section",
                                        articleDict.get(key));
                            } else {
                                formattedArticlesDict
                                        .put(key, articleDict.get(key));
                            }
                        }
                        container.put((String) articleDict.get("key"),
                                formattedArticlesDict);
                    }
                }
                finalSorted.put("by_mid", container);

            } else {
                finalSorted = null;
            }
        }
        return finalSorted;
    }

    /**
     * Reads the articles plist at the given url, keeps the articles that have an
     * href and groups them by page number.
     *
     * @param param url of the plist
     * @return list of article lists, one per page, or null if the plist could not be read
     */
    protected static List<Object> getSortedArticles(String param) {
        // Any Throwable from the plist read is caught and printed, which leaves the dictionary
        // null, so the method returns null.
        Map<String, Object> allSummaryPlistDictionary = null;
        try {
            Log.i("451", "READ PLIST");
            allSummaryPlistDictionary = PlistReader.fromUrl(param);
            Log.i("451", "GOT PLIST");

        } catch (Throwable e) {
            e.printStackTrace();
        }

        Log.i("451", "START PARSING");
        Map<String, Object> articlesDictionary;
        if (allSummaryPlistDictionary != null) {

            // The root is expected to hold an articles dictionary keyed by article ID.
            articlesDictionary = (Map<String, Object>) allSummaryPlistDictionary
                    .get("articles");
            Map<String, Object> filteredDictionary = new HashMap<String, Object>();

            for (String articleID : articlesDictionary.keySet()) {
                Map<String, Object> singleArticleDictionary = (Map<String, Object>) articlesDictionary
                        .get(articleID);
                // Only articles with an href key go on to sorting. Every article dictionary,
                // filtered or not, is still changed in place: its ID is stored under key and, when
                // href is set, its href is copied under url.
                if (singleArticleDictionary.containsKey("href")) {
                    filteredDictionary.put(articleID, singleArticleDictionary);
                }
                singleArticleDictionary.put("key", articleID);

                String href = (String) singleArticleDictionary.get("href");
                String articleURL = href;
                if (articleURL != null) {
                    singleArticleDictionary.put("url", articleURL);
                } else {
                    Log.w("451", "Failed to resolve article href path ("
                            + href + ")");
                }

                String thumbnailPath = (String) singleArticleDictionary
                        .get("thumbnail");
                if (thumbnailPath instanceof String && thumbnailPath.length() > 0) {
                }
            }

            Log.i("451", "START SORTING PAGES");
            // This holds the distinct first pages in ascending order.
            List<Object> articlesPageArray = getArticlesPageNumberSortedArray(filteredDictionary);

            Log.i("451", "START SORTING ARTICLES");
            List<Object> articlesSortedArray = getArticlesArraySorted(articlesPageArray, filteredDictionary);
            Log.e("451", "RETURN SORTED");
            return articlesSortedArray;
        } else {
            return null;
        }
    }

    /**
     * Collects the first entry of each article's pages list, removes duplicates through a set and
     * sorts the result ascending; articles without pages are ignored. Example: pages [5, 6], [2]
     * and [5] give [2, 5].
     */
    protected static List<Object> getArticlesPageNumberSortedArray(
            Map<String, Object> articlesDictionary) {
        Set<Integer> articlePagesSet = new HashSet<Integer>();

        for (Object articleFromArticlesDictionary : articlesDictionary.values()) {

            Map<String, Object> singleArticleDictionary = (Map<String, Object>) articleFromArticlesDictionary;
            if (singleArticleDictionary.containsKey("pages")) {
                List<Object> articlePageArray = (List<Object>) singleArticleDictionary
                        .get("pages");
                int page = Integer.valueOf("" + articlePageArray.get(0));
                articlePagesSet.add(page);
            }
        }

        List<Integer> articlesPageArray = new ArrayList<Integer>();
        articlesPageArray.addAll(articlePagesSet);

        Collections.sort(articlesPageArray);
        return (List<Object>) (List<?>) articlesPageArray;
    }

    /**
     * Builds one list per first page, in the given page order, holding every article whose pages
     * list starts with that page. index is the slot of the current page's group and moves forward
     * once per page. Within a group, articles follow the iteration order of the map values, which
     * HashMap does not define. Example: pages [2, 5], with A starting on page 2 and B and C on
     * page 5, give [[A], [B, C]] or [[A], [C, B]].
     */
    protected static List<Object> getArticlesArraySorted(List<Object> articlesPageArraySorted,
                                                         Map<String, Object> articlesDictionary) {
        List<Object> articlesSortedArray = new ArrayList<Object>();
        Set<Integer> usedPages = new HashSet<Integer>();

        int index = 0;
        for (Integer pageNumber : (List<Integer>) (List<?>) articlesPageArraySorted) {
            for (Object articleFromArticlesDictionary : articlesDictionary.values()) {

                Map<String, Object> singleArticleDictionary = (Map<String, Object>) articleFromArticlesDictionary;

                if (singleArticleDictionary.containsKey("pages") && pageNumber.equals(Integer.valueOf("" + ((List<Object>) singleArticleDictionary.get("pages")).get(0)))) {
                    // The first matching article with an href opens the group and marks the page
                    // as used; later matches join that group.
                    boolean pageExists = usedPages.contains((int) pageNumber);
                    if (pageExists) {
                        List<Object> pageArticleExistingArray = (List<Object>) articlesSortedArray
                                .get(index);
                        pageArticleExistingArray.add(singleArticleDictionary);
                    } else {
                        List<Object> pageArticleArray = new ArrayList<Object>();

                        if (singleArticleDictionary.get("href") != null) {
                            pageArticleArray.add(singleArticleDictionary);
                            articlesSortedArray.add(index, pageArticleArray);
                            usedPages.add((int) pageNumber);
                        } else {
                            index--;
                        }
                    }
                }
            }
            index++;
        }

        return articlesSortedArray;
    }
}
