/*
 * WidgetParamsMapping picks a WidgetView class for a parameter map by scoring every registered
 * entry against it. Entries are kept in insertion order. getBestItemForParams scores each one with
 * getScore and keeps the first highest score. Lookup and removal both go through that best match.
 * defaultMapping registers GlobalWidget and each built-in class by its "type". Candidate values
 * may be the anyNumber, anyString or notNull objects, whose equals overrides accept any Number,
 * any String or any non-null value respectively.
 */
package com.evdarix.ml451.core.widget.base;

import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.additions.object.ExtendedObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

public class WidgetParamsMapping extends ExtendedObject
{
	public static final Object anyNumber = new ObjectEqualToAnyNumber();
	public static final Object anyString = new ObjectEqualToAnyString();
	public static final Object notNull = new ObjectNotNull();
	
	private static class ObjectEqualToAnyNumber
	{
		@Override
		public boolean equals(Object object)
		{
			return object instanceof Number;
		}
	}

	private static class ObjectEqualToAnyString
	{
		@Override
		public boolean equals(Object object)
		{
			return object instanceof String;
		}
	}

	private static class ObjectNotNull
	{
		@Override
		public boolean equals(Object object)
		{
			return object != null;
		}
	}

	/**
	 * One registered entry: the parameters a request must match, and the class used when it wins.
	 */
	private static class WidgetMappingItem 
	{
		public Map<String, Object> params;
		public Class<? extends WidgetView> widgetClass;
	}

	
	/**
	 * Order matters: a later entry wins only with a strictly higher score, so earlier entries win
	 * ties.
	 */
	private ArrayList<WidgetMappingItem> mWidgetMap = new ArrayList<WidgetMappingItem>();
	
	/**
	 * Names are relative to the com.evdarix.ml451.core.widget package.
	 */
	private static final String[] sBuiltInWidgetClasses = {
		"widgets.components.color.ColorWidgetView",
		"widgets.components.dots.DotsWidgetView",
		"widgets.components.label.LabelWidgetView",
		"widgets.components.listView.ListViewWidgetView",
		"widgets.components.loader.LoaderWidgetView",
		"widgets.components.progressbar.ProgressBarWidgetView",
		"widgets.components.spinner.ActivityIndicatorWidgetView",
		"widgets.components.textfield.TextFieldWidgetView",
		"widgets.components.textimageview.TextImageView",
		"widgets.components.video.BrightcoveVideoWidgetView",
		"widgets.components.video.DailymotionWidgetView",
		"widgets.components.video.KewegoVideoWidgetView",
		"widgets.components.video.VideoWidgetView",
		"widgets.components.video.YoutubeWidgetView",
		"widgets.components.zoomer.ZoomerLayoutWidgetView",
		"widgets.layouts.ascii.AsciiLayoutWidgetView",
		"widgets.layouts.button.ButtonWidgetView",
		"widgets.layouts.coverflow.CoverFlowLayoutWidgetView",
		"widgets.layouts.drawer.DrawerLayoutWidgetView",
		"widgets.layouts.grid.GridLayoutWidgetView",
		"widgets.layouts.scroller.ScrollerLayoutWidgetView",
		"components.pdf.PDFWidgetView",
		"components.pdf.PDFWidgetViewDev",
	};
	
	/**
	 * The built-in widgets, each under the "type" that is the lower-case stem of its class name
	 * (GridLayoutWidgetView is "grid", TextImageView "textimage", PDFWidgetViewDev "pdfdev"), and
	 * GlobalWidget under "__global".
	 */
	public static WidgetParamsMapping defaultMapping()
	{
		WidgetParamsMapping mapping = new WidgetParamsMapping();
		mapping.addWidgetClass(GlobalWidget.class, Maps.asMap("type", "__global"));
		
		for (String className : sBuiltInWidgetClasses)
		{
			try
			{
				Class<? extends WidgetView> widgetClass = Class.forName("com.evdarix.ml451.core.widget." + className).asSubclass(WidgetView.class);
				// The regex removes the first "WidgetView" (optionally preceded by "Layout") or a
				// trailing "View". For example, ZoomerLayoutWidgetView becomes "zoomer" and
				// ActivityIndicatorWidgetView becomes "activityindicator".
				mapping.addWidgetClass(widgetClass, Maps.asMap("type", widgetClass.getSimpleName().replaceFirst("(Layout)?WidgetView|View$", "").toLowerCase(Locale.ROOT)));
			}
			catch (ClassNotFoundException e)
			{
				// A missing built-in class makes defaultMapping fail as a whole instead of
				// returning a partial mapping.
				throw new IllegalStateException(e);
			}
		}
		
		return mapping;
	}

	public WidgetParamsMapping()
	{
		super();
	}

	public Class<? extends WidgetView> getWidgetClassForParams(Map<String, Object> params)
	{
		// Null params are treated as an empty map.
		params = params != null ? params : Collections.<String, Object>emptyMap();
		
		WidgetMappingItem item = getBestItemForParams(params);
		return item != null ? item.widgetClass : null;
	}

	public void addWidgetClass(Class<? extends WidgetView> widgetClass, Map<String, Object> params)
	{
		params = params != null ? params : Collections.<String, Object>emptyMap();
		
		WidgetMappingItem item = new WidgetMappingItem();
		item.params = params;
		item.widgetClass = widgetClass;
		
		mWidgetMap.add(item);
	}
	
	public void removeWidgetClassForParams(Map<String, Object> params)
	{
		params = params != null ? params : Collections.<String, Object>emptyMap();
	
		// Only the single best-scoring entry is removed, chosen with the same first-wins tie rule;
		// nothing is removed when every entry scores -1.
		WidgetMappingItem item = getBestItemForParams(params);
		if(item != null)
		{
			mWidgetMap.remove(item);
		}
	}
	
	/**
	 * Returns null when the list is empty or every entry scores -1.
	 */
	public WidgetMappingItem getBestItemForParams(Map<String, Object> params)
	{
		int bestScore = -1;
		WidgetMappingItem bestItem = null;
		
		for(WidgetMappingItem item : mWidgetMap)
		{
			int score = getScore(params, item.params);

			if(score > bestScore)
			{
				bestScore = score;
				bestItem = item;
			}
		}
		
		return bestItem;
	}
	
	/**
	 * Counts the candidate's keys whose values match and returns -1 at the first mismatch; keys
	 * found only in params are ignored. Example: candidate {type:"grid"} scores 1 against
	 * {type:"grid", x:1} and -1 against {type:"list"}. An empty candidate scores 0 against
	 * anything.
	 */
	public static int getScore(Map<String, Object> params, Map<String, Object> candidateParams)
	{
		int score = 0;

		for(String key : candidateParams.keySet())
		{
			Object candidateParam = candidateParams.get(key);
			Object param = params.get(key);
			
			if(!ExtendedObject.areEqual(candidateParam, param))
			{
				score = -1;
				break;
			}
			else
			{
				score++;
			}
		}
		
		return score;
	}
}
