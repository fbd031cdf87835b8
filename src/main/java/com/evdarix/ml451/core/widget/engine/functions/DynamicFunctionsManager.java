/*
 * Maps the function names used in instructions to DynamicFunction objects. The first constructor
 * builds the built-in table by reflection from the stem table, under a class lock. Each manager
 * then copies that table into its own concurrent map. addFunction adds to or replaces entries in
 * that map, and get reads from it. The static applyCallback pair calls a callback value and, when
 * no environment is passed, takes it from the root layout view's data source.
 */
package com.evdarix.ml451.core.widget.engine.functions;

import com.evdarix.ml451.core.widget.base.WidgetLayoutView;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The functions instructions call by name. Each manager starts with the built-in functions: every
 * *DynamicFunction of the packages below, named by the lower-case stem of its class name
 * (SetallDynamicFunction → "setall"), with one instance shared by all managers.
 */
public class DynamicFunctionsManager {
	/**
	 * The first entry of each row names the subpackage and the rest are class stems. For example,
	 * {"math", "Add"} loads <package>.math.AddDynamicFunction and registers it as "add".
	 */
	private static final String[][] sBuiltInClassStems = {
		{"collections", "Array", "Filter", "Has", "Index", "Insert", "Join", "Last", "Length", "Merge", "Range", "Shuffle", "Sort", "Split", "Subarray"},
		{"compare", "And", "Defined", "GreaterThan", "GreaterThanEqual", "If", "Is", "Isnt", "LowerThan", "LowerThanEqual", "Not", "Or"},
		{"device", "Android", "At2x", "IOS", "Landscape", "Phone", "Portrait", "Ratio", "Retina", "Tablet"},
		{"math", "Add", "Ceil", "Divide", "Float", "Floor", "Max", "Min", "Modulo", "Multiply", "Random", "Round", "Subtract"},
		{"media", "Audio"},
		{"session", "Get", "Internal", "Set", "Setall", "Trigger", "Unset"},
		{"strings", "CleanHTML", "Lowercase", "NoLineBreak", "Nohtml", "Prefix", "String", "Substring", "Suffix", "Uppercase"},
		{"ui", "Activity", "Alert", "Close", "Fade", "Liseuse", "Modal", "Popover", "Prompt", "Translate"},
		{"utilities", "Action", "Asset", "Date", "Functions", "HTTP", "Imgurls", "Include", "JSON", "Load", "Log", "MD5", "MLBreakpoint", "Open", "Preload", "Save", "Share", "Stats", "URL", "UUID", "XML"},
	};
	
	/**
	 * Null until the first manager is constructed; after that it is filled once and only read.
	 */
	private static Map<String, DynamicFunction> sBuiltInFunctions;
	
	private final Map<String, DynamicFunction> mFunctions = new ConcurrentHashMap<String, DynamicFunction>();
	
	/**
	 * Synchronized, so managers constructed at the same moment still build the table once.
	 */
	private static synchronized Map<String, DynamicFunction> getBuiltInFunctions() {
		if (sBuiltInFunctions == null) {
			sBuiltInFunctions = new HashMap<String, DynamicFunction>();
			
			for (String[] stems : sBuiltInClassStems) {
				for (int i = 1; i < stems.length; i++) {
					try {
						Class<?> functionClass = Class.forName(DynamicFunctionsManager.class.getPackage().getName() + "." + stems[0] + "." + stems[i] + "DynamicFunction");
						// Locale.ROOT keeps the names independent of the device locale, so
						// "GreaterThanEqual" always becomes "greaterthanequal".
						sBuiltInFunctions.put(stems[i].toLowerCase(Locale.ROOT), (DynamicFunction) functionClass.newInstance());
					}
					catch (ReflectiveOperationException e) {
						// A class that can't be found or instantiated surfaces as an unchecked
						// exception from the constructor that triggered the build.
						throw new IllegalStateException(e);
					}
				}
			}
		}
		
		return sBuiltInFunctions;
	}
	
	public DynamicFunctionsManager() {
		// The map is copied, so functions added to one manager stay local to it, while the
		// built-in instances themselves are shared.
		mFunctions.putAll(getBuiltInFunctions());
	}
	
	public DynamicFunction get(String name) {
		// Returns null for an unknown name. A null name throws, because ConcurrentHashMap takes no
		// null keys.
		return mFunctions.get(name);
	}
	
	public void addFunction(DynamicFunction function, String name) {
		// An existing entry under the same name, built-in or added, is replaced for this manager
		// only.
		mFunctions.put(name, function);
	}
	
	/**
	 * Runs the callback in the environment of the root layout's data source. Null variables stand
	 * for none.
	 */
	public static Object applyCallback(Object callback, List<Object> arguments, Map<String, Object> variables) {
		WidgetLayoutView root = WidgetLayoutView.getRootLayoutView();
		
		// With no root layout view or no data source, the environment passed on is null.
		return applyCallback(callback, arguments, variables, (root != null && root.getDataSource() != null) ? root.getDataSource().getEnv() : null);
	}
	
	/**
	 * Callbacks are DynamicFunction values (such as {"_(a)": ...}); anything else does nothing.
	 */
	public static Object applyCallback(Object callback, List<Object> arguments, Map<String, Object> variables, InstructionsEngineEnvironment env) {
		if (!(callback instanceof DynamicFunction)) {
			return null;
		}
		
		// Null arguments become an empty list and null variables a fresh map, so the function
		// never receives null for either.
		return ((DynamicFunction) callback).getValue(arguments != null ? arguments : Collections.emptyList(), env, variables != null ? variables : new HashMap<String, Object>());
	}
}
