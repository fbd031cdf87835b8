package com.evdarix.ml451.core.widget.base;

import android.widget.FrameLayout;

import com.evdarix.ml451.core.activity.ML451Activity;
import com.evdarix.ml451.core.additions.Booleans;
import com.evdarix.ml451.core.additions.DeviceInfo;
import com.evdarix.ml451.core.additions.Strings;
import com.evdarix.ml451.core.additions.object.ExtendedObject;
import com.evdarix.ml451.core.session.Session;
import com.evdarix.ml451.core.session.SessionContext;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunctionsManager;
import com.evdarix.ml451.core.widget.engine.instructions.IncludeWidgetRunnableInstruction;
import com.evdarix.ml451.core.widget.engine.instructions.RunnableInstruction;
import com.evdarix.ml451.core.widget.engine.parser.InstructionParser;
import net.arnx.jsonic.JSON;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * The widgets of one layout file, a JSON object whose keys are widget names, optionally with a
 * "@device+orientation+ratio" variant (device p|t, orientation p|l, ratio v|h, "*" for any, as in
 * "root@t+l+*"), and whose values are widget definitions with a "type". Built off the main thread.
 */
public class WidgetLayoutDataSource extends ExtendedObject {
	private String mDirectoryPath;
	private String mRootWidgetName;
	private String mExtension;
	private SessionContext mContext;
	private InstructionsEngineEnvironment mEnv;
	private WidgetParamsMapping mParamsMapping = WidgetParamsMapping.defaultMapping();
	private Map<String, RunnableInstruction> mWidgetLayoutInfos = new HashMap<String, RunnableInstruction>();
	
	/**
	 * The text of <directoryPath>/<name>.<extension> (a file:// or file:///android_asset/ URL), or
	 * defaultData when it can't be read.
	 */
	public static String getData(String directoryPath, String name, String extension, String defaultData) {
		String data = Strings.getStringFromURL(directoryPath + "/" + name + "." + extension);
		
		return data != null ? data : defaultData;
	}
	
	public WidgetLayoutDataSource(String directoryPath, String rootWidgetName, String layoutFile, String extension, Session session) {
		mDirectoryPath = directoryPath;
		mRootWidgetName = rootWidgetName;
		mExtension = extension;
		mContext = session.getNewContextForSession();
		
		mEnv = new InstructionsEngineEnvironment();
		mEnv.functions = new DynamicFunctionsManager();
		mEnv.dataSource = this;
		mEnv.context = mContext;
		mEnv.activity = ML451Activity.getCurrent();
		mEnv.directoryPath = directoryPath;
		
		// Decoded as _include decodes. Each definition is marked as a named widget for the parser.
		Map<String, Object> layout = (Map<String, Object>) Booleans.withBoolAsDecimal(JSON.decode(getData(directoryPath, layoutFile, extension, null)));
		InstructionParser parser = new InstructionParser();
		
		for (String key : layout.keySet()) {
			Map<String, Object> widget = new HashMap<String, Object>((Map<String, Object>) layout.get(key));
			String name = key.contains("@") ? key.substring(0, key.indexOf('@')) : key;
			
			widget.put("__is_widget", BigDecimal.ONE);
			widget.put("__name", name);
			if (name.equals("__global")) {
				widget.put("type", "__global");
			}
			
			mWidgetLayoutInfos.put(key, parser.getRunnableInstruction(widget));
		}
	}
	
	/**
	 * The most specific variant of the name that the layout has, device first, then orientation,
	 * then ratio; else the name itself.
	 */
	public String getAvailableWidgetName(String name, char device, char orientation, char ratio) {
		for (char d : new char[] {device, '*'}) {
			for (char o : new char[] {orientation, '*'}) {
				for (char r : new char[] {ratio, '*'}) {
					String variant = name + "@" + d + "+" + o + "+" + r;
					
					if (mWidgetLayoutInfos.containsKey(variant)) {
						return variant;
					}
				}
			}
		}
		
		return name;
	}
	
	/**
	 * Built on the main thread, at the size of the screen until its layout view sizes it.
	 */
	public WidgetView getRootWidget() {
		IncludeWidgetRunnableInstruction root = new IncludeWidgetRunnableInstruction();
		root.setName(mRootWidgetName);
		
		return SubwidgetLayoutWidgetView.getWidgetFromRawParams(root, new FrameLayout.LayoutParams(DeviceInfo.getWidthPixels(), DeviceInfo.getHeightPixels()), null, this, null, new HashMap<String, Object>());
	}
	
	public Map<String, RunnableInstruction> getWidgetLayoutInfos() {
		return mWidgetLayoutInfos;
	}
	
	public InstructionsEngineEnvironment getEnv() {
		return mEnv;
	}
	
	public WidgetParamsMapping getParamsMapping() {
		return mParamsMapping;
	}
	
	public void setParamsMapping(WidgetParamsMapping paramsMapping) {
		mParamsMapping = paramsMapping;
	}
	
	public String getDirectoryPath() {
		return mDirectoryPath;
	}
	
	public String getExtension() {
		return mExtension;
	}
	
	@Override
	public boolean release() {
		mContext.release();
		
		return super.release();
	}
}
