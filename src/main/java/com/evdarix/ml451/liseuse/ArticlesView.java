/*
 * Shows the article list and, on tablets, a pager of article web pages beside it, with share, text
 * size and close buttons. The constructor builds either the phone layout, a list under a top bar,
 * or the tablet layout, a list on the left and a ViewPager on the right. It then restores both to
 * the position kept by ArticlesManager. On tablets each page change writes the position back to
 * the manager and scrolls the list, so the manager holds the state shared by the list, the pager
 * and later views. Article data is a map whose "all" entry holds the ordered ids and whose
 * "by_mid" entry holds one map per article.
 */
package com.evdarix.ml451.liseuse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evdarix.ml451.core.additions.Bitmaps;
import com.evdarix.ml451.core.additions.DeviceInfo;
import com.evdarix.ml451.core.additions.Strings;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArticlesView extends FrameLayout {
	

	/**
	 * Fetched once when the view is created. The list adapter reads this map, while CustomAdapter
	 * asks the manager again on every call.
	 */
	private Map<String, Object> mArticles = ArticlesManager.defaultContext().getArticles();

	private FrameLayout mTopBar;
	private ImageView closeArticles;
	private ImageView mShare;
	private ImageView mGrowSize;
	private ImageView mDecreaseSize;
	private ViewPager mPager;
	private Context mContext;
	private ListView mList;
	private CustomAdapter mAdapter;
	
	// ----------------------------------------
	// Constructors
	// ----------------------------------------

	public ArticlesView(Context context) {
			super(context);
			mContext = context;
			
			// The build method must run before the listener below because it creates mList. On
			// phones mPager stays null.
			if(DeviceInfo.isPhone() == true)
				this.BuildPhoneView();
			else 
				this.BuildTabletView();
			
			this.mList.setOnItemClickListener(new ListView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Phones open a separate pager screen and pass the clicked row as a decimal
					// string under "position". Tablets just turn the side pager to that article.
					if(DeviceInfo.isPhone() == true)
					{
				        Intent intent = new Intent(mContext, ArticlesPagerActivity.class);
				        Bundle bundle = new Bundle();
				        bundle.putString("position",""+position);
				        intent.putExtras(bundle);
				        mContext.startActivity(intent);
					}
					else
					{
						ArticlesView.this.mPager.setCurrentItem(position);
					}
				}
			});
			// The tablet pager stores this position on each page change, so a new view reopens on
			// the last article shown.
			int position = ArticlesManager.defaultContext().getCurrentPosition();
			this.mList.setSelection(position);
			
			if(!(DeviceInfo.isPhone()))
				this.mPager.setCurrentItem(position);
					
	}
	
	private void BuildPhoneView()
	{
		this.mTopBar = new FrameLayout(this.getContext());
		this.mTopBar.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,48,Gravity.TOP | Gravity.LEFT));
		this.mList = new ListView(mContext);
		ArticlesArrayAdapter mAdapter = new ArticlesArrayAdapter(mContext);
		this.mList.setAdapter(mAdapter);
		
		this.mList.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,-49,Gravity.TOP | Gravity.LEFT));
		// The top padding keeps the first rows clear of the 48 px bar. The bar is added after the
		// list, so it draws above it.
		this.mList.setPadding(0, 48, 0, 0);
		this.addView(mList);
		
		this.addView(mTopBar);
		this.closeArticles = new ImageView(mContext);
		this.closeArticles.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((Activity)(mContext)).finish();
			}
		});

		this.closeArticles.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		this.closeArticles.setLayoutParams(new FrameLayout.LayoutParams(50,50));
		String srcClose = "assets://ml451/bin/res/img/icon-close-black.png";
		try{
			ImageLoader.getInstance().displayImage(srcClose, this.closeArticles);
		}
		catch(Exception e)
		{
			srcClose = srcClose.replace("assets://", "file:///android_asset/");
			Bitmap bmp = Bitmaps.fromURL(srcClose);
			this.closeArticles.setImageBitmap(bmp);
		}
		this.addView(closeArticles);		
	}
	
	/**
	 * Positions children by hand after FrameLayout's own pass. On tablets the list takes 30% of
	 * the width and the pager the rest, both below the 48 px bar; for a 1280 px view the list
	 * spans 0-384 and the pager 384-1280. The three tablet buttons are 50 px wide with 15 px gaps,
	 * aligned to the right: share at right-65..right-15, larger text at right-130..right-80,
	 * smaller text at right-195..right-145.
	 */
	protected void onLayout (boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed,left,top,right,bottom);
		int width = right - left;
		if(DeviceInfo.isTablet() == true)
		{
			 width = (int)Math.round(0.3 * (right - left));
			 int widthPager = (int)Math.round(0.7 * (right - left));
			 this.mList.setLayoutParams(new FrameLayout.LayoutParams(width,-1));
			 this.mPager.setLayoutParams(new FrameLayout.LayoutParams(widthPager,-1));
			 mPager.layout(width, 48, right, bottom);
			 mPager.invalidate();
				 
			this.mShare.layout(right - 50 - 15,0,right -15,48);
			this.mGrowSize.layout(right - 50 - 80,0,right -80,48);
			this.mDecreaseSize.layout(right - 50 - 145,0,right -145,48);

		
		}
		
		// On phones width is still the full width, so the list fills the view under the bar.
		this.mList.layout(0,48, width, bottom);
		this.mList.invalidate();
		// On both layouts the close button takes the 50 px slot at the left of the bar.
		this.closeArticles.layout(15,0,65,48);
	
	}
	
	/**
	 * Brings the list in line with the pager's current page. Only the tablet layout builds mPager,
	 * so on phones, and after clear(), this returns without doing anything.
	 */
	public void refreshView()
	{
		if(mPager != null)
		{
			if(mList != null)
			{
				int position = mPager.getCurrentItem();
				if(position >= 0)
				{
					this.mList.smoothScrollToPosition(position);
					if(!(DeviceInfo.isPhone()))
						this.mPager.setCurrentItem(position);
					
				}
				
			}
		}
	}
	
	/**
	 * Children are added in drawing order: the pager, then the white top bar over it, then the
	 * list, then the buttons on top of the bar. onLayout later places the list and the pager side
	 * by side.
	 */
	private void BuildTabletView()
	{
			this.mTopBar = new FrameLayout(this.getContext());
			this.mTopBar.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,48,Gravity.TOP | Gravity.LEFT));
			this.mPager = new ViewPager(this.getContext());
			// Web pages take their position as id, so the pager takes one no article reaches.
			this.mPager.setId(13000);
			this.mPager.setBackgroundColor(Color.WHITE);
			this.mPager.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT,Gravity.TOP | Gravity.LEFT));
			// The context must be a FragmentActivity, or this cast throws.
			mAdapter = new CustomAdapter(((FragmentActivity) mContext).getSupportFragmentManager());
			this.mPager.setAdapter(mAdapter);
			this.addView(mPager);
			this.addView(mTopBar);
			this.mTopBar.setBackgroundColor(Color.WHITE);
			// This local shadows the mAdapter field, which keeps the pager adapter.
			ArticlesArrayAdapter mAdapter = new ArticlesArrayAdapter(mContext);
			this.mList = new ListView(mContext);
			this.mList.setAdapter(mAdapter);
			
			this.mList.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT,Gravity.TOP | Gravity.LEFT));
			this.addView(mList);
	
			this.mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

				@Override
				public void onPageScrollStateChanged(int state) {
					
				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					
				}

				@Override
				public void onPageSelected(int position) {
					// Stores the page so that a new ArticlesView reopens on it, then scrolls the
					// list to the matching row.
					ArticlesManager.defaultContext().setCurrentPosition(position);
					ArticlesView.this.mList.smoothScrollToPosition(position);
					
				}
				
			});
			
			

			   this.mShare = new ImageView(mContext);
			this.mShare.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View view) {
			    	share();
			    }
			});
			 
			 this.mShare.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			 this.mShare.setLayoutParams(new FrameLayout.LayoutParams(50,50));
			 String srcClose = "assets://ml451/bin/res/img/icon-black-share@2x.png";
			// Same asset loading and fallback as for the close icon.
			try{
				ImageLoader.getInstance().displayImage(srcClose, this.mShare);
			}
			catch(Exception e)
			{
				srcClose = srcClose.replace("assets://", "file:///android_asset/");
				Bitmap bmp = Bitmaps.fromURL(srcClose);
				this.mShare.setImageBitmap(bmp);
			}
			 this.addView(mShare);
			 
			 
			 this.mGrowSize = new ImageView(mContext);
			this.mGrowSize.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View view) {
			    	// Article web views carry their page position as id
			    	int webview = mPager.getCurrentItem();
					// findViewById searches the pager's children, and these include neighbouring
					// pages the adapter keeps alive. Each page has a distinct position id, so this
					// finds the page now shown.
					SpinnerWebView mWeb = (SpinnerWebView) mPager.findViewById(webview);
					mWeb.increaseFont();
			    }
			});
			 
			 this.mGrowSize.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			 this.mGrowSize.setLayoutParams(new FrameLayout.LayoutParams(50,50));
			 srcClose = "assets://ml451/bin/res/img/icon-black-textsize-bigger@2x.png";
			try{
				ImageLoader.getInstance().displayImage(srcClose, this.mGrowSize);
			}
			catch(Exception e)
			{
				srcClose = srcClose.replace("assets://", "file:///android_asset/");
				Bitmap bmp = Bitmaps.fromURL(srcClose);
				this.mGrowSize.setImageBitmap(bmp);
			}
			 this.addView(mGrowSize);
			 
			 this.mDecreaseSize = new ImageView(mContext);
			this.mDecreaseSize.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View view) {
			    	int webview = mPager.getCurrentItem();
					SpinnerWebView mWeb = (SpinnerWebView) mPager.findViewById(webview);
					mWeb.decreaseFont();
			    }
			});
			 
			 this.mDecreaseSize.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			 this.mDecreaseSize.setLayoutParams(new FrameLayout.LayoutParams(50,50));
			 srcClose = "assets://ml451/bin/res/img/icon-black-textsize-smaller@2x.png";
			try{
				ImageLoader.getInstance().displayImage(srcClose, this.mDecreaseSize);
			}
			catch(Exception e)
			{
				srcClose = srcClose.replace("assets://", "file:///android_asset/");
				Bitmap bmp = Bitmaps.fromURL(srcClose);
				this.mDecreaseSize.setImageBitmap(bmp);
			}
			 this.addView(mDecreaseSize);
			 
			 		
			this.closeArticles = new ImageView(mContext);
			this.closeArticles.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					((Activity)(mContext)).finish();
				}
			});

			this.closeArticles.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			this.closeArticles.setLayoutParams(new FrameLayout.LayoutParams(50,50));
			 srcClose = "assets://ml451/bin/res/img/icon-close-black.png";
			try{
				ImageLoader.getInstance().displayImage(srcClose, this.closeArticles);
			}
			catch(Exception e)
			{
				srcClose = srcClose.replace("assets://", "file:///android_asset/");
				Bitmap bmp = Bitmaps.fromURL(srcClose);
				this.closeArticles.setImageBitmap(bmp);
			}
			 this.addView(closeArticles);
	}
	
	/**
	 * Detaches every child and drops the references. Afterwards refreshView does nothing, and
	 * onLayout must not run again because it uses mList and closeArticles.
	 */
	public void clear()
	{
		this.removeAllViews();
		this.mTopBar = null;
		this.closeArticles = null;
		this.mShare = null;
		this.mGrowSize = null;
		this.mDecreaseSize = null;
		this.mPager = null;
		this.mList = null;
	}
	
	
	/**
	 * Builds one WebFragment per id in the manager's "all" list. The count and the items are read
	 * from ArticlesManager on every call, so they follow the manager's current map.
	 */
	static public class CustomAdapter extends FragmentPagerAdapter {

	    public CustomAdapter(FragmentManager fm) {
	        super(fm);
	    	
	    }

	    @Override
	    public int getCount() {
	         return ((List<String>)ArticlesManager.defaultContext().getArticles().get("all")).size();
	    }

	    @Override
	    public Fragment getItem(int position) {
	    	// The page position is the index into "all", which is also the list row, so the pager
	    	// and the list stay in step.
	    	String mid = ((List<String>)(ArticlesManager.defaultContext().getArticles().get("all"))).get(position);
	        return WebFragment.newInstance(mid, position);
	    }
	}
	
	static public class WebFragment extends Fragment {
		
		/**
		 * Keeps the id and the position in the arguments bundle, which the fragment manager
		 * restores if it recreates the fragment.
		 */
		public static WebFragment newInstance(String mid, int position) {
			WebFragment f = new WebFragment();

		    // Supply index input as an argument.
		    Bundle args = new Bundle();
		    args.putString("mid", mid);
		    args.putInt("position", position);
		    f.setArguments(args);

		    return f;
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			
			SpinnerWebView mWeb;
			
			if (container == null) {
		        // No container to show the view in
		        return null;
		    }
			else
			{
				
				// The article is found by id under "by_mid"; its "src" is a path relative to the
				// reader's "root".
				String src = (String)((Map<String, Object>)((Map<String, Object>)ArticlesManager.defaultContext().getArticles().get("by_mid")).get(this.getArguments().get("mid"))).get("src");
				
				
				mWeb = new SpinnerWebView(getActivity());
				mWeb.getWebview().loadUrl(ArticlesManager.defaultContext().getArticles().get("root")+src);
				mWeb.getWebview().getSettings().setUseWideViewPort(true);
				mWeb.getWebview().getSettings().setSupportZoom(false);
				mWeb.getWebview().getSettings().setBuiltInZoomControls(false);
				mWeb.getWebview().getSettings().setLoadWithOverviewMode(true);
				mWeb.getWebview().getSettings().setDisplayZoomControls(false);
				mWeb.getWebview().setHorizontalScrollBarEnabled(false);
				// The id lets the text size buttons and share() find this page's web view through
				// the pager. The tag keeps the article id, which share() uses to look up the
				// title.
				mWeb.setId(this.getArguments().getInt("position"));
				mWeb.setTag(this.getArguments().get("mid"));
			}
			
			return mWeb;
		}
		
	};

	
	/**
	 * Fills the article list with one black 16 dp TextView per id in "all". Each shows the entry's
	 * title, a blank line and its abstract, rendered as HTML.
	 */
	private class ArticlesArrayAdapter extends BaseAdapter {
		 private Context mContext;
				public ArticlesArrayAdapter(Context c) {
				mContext = c;
			}
			@Override
			public int getCount() {
				return ((List<String>)mArticles.get("all")).size();

			}
			@Override
			public Object getItem(int pos) {
				return pos;
			}
			@Override
			public long getItemId(int pos) {
			    return pos;
			}
			@Override
			public View getView(int pos, View convertView, ViewGroup parent) {
				String mid = ((List<String>)mArticles.get("all")).get(pos);
				Typeface typeMedium = Typeface.createFromAsset(mContext.getAssets(),"ml451/fonts/Roboto-Medium.ttf");
				
				// Only new TextViews get the size, colour and typeface; recycled ones already have
				// them, so just their text is replaced.
				if(convertView== null)
				{
					convertView = new TextView(mContext); 
					((TextView) convertView).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
					((TextView) convertView).setTextColor(Color.BLACK);
					((TextView) convertView).setTypeface(typeMedium);
				}
				
				// The abstract and the title come from the "by_mid" entry for this row's id. A
				// missing key puts the text "null" into the row.
				String patern = ((Map<String,String>)(((Map<String,Object>)mArticles.get("by_mid")).get(mid))).get("abstract");
				
				String title = ((Map<String,String>)(((Map<String,Object>)mArticles.get("by_mid")).get(mid))).get("title");

				((TextView) convertView).setText(Html.fromHtml(title+"<br/><br/>"+patern));
				
				 convertView.setLayoutParams(new AbsListView.LayoutParams(
			                    ViewGroup.LayoutParams.FILL_PARENT,
			                    ViewGroup.LayoutParams.WRAP_CONTENT)
			            );
				 
				return convertView;
			
		}	
			
	}
			
				
			
	
	/**
	 * Sends the current tablet page through a send intent. The page HTML is fetched again from the
	 * web view's URL, passed through Strings.cleanHTML, and wrapped between a fixed intro with a
	 * logo and a closing notice. Html.fromHtml turns the body into styled text for EXTRA_TEXT, and
	 * the chooser lets the user pick the app.
	 */
	public void share()
	{
		int webview = mPager.getCurrentItem();
		SpinnerWebView mWeb = (SpinnerWebView) mPager.findViewById(webview);
		String content = Strings.getStringFromURL(mWeb.getWebview().getUrl().toString());
		
		String description = "<html><body><p>An article from Riverton Courier you might find interesting.</p>"; 
		
		description += "<p align=\"center\"><img src=\"http://www.media.example/images/courier-logo.gif\"/></p>";
		
		description += "<div>";
		
		description += Strings.cleanHTML(content);
		
		description += "</div>";
		                  
		description += "<br /><br />This article has been shared from The Daily Herald’s Android app";
		description += "<br /><br />This content is © '";
		description += "' Example Media plc, and subject to our <a href = \"http://www.herald.example/terms-conditions/\">Terms & Condidtions.'";
		description += "</body></html>";
		
		// The tag set in WebFragment is the article id, which is the key into "by_mid".
		String title = (String)((Map<String,Object>)(((Map<String,Object>)mArticles.get("by_mid")).get(mWeb.getTag()))).get("title");
		
		Map<String, Object> data = new HashMap<String,Object>();
		Intent intent = new Intent(Intent.ACTION_SEND);  
		intent.setType("text/html");  
		intent.putExtra(Intent.EXTRA_SUBJECT, title); 
		intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(description)); 
		mContext.startActivity(Intent.createChooser(intent, "Select your email"));
		        
	}
}
