/*
 * Base for widgets whose children come from the "source" param. A List is read by position, a Map
 * by sorted key or by direct key, and a String stands for one child at every index.
 * getWidgetAtIndex and getWidgetForKey keep the old widget unless WidgetUtils.shouldReloadWidget
 * says otherwise, and build new ones through getWidgetFromRawParams. That build happens
 * immediately during root resizing, otherwise on the background task manager. Item and page
 * indexes start at -1 after each loadParams and are resolved lazily by getItemIndex.
 * setItemAndPageIndex publishes them as a "change" event and as "wid.<wid>.*" session keys.
 */
package com.evdarix.ml451.core.widget.base;

import android.view.ViewGroup;

import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.instructions.IncludeWidgetRunnableInstruction;
import com.evdarix.ml451.core.widget.engine.instructions.RunnableInstruction;
import com.evdarix.ml451.core.widget.engine.instructions.WidgetRunnableInstruction;
import com.evdarix.ml451.core.widget.engine.instructions.WithRunnableInstruction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class SubwidgetLayoutWidgetView.
 *
 *
 */
public class SubwidgetLayoutWidgetView extends WidgetView {
	
	/**
	 * Constructor for SubwidgetLayoutWidgetView.
	 * @param env InstructionsEngineEnvironment
	 * @param variableInstr RunnableInstruction
	 * @param insWidget RunnableInstruction
	 * @param wid String
	 * @param importForType String
	 * @param parentContextNumber Integer
	 */
	public SubwidgetLayoutWidgetView(InstructionsEngineEnvironment env, RunnableInstruction variableInstr, RunnableInstruction insWidget, String wid, String importForType, Integer parentContextNumber) {
		super(env, variableInstr, insWidget, wid, importForType, parentContextNumber);
	}
	
	/**
	 * Method loadParams.
	 * @param params Map<String,Object>
	 * @param oldParams Map<String,Object>
	 * @see com.evdarix.ml451.core.widget.base.WidgetView#loadParams(Map<String,Object>,
	 * Map<String,Object>)
	 */
	@Override
	public void loadParams(Map<String,Object> params, Map<String,Object> oldParams) {
		super.loadParams(params, oldParams);
		
		// -1 marks the index as unresolved, so the next getItemIndex recomputes it from "start" or
		// the session.
		mItemIndex = -1;
		mPageIndex = -1;
	}
	
	/**
	 * Method loadParams.
	 * @param params Map<String,Object>
	 * @param oldParams Map<String,Object>
	 * @param completion Runnable
	 * @see com.evdarix.ml451.core.widget.base.WidgetView#loadParams(Map<String,Object>,
	 * Map<String,Object>, Runnable)
	 */
	@Override
	public void loadParams(Map<String,Object> params, Map<String,Object> oldParams, Runnable completion) {
		super.loadParams(params, oldParams, completion);
		
		mItemIndex = -1;
		mPageIndex = -1;
	}
	
	/**
	 * May be invoked later from the background task queue instead of during the requesting call.
	 */
	public interface GetWidgetCallback {
		/**
		 * Method result.
		 * @param widget WidgetView
		 */
		public void result(WidgetView widget);
	}

