/*
 * Shows a remote or local image in an ImageView that is configured by instructions and loaded when
 * the view is created. runInstruction records the source, placeholder, display mode, size caps and
 * loading flags. onCreateView then sets the layout and scale type from the mode and picks one of
 * three paths: a bitmap shared through a weak-valued static cache, an asynchronous load (Universal
 * Image Loader for app assets, AQuery otherwise), or a decode on the calling thread. Loaded
 * bitmaps wider or taller than the caps are scaled down with their aspect ratio kept. Each time
 * the shown bitmap's size changes, the size is recorded and passed to the optional
 * ImageSizeListener.
 */
package com.evdarix.ml451.v2.widgets;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.evdarix.ml451.core.additions.Bitmaps;
import com.evdarix.ml451.core.additions.Booleans;
import com.evdarix.ml451.core.additions.Files;
import com.evdarix.ml451.core.additions.TaskManager;
import com.evdarix.ml451.core.additions.Units;
import com.evdarix.ml451.lib.org.arakhne.util.ref.WeakValueHashMap;
import com.evdarix.ml451.v2.Bridge;
import com.evdarix.ml451.v2.core.constants.DisplayMode;
import com.evdarix.ml451.v2.core.constants.InstructionType;
import com.evdarix.ml451.v2.core.interfaces.Instruction;
import com.evdarix.ml451.v2.widgets.base.BaseWidget;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

// NOW IMPL: loading asynchronously
// NOW IMPL: display in fit/fill/zoom
// NOW IMPL: placeholder image (will not be loaded asynchronously)

public class ImageWidget extends BaseWidget
{
	/**
	 * Shared across instances and keyed by the resolved placeholder URL; values are weakly held,
	 * so a bitmap can be reclaimed once no widget keeps it in mPlaceholderBitmap.
	 */
	private static final WeakValueHashMap<String, Bitmap> sPlaceholderBitmaps = new WeakValueHashMap<String, Bitmap>();
	/**
	 * Same as the placeholder map but for sources loaded with in-memory caching, keyed by the
	 * resolved source URL.
	 */
	private static final WeakValueHashMap<String, Bitmap> sMemoryCachedBitmaps = new WeakValueHashMap<String, Bitmap>();
	/**
	 * Initialized by a call made once at class load; the flag is still false while its own
	 * initializer runs, so the priority task is queued exactly once.
	 */
	private static boolean sDidSetImageResizeThreadPriority = setImageResizeThreadPriority();
	
	/**
	 * Queues a task on the "images" queue that sets the priority of the thread running it to
	 * NORM_PRIORITY; the same queue later scales oversized bitmaps. Returns true so the result can
	 * mark the work done.
	 */
	private static boolean setImageResizeThreadPriority()
	{
		if (!sDidSetImageResizeThreadPriority)
		{
			TaskManager.byName("images").add(new Runnable()
			{
				@Override
				public void run()
				{
					Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				}
			}, false);
		}
		
		return true;
	}
	
	/**
	 * Receives the pixel size of a newly displayed bitmap whenever it differs from the last one
	 * recorded.
	 */
	public interface ImageSizeListener
	{
		void onImageSizeUpdated(int w, int h);
	}
	
	/**
	 * Set through runInstruction and read in onCreateView, so a change made after the view is
	 * created shows only on the next onCreateView.
	 */
	protected boolean mShouldLoadAsynchronously = false;
	protected DisplayMode mDisplayMode = DisplayMode.FIT;
	protected String mSource = null;
	protected String mPlaceholder = null;
	protected boolean mCacheInMemory = false;
	/**
	 * Strong references that keep the entries of the shared weak maps alive while this widget may
	 * show them.
	 */
	protected Bitmap mPlaceholderBitmap = null;
	protected Bitmap mMemoryCachedBitmap = null;
	
	private ImageSizeListener mListener = null;
	/**
	 * Size of the bitmap last displayed, or -1 until one is shown; setImageSizeListener uses the
	 * -1 to decide whether to replay it.
	 */
	private int mBitmapWidth = -1, mBitmapHeight = -1;
	
	/**
	 * Size caps in pixels; -1, or any value that is not positive, means no cap.
	 */
	private int mMaxWidth = -1, mMaxHeight = -1;
	
	public ImageWidget() { }
	
