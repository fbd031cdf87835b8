/*
 * Shows an overlay with a black 48-pixel top bar, a close button and a content frame that callers
 * fill through getContentView. Clicking close empties the content frame and asks the owning
 * LiseuseView to hide the popup. setColor recolours the bar and background and swaps the close
 * icon so it contrasts with the chosen colour. onLayout fixes the button inside the bar and places
 * the content just below it.
 */
package com.evdarix.ml451.liseuse;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.evdarix.ml451.core.additions.Bitmaps;
import com.nostra13.universalimageloader.core.ImageLoader;

public class PopupView extends FrameLayout {
	private FrameLayout mContent, mTopBar;
	private LiseuseView mView;
	private Context mContext;
	private ImageView mCloseButton;

	public PopupView(Context context, LiseuseView view) {
		super(context);
		mContext = context;
		mView = view;
		
		buildView();
	}

	private void buildView() {
		setBackgroundColor(Color.BLACK);
		mContent = new FrameLayout(mContext);
		mContent.setBackgroundColor(Color.BLACK);
		addView(mContent);

		mTopBar = new FrameLayout(mContext);
		mTopBar.setBackgroundColor(Color.BLACK);
		mTopBar.setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT, 48, Gravity.TOP | Gravity.LEFT));

		mCloseButton = new ImageView(mContext);
		mCloseButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				removeFromParent();
			}
		});

		addView(mTopBar);
		// The button is added after the bar, so it is drawn above the bar. The content frame was
		// added first and sits beneath both.
		addView(mCloseButton);

		mCloseButton.setScaleType(ScaleType.CENTER_INSIDE);
		mCloseButton
				.setLayoutParams(new LayoutParams(50, 50));
		String url_img = "assets://ml451/bin/res/img/icon-close-black.png";
		// If the image loader throws, the same asset is read through an android_asset file URL
		// instead.
		try {
			ImageLoader.getInstance().displayImage(url_img, mCloseButton);
		} catch (Exception e) {
			url_img = url_img.replace("assets://", "file:///android_asset/");
			Bitmap bmp = Bitmaps.fromURL(url_img);
			mCloseButton.setImageBitmap(bmp);
		}
	}

	public FrameLayout getContentView() {
		return mContent;
	}

	public void removeFromParent() {
		mContent.removeAllViews();
		mView.hidePopup();
	}

	public void setColor(int c) {
		mTopBar.setBackgroundColor(c);
		setBackgroundColor(c);
		String url_img = "assets://ml451/bin/res/img/icon-close-white.png";
		// Only exact white gets the black icon; every other colour gets the white one.
		if (c == Color.WHITE) {
			url_img = "assets://ml451/bin/res/img/icon-close-black.png";
		}
		try {
			ImageLoader.getInstance().displayImage(url_img, mCloseButton);
		} catch (Exception e) {
			url_img = url_img.replace("assets://", "file:///android_asset/");
			Bitmap bmp = Bitmaps.fromURL(url_img);
			mCloseButton.setImageBitmap(bmp);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// These calls override the frame's own positions: the button spans x 40 to 90 inside the
		// 48-pixel bar, and the content starts one pixel below the bar.
		mCloseButton.layout(40, 0, 90, 48);
		mContent.layout(0, 49, right, bottom);
	}
}