	/**
	 * Method getWidgetAtIndex.
	 * @param index int
	 * @param oldWidget WidgetView
	 * @param layout ViewGroup.LayoutParams
	 * @param callback callback
	 * @return WidgetView
	 */
	protected WidgetView getWidgetAtIndex(int index, WidgetView oldWidget, ViewGroup.LayoutParams layout, final GetWidgetCallback callback) {
		// With a null callback the widget is returned directly. With a callback the result goes
		// only through it, and the method returns null. For a List index at or past the end, the
		// callback is never invoked.
		Object src = mParams.get("source");
		if (src instanceof List) {
			final List<Object> source = (List<Object>)src;
			if (source.size() > index) {
				final Object params = source.get(index);
				// When no reload is needed, the existing widget is handed back unchanged instead
				// of being rebuilt.
				if (WidgetUtils.shouldReloadWidget(oldWidget, params, layout)) {
					if (callback == null) {
						return getWidgetFromRawParams(params, layout, oldWidget);
					}
					// While the root is resizing, the widget is built on the calling thread;
					// otherwise the build is queued and the callback fires later.
					if (isRootResizing()) {
						callback.result(getWidgetFromRawParams(params, layout, oldWidget));
					} else {
						final WidgetView oldWidgetReference = oldWidget;
						getBackgroundTaskManager().add(new Runnable() {
							@Override
							public void run() {
								callback.result(getWidgetFromRawParams(params, layout, oldWidgetReference));
							}
						}, false);
					}
					return null;
				} else {
					if (callback == null) {
						return oldWidget;
					}
					callback.result(oldWidget);
				}
			}
		} else if (src instanceof Map) {
			final Map<String,Object> source = (Map<String,Object>)src;
			Set<String> keys = source.keySet();
			// Keys are ordered by String natural order, so keys "b", "a", "10", "2" give index 0 =
			// "10", 1 = "2", 2 = "a". The index must be below the map's size, since sortedKeys.get
			// throws otherwise.
			List<String> sortedKeys = new ArrayList<String>(keys);
			Collections.sort(sortedKeys);
			final Object params = source.get(sortedKeys.get(index));
			if (WidgetUtils.shouldReloadWidget(oldWidget, params, layout)) {
				if (callback == null) {
					return getWidgetFromRawParams(params, layout, oldWidget);
				}
				if (isRootResizing()) {
					callback.result(getWidgetFromRawParams(params, layout, oldWidget));
				} else {
					final WidgetView oldWidgetReference = oldWidget;
					getBackgroundTaskManager().add(new Runnable() {
						@Override
						public void run() {
							callback.result(getWidgetFromRawParams(params, layout, oldWidgetReference));
						}
					}, false);
				}
				return null;
			} else {
				if (callback == null) {
					return oldWidget;
				}
				callback.result(oldWidget);
			}
		} else if (src instanceof String) {
			// A String source yields the same params for every index, although size() reports 0
			// for it.
			final Object params = src;
			if (WidgetUtils.shouldReloadWidget(oldWidget, params, layout)) {
				if (callback == null) {
					return getWidgetFromRawParams(params, layout, oldWidget);
				}
				if (isRootResizing()) {
					callback.result(getWidgetFromRawParams(params, layout, oldWidget));
				} else {
					final WidgetView oldWidgetReference = oldWidget;
					getBackgroundTaskManager().add(new Runnable() {
						@Override
						public void run() {
							callback.result(getWidgetFromRawParams(params, layout, oldWidgetReference));
						}
					}, false);
				}
				return null;
			} else {
				if (callback == null) {
					return oldWidget;
				}
				callback.result(oldWidget);
			}
		}
		return null;
	}

	/**
	 * Method getWidgetForKey.
	 * @param key String
	 * @param oldWidget WidgetView
	 * @param layout ViewGroup.LayoutParams
	 * @param callback callback
	 * @return WidgetView
	 */
	protected WidgetView getWidgetForKey(String key, WidgetView oldWidget, ViewGroup.LayoutParams layout, final GetWidgetCallback callback) {
		// Only Map sources are handled; any other source returns null without calling the
		// callback.
		Object src = mParams.get("source");
		if (src instanceof Map) {
			Map<String,Object> source = (Map<String,Object>)src;
			final Object params = source.get(key);
			if (WidgetUtils.shouldReloadWidget(oldWidget, params, layout)) {
				if (callback == null) {
					return getWidgetFromRawParams(params, layout, oldWidget);
				}
				if (isRootResizing()) {
					callback.result(getWidgetFromRawParams(params, layout, oldWidget));
				} else {
					final WidgetView oldWidgetReference = oldWidget;
					getBackgroundTaskManager().add(new Runnable() {
						@Override
						public void run() {
							callback.result(getWidgetFromRawParams(params, layout, oldWidgetReference));
						}
					}, false);
				}
				return null;
			} else {
				if (callback == null) {
					return oldWidget;
				}
				callback.result(oldWidget);
			}
		}
		return null;
	}

	/**
	 * Method size.
	 * @return int
	 */
	@SuppressWarnings("unchecked")
	public int size() {
		// A String or missing source counts as 0 items.
		Object src = mParams.get("source");
		if (src instanceof List) {
			return ((List<Object>)src).size();
		}
		if (src instanceof Map) {
			return ((Map<String,Object>)src).size();
		}
		return 0;
	}
	
	/**
	 * Method getWidgetFromRawParams.
	 * @param params Object
	 * @param layout ViewGroup.LayoutParams
	 * @param oldWidget WidgetView
	 * @return WidgetView
	 */
	protected WidgetView getWidgetFromRawParams(Object params, ViewGroup.LayoutParams layout, WidgetView oldWidget) {
		// Builds with this widget's data source and context number and with no overrides.
		return getWidgetFromRawParams(params, layout, oldWidget, mDataSource, mContextNumber, Collections.<String,Object>emptyMap());
	}