	/**
	 * Returns an ImageView that hands each measure spec to onWidgetMeasureInternal before doing
	 * its own measuring, and prints itself through viewToString.
	 */
	public View createView()
	{
		return new ImageView(getContext()) {
			@Override
			public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
			{
				onWidgetMeasureInternal(widthMeasureSpec, heightMeasureSpec);
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			
			@Override
			public String toString()
			{
				return viewToString(this);
			}
		};
	}
	
	private Bitmap getBitmapBiggerOrEqualTo(int w, int h)
	{
		Bitmap bm = null;
		
		if (mBitmapWidth >= w && mBitmapHeight >= h)
		{
			ImageView v = (ImageView) getView();
			BitmapDrawable d = (BitmapDrawable) v.getDrawable();
			
			if (d != null)
			{
				bm = d.getBitmap();
			}
		}
		
		return (bm == null ? Bitmaps.asBitmap(Files.getStreamFromURL(mSource), w, h) : Bitmap.createScaledBitmap(bm, w, h, true));
	}
	
	/**
	 * Handles the image instructions and passes every other type to BaseWidget. Each case only
	 * stores state; nothing is loaded until onCreateView.
	 */
	@Override
	public void runInstruction(Instruction instr)
	{
		switch (instr.type)
		{
			case WIDGET_LOAD_ASYNCHRONOUSLY:
				mShouldLoadAsynchronously = (Boolean) instr.params[0];
				break;
			case WIDGET_SET_DISPLAY_MODE_FIT:
				mDisplayMode = DisplayMode.FIT;
				break;
			case WIDGET_SET_DISPLAY_MODE_FILL:
				mDisplayMode = DisplayMode.FILL;
				break;
			case WIDGET_SET_DISPLAY_MODE_ZOOM:
				mDisplayMode = DisplayMode.ZOOM;
				break;
			case WIDGET_SET_SOURCE:
				// A null source or placeholder is ignored and the previous value is kept; a
				// non-null one is turned into a URL by the Bridge before it is stored.
				String source = (String) instr.params[0];
				if (source != null)
				{
					mSource = Bridge.getInstance().asURL(source);
				}
				break;
			case WIDGET_SET_PLACEHOLDER:
				String placeholder = (String) instr.params[0];
				if (placeholder != null)
				{
					mPlaceholder = Bridge.getInstance().asURL(placeholder);
				}
				break;
			case WIDGET_CACHE_IN_MEMORY:
				mCacheInMemory = Booleans.asBoolean(instr.params[0]);
				break;
			case WIDGET_SET_IMAGE_MAX_WIDTH:
				// The cap is multiplied by Units.scaleFactor and rounded, so with a factor of 2 a
				// cap of 120 becomes 240 pixels.
				mMaxWidth = Math.round(((Number) instr.params[0]).floatValue() * Units.scaleFactor());
				break;
			case WIDGET_SET_IMAGE_MAX_HEIGHT:
				mMaxHeight = Math.round(((Number) instr.params[0]).floatValue() * Units.scaleFactor());
				break;
			default:
				super.runInstruction(instr);
				break;
		}
	}
	
	/**
	 * Applies the display mode to the view, then fills it by exactly one of three paths, chosen by
	 * mCacheInMemory first and mShouldLoadAsynchronously second. The async and synchronous paths
	 * read mSource, so WIDGET_SET_SOURCE must have run before this.
	 */
	public void onCreateView()
	{
		ImageView v = (ImageView) getView();

		// WRAP_CONTENT is replaced by MATCH_PARENT, so a dimension with no size set takes the
		// parent's full extent.
		int preferredWidth = (mPreferredWidth == ViewGroup.LayoutParams.WRAP_CONTENT) ? ViewGroup.LayoutParams.MATCH_PARENT : mPreferredWidth;
		int preferredHeight = (mPreferredHeight == ViewGroup.LayoutParams.WRAP_CONTENT) ? ViewGroup.LayoutParams.MATCH_PARENT : mPreferredHeight;
		
		// FILL stretches the image to the view; ZOOM scales it to cover the view, centered, and
		// crops the overflow.
		if (mDisplayMode == DisplayMode.FILL)
		{
			v.setLayoutParams(new ViewGroup.LayoutParams(preferredWidth, preferredHeight));
			v.setScaleType(ImageView.ScaleType.FIT_XY);
			v.setAdjustViewBounds(false);
		}
		else if (mDisplayMode == DisplayMode.ZOOM)
		{
			v.setLayoutParams(new ViewGroup.LayoutParams(preferredWidth, preferredHeight));
			v.setScaleType(ImageView.ScaleType.CENTER_CROP);
			v.setAdjustViewBounds(false);
		}
		else
		{
			// FIT also uses FIT_XY, but adjustViewBounds lets the view fit its bounds to the
			// bitmap's aspect ratio, so the stretch keeps the image's proportions.
			v.setLayoutParams(new ViewGroup.LayoutParams(preferredWidth, preferredHeight));
			v.setScaleType(ImageView.ScaleType.FIT_XY);
			v.setAdjustViewBounds(true);
		}
		
		// Captured by the callbacks below. Comparing it with mView tells whether the widget still
		// shows this view, so results for a replaced view are dropped.
		final ImageView imageView = v;

		// Cached path: loads on the calling thread through getMemoryCachedBitmap and applies no
		// size caps.
		if (mCacheInMemory)
		{
			Bitmap bm = getMemoryCachedBitmap();
			v.setImageBitmap(bm);
			
			// The listener only hears about real size changes.
			if (bm != null && (mBitmapWidth != bm.getWidth() || mBitmapHeight != bm.getHeight()))
			{
				mBitmapWidth = bm.getWidth();
				mBitmapHeight = bm.getHeight();
				
				if (mListener != null)
					mListener.onImageSizeUpdated(mBitmapWidth, mBitmapHeight);
			}
		}
		else if (mShouldLoadAsynchronously)
		{
			// Enables disk caching and decodes to RGB_565, which uses two bytes per pixel and has
			// no alpha channel.
			final DisplayImageOptions.Builder displayImageOptionsBuilder = new DisplayImageOptions.Builder().cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565);
			final DisplayImageOptions displayImageOptions = displayImageOptionsBuilder.build();
			final ImageLoader imageLoader = ImageLoader.getInstance();

			if (mPlaceholder != null)
			{
				Bitmap bm = getPlaceholderBitmap();
				if (bm != null)
				{
					v.setImageBitmap(bm);
				}
			}
			
			if (mSource.startsWith("file:///android_asset/"))
			{
				imageLoader.displayImage(mSource.startsWith("file:///android_asset/") ? "assets://" + mSource.substring(22) : mSource, imageView, displayImageOptions, new ImageLoadingListener()
				{
					private View mFakeImageView;
				
					@Override
					public void onLoadingStarted(String imageUri, View view)
					{
						mFakeImageView = view;
					}
	
					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason)
					{
					}
	
					@Override
					public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage)
					{
						if (imageView == mView)
						{
							final Bitmap bm = loadedImage;
							
							// The width cap is applied first, and the height cap is then checked
							// against the already scaled height. Example: 800x600 with caps 400
							// and 150 gives a ratio of 0.5 and 400x300, then 150/300 = 0.5 and
							// 200x150. A cap at or above the size leaves it as it is.
							int finalBmWidth = bm.getWidth(), finalBmHeight = bm.getHeight();
							int bmWidth = finalBmWidth, bmHeight = finalBmHeight;
							
							if (mMaxWidth > 0)
							{
								float ratio = mMaxWidth * (1.0f) / bmWidth;
								if (ratio < 1.0f)
								{
									finalBmWidth = Math.round(bmWidth * ratio);
									finalBmHeight = Math.round(bmHeight * ratio);
								}
							}
							
							if (mMaxHeight > 0)
							{
								float ratio = mMaxHeight * (1.0f) / finalBmHeight;
								if (ratio < 1.0f)
								{
									finalBmHeight = Math.round(finalBmHeight * ratio);
									finalBmWidth = Math.round(finalBmWidth * ratio);
								}
							}
							
							// Scaling runs as a task on the "images" queue, and the result is
							// posted through the Bridge handler to be shown. mView is checked
							// again at each step because the view can be replaced in between.
							if ((finalBmWidth != bmWidth) || (finalBmHeight != bmHeight))
							{
								final int scaledWidth = finalBmWidth, scaledHeight = finalBmHeight;
								
								TaskManager.byName("images").add(new Runnable() {
									@Override
									public void run()
									{
										if (imageView == mView)
										{
											final Bitmap scaledBm = Bitmap.createScaledBitmap(bm, scaledWidth, scaledHeight, true);
											
											Bridge.getInstance().getHandler().post(new Runnable() {
												@Override
												public void run()
												{
													if (imageView == mView)
													{
														imageView.setImageBitmap(scaledBm);
														
														if (scaledBm != null && (mBitmapWidth != scaledBm.getWidth() || mBitmapHeight != scaledBm.getHeight()))
														{
															mBitmapWidth = scaledBm.getWidth();
															mBitmapHeight = scaledBm.getHeight();
															
															if (mListener != null)
															{
																mListener.onImageSizeUpdated(mBitmapWidth, mBitmapHeight);
															}
														}
														
														// invalidateLayout is called after every new bitmap
														// here, whether or not its size changed.
														invalidateLayout();
													}
												}
											});
										}
									}
								}, false);
							}
							else
							{
								imageView.setImageBitmap(bm);
								
								if (bm != null && (mBitmapWidth != bm.getWidth() || mBitmapHeight != bm.getHeight()))
								{
									mBitmapWidth = bm.getWidth();
									mBitmapHeight = bm.getHeight();
									
									if (mListener != null)
									{
										mListener.onImageSizeUpdated(mBitmapWidth, mBitmapHeight);
									}
								}
								
								invalidateLayout();
							}
						}
					}
	
					@Override
					public void onLoadingCancelled(String imageUri, View view)
					{
					}
				});
			}
			else
			{
				AQuery aq = Bridge.getInstance().getAQuery();
				// Other sources go through AQuery with the memory cache off and the file cache on.
				// The target width is the width cap, or 0 for none, and the overriding callback
				// shows the bitmap itself.
				aq.id(imageView).image(mSource, false, true, mMaxWidth > 0 ? mMaxWidth : 0, 0, new BitmapAjaxCallback() {
					protected void callback(String url, final ImageView iv, final Bitmap loadedImage, AjaxStatus status) {
						// A null bitmap from a failed load leaves the view as it is, still showing
						// the placeholder if one was set.
						if (imageView == mView && loadedImage != null) {
							final Bitmap bm = loadedImage;

							int finalBmWidth = bm.getWidth(), finalBmHeight = bm.getHeight();
							int bmWidth = finalBmWidth, bmHeight = finalBmHeight;

							if (mMaxWidth > 0) {
								float ratio = mMaxWidth * (1.0f) / bmWidth;
								if (ratio < 1.0f) {
									finalBmWidth = Math.round(bmWidth * ratio);
									finalBmHeight = Math.round(bmHeight * ratio);
								}
							}

							if (mMaxHeight > 0) {
								float ratio = mMaxHeight * (1.0f) / finalBmHeight;
								if (ratio < 1.0f) {
									finalBmHeight = Math.round(finalBmHeight * ratio);
									finalBmWidth = Math.round(finalBmWidth * ratio);
								}
							}

							// Same scale-and-post sequence as in the asset path, run only when a
							// cap changed the size.
							if ((finalBmWidth != bmWidth) || (finalBmHeight != bmHeight)) {
								final int scaledWidth = finalBmWidth, scaledHeight = finalBmHeight;

								TaskManager.byName("images").add(new Runnable() {
									@Override
									public void run() {
										if (imageView == mView) {
											final Bitmap scaledBm = Bitmap.createScaledBitmap(bm, scaledWidth, scaledHeight, true);

											Bridge.getInstance().getHandler().post(new Runnable() {
												@Override
												public void run() {
													if (imageView == mView) {
														imageView.setImageBitmap(scaledBm);

														if (scaledBm != null && (mBitmapWidth != scaledBm.getWidth() || mBitmapHeight != scaledBm.getHeight())) {
															mBitmapWidth = scaledBm.getWidth();
															mBitmapHeight = scaledBm.getHeight();

															if (mListener != null) {
																mListener.onImageSizeUpdated(mBitmapWidth, mBitmapHeight);
															}
														}

														invalidateLayout();
													}
												}
											});
										}
									}
								}, false);
							} else {
								imageView.setImageBitmap(bm);

								if (bm != null && (mBitmapWidth != bm.getWidth() || mBitmapHeight != bm.getHeight())) {
									mBitmapWidth = bm.getWidth();
									mBitmapHeight = bm.getHeight();

									if (mListener != null) {
										mListener.onImageSizeUpdated(mBitmapWidth, mBitmapHeight);
									}
								}

								invalidateLayout();
							}
						}
					}
				});
			}
		}
		else
		{
			// Synchronous path: decodes and, when needed, scales on the calling thread, then shows
			// the result without calling invalidateLayout.
			Bitmap bm = Bitmaps.asBitmap(Files.getStreamFromURL(mSource));

			int finalBmWidth = bm.getWidth(), finalBmHeight = bm.getHeight();
			int bmWidth = finalBmWidth, bmHeight = finalBmHeight;

			if (mMaxWidth > 0) {
				float ratio = mMaxWidth * (1.0f) / bmWidth;
				if (ratio < 1.0f) {
					finalBmWidth = Math.round(bmWidth * ratio);
					finalBmHeight = Math.round(bmHeight * ratio);
				}
			}

			if (mMaxHeight > 0) {
				float ratio = mMaxHeight * (1.0f) / finalBmHeight;
				if (ratio < 1.0f) {
					finalBmHeight = Math.round(finalBmHeight * ratio);
					finalBmWidth = Math.round(finalBmWidth * ratio);
				}
			}

			// createScaledBitmap runs only when a cap changed the size.
			if ((finalBmWidth != bmWidth) || (finalBmHeight != bmHeight)) {
				bm = Bitmap.createScaledBitmap(bm, finalBmWidth, finalBmHeight, true);
			}

			v.setImageBitmap(bm);

			if (bm != null && (mBitmapWidth != bm.getWidth() || mBitmapHeight != bm.getHeight())) {
				mBitmapWidth = bm.getWidth();
				mBitmapHeight = bm.getHeight();

				if (mListener != null) {
					mListener.onImageSizeUpdated(mBitmapWidth, mBitmapHeight);
				}
			}
		}
	}

	/**
	 * Returns this widget's held placeholder if there is one, else the shared entry for
	 * mPlaceholder. Failing both, it decodes the placeholder on the calling thread and stores it
	 * in both places.
	 */
	public Bitmap getPlaceholderBitmap()
	{
		Bitmap bm;

		if (mPlaceholderBitmap != null)
		{
			bm = mPlaceholderBitmap;
		}
		else
		{
			bm = sPlaceholderBitmaps.get(mPlaceholder);
			if (bm == null)
			{
				bm = Bitmaps.asBitmap(Files.getStreamFromURL(mPlaceholder));
				sPlaceholderBitmaps.put(mPlaceholder, bm);
				// maintain a reference so it's not garbage collected in case
				// it's being used / will be used
				mPlaceholderBitmap = bm;
			}
		}

		return bm;
	}

	/**
	 * Same lookup order as getPlaceholderBitmap, keyed by mSource.
	 */
	public Bitmap getMemoryCachedBitmap()
	{
		Bitmap bm;

		if (mMemoryCachedBitmap != null)
		{
			bm = mMemoryCachedBitmap;
		}
		else
		{
			bm = sMemoryCachedBitmaps.get(mSource);
			if (bm == null)
			{
				bm = Bitmaps.asBitmap(Files.getStreamFromURL(mSource));
				sMemoryCachedBitmaps.put(mSource, bm);
				// maintain a reference so it's not garbage collected in case it's being used / will be used
				mMemoryCachedBitmap = bm;
			}
		}

		return bm;
	}

	/**
	 * Clears the drawable so the view no longer refers to the bitmap; the recorded size is kept.
	 */
	public void onDestroyView()
	{
		((ImageView) getView()).setImageBitmap(null);
	}

	/**
	 * Drops the strong placeholder reference so the shared entry can be reclaimed once no other
	 * widget holds it.
	 */
	public void onDestroy()
	{
		super.onDestroy();
		mPlaceholderBitmap = null;
	}
	
	/**
	 * Replays the last recorded size at once when a bitmap has already been shown, so a listener
	 * set after loading still learns it. Passing null detaches the listener.
	 */
	public void setImageSizeListener(ImageSizeListener l)
	{
		mListener = l;
		if (mListener != null && mBitmapWidth != -1 && mBitmapHeight != -1)
		{
			mListener.onImageSizeUpdated(mBitmapWidth, mBitmapHeight);
		}
	}
}
