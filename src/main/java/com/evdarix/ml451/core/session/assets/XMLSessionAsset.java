/*
 * Loads an XML document named by the "url" param, turns it into a map with booleans converted to
 * decimals, and stores it in the session under this asset's target. After storing it, the code
 * fires a "load" widget event. interact runs the first fetch, can repeat it on a timer, and
 * refetches whenever a refresh notification for the target arrives. fetchXML either reads the
 * stored copy on a background task or downloads to the store's local path, posting BeginActivity
 * and EndActivity around the download. When no "interval" param is set, a successful load removes
 * the target's entry from the bridge's assets.
 */
package com.evdarix.ml451.core.session.assets;

import android.net.Uri;

import com.evdarix.ml451.core.additions.Booleans;
import com.evdarix.ml451.core.additions.DownloadFileTask;
import com.evdarix.ml451.core.additions.Files;
import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.additions.NotificationCenter;
import com.evdarix.ml451.core.additions.TaskManager;
import com.evdarix.ml451.core.additions.XML2Map;
import com.evdarix.ml451.core.session.SessionAsset;
import com.evdarix.ml451.core.session.SessionBridge;
import com.evdarix.ml451.core.widget.base.WidgetView;

import java.io.File;
import java.io.InputStream;
import java.util.Map;
import java.util.TimerTask;

/**
 * Class XMLSessionAsset.
 *
 *
 */
public class XMLSessionAsset extends SessionAsset {

	/**
	 * Method interact.
	 * @param bridge SessionBridge
	 * @param params Map<String,Object>
	 * @param widget WidgetView
	 * @param target String
	 * @see com.evdarix.ml451.core.session.SessionAsset#interact(SessionBridge, Map<String,Object>,
	 * WidgetView, String)
	 */
	@Override
	public void interact(SessionBridge bridge, Map<String,Object> params, WidgetView widget, String target) {
		// mParams and getTarget() read below come from the superclass, so its interact must run
		// before them.
		super.interact(bridge, params, widget, target);
		
		fetchXML();
		if (mParams.containsKey("interval")) {
			// The interval is in seconds and must be a Number. For example, 2.5 becomes
			// Math.round(2500f) = 2500 ms. Values below 1 set no timer, but the key's mere
			// presence still keeps the asset registered after each load.
			float interval = ((Number) mParams.get("interval")).floatValue();
			if (interval >= 1) {
				setInterval(new TimerTask() {
					@Override
					public void run() {
						fetchXML();
					}
				}, Math.round(interval * 1000));
			}
		}
		
		// The notification name is built from the target, so target "feed" listens for
		// "RefreshAction_feed".
		observeNotification("RefreshAction_" + getTarget(), new NotificationCenter.NotificationObserver(this) {
			@Override
			public void run(Object obj) {
				fetchXML();
			}
		});
	}
	
	/**
	 * Method fetchXML.
	 */
	protected void fetchXML() {
		// A missing or non-String url makes the fetch do nothing, with no event fired.
		if (mParams.get("url") instanceof String) {
			final String url = (String) mParams.get("url");
			// localUrl is both the read source and, through its Uri path, the download
			// destination.
			final String localUrl = getStore().getURL(url);
			// In disk-first mode, no download is attempted: if no stored copy exists, neither
			// "load" nor "error" fires.
			if (shouldLoadFromDiskIfExists()) {
				TaskManager.execute(new Runnable() {
					@Override
					public void run() {
						if (getStore().URLableDataExists(url)) {
							try (InputStream stream = Files.getStreamFromURL(localUrl)) {
								// Read or parse failures are only printed, so no "error" event
								// reaches the widget.
								Object data = Booleans.withBoolAsDecimal(XML2Map.getDictionaryForXMLStream(stream));
								getSession().put(getTarget(), data);
								triggerWidgetEvent("load", null);
								if (!mParams.containsKey("interval")) {
									getBridge().getAssets().remove(getTarget());
								}
							} catch (Throwable exc) {
								exc.printStackTrace();
							}
						}
					}
				});
			} else {
				// Each outcome posts EndActivity first, so every BeginActivity gets exactly one
				// match.
				NotificationCenter.defaultCenter().post("BeginActivity");
				DownloadFileTask task = new DownloadFileTask(url, Uri.parse(localUrl).getPath(), new DownloadFileTask.DownloadFileTaskListener() {
					@Override
					public void onSuccess(String url) {
						NotificationCenter.defaultCenter().post("EndActivity");
						try (InputStream stream = Files.getStreamFromURL(localUrl)) {
							Object data = Booleans.withBoolAsDecimal(XML2Map.getDictionaryForXMLStream(stream));
							getSession().put(getTarget(), data);
							triggerWidgetEvent("load", null);
							if (!mParams.containsKey("interval")) {
								getBridge().getAssets().remove(getTarget());
							}
						} catch (Throwable exc) {
							exc.printStackTrace();
						}
						// The downloaded file is removed when the store is not keeping it. This
						// runs even if parsing failed, and it is skipped when localUrl equals url,
						// so a url that is already local is never deleted.
						if (!shouldStoreToDiskOnSuccess() && !localUrl.equals(url)) {
							try {
								File file = new File(Uri.parse(localUrl).getPath());
								file.delete();
							} catch (Throwable exc) {
								exc.printStackTrace();
							}
						}
					}

					@Override
					public void onFailure(Object error) {
						NotificationCenter.defaultCenter().post("EndActivity");
						if (shouldLoadFromDiskOnFailure()) {
							TaskManager.execute(new Runnable() {
								@Override
								public void run() {
									if (getStore().URLableDataExists(url)) {
										try (InputStream stream = Files.getStreamFromURL(localUrl)) {
											Object data = Booleans.withBoolAsDecimal(XML2Map.getDictionaryForXMLStream(stream));
											getSession().put(getTarget(), data);
											triggerWidgetEvent("load", null);
											if (!mParams.containsKey("interval")) {
												getBridge().getAssets().remove(getTarget());
											}
										} catch (Throwable exc) {
											exc.printStackTrace();
										}
									} else {
										// The error is stringified, so a null error arrives as the
										// text "null".
										triggerWidgetEvent("error", Maps.asMap("error", "" + error));
									}
								}
							});
						} else {
							triggerWidgetEvent("error", Maps.asMap("error", "" + error));
						}
					}
				});
				task.execute(localUrl);
			}
		}
	}
}
