/*
 * Loads JSON from the configured url into the session under the asset's target. It runs once at
 * interact, repeatedly when an interval of at least one second is set, and on each
 * "RefreshAction_" notification for the target. If shouldLoadFromDiskIfExists, it decodes only the
 * stored copy on a background task. Otherwise it downloads to the store's local path, decodes, and
 * may delete the file, posting BeginActivity and EndActivity around the download. After a
 * successful load without an interval, the asset removes itself from the bridge's assets.
 */
package com.evdarix.ml451.core.session.assets;

import android.net.Uri;

import com.evdarix.ml451.core.additions.Booleans;
import com.evdarix.ml451.core.additions.DownloadFileTask;
import com.evdarix.ml451.core.additions.Files;
import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.additions.NotificationCenter;
import com.evdarix.ml451.core.additions.TaskManager;
import com.evdarix.ml451.core.session.SessionAsset;
import com.evdarix.ml451.core.session.SessionBridge;
import com.evdarix.ml451.core.widget.base.WidgetView;
import net.arnx.jsonic.JSON;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.TimerTask;

public class JSONSessionAsset extends SessionAsset {

	@Override
	public void interact(SessionBridge bridge, Map<String, Object> properties, WidgetView owner, String defaultTarget) {
		super.interact(bridge, properties, owner, defaultTarget);

		fetchJSON();

		// The interval is in seconds. For example, 2.5 becomes a 2500 ms timer, while 0.5 starts
		// no timer.
		if (mParams.containsKey("interval")) {
			final float interval = ((Number) mParams.get("interval")).floatValue();
			if (interval >= 1.0f) {
				setInterval(new TimerTask() {
					@Override public void run() {
						fetchJSON();
					}
				}, Math.round(interval * 1000));
			}
		}

		observeNotification("RefreshAction_" + getTarget(), new NotificationCenter.NotificationObserver(this) {
			@Override public void run(final Object data) {
				fetchJSON();
			}
		});
	}

	protected void fetchJSON() {
		// When url is missing or not a string, nothing is fetched.
		if (mParams.get("url") instanceof String) {
			final String url = (String) mParams.get("url");
			final String localUrl = getStore().getURL(url);

			// In this branch no download is attempted, so a missing stored copy loads nothing.
			if (shouldLoadFromDiskIfExists()) {
                TaskManager.execute(new Runnable() {
                    @Override public void run() {
                        if (getStore().URLableDataExists(url)) {
                            InputStream stream = null;
                            try {
                                stream = Files.getStreamFromURL(localUrl);
                                final Object object = Booleans.withBoolAsDecimal(JSON.decode(stream));
                                getSession().put(getTarget(), object);
                                triggerWidgetEvent("load", null);
                                if (!mParams.containsKey("interval")) {
                                    getBridge().getAssets().remove(getTarget());
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            } finally {
                                if (stream != null) {
                                    try {
                                        stream.close();
                                    } catch (IOException e) {}
                                }
                            }
                        }
                    }
                });
			} else {
				// Every listener path posts EndActivity first, so the activity count returns to
				// its earlier value whether the download succeeds or fails.
				NotificationCenter.defaultCenter().post("BeginActivity");
				DownloadFileTask loadAssetTask = new DownloadFileTask(url, Uri.parse(localUrl).getPath(), new DownloadFileTask.DownloadFileTaskListener() {
					@Override public void onSuccess(String url) {
						NotificationCenter.defaultCenter().post("EndActivity");
						InputStream stream = null;
						try {
							stream = Files.getStreamFromURL(localUrl);
							final Object object = Booleans.withBoolAsDecimal(JSON.decode(stream));
							getSession().put(getTarget(), object);
							triggerWidgetEvent("load", null);
							if (!mParams.containsKey("interval")) {
								getBridge().getAssets().remove(getTarget());
							}
						} catch (Throwable e) {
							e.printStackTrace();
						} finally {
							if (stream != null) {
								try {
									stream.close();
								} catch (IOException e) {}
							}
						}
						// The downloaded file is deleted unless it should be kept on disk or the
						// local URL is the same as the remote one.
						if (!shouldStoreToDiskOnSuccess() && !localUrl.equals(url)) {
							try {
								new File(Uri.parse(localUrl).getPath()).delete();
							} catch (Throwable e) {
								e.printStackTrace();
							}
						}
					}
					@Override public void onFailure(final Object error) {
						NotificationCenter.defaultCenter().post("EndActivity");
						// Falls back to a stored copy if one exists; otherwise it fires "error"
						// with the error text, which reads "null" when error is null.
						if (shouldLoadFromDiskOnFailure()) {
							TaskManager.execute(new Runnable() {
								@Override public void run() {
									if (getStore().URLableDataExists(url)) {
										InputStream stream = null;
										try {
											stream = Files.getStreamFromURL(localUrl);
											final Object object = Booleans.withBoolAsDecimal(JSON.decode(stream));
											getSession().put(getTarget(), object);
											triggerWidgetEvent("load", null);
											if (!mParams.containsKey("interval")) {
												getBridge().getAssets().remove(getTarget());
											}
										} catch (Throwable e) {
											e.printStackTrace();
										} finally {
											if (stream != null) {
												try {
													stream.close();
												} catch (IOException e) {}
											}
										}
									} else {
										triggerWidgetEvent("error", Maps.asMap(new Object[]{"error", "" + error}));
									}
								}
							});
						} else {
							triggerWidgetEvent("error", Maps.asMap(new Object[]{"error", "" + error}));
						}
					}
				});
				// The local URL is passed to execute as well as the local path given to the
				// constructor.
				loadAssetTask.execute(localUrl);
			}
		}
	}
}