	/**
	 * Method getWidgetFromRawParams.
	 * @param params Object
	 * @param layout ViewGroup.LayoutParams
	 * @param oldWidget WidgetView
	 * @param dataSource WidgetLayoutDataSource
	 * @param contextNumber Integer
	 * @param override Map<String,Object>
	 * @return WidgetView
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static WidgetView getWidgetFromRawParams(Object params, ViewGroup.LayoutParams layout, WidgetView oldWidget, WidgetLayoutDataSource dataSource, Integer contextNumber, Map<String, Object> override) {
		// Each build gets a fresh environment copied from the data source's, carrying the layout,
		// the widget being replaced and the parent context number.
		InstructionsEngineEnvironment env = new InstructionsEngineEnvironment(dataSource.getEnv());
		env.layout = layout;
		env.setWidget(oldWidget);
		env.parentContextNumber = contextNumber;
		if (params instanceof WithRunnableInstruction) {
			params = ((WithRunnableInstruction) params).getComputedObject(env, override);
		}
		// When replacing an existing widget, a bare widget instruction is wrapped in an include
		// instruction, so it resolves through the include path below.
		if (oldWidget != null && params instanceof WidgetRunnableInstruction) {
			IncludeWidgetRunnableInstruction ins = new IncludeWidgetRunnableInstruction();
			ins.setWidget((WidgetRunnableInstruction)params);
			params = ins;
		}
		if (params instanceof IncludeWidgetRunnableInstruction) {
			params = ((IncludeWidgetRunnableInstruction) params).getComputedObject(env, override);
		}
		if (params instanceof WidgetRunnableInstruction) {
			return (WidgetView) ((WidgetRunnableInstruction) params).getComputedObject(env, override);
		}
		if (params instanceof WidgetView) {
			return (WidgetView)params;
		}
		return null;
	}

	/**
	 * Method getPageIndexFromItemIndex.
	 * @param index int
	 * @return int
	 */
	protected int getPageIndexFromItemIndex(int index) {
		// Identity mapping: item 3 is page 3.
		return index;
	}

	/**
	 * Method getPageCount.
	 * @return int
	 */
	protected int getPageCount() {
		// -1 means no page count is known, and setItemAndPageIndex then leaves "pages" out of both
		// the event and the session.
		return -1;
	}

	private int mItemIndex;
	private int mPageIndex;
	
	/**
	 * Method setItemAndPageIndex.
	 * @param index int
	 * @param pageIndex int
	 */
	protected void setItemAndPageIndex(final int index, final int pageIndex) {
		// The counts are captured now, but the task reads mItemIndex and mPageIndex when it runs,
		// so a later call made before it runs shows its newer indexes.
		final int items = size();
		final int pages = getPageCount();
		mItemIndex = index;
		mPageIndex = pageIndex;
		getBackgroundTaskManager().add(new Runnable() {
			@Override
			public void run() {
				if (pages == -1) {
					triggerWidgetEvent("change", Maps.asMap("page", mPageIndex,
							"item", mItemIndex,
							"items", items));
				} else {
					triggerWidgetEvent("change", Maps.asMap("page", mPageIndex,
							"item", mItemIndex,
							"items", items,
							"pages", pages));
				}
				// Session keys are written only for a non-empty wid. For example, wid "gallery"
				// with item 2 stores "wid.gallery.item" = 2.
				if (mSelf.mWid != null && mSelf.mWid.length() != 0) {
					if (pages == -1) {
						mSession.putAll(Maps.asMap("wid." + mSelf.mWid + ".item", mItemIndex,
								"wid." + mSelf.mWid + ".page", mPageIndex,
								"wid." + mSelf.mWid + ".items", items));
					} else {
						mSession.putAll(Maps.asMap("wid." + mSelf.mWid + ".item", mItemIndex,
							"wid." + mSelf.mWid + ".page", mPageIndex,
							"wid." + mSelf.mWid + ".items", items,
							"wid." + mSelf.mWid + ".pages", pages));
					}
				}
			}
		}, false);
	}

	/**
	 * Method getItemIndex.
	 * @return int
	 */
	public int getItemIndex() {
		if (mItemIndex == -1) {
			if (mParams.containsKey("start")) {
				// "start" must stringify to an integer, so 3 works but 3.0 throws
				// NumberFormatException. Negative values clamp to 0, so "-2" gives 0.
				mItemIndex = Math.max(0, Integer.valueOf("" + mParams.get("start")));
			} else if (mWid != null && mWid.length() != 0) {
				// The stored session value must be an Integer, because of this cast.
				Integer itemIdx = (Integer)mSession.get("wid." + mWid + ".item");
				if (itemIdx != null) {
					mItemIndex = Math.max(0, itemIdx);
				}
			}
			// Falls back to the first item when neither "start" nor a session value supplied one.
			if (mItemIndex == -1) {
				mItemIndex = 0;
			}
		}
		return mItemIndex;
	}
}
