/*
 * Wraps one entry of a Summary's parsed data. The mid picks a map under the summary's "articles"
 * map, and every getter reads that map again on each call, so nothing is cached in this class.
 */
package com.evdarix.ml451.support;

import java.util.List;
import java.util.Map;

public class Article {

	protected static final String TAG = "451";
	
	private String mMid;
	private Summary mSummary;
	
	public Article(Summary summary, String mid) {
		mMid = mid;
		mSummary = summary;
	}

	public String getMid() {
		return mMid;
	}
	
	public Summary getSummary() {
		return mSummary;
	}
	
	@SuppressWarnings("unchecked")
	public Map<String, Object> getData() {
		return (Map<String, Object>) ((Map<String, Object>) mSummary.getData().get("articles")).get(mMid);
	}
	
	
	public String getAbbrev() {
		return (String) getData().get("abbrev");
	}
	
	public String getTitle() {
		return (String) getData().get("title");
	}
	
	public String getRubric() {
		return (String) getData().get("rubric");
	}
	
	@SuppressWarnings("unchecked")
	public Integer[] getPages() {
		List<Integer> pages = (List<Integer>) getData().get("pages");
		return pages.toArray(new Integer[pages.size()]);
	}
	
	@SuppressWarnings("unchecked")
	public List<Integer> getPagesList() {
		return (List<Integer>) getData().get("pages");
	}
	
	/**
	 * Returns -1 when the page list is empty. For example, pages [4, 5, 6] gives 4 here and 6 from
	 * getLastPage; Summary files each article under this value.
	 */
	public int getFirstPage() {
		Integer[] pages = getPages();
		return (pages.length == 0) ? -1 : pages[0];
	}
	
	public int getLastPage() {
		Integer[] pages = getPages();
		return (pages.length == 0) ? -1 : pages[pages.length - 1];
	}
	
	
}
