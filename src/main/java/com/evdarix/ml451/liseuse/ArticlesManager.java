package com.evdarix.ml451.liseuse;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide holder of the article data, the current pager position and the current article id;
 * get it through defaultContext().
 */
public class ArticlesManager {

	public static interface NewsListener{
		public void onUpdateSuccess(Map<String, Object> articles);
		public void onUpdateFailed(Map<String,Object> articles);
	}

	private static ArticlesManager instance = null;

	private Map<String,Object> mArticles = new HashMap<String, Object>();
	private Context mContext;
	private int mCurrentPosition = 0;
	private String mCurrentMID;
	
	public void setContext(Context ctx) {
		mContext = ctx;
	}
	
	public int getCurrentPosition() {
		return mCurrentPosition;
	}
	
	public void setCurrentPosition(int pos) {
		mCurrentPosition = pos;
	}
	
	public void setCurrentMID(String mid){
		mCurrentMID = mid;
	}
	
	/**
	 * Returns the 1-based index of the first "by_page" entry (a page's list of mids) that holds the
	 * current id, e.g. a match on the third entry gives 3. Returns 1 when no entry matches or there
	 * is no "by_page".
	 */
	public int getPage(){
		int index=1;
		if(mArticles != null && mArticles.containsKey("by_page")){
			List<List<String>> byExts = (List<List<String>>) mArticles.get("by_page");
			for (List<String> currentByExt : byExts) {
				if(currentByExt.contains(mCurrentMID))
					return index;
				index++;
			}
		}
		return 1;
	}
	
	public void setArticles(Map<String, Object> articles){
		mArticles = articles;
	}
	
	public Map<String, Object> getArticles() {
		return mArticles;
	}
	
	/**
	 * Lazily creates the shared instance; synchronized so concurrent first calls still get a
	 * single instance.
	 */
	public static synchronized ArticlesManager defaultContext(){
		if(instance == null)
			instance = new ArticlesManager();
		return instance;
	}
}
