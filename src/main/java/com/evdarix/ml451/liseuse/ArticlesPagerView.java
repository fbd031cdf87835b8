/*
 * Shows a full-screen article reader: a ViewPager of web pages under a 48-pixel top bar with
 * close, share and two font-size buttons. Articles come from the ArticlesManager singleton: "all"
 * gives the pager's order and count, "by_mid" maps each mid to its "title" and "src", and "root"
 * is put in front of "src" to build each page URL. Each page view carries its position as view id
 * and its mid as tag, which is how the buttons and share find the visible page. Page changes are
 * written back to the manager's current position.
 */
package com.evdarix.ml451.liseuse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evdarix.ml451.core.additions.Bitmaps;
import com.evdarix.ml451.core.additions.Strings;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArticlesPagerView extends FrameLayout {

	/**
	 * Static, so it is shared by every instance, and each two-argument constructor replaces it
	 * with the manager's current map.
	 */
	private static Map<String, Object> mArticles;
	private ImageView closeArticles;
	private int mPosition;
	private ImageView mShare;
	private ImageView mGrowSize;
	private ImageView mDecreaseSize;
	private FrameLayout mTopBar;
	private ViewPager mPager;
	private Context mContext;
	private CustomAdapter mAdapter;
	
	/**
	 * Builds no children and loads no articles; BuildView runs only from the two-argument
	 * constructor.
	 */
	public ArticlesPagerView(Context context) {
		super(context);
	}
	
	/**
	 * BuildView must run before setCurrentItem because it creates mPager; position is an index
	 * into the "all" list.
	 */
	public ArticlesPagerView(Context context, int position) {
		super(context);
		mContext = context;
		mArticles = ArticlesManager.defaultContext().getArticles();
		mPosition = position;
		BuildView();
		mPager.setCurrentItem(mPosition);
	}
	
	@SuppressWarnings("deprecation")
	private void BuildView() {
		mTopBar = new FrameLayout(getContext());
		// The 48-pixel height matches the band that onLayout reserves for the buttons and the
		// pager's top offset.
		mTopBar.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, 48, Gravity.TOP|Gravity.LEFT));
		mPager = new ViewPager(getContext());
		// FragmentPagerAdapter adds its fragments to the container by id, so the pager needs a
		// fixed id.
		mPager.setId(13000);
		mPager.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, Gravity.TOP|Gravity.LEFT));
		// The context must be a FragmentActivity, or this cast throws.
		mAdapter = new CustomAdapter(((FragmentActivity) mContext).getSupportFragmentManager());
		mPager.setAdapter(mAdapter);
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// Keeps the manager's current position in step with the visible page.
				ArticlesManager.defaultContext().setCurrentPosition(position);
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			@Override
			public void onPageScrollStateChanged(int arg0) {}
		});
		// Added first so the top bar and the buttons added after it draw above the pager.
		addView(mPager);
		addView(mTopBar);
		
		mShare = new ImageView(mContext);
		mShare.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				share();
			}
		});
		mShare.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		mShare.setLayoutParams(new FrameLayout.LayoutParams(50, 50));
		String src = "assets://ml451/bin/res/img/icon-black-share@2x.png";
		try {
			ImageLoader.getInstance().displayImage(src, mShare);
		} catch (Exception ex) {
			src = src.replace("assets://", "file:///android_asset/");
			Bitmap bm = Bitmaps.fromURL(src);
			mShare.setImageBitmap(bm);
		}
		addView(mShare);
		
		mGrowSize = new ImageView(mContext);
		mGrowSize.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {				
				int cur= mPager.getCurrentItem();
				// Finds the visible page by view id, because onCreateView gives each
				// SpinnerWebView its position as id; this works only for pages the adapter has
				// already created.
				SpinnerWebView mWeb = (SpinnerWebView) mPager.findViewById(cur);
				mWeb.increaseFont();
			}
		});
		mGrowSize.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		mGrowSize.setLayoutParams(new FrameLayout.LayoutParams(50, 50));
		src = "assets://ml451/bin/res/img/icon-black-textsize-bigger@2x.png";
		try {
			ImageLoader.getInstance().displayImage(src, mGrowSize);
		} catch (Exception ex) {
			src = src.replace("assets://", "file:///android_asset/");
			Bitmap bm = Bitmaps.fromURL(src);
			mGrowSize.setImageBitmap(bm);
		}
		addView(mGrowSize);
		
		mDecreaseSize = new ImageView(mContext);
		mDecreaseSize.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				int cur= mPager.getCurrentItem();
				SpinnerWebView mWeb = (SpinnerWebView) mPager.findViewById(cur);
				mWeb.decreaseFont();
			}
		});
		mDecreaseSize.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		mDecreaseSize.setLayoutParams(new FrameLayout.LayoutParams(50, 50));
		src = "assets://ml451/bin/res/img/icon-black-textsize-smaller@2x.png";
		try {
			ImageLoader.getInstance().displayImage(src, mDecreaseSize);
		} catch (Exception ex) {
			src = src.replace("assets://", "file:///android_asset/");
			Bitmap bm = Bitmaps.fromURL(src);
			mDecreaseSize.setImageBitmap(bm);
		}
		addView(mDecreaseSize);
		
		
		closeArticles = new ImageView(mContext);
		closeArticles.setOnClickListener(new OnClickListener() {
					// Closes the reader by finishing the host, so the context must be an Activity.
					public void onClick(View arg0) {
						((Activity) mContext).finish();
					}
				});

		closeArticles.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		closeArticles.setLayoutParams(new FrameLayout.LayoutParams(50, 50));

		src = "assets://ml451/bin/res/img/icon-close-black.png";
		try {
			ImageLoader.getInstance().displayImage(src, closeArticles);
		} catch (Exception ex) {
			src = src.replace("assets://", "file:///android_asset/");
			Bitmap bm = Bitmaps.fromURL(src);
			closeArticles.setImageBitmap(bm);
		}
		addView(closeArticles);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Each button gets 50 pixels of width in the 48-pixel band; close sits at the left, and
		// the others step 65 pixels in from the right edge, e.g. r=720 gives share 655–705, grow
		// 590–640 and shrink 525–575.
		closeArticles.layout(15, 0, 65, 48);
		mShare.layout(r-65, 0, r-15, 48);
		mGrowSize.layout(r-130, 0, r-80, 48);
		mDecreaseSize.layout(r-195, 0, r-145, 48);
		// The pager fills everything below the top bar.
		mPager.layout(l, 48, r, b);
		
		mPager.invalidate();
	}
	
	public void share() {
		int cur= mPager.getCurrentItem();
		SpinnerWebView mWeb = (SpinnerWebView) mPager.findViewById(cur);
		// Fetches the visible page's current URL again, and the cleaned HTML goes between the
		// fixed intro and footer text.
		String src = Strings.getStringFromURL(mWeb.getWebview().getUrl().toString());
		
		String content = "<html><body><p>An article from Sample Gazette you might find interesting.</p>";
			content += "<div>";
			content += Strings.cleanHTML(src);
			content += "</div>";
			content += "<br /><br />This article has been shared from Example News’s Android app";
			content += "<br /><br />This content is © '";
			content += "' Example Media plc, and subject to our <a href = \"http://www.news.example/terms-conditions/\">Terms & Condidtions.'";
            content += "</body></html>";

		// The subject is the "title" of the by_mid entry keyed by the page's tag, which
		// onCreateView sets to its mid.
		String title = (String) ((Map<String, Object>) ((Map<String, Object>) mArticles.get("by_mid")).get(mWeb.getTag())).get("title");

		HashMap<String, String> headers = new HashMap<String, String>();
		Intent intent = new Intent("android.intent.action.SEND");
		intent.setType("text/html");
		intent.putExtra("android.intent.extra.SUBJECT", title);
		// Html.fromHtml turns the markup into styled text for the share extra.
		intent.putExtra("android.intent.extra.TEXT", Html.fromHtml(content));
		mContext.startActivity(Intent.createChooser(intent, "Select your email"));
		
	}

	public static class CustomAdapter extends FragmentPagerAdapter {
		public CustomAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// Reads the manager on each call, so the count follows whatever map setArticles last
			// stored.
			return ((List<String>) ArticlesManager.defaultContext().getArticles().get("all")).size();
		}

		@Override
		public Fragment getItem(int position) {
			String mid = ((List<String>) ArticlesManager.defaultContext().getArticles().get("all")).get(position);
			// The mid and position travel as fragment arguments so onCreateView can rebuild the
			// page from them.
			return WebFragment.newInstance(mid, position);
		}
	}

	public static class WebFragment extends Fragment {

		public static WebFragment newInstance(String mid, int position) {
			WebFragment f = new WebFragment();

			Bundle args = new Bundle();
			args.putString("mid", mid);
			args.putInt("position", position);
			f.setArguments(args);

			return f;
		}

		public View onCreateView(LayoutInflater inflator,
				ViewGroup container, Bundle savedInstanceState) {
			// With no container there is nothing to attach to, so no view is built.
			if (container == null) {
				return null;
			}
			SpinnerWebView mWeb = null;
			// "src" is a path relative to the reader's "root".
			String src = (String) ((Map<String, Object>) ((Map<String, Object>) ArticlesManager.defaultContext().getArticles().get("by_mid")).get(getArguments().get("mid"))).get("src");
			mWeb = new SpinnerWebView(getActivity());
			// The URL is the "root" value joined directly to the relative "src", so root must end
			// where src begins, with no separator added.
			mWeb.getWebview().loadUrl(ArticlesManager.defaultContext().getArticles().get("root") +src);
			mWeb.getWebview().getSettings().setUseWideViewPort(true);
			mWeb.getWebview().getSettings().setSupportZoom(false);
			mWeb.getWebview().getSettings().setBuiltInZoomControls(false);
			mWeb.getWebview().getSettings().setLoadWithOverviewMode(true);
			mWeb.getWebview().getSettings().setDisplayZoomControls(false);
			mWeb.getWebview().setHorizontalScrollBarEnabled(false);
			// This id and tag are what the font buttons and share use to find and name the page.
			mWeb.setId(getArguments().getInt("position"));
			mWeb.setTag(getArguments().get("mid"));
			return mWeb;
		}
	}
	
	/**
	 * Detaches every child and drops the references; after this the buttons and the pager can no
	 * longer be used, while the static article map stays set.
	 */
	public void clear() {
		removeAllViews();
		mTopBar = null;
		closeArticles = null;
		mShare = null;
		mGrowSize = null;
		mDecreaseSize = null;
		mPager = null;
	}
}
