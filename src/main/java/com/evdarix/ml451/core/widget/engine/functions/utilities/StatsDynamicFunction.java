/*
 * Sends analytics tags through XitiTag when the engine calls this function with a provider name
 * and a map of settings. getValue checks the two arguments and, for the provider "xiti", hands the
 * map to statsByXiti. statsByXiti initialises XitiTag with the subdomain and site id. It then tags
 * the page, an action or a page level, and a chapter, using the nested "click" and "chapter" maps.
 * The function always returns null, so its value in an expression carries nothing.
 */
package com.evdarix.ml451.core.widget.engine.functions.utilities;

import android.util.Log;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;
import org.apache.commons.lang.StringUtils;
import com.evdarix.ml451.lib.xiti.XitiTag;

import java.util.List;
import java.util.Map;

public class StatsDynamicFunction extends DynamicFunction {

	@Override
	public Object getValue(
			List<Object> pFunctionArguments,
			InstructionsEngineEnvironment pEnvironment,
			Map<String, Object> pVariables) {

		// All three checks must hold before the casts below. With fewer than two arguments, a
		// non-string first argument or a non-map second one, nothing is sent. Only the exact
		// lowercase provider name "xiti" is handled.
		if((pFunctionArguments.size() >= 2) && (pFunctionArguments.get(0) instanceof String) && (pFunctionArguments.get(1) instanceof Map)) {

			String theProvider = (String)pFunctionArguments.get(0);
			@SuppressWarnings("unchecked") Map<String, Object> theArguments = (Map<String, Object>)pFunctionArguments.get(1);

			if(theProvider.equals("xiti")) {
				statsByXiti(theArguments, pEnvironment);
			}
			
		}

		return null;

	}

	public void statsByXiti(Map<String, Object> pArguments, InstructionsEngineEnvironment pEnvironment) {
		// Concatenating with "" turns a missing key into the text "null". A missing level stays
		// null, so no level-based tag is sent.
		String theSubdomain = "" + pArguments.get("subdomain");

		String theSiteId = "" + pArguments.get("siteid");

		Log.d("MLWidgetKit", "subDomain = " + theSubdomain);
		Log.d("MLWidgetKit", "siteId = " + theSiteId);

		// Initialisation runs on every call, before any tag is sent, using the widget's context;
		// the last argument is passed as null.
		XitiTag.init(pEnvironment.getWidget().getContext(), theSubdomain, theSiteId, null);

		String thePage = "" + pArguments.get("page");

		String theLevel = pArguments.get("level") != null ? "" + pArguments.get("level") : null;

		Log.d("MLWidgetKit", "pageName = " + thePage);
		Log.d("MLWidgetKit", "siteLevel = " + theLevel);

		// When "click" is absent, theClick is null, and the instanceof test below leaves both the
		// click name and the click type null.
		Map<String, Object> theClick = (Map<String, Object>) pArguments.get("click");
		
		String clickName = null;
		String clickType = null;

		if(theClick instanceof Map) {
			// Concatenating with "" turns a missing name or type into the text "null", so both
			// values are non-null whenever a click map is present.
			clickName = theClick.get("name") + "";
			clickType = theClick.get("type") + "";
		}
		
		Object chapterName = null;
		String chapterDate = null;
		String chapterID = null;

		if(pArguments.get("chapter") instanceof Map) {
			// The name is kept as an Object because it may be a list of parts or a single string,
			// and the two are handled differently at the end.
			chapterName = ((Map<String, Object>) pArguments.get("chapter")).get("name");
			chapterDate = ((Map<String, Object>) pArguments.get("chapter")).get("date") + "";
			chapterID = ((Map<String, Object>) pArguments.get("chapter")).get("id") + "";
		}
		
		Log.d("MLWidgetKit", "chapterName = " + chapterName);
		Log.d("MLWidgetKit", "chapterDate = " + chapterDate);
		Log.d("MLWidgetKit", "chapterId = " + chapterID);

		// The page tag depends on the raw "page" value, not on thePage, which is never null.
		if(pArguments.get("page") != null) {
			XitiTag.tagPage(thePage);
		}

		// An action tag needs both a click map and a level, and the click name picks the action
		// type. Click names other than the four listed send no action tag. Without a click map but
		// with a level, the page is tagged with its level instead.
		if(clickName instanceof String &&
				clickType instanceof String &&
				theLevel instanceof String) {

			if(clickName.equals("download")) {
				XitiTag.tagAction(thePage, XitiTag.XitiTagActionType.XitiTagActionTypeDownload, theLevel);
			}
			if(clickName.equals("action")) {
				XitiTag.tagAction(thePage, XitiTag.XitiTagActionType.XitiTagActionTypeAction, theLevel);
			}
			if(clickName.equals("exit")) {
				XitiTag.tagAction(thePage, XitiTag.XitiTagActionType.XitiTagActionTypeExit, theLevel);
			}
			if(clickName.equals("navigation")) {
				XitiTag.tagAction(thePage, XitiTag.XitiTagActionType.XitiTagActionTypeNavigation, theLevel);
			}

		} else if(theLevel instanceof String) {
			XitiTag.tagPage(thePage, theLevel);
		}

		// A list name is joined with "::", so ["home", "news"] becomes "home::news"; a string name
		// is used as it is. A chapter is tagged only when the chapter map is present, because the
		// date and id are null otherwise.
		if(chapterName instanceof List &&
				chapterDate instanceof String &&
				chapterID instanceof String) {
			@SuppressWarnings("unchecked") String theName = StringUtils.join((List<String>) chapterName, "::");
			XitiTag.tagPageId(chapterID, theName, chapterDate);
		} else if(chapterName instanceof String &&
				chapterDate instanceof String &&
				chapterID instanceof String) {

			Log.d("MLWidgetKit", "chapterName = " + chapterName);
			Log.d("MLWidgetKit", "chapterDate = " + chapterDate);
			Log.d("MLWidgetKit", "chapterId = " + chapterID);

			XitiTag.tagPageId(chapterID, "" + chapterName, chapterDate);
		}

		Log.d("MLWidgetKit", "END");
		
	}

}
