/*
 * Loads a summary property list from a URL and builds three indexes of its articles: one in
 * table-of-contents order, one by mid and one by first page. Each Article reads its fields back
 * through getData, so the map loaded here is shared by every Article built from it. The pages that
 * carry articles can then be listed in ascending order.
 */
package com.evdarix.ml451.support;

import android.net.Uri;
import android.util.Log;

import com.evdarix.foundation.Product;
import com.evdarix.ml451.core.additions.PlistReader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Summary {

	protected static final String TAG = "451";
	
	protected Map<String, Object> mData;
	protected String mURL;
	
	protected ArrayList<Article> mArticles = new ArrayList<Article>();
	protected HashMap<Integer, ArrayList<Article>> mArticlesByPage = new HashMap<Integer, ArrayList<Article>>();
	protected HashMap<String, Article> mArticlesByMid = new HashMap<String, Article>();
	
	@SuppressWarnings("unchecked")
	public Summary(String url) {
		// Any failure while loading or walking the data is only logged. The indexes keep whatever
		// was added before it, and mData stays null if the load itself fails.
		try {
			mURL = url;
			mData = PlistReader.fromUrl(mURL);
			
			// Expected shape: sections, then toc, then items, a list of maps that each have
			// collection and name keys.
			ArrayList<Map<String, Object>> items = (ArrayList<Map<String, Object>>) ((Map<String, Object>) ((Map<String, Object>) mData.get("sections")).get("toc")).get("items");
			

			for(Map<String, Object> item : items) {
				// Only items whose collection is "articles" become Article objects. An item
				// without a collection key throws here and ends the scan.
				if(item.get("collection").equals("articles")) {
					Article article = new Article(this, (String) item.get("name"));
					// Advertisements are not listed as articles.
					if(!"advertisement".equals(article.getTitle())) {
						mArticles.add(article);
						mArticlesByMid.put(article.getMid(), article);
						// Articles without pages land under key -1, which getPagesWithArticle
						// never lists.
						if(!mArticlesByPage.containsKey(article.getFirstPage())) {
							mArticlesByPage.put(article.getFirstPage(), new ArrayList<Article>());
						}
						mArticlesByPage.get(article.getFirstPage()).add(article);
					}
				}
			}
		} catch (Throwable e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}
	
	
	public Summary(Product product) {
		// Points at summary/summary.plist inside the product's folder, the same file
		// isProductWithSummary checks for.
		this(Uri.fromFile(new File(product.getUri().getPath() + "/summary/summary.plist")).toString());
	}
	
	
	public Map<String, Object> getData() {
		return mData;
	}
	
	public Article getArticle(String mid) {
		return mArticlesByMid.get(mid);
	}
	
	
	public Article[] getArticles() {
		return mArticles.toArray(new Article[mArticles.size()]);
	}
	
	public Article[] getArticles(int page) {
		ArrayList<Article> list = mArticlesByPage.get(page);
		if(list == null) {
			return new Article[0];
		}
		return list.toArray(new Article[list.size()]);
	}
	
	public Integer[] getPagesWithArticle() {
		Set<Integer> pages = mArticlesByPage.keySet();
		// Scans 0..max, so the result is ascending and drops negative keys. Keys {-1, 3, 7} give
		// [3, 7]; with no keys, max stays 0 and the result is empty.
		int max = 0;
		for(int page : pages) {
			if(max < page) {
				max = page;
			}
		}
		
		ArrayList<Integer> sortedPages = new ArrayList<Integer>();
		for(int i = 0; i <= max; i++) {
			if(mArticlesByPage.containsKey(i)) {
				sortedPages.add(i);
			}
		}
		
		return sortedPages.toArray(new Integer[sortedPages.size()]);
	}
	
	
	public static boolean isProductWithSummary(Product p) {
		File file = new File(p.getUri().getPath() + "/summary/summary.plist");
		Log.i(TAG, file.getAbsolutePath());
		return file.exists();
	}
	
	public static boolean isProductWithWebSummary(Product p) {
		File file = new File(p.getUri().getPath() + "/summary/index.html");
		Log.i(TAG, file.getAbsolutePath());
		return file.exists();
	}
	
}
