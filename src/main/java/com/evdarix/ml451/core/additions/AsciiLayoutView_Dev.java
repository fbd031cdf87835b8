/*
 * Keeps the same keyed layout of child views as AsciiLayoutView, but the layout pass runs as a
 * serialized task and the adapter delivers views through a callback. layoutSubviews hands
 * computeChildren to performTask, which runs it at once if idle or queues it. computeChildren
 * collects every view change as a Runnable; once all keys are answered, applyBatch runs them on
 * the main thread and calls finishCurrentTask. finishCurrentTask starts the next queued task,
 * regular ones before end ones, on a background TaskManager, and clears mIsBusy only when both
 * queues are empty. mIsBusy and both queues are guarded by mAsyncLock.
 */
package com.evdarix.ml451.core.additions;

import android.content.Context;
import android.graphics.Rect;

import com.evdarix.ml451.core.additions.object.ExtendedView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AsciiLayoutView_Dev extends ExtendedView {
	private static final AsciiLayout sNullAsciiLayout = AsciiLayout.layout();
	
	protected ExtendedView mCustomRootView;
	protected AsciiLayout mAsciiLayout;
	protected float mCellPadding;
	protected float mTransitionInterval;
	protected Map<String, ExtendedView> mMappedViews;
	protected AsciiLayoutViewAdapter mAdapter;
	protected AsciiLayoutViewListener mListener;
	/**
	 * Created on first use by getBackgroundTaskManager; dequeued tasks are handed to it.
	 */
	private TaskManager mBackgroundTaskManager;
	
	public AsciiLayoutView_Dev(Context context, ExtendedView customRootView, String asciiArtString, Map<String, Object> mapping) {
		super(context);
		
		mCustomRootView = customRootView;
		
		// Either argument alone builds a layout; the missing part falls back to a three-line box
		// art or an empty mapping.
		if (asciiArtString != null || mapping != null) {
			if (asciiArtString == null) asciiArtString = "+-+\n| |\n+-+";
			if (mapping == null) mapping = Collections.emptyMap();
			
			// Views are added as subviews below, only the other values go to the layout
			Map<String, Object> cleanedMapping = new HashMap<>();
			for (String key: mapping.keySet()) {
				Object a = mapping.get(key);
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
	
	public AsciiLayoutView_Dev(Context context, String asciiArtString, Map<String, Object> mapping) {
		this(context, null, asciiArtString, mapping);
	}
	
	public AsciiLayoutView_Dev(Context context, ExtendedView customRootView) {
		this(context, customRootView, null, null);
	}
	
	public AsciiLayoutView_Dev(Context context) {
		// An empty map rather than null gives the default box art, not the shared empty layout.
		this(context, null, Collections.<String, Object>emptyMap());
	}
	
	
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
		if (mCellPadding != cellPadding) {
			mCellPadding = cellPadding;
			requestLayout();
		}
	}
	
	public void removeViewForKey(String key) {
		ExtendedView view = mMappedViews.get(key);
		if (view != null) {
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
	
	/**
	 * Each layout pass is a task, so a pass requested while another still waits for adapter
	 * answers is queued rather than run at once.
	 */
	@Override
	public void layoutSubviews(final int width, final int height) {
		super.layoutSubviews(width, height);
		
		performTask(new Runnable() {
			@Override
			public void run() {
				computeChildren(width, height);
			}
		});
	}
	
	private void computeChildren(final int frameWidth, final int frameHeight) {
		int padding = Math.round(mCellPadding / 2);
		Rect availableFrame = Margins.sizeAfterApplyingMargin(-padding, -padding, -padding, -padding, new Rect(0, 0, frameWidth, frameHeight));
		int aFrameWidth = availableFrame.width();
		int aFrameHeight = availableFrame.height();
		
		// Every path must end in exactly one finishCurrentTask: through applyBatch after a
		// recompute, or directly in the else branch when the cached rectangles still fit.
		if (mLayoutInfo == null || aFrameWidth != mLastWidth || aFrameHeight != mLastHeight) {
			if (mAdapter == null) {
				if (mAsciiLayout == null) {
					mAsciiLayout = AsciiLayout.layout();
				}
			} else {
				// Accepts an AsciiLayout, an art string or a list of art lines; anything else
				// gives an empty layout.
				Object layout = mAdapter.getAsciiLayout(aFrameWidth, aFrameHeight, mAsciiLayout);
				if (layout instanceof AsciiLayout) {
					mAsciiLayout = (AsciiLayout)layout;
				} else if (layout instanceof String) {
					mAsciiLayout = AsciiLayout.layoutWithAsciiArtString((String)layout);
				} else if (layout instanceof List) {
					mAsciiLayout = AsciiLayout.layoutWithAsciiArtLines((List<String>)layout);
				} else {
					mAsciiLayout = AsciiLayout.layout();
				}
			}
			
			mLayoutInfo = mAsciiLayout.getInfo(aFrameWidth, aFrameHeight);
			mLastWidth = aFrameWidth;
			mLastHeight = aFrameHeight;
			
			// Runs in order on the main thread; removals are added first, so they happen before
			// any view is placed.
			final List<Runnable> onFinishRunnables = new ArrayList<>();
			
			// Keys no longer in the layout are added to the batch list rather than removed
			// immediately, before any answer can post the batch.
			HashMap<String,ExtendedView> currentMappedViews = new HashMap<>(mMappedViews);
			for (final String key: currentMappedViews.keySet()) {
				if (mLayoutInfo.containsKey(key) == false) {
					onFinishRunnables.add(new Runnable() {
						@Override
						public void run() {
							removeViewForKey(key);
						}
					});
				}
			}
			
			final Set<String> keySet = mLayoutInfo.keySet();
			final int len = keySet.size();
			// Counts keys whose answer has arrived; a holder object lets the anonymous callbacks
			// update the count.
			final ValueHolder iValue = new ValueHolder(0);
			
			for (final String key: keySet) {
				Rect rect = mLayoutInfo.get(key);
				if (rect == null) {
					rect = new Rect(0, 0, 0, 0);
				} else {
					if (mCellPadding > 0) {
						rect = Margins.sizeAfterApplyingMargin(+padding, +padding, +padding, +padding, rect);
						rect = new Rect(rect.left - padding, rect.top - padding, rect.right - padding, rect.bottom - padding);
					}
				}
				
				// Copied into an effectively final local because rect is reassigned above and the
				// callbacks capture it.
				final Rect finalRect = rect;
				final ExtendedView view = mMappedViews.get(key);
				if (mAdapter != null) {
					final ExtendedView currentView = view;
					// The adapter must call result once per key: the batch posts only when the
					// count reaches len, so a missing answer leaves this task unfinished and later
					// tasks queued.
					mAdapter.getView(key, aFrameWidth, aFrameHeight, currentView, new AsciiLayoutViewAdapterCallback() {
						@Override
						public void result(final ExtendedView view) {
							onFinishRunnables.add(new Runnable() {
								@Override
								public void run() {
									ExtendedView previousView = currentView;
									// A changed or null answer removes the old view first; a
									// non-null view is then mapped, given its rectangle and
									// raised.
									if (currentView != null && view != currentView) {
										removeViewForKey(key);
									}
									if (view != null) {
										setViewForKey(view, key);
										view.extended().setRect(finalRect);
										view.bringToFront();
									}
								}
							});
							
							// The last answer applies all collected changes on the main thread
							int i = (Integer)iValue.value;
							i++;
							iValue.value = i;
							if (i == len) {
								applyBatch(onFinishRunnables);
							}
						}
					});
				} else {
					// Without an adapter only views already mapped are moved, but every key still
					// counts toward len so the batch gets posted.
					if (view != null) {
						onFinishRunnables.add(new Runnable() {
							@Override
							public void run() {
								view.extended().setRect(finalRect);
								view.bringToFront();
							}
						});
					}
					
					int i = (Integer)iValue.value;
					i++;
					iValue.value = i;
					if (i == len) {
						applyBatch(onFinishRunnables);
					}
				}
			}
			
			// With no key, no answer posts the batch, so it is posted here.
			if (len == 0) {
				applyBatch(onFinishRunnables);
			}
		} else {
			finishCurrentTask();
		}
	}
	
	/**
	 * Runs the collected view changes on the main thread, then finishes the task.
	 */
	private void applyBatch(final List<Runnable> onFinishRunnables) {
		// finishCurrentTask runs after the last change, so the next queued pass sees the updated
		// mMappedViews.
		TaskManager.main().add(new Runnable() {
			@Override
			public void run() {
				for (Runnable r: onFinishRunnables) r.run();
				finishCurrentTask();
			}
		}, false);
	}
	
	@Override
	public boolean release() {
		// Returns true whenever mMappedViews exists; each view goes through removeViewForKey, so
		// the listener sees every removal.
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
	
	public boolean shouldLog = false;
	
	//TASK MANAGEMENT
	
	private Object mAsyncLock = new Object();
	/**
	 * Stays true from the start of a task until finishCurrentTask finds both queues empty.
	 */
	private boolean mIsBusy = false;
	private List<Runnable> mTasks = null, mTasksAtTheEnd = null;
	
	public boolean isBusy() {
		synchronized (mAsyncLock) {
			boolean result = mIsBusy;
			return result;
		}
	}
	
	/**
	 * When idle, the task runs immediately on the calling thread while mAsyncLock is held;
	 * otherwise it is wrapped and queued.
	 */
	public void performTask(final Runnable r) {
		synchronized (mAsyncLock) {
			if (mIsBusy) {
				// Captures the caller's TaskManager so the queued task is re-added there when
				// dequeued, or run directly on the background manager if there was none.
				final TaskManager manager = TaskManager.current();
				if (mTasks == null) mTasks = new ArrayList<>();
				mTasks.add(new Runnable() {
					@Override
					public void run() {
						if (manager == null) {
							r.run();
						} else {
							manager.add(r, false);
						}
					}
				});
			} else {
				mIsBusy = true;
				r.run();
			}
		}
	}
	
	/**
	 * Works like performTask, but queues in mTasksAtTheEnd, which is drained only after mTasks is
	 * empty.
	 */
	public void performWidgetTaskAtTheEnd(final Runnable r) {
		synchronized (mAsyncLock) {
			if (mIsBusy) {
				final TaskManager manager = TaskManager.current();
				if (mTasksAtTheEnd == null) mTasksAtTheEnd = new ArrayList<>();
				mTasksAtTheEnd.add(new Runnable() {
					@Override
					public void run() {
						if (manager == null) {
							r.run();
						} else {
							manager.add(r, false);
						}
					}
				});
			} else {
				mIsBusy = true;
				r.run();
			}
		}
	}
	
	public void finishCurrentTask() {
		synchronized (mAsyncLock) {
			// Must be called exactly once per started task; calling it while idle throws.
			if (mIsBusy == false) throw new RuntimeException("There is no task to finish!");
			// mIsBusy stays true during the hand-off, so the next task inherits the busy state and
			// new callers keep queuing.
			if (mTasks != null && mTasks.size() > 0) {
				final Runnable r = mTasks.remove(0);
				// Posted through the view's handler with a 1 ms delay and then onto the background
				// manager, so the next task does not run inside this call.
				getHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						getBackgroundTaskManager().add(r, false);
					}
				}, 1);
			} else if (mTasksAtTheEnd != null && mTasksAtTheEnd.size() > 0) {
				final Runnable r = mTasksAtTheEnd.remove(0);
				getHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						getBackgroundTaskManager().add(r, false);
					}
				}, 1);
			} else {
				mIsBusy = false;
			}
		}
	}
	
	private TaskManager getBackgroundTaskManager() {
		if (mBackgroundTaskManager == null) {
			mBackgroundTaskManager = TaskManager.byName("mlwidget");
		}
		return mBackgroundTaskManager;
	}
	
	public interface AsciiLayoutViewListener {
		void willRemoveView(ExtendedView view, String key);
		
		void didRemoveView(ExtendedView view, String key);
	}
	
	public interface AsciiLayoutViewAdapter {
		/**
		 * The view for the key arrives through callback.result; the width and height passed are
		 * those of the whole padded frame.
		 */
		void getView(String key, int cellWidth, int cellHeight, ExtendedView currentView, AsciiLayoutViewAdapterCallback callback);
		
		Object getAsciiLayout(int viewWidth, int viewHeight, AsciiLayout currentLayout);
	}
	
	public interface AsciiLayoutViewAdapterCallback {
		void result(ExtendedView view);
	}
}
