/*
 * Lays out child views in rectangles that an AsciiLayout computes from an art string, keyed by the
 * names the layout reports. The constructor splits the mapping: view values become children
 * tracked in mMappedViews, and other non-null values configure the layout. Each layoutSubviews
 * recomputes rectangles only after an invalidation or a change in the padded size. It can ask an
 * adapter for a new layout and per-key views, then places every mapped view and drops views whose
 * keys the layout no longer reports. All removals go through removeViewForKey, which notifies the
 * listener or releases the view.
 */
package com.evdarix.ml451.core.additions;

import android.content.Context;
import android.graphics.Rect;

import com.evdarix.ml451.core.additions.object.ExtendedView;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AsciiLayoutView extends ExtendedView {
	private static final AsciiLayout sNullAsciiLayout = AsciiLayout.layout();
	
	protected ExtendedView mCustomRootView;	
	protected AsciiLayout mAsciiLayout;
	protected float mCellPadding;
	protected float mTransitionInterval;
	protected Map<String, ExtendedView> mMappedViews;
	protected AsciiLayoutViewAdapter mAdapter;
	protected AsciiLayoutViewListener mListener;
	
	public AsciiLayoutView(Context context, ExtendedView customRootView, String asciiArtString, Map<String, Object> mapping) {
		super(context);
		
		mCustomRootView = customRootView;
		
		// Either argument alone is enough to build a layout; the missing one falls back to a
		// minimal three-line box and an empty mapping.
		if (asciiArtString != null || mapping != null) {
			if (asciiArtString == null) asciiArtString = "+-+\n| |\n+-+";
			if (mapping == null) mapping = Collections.emptyMap();
			
			// Views are added as subviews below, only the other values go to the layout
			Map<String, Object> cleanedMapping = new HashMap<>();
			for (String key: mapping.keySet()) {
				Object a = mapping.get(key);
				// Null values and views are left out, so the layout only sees plain configuration
				// values.
				if (a != null && (a instanceof ExtendedView) == false) {
					cleanedMapping.put(key, a);
				}
			}
			
			mAsciiLayout = AsciiLayout.layoutWithAsciiArtString(asciiArtString, cleanedMapping);
		} else {
			mAsciiLayout = sNullAsciiLayout;
			mapping = Collections.emptyMap();
		}
		
		mCellPadding = 0;
		mTransitionInterval = 0.f;
		mMappedViews = new HashMap<>();
		
		addSubviewsFromMapping(mapping);
	}
	
	public AsciiLayoutView(Context context, String asciiArtString, Map<String, Object> mapping) {
		this(context, null, asciiArtString, mapping);
	}
	
	public AsciiLayoutView(Context context, ExtendedView customRootView) {
		this(context, customRootView, null, null);
	}
	
	public AsciiLayoutView(Context context) {
		// Passes an empty map rather than null, so this view gets the default box art instead of
		// the shared empty layout.
		this(context, null, Collections.<String, Object>emptyMap());
	}
	
	
	/**
	 * Changing the adapter does not clear mLayoutInfo, so the new adapter is first consulted after
	 * reloadData or a change in padded size.
	 */
	public void setAdapter(AsciiLayoutViewAdapter adapter) {
		if (mAdapter != adapter) {
			mAdapter = adapter;
		}
	}
	
	public void setListener(AsciiLayoutViewListener listener) {
		mListener = listener;
	}
	
	public void reloadData() {
		mLayoutInfo = null;
		requestLayout();
	}
	
	public void reloadDataWithTransitionDuration(float duration) {
		reloadData();
	}
	
	public void setAsciiLayout(AsciiLayout asciiLayout) {
		mAsciiLayout = asciiLayout;
		mLayoutInfo = null;
		requestLayout();
	}
	
	public void setAsciiArtString(String asciiArtString) {
		// Copies the current layout's mapping so the new art keeps the same configuration values.
		AsciiLayout layout = AsciiLayout.layoutWithAsciiArtString(asciiArtString, new HashMap<>(mAsciiLayout.mMapping));
		setAsciiLayout(layout);
	}
	
	public String getAsciiArtString() {
		return mAsciiLayout.mArt;
	}
	
	public void addSubviewsFromMapping(Map<String, Object> mapping) {
		for (String key: mapping.keySet()) {
			Object e = mapping.get(key);
			if (e instanceof ExtendedView) {
				ExtendedView view = (ExtendedView) e;
				setViewForKey(view, key);
			}
		}
	}
	
	public void setViewForKey(ExtendedView view, String key) {
		ExtendedView vf = mMappedViews.get(key);
		// Setting the same instance again does nothing; a different view first evicts the old one
		// through removeViewForKey, so the listener is told or the old view is released.
		if (view != vf) {
			if (mMappedViews.containsKey(key)) {
				removeViewForKey(key);
			}
			mMappedViews.put(key, view);
			if (mCustomRootView != null) {
				mCustomRootView.addView(view);
			} else {
				addView(view);
			}
		}
	}
	
	public ExtendedView getViewForKey(String key) {
		return mMappedViews.get(key);
	}
	
	public void setCellPadding(float cellPadding) {
		// This does not clear mLayoutInfo, so rectangles are rebuilt only when the rounded half
		// padding changes the available size: 10 to 11 moves padding from 5 to 6, while 10 to 10.4
		// keeps 5.
		if (mCellPadding != cellPadding) {
			mCellPadding = cellPadding;
			requestLayout();
		}
	}
	
	public void removeViewForKey(String key) {
		ExtendedView view = mMappedViews.get(key);
		if (view != null) {
			// With a listener, willRemoveView runs while the view is still mapped and attached and
			// didRemoveView runs after, and the listener takes over the view; without a listener
			// the view is released here.
			AsciiLayoutViewListener listener = mListener;
			if (listener != null) {
				listener.willRemoveView(view, key);
			}
			mMappedViews.remove(key);
			view.removeFromParent();
			if (listener != null) {
				listener.didRemoveView(view, key);
			} else {
				view.release();
			}
		}
	}
	
	protected int mLastWidth = 0;
	protected int mLastHeight = 0;
	protected Map<String, Rect> mLayoutInfo;
	
	@Override
	public void layoutSubviews(int frameWidth, int frameHeight) {
		super.layoutSubviews(frameWidth, frameHeight);
		
		// Half the cell padding is taken off the whole frame and handled again around each cell; a
		// cell padding of 10 gives 5.
		int padding = Math.round(mCellPadding / 2);
		Rect availableFrame = Margins.sizeAfterApplyingMargin(-padding, -padding, -padding, -padding, new Rect(0, 0, frameWidth, frameHeight));
		int aFrameWidth = availableFrame.width();
		int aFrameHeight = availableFrame.height();
		
		if (mLayoutInfo == null || aFrameWidth != mLastWidth || aFrameHeight != mLastHeight) {
			if (mAdapter == null) {
				if (mAsciiLayout == null) {
					mAsciiLayout = AsciiLayout.layout();
				}
			} else {
				// The adapter may answer with an AsciiLayout, an art string or a list of art
				// lines; anything else yields an empty layout, and the string and list forms are
				// built without a mapping.
				Object layout = mAdapter.getAsciiLayout(aFrameWidth, aFrameHeight, mAsciiLayout);
				if (layout instanceof AsciiLayout) {
					mAsciiLayout = (AsciiLayout)layout;
				} else if (layout instanceof String) {
					mAsciiLayout = AsciiLayout.layoutWithAsciiArtString((String)layout);
				} else if (layout instanceof List) {
					//noinspection unchecked
					mAsciiLayout = AsciiLayout.layoutWithAsciiArtLines((List<String>)layout);
				} else {
					mAsciiLayout = AsciiLayout.layout();
				}
			}
			
			mLayoutInfo = mAsciiLayout.getInfo(aFrameWidth, aFrameHeight);
			mLastWidth = aFrameWidth;
			mLastHeight = aFrameHeight;
			
			for (String key: mLayoutInfo.keySet()) {
				Rect rect = mLayoutInfo.get(key);
				if (rect == null) {
					rect = new Rect(0, 0, 0, 0);
				} else {
					if (mCellPadding > 0) {
						rect = Margins.sizeAfterApplyingMargin(+padding, +padding, +padding, +padding, rect);
						rect = new Rect(rect.left - padding, rect.top - padding, rect.right - padding, rect.bottom - padding);
					}
				}
				
				ExtendedView view = mMappedViews.get(key);
				if (mAdapter != null) {
					ExtendedView currentView = view;
					view = mAdapter.getView(key, aFrameWidth, aFrameHeight, currentView);
					// If the adapter swaps or drops the view, the old one is removed first, so a
					// null answer leaves the key without a view.
					if (currentView != null && view != currentView) {
						removeViewForKey(key);
					}
					if (view != null) {
						setViewForKey(view, key);
					}
				}
				
				if (view != null) {
					view.extended().setRect(rect);
					view.bringToFront();
				}
			}
			
			// Iterates over a copy because removeViewForKey changes mMappedViews during the loop.
			HashMap<String,ExtendedView> currentMappedViews = new HashMap<>(mMappedViews);
			for (String key: currentMappedViews.keySet()) {
				if (mLayoutInfo.containsKey(key) == false) {
					removeViewForKey(key);
				}
			}
		}
	}
	
	@Override
	public boolean release() {
		// Returns true whenever mMappedViews exists, whatever the superclass returned; every view
		// goes through removeViewForKey, so the listener sees each removal.
		boolean result = super.release();
		
		if (mMappedViews != null) {
			HashMap<String,ExtendedView> currentMappedViews = new HashMap<>(mMappedViews);
			for (String key: currentMappedViews.keySet()) {
				removeViewForKey(key);
			}
			return true;
		} else {
			return result;
		}
	}
	
	public interface AsciiLayoutViewListener {
		void willRemoveView(ExtendedView view, String key);
		void didRemoveView(ExtendedView view, String key);
	}
	
	public interface AsciiLayoutViewAdapter {
		/**
		 * layoutSubviews passes the whole padded frame size here, not the size of the key's cell.
		 */
		ExtendedView getView(String key, int cellWidth, int cellHeight, ExtendedView currentView);
		Object getAsciiLayout(int viewWidth, int viewHeight, AsciiLayout currentLayout);
	}
	
	public boolean shouldLog = false;
}
