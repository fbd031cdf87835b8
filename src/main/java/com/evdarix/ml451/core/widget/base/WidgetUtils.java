/*
 * WidgetUtils holds static helpers for widget parameters and a process-wide widget registry. The
 * comparison helpers ignore keys starting with "_", and getVisibleParamsWithParams strips those
 * keys. getWidgetSessionWithParams resolves a Session from params. The registry is a weak-valued
 * map guarded by its own lock. Entries with Long keys are listed in key order by getAllWidgets,
 * and the name, wid and occurrence lookups build on that list. shouldReloadWidget decides whether
 * a widget must be rebuilt for a given instruction and layout.
 */
package com.evdarix.ml451.core.widget.base;

import android.view.ViewGroup;

import com.evdarix.ml451.core.additions.DeviceInfo;
import com.evdarix.ml451.core.additions.Lists;
import com.evdarix.ml451.core.additions.ValueHolder;
import com.evdarix.ml451.core.additions.object.ExtendedObject;
import com.evdarix.ml451.core.session.Session;
import com.evdarix.ml451.core.widget.engine.instructions.IncludeWidgetRunnableInstruction;
import com.evdarix.ml451.core.widget.engine.instructions.WidgetRunnableInstruction;
import com.evdarix.ml451.core.widget.engine.instructions.WithRunnableInstruction;
import com.evdarix.ml451.lib.org.arakhne.util.ref.WeakValueHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WidgetUtils
{
	/**
	 * Fixed once when the class loads: 'p' on phones, 't' otherwise.
	 */
	private static char sDevice = DeviceInfo.isPhone() ? 'p' : 't';

	/**
	 * Results are returned through the two holders, which are both reset to false first. The same
	 * reference, including both null, means nothing to refresh.
	 */
	public static void compareParams(Map<String, Object> params1, Map<String, Object> params2, ValueHolder refreshData, ValueHolder refreshView)
	{
		refreshData.value = false;
		refreshView.value = false;

		// If params == origParams (both are nil or equal), it's the same data
		if (params1 != params2)
		{
			// If at least one is nil (and not both), source changed
			if (params1 == null || params2 == null)
			{
				refreshData.value = true;
				refreshView.value = true;
			}

			else
			{
				// Compare for each key: values are the same ?
				// Note : Compare only keys which are found in at least one of the dictionaries

				Set<String> keys = new HashSet<String>();
				for (String key : params1.keySet())
				{
					if(!key.startsWith("_"))
					{
						keys.add(key);
					}
				}
				for (String key : params2.keySet())
				{
					if(!key.startsWith("_"))
					{
						keys.add(key);
					}
				}
				// "source" and every "_" key are excluded. Any difference in the remaining keys
				// sets refreshView only; refreshData stays false in this branch.
				keys.remove("source");

				for (String key : keys)
				{
					// A key missing from one map compares as null against the other map's value.
					if (!ExtendedObject.areEqual(params1.get(key), params2.get(key)))
					{
						refreshView.value = true;
						break;
					}
				}

				refreshData.value = false;
			}
		}
	}

	/**
	 * Deep comparison: maps are compared over the union of their keys, skipping "_" keys at every
	 * level. Lists are compared by size and then element by element, and anything else with
	 * equals. Example: {a:[1,2], _t:5} equals {a:[1,2]}.
	 */
	public static boolean areParamsEqual(Object o1, Object o2)
	{
		boolean equal = false;

		if(o1 == o2)
		{
			equal = true;
		}
		else
		{
			// If at least one is nil (and not both), source changed
			if ((o1 == null && o2 != null) || (o1 != null && o2 == null))
			{
				equal = false;
			}
			else
			{
				if(o1 instanceof Map && o2 instanceof Map)
				{
					equal = true;
					Set<String> keys = new HashSet<String>();
					keys.addAll(((Map<String, Object>)o1).keySet());
					keys.addAll(((Map<String, Object>)o2).keySet());

					for (String key : keys)
					{
						if(!key.startsWith("_"))
						{
							if (!areParamsEqual(((Map<String, Object>)o1).get(key), ((Map<String, Object>)o2).get(key)))
							{
								equal = false;
								break;
							}
						}
					}
				}
				else if(o1 instanceof List && o2 instanceof List)
				{
					int count1 = ((List<Object>)o1).size();
					int count2 = ((List<Object>)o2).size();

					if(count1 != count2) 
					{
						equal = false;
					}
					else
					{
						equal = true;
						for(int i = 0; i < count1; i++)
						{
							if(!areParamsEqual(((List<Object>)o1).get(i), ((List<Object>)o2).get(i)))
							{
								equal = false;
								break;
							}
						}
					}
				}
				else
				{
					// Mixed kinds, such as a Map against a List, also fall back to equals.
					equal = o1.equals(o2);
				}
			}
		}

		return equal;
	}

	/**
	 * A null or non-Map value gives an immutable empty map; otherwise the result is a new HashMap
	 * without the "_" keys.
	 */
	public static Map<String, Object> getVisibleParamsWithParams(Object params)
	{
		Map<String, Object> visibleParams;

		if (params != null && params instanceof Map<?,?>)
		{
			visibleParams = new HashMap<String, Object>();
			for (String key : ((Map<String, Object>)params).keySet())
			{
				if(!key.startsWith("_")) 
					((Map<String, Object>)visibleParams).put(key, ((Map<String, Object>)params).get(key));
			}
		}
		else
		{
			visibleParams = Collections.emptyMap();
		}

		return visibleParams;
	}

	/**
	 * Precedence is "session", then "__session", then the session named "widgets". A String is
	 * looked up by name, and anything that does not end up a Session yields null. params must be
	 * non-null.
	 */
	public static Session getWidgetSessionWithParams(Map<String, Object> params)
	{
		Object rawSession = params.get("session");

		if (rawSession == null)
		{
			rawSession = params.get("__session");
		}

		if (rawSession == null)
		{
			rawSession = Session.byName("widgets");
		}

		if (rawSession instanceof String)
		{
			rawSession = Session.byName((String) rawSession);
		}

		Session session = null;
		if (rawSession instanceof Session)
		{
			session = (Session) rawSession;
		}
		return session;
	}

	/**
	 * Values are weakly held, so an entry can disappear once its widget is otherwise unreachable.
	 * Every access here locks on the map.
	 */
	public static final WeakValueHashMap<Object, WidgetView> widgets = new WeakValueHashMap<Object, WidgetView>();

	public static WidgetView getWidgetForKey(Object key)
	{
		WidgetView widget;

		// A null key returns null without taking the lock.
		if (key == null)
		{
			widget = null;
		}
		else
		{
			synchronized (widgets)
			{
				widget = widgets.get(key);
			}
		}

		return widget;
	}

	public static void setWidgetForKey(WidgetView widget, Object key)
	{
		synchronized (widgets)
		{
			widgets.put(key, widget);
		}
	}

	/**
	 * A null name collects the widgets whose computed name is null.
	 */
	public static List<WidgetView> getWidgetsForName(String name)
	{
		List<WidgetView> result = new ArrayList<WidgetView>();

		if(name != null)
		{
			for(WidgetView w : getAllWidgets())
			{
				if(w != null) if(name.equals(w.getComputedName())) result.add(w);
			}
		}
		else
		{
			for(WidgetView w : getAllWidgets())
			{
				if(w != null) if(w.getComputedName() == null) result.add(w);
			}
		}

		return result;
	}

	/**
	 * Only Long keys are listed, sorted ascending; entries under other key types are skipped.
	 * Callers check each element for null.
	 */
	public static List<WidgetView> getAllWidgets()
	{
		synchronized (widgets)
		{
			List<Long> keys = new ArrayList<Long>();
			for (Object key : widgets.keySet())
			{
				if (key instanceof Long) keys.add((Long) key);
			}
			Collections.sort(keys);

			List<WidgetView> result = new ArrayList<WidgetView>(keys.size());
			for (Long key : keys)
			{
				result.add(widgets.get(key));
			}
			return result;
		}
	}

	public static Map<String, Integer> getWidgetOccurencesByName()
	{
		Map<String, Integer> result = new HashMap<String, Integer>();
		for (WidgetView widget : getAllWidgets())
		{
			if(widget != null)
			{
				String name = widget.getComputedName();
				// Widgets without a computed name are counted together under "(anonymous)".
				if(name == null) name = "(anonymous)";

				if(result.containsKey(name))
					result.put(name, result.get(name) + 1);
				else result.put(name, 1);
			}
		}

		return result;
	}

	/**
	 * Returns [name, count] pairs sorted by ascending count; names with equal counts keep the
	 * map's iteration order.
	 */
	public static List<List<Object>> getOrderedWidgetOccurencesByName()
	{
		Map<String, Integer> occurences = getWidgetOccurencesByName();
		List<List<Object>> result = new ArrayList<List<Object>>();
		for (String key : occurences.keySet())
		{
			result.add(Lists.asList(key, occurences.get(key)));
		}

		Collections.sort(result, new Comparator<List<Object>>()
		{
			@Override
			public int compare(List<Object> object1, List<Object> object2)
			{
				return ((Integer) (object1.get(1))).compareTo((Integer) (object2.get(1)));
			}
		});
		return result;
	}

	/**
	 * Returns the first widget in key order whose wid matches and which is not released; a null
	 * wid matches none.
	 */
	public static WidgetView getWidgetForWid(String wid)
	{
		for(WidgetView w : getAllWidgets())
		{
			if(w != null && w.getWid() != null)
			{
				if(w.getWid().equals(wid))
				{
					if(!w.isReleased()) return w;
				}
			}
		}

		return null;
	}

	/**
	 * If both are null the result is false, and if only one is null it is true. A widget with a
	 * null name gives false, and an unknown runnable type or a null instruction name gives true.
	 * Otherwise the widget reloads when the data source resolves a different variant name than its
	 * current computed one.
	 */
	public static boolean shouldReloadWidget(WidgetView widget, Object runnable, ViewGroup.LayoutParams layout)
	{
		boolean result = false;

		if(widget != null || runnable != null)
		{
			
			if(widget == null)
			{
				result = true;
			}
			else if(runnable == null)
			{
				result = true;
			}
			else if(widget.getName() != null)
			{
				WidgetRunnableInstruction widgetInstruction = null;
				if(runnable instanceof WidgetRunnableInstruction)
				{
					widgetInstruction = (WidgetRunnableInstruction)runnable;
				}
				else if(runnable instanceof WithRunnableInstruction)
				{
					widgetInstruction = ((WithRunnableInstruction)runnable).getWidget();
				}
				else if(runnable instanceof IncludeWidgetRunnableInstruction)
				{
					widgetInstruction = ((IncludeWidgetRunnableInstruction)runnable).getWidget();
				}

				if(widgetInstruction == null)
				{
					result = true;
				}
				else
				{
					String name = widgetInstruction.getName();
					if (name != null)
					{
						char device = sDevice;
						char orientation = DeviceInfo.isPortrait() ? 'p' : 'l';
						// A layout with width <= height counts as vertical, so a 320x480 layout on
						// a phone in portrait asks for the ('p','p','v') variant. layout must be
						// non-null here.
						char size = (layout.width <= layout.height) ? 'v' : 'h';
						String computedName = widget.getDataSource().getAvailableWidgetName(name, device, orientation, size);
						result = !computedName.equals(widget.getComputedName());
					}
					else
					{
						result = true;
					}
				}
			}

		}

		return result;
	}
}
