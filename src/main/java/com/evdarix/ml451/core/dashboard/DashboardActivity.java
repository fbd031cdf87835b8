/*
 * Does all of its setup in onCreate, in an order the later steps depend on. The config is loaded
 * first, because the kiosk settings and the public key are read from WidgetConfig. The kiosk
 * context and its purchase manager come next, and then the bridge, which ties each asset and
 * action class to a channel named after it and builds instances by reflection. After that the
 * activity only passes things on: purchase results go to the Google Play helper, and orientation
 * changes and kiosk listener events become NotificationCenter posts.
 */
package com.evdarix.ml451.core.dashboard;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.evdarix.kioskcore.api.googleplay.GooglePlayManager;
import com.evdarix.kioskcore.lib.purchase.IPurchaseManager;
import com.evdarix.kioskcore.library.Library;
import com.evdarix.kioskcore.operation.KioskCoreContext;
import com.evdarix.kioskcore.operation.KioskCoreContextListener;
import com.evdarix.kioskcore.operation.inapppurchase.ProductPrice;
import com.evdarix.ml451.core.activity.ML451Activity;
import com.evdarix.ml451.core.additions.NotificationCenter;
import com.evdarix.ml451.core.additions.object.ExtendedObject;
import com.evdarix.ml451.core.dashboard.session.actions.LoadCatalogIssuesSessionAction;
import com.evdarix.ml451.core.dashboard.session.actions.LoadLibraryIssuesSessionAction;
import com.evdarix.ml451.core.dashboard.session.actions.RemoveAssetSessionAction;
import com.evdarix.ml451.core.dashboard.session.actions.RemoveIssueSessionAction;
import com.evdarix.ml451.core.dashboard.session.actions.RequestIssueSessionAction;
import com.evdarix.ml451.core.dashboard.session.actions.RequestSubscriptionSessionAction;
import com.evdarix.ml451.core.dashboard.session.actions.RequestTermSessionAction;
import com.evdarix.ml451.core.dashboard.session.actions.RestoreTransactionsSessionAction;
import com.evdarix.ml451.core.dashboard.session.actions.SetApplicationVersionSessionAction;
import com.evdarix.ml451.core.dashboard.session.actions.UseCouponSessionAction;
import com.evdarix.ml451.core.dashboard.session.assets.AccountSessionAsset;
import com.evdarix.ml451.core.dashboard.session.assets.CatalogSessionAsset;
import com.evdarix.ml451.core.dashboard.session.assets.ConsumableSessionAsset;
import com.evdarix.ml451.core.dashboard.session.assets.IssueSessionAsset;
import com.evdarix.ml451.core.dashboard.session.assets.IssueSummarySessionAsset;
import com.evdarix.ml451.core.dashboard.session.assets.LibrarySessionAsset;
import com.evdarix.ml451.core.dashboard.session.assets.ReaderBoxesSessionAsset;
import com.evdarix.ml451.core.dashboard.session.assets.ReaderMaterialSessionAsset;
import com.evdarix.ml451.core.dashboard.session.assets.ReaderSessionAsset;
import com.evdarix.ml451.core.dashboard.session.assets.TermSessionAsset;
import com.evdarix.ml451.core.session.Session;
import com.evdarix.ml451.core.session.SessionAction;
import com.evdarix.ml451.core.session.SessionAsset;
import com.evdarix.ml451.core.session.SessionBridge;
import com.evdarix.ml451.core.session.actions.RefreshSessionAction;
import com.evdarix.ml451.core.session.assets.ActivitySessionAsset;
import com.evdarix.ml451.core.session.assets.DeviceSessionAsset;
import com.evdarix.ml451.core.session.assets.JSONSessionAsset;
import com.evdarix.ml451.core.session.assets.PDFSessionAsset;
import com.evdarix.ml451.core.session.assets.ReachabilitySessionAsset;
import com.evdarix.ml451.core.session.assets.XMLSessionAsset;
import com.evdarix.ml451.core.widget.base.WidgetConfig;
import com.evdarix.ml451.core.widget.base.WidgetLayoutDataSource;
import com.evdarix.ml451.core.widget.base.WidgetLayoutView;
import com.evdarix.ml451.core.widget.base.WidgetView;
import com.evdarix.ml451.v2.Bridge;

import net.arnx.jsonic.JSON;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The dashboard: starts the kiosk core with the settings of the app's config file, its billing and
 * its listener, bridges the "widgets" session to the session assets and actions, and shows the
 * root layout of the app's layout folder.
 */
public class DashboardActivity extends ML451Activity implements KioskCoreContextListener {

	/**
	 * The folder that holds both the config file and the root layout; in V2 mode it is also the
	 * Bridge's root URL.
	 */
	public static final String LAYOUT_DIRECTORY = "file:///android_asset/ml451/app";
	public static final String LAYOUT_FILE = "root";
	public static final String LAYOUT_EXTENSION = "json";

	/**
	 * Assets that keep their first params once started: the current one is kept while the params
	 * stay equal.
	 */
	private static final Class<?>[] sKeptAssetClasses = {
		CatalogSessionAsset.class, LibrarySessionAsset.class, IssueSessionAsset.class, IssueSummarySessionAsset.class,
		TermSessionAsset.class, AccountSessionAsset.class, ConsumableSessionAsset.class, ReaderSessionAsset.class
	};
	/**
	 * Assets made again on each call.
	 */
	private static final Class<?>[] sRenewedAssetClasses = {
		JSONSessionAsset.class, XMLSessionAsset.class, DeviceSessionAsset.class, ReachabilitySessionAsset.class,
		ActivitySessionAsset.class, PDFSessionAsset.class, ReaderMaterialSessionAsset.class, ReaderBoxesSessionAsset.class
	};
	/**
	 * Each class becomes a handler on the channel getChannel derives from its name, and a new
	 * instance is made on every request.
	 */
	private static final Class<?>[] sActionClasses = {
		RefreshSessionAction.class, LoadCatalogIssuesSessionAction.class, LoadLibraryIssuesSessionAction.class,
		RequestIssueSessionAction.class, RemoveIssueSessionAction.class, RemoveAssetSessionAction.class,
		RequestTermSessionAction.class, RequestSubscriptionSessionAction.class, RestoreTransactionsSessionAction.class,
		UseCouponSessionAction.class, SetApplicationVersionSessionAction.class
	};

	/**
	 * Built in onCreate on the "widgets" session; every asset generator and action handler is
	 * registered on it.
	 */
	protected SessionBridge mBridge;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Runs first so that the base activity has set up mContentView before the root layout is
		// added to it below.
		super.onCreate(savedInstanceState);

		// Layouts and the bridge use this same session, so data put here is visible to both.
		Session session = Session.byName("widgets");

		// The app's settings, also in the session under "config"
		Map<String, Object> config = (Map<String, Object>) JSON.decode(WidgetLayoutDataSource.getData(LAYOUT_DIRECTORY, "config", LAYOUT_EXTENSION, "{}"));
		// This must come before the WidgetConfig.get calls below, or they would see only the
		// defaults; a config whose top level is not a JSON object fails the Map cast.
		WidgetConfig.config().appendData(config);
		session.put("config", config);

		// Kiosk core
		KioskCoreContext.initDefaultContext(this);
		KioskCoreContext kioskCoreContext = KioskCoreContext.defaultContext();
		// Each setter is given the context's current value as the fallback; a config value of
		// another JSON type, such as a number, fails the String cast and stops onCreate.
		kioskCoreContext.setBusiness((String) WidgetConfig.get("kiosk.business", kioskCoreContext.getBusiness()));
		kioskCoreContext.setBusinessSlug((String) WidgetConfig.get("kiosk.business_slug", kioskCoreContext.getBusinessSlug()));
		kioskCoreContext.setBasicAuth((String) WidgetConfig.get("kiosk.basic_auth", kioskCoreContext.getBasicAuth()));
		kioskCoreContext.setPointOfSale((String) WidgetConfig.get("kiosk.point_of_sale", kioskCoreContext.getPointOfSale()));
		kioskCoreContext.setApplicationID((String) WidgetConfig.get("kiosk.application_id", kioskCoreContext.getApplicationID()));
		kioskCoreContext.setPlatformBaseURL((String) WidgetConfig.get("kiosk.platform_base_url", kioskCoreContext.getPlatformBaseURL()));
		kioskCoreContext.setPlatformDownloadURLs((List<String>) WidgetConfig.get("kiosk.platform_download_urls", kioskCoreContext.getPlatformDownloadURLs()));
		// retrieveIssueFormats turns the configured value, or the current format, into the type
		// setReleaseFormat takes.
		kioskCoreContext.setReleaseFormat(KioskCoreContext.retrieveIssueFormats(WidgetConfig.get("release.format", kioskCoreContext.getReleaseFormat())));
		// The listener methods at the end of this class turn kiosk events into notifications.
		kioskCoreContext.setListener(this);

		// Billing
		kioskCoreContext.initPurchaseManager(this, (String) WidgetConfig.get("kiosk.public_key"));
		// The manager only exists after initPurchaseManager, so these two calls keep this order.
		kioskCoreContext.getPurchaseManager().initialize();

		// Session assets and actions
		mBridge = new SessionBridge(session);
		// Kept generators may return the asset they were given; renewed ones always build a new
		// one.
		addSessionAssets(sKeptAssetClasses, true);
		addSessionAssets(sRenewedAssetClasses, false);
		// The loop variable is final so that each anonymous handler captures its own class; the
		// params, channel and caller are not used.
		for (final Class<?> actionClass : sActionClasses) {
			mBridge.addSessionActionHandler(new SessionBridge.SessionActionHandler() {
				@Override
				public SessionAction run(Map<String, Object> params, String channel, WidgetView caller) {
					return (SessionAction) newInstance(actionClass);
				}
			}, getChannel(actionClass));
		}

		// The v2 runtime's script on the app's folder, instead of the root layout
		if (V2) {
			// The root URL is set before initialize; the return means mLayoutView is never created
			// in this mode.
			Bridge.getInstance().setRootURL(LAYOUT_DIRECTORY);
			Bridge.getInstance().initialize();
			return;
		}

		// Root layout
		mLayoutView = new WidgetLayoutView(this, new FrameLayout.LayoutParams(-1, -1));
		mContentView.addView(mLayoutView);
		// The data source is set after the view is in the hierarchy, and it loads the root file
		// from LAYOUT_DIRECTORY with this session.
		mLayoutView.setDataSource(new WidgetLayoutDataSource(LAYOUT_DIRECTORY, "root", LAYOUT_FILE, LAYOUT_EXTENSION, session));
	}

	/**
	 * Registers one generator for each class, on the channel derived from that class's name.
	 */
	private void addSessionAssets(Class<?>[] assetClasses, final boolean kept) {
		for (final Class<?> assetClass : assetClasses) {
			mBridge.addSessionAssetGenerator(new SessionBridge.SessionAssetGenerator() {
				@Override
				public SessionAsset run(Map<String, Object> params, String target, SessionAsset currentAsset, String channel, WidgetView caller) {
					// Reuse needs the same class and params that areEqual accepts: an issue asset
					// started with {id: 5} and asked for again with {id: 5} is returned as it is,
					// while {id: 6} gives a new one.
					if (kept && currentAsset != null && currentAsset.getClass() == assetClass && ExtendedObject.areEqual(currentAsset.getParams(), params)) {
						return currentAsset;
					}
					return (SessionAsset) newInstance(assetClass);
				}
			}, getChannel(assetClass));
		}
	}

	/**
	 * The snake case stem of the class name: IssueSummarySessionAsset gives "issue_summary".
	 */
	private static String getChannel(Class<?> adapterClass) {
		// Runs of capitals are not split: PDFSessionAsset gives "pdf", and
		// SetApplicationVersionSessionAction gives "set_application_version". Locale.ROOT keeps
		// the lower-casing the same in every device locale.
		return adapterClass.getSimpleName().replaceFirst("Session(Asset|Action)$", "").replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase(Locale.ROOT);
	}

	private static Object newInstance(Class<?> adapterClass) {
		try {
			// Needs an accessible no-argument constructor; any failure is rethrown unchecked from
			// inside the generator or handler.
			return adapterClass.newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The store's purchase flows end here
		IPurchaseManager purchaseManager = KioskCoreContext.defaultContext().getPurchaseManager();
		// The result goes to super when the manager is not a GooglePlayManager or when its helper
		// does not handle it.
		if (!(purchaseManager instanceof GooglePlayManager && ((GooglePlayManager) purchaseManager).getHelper().handleActivityResult(requestCode, resultCode, data))) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Any orientation other than landscape, including undefined, counts as portrait.
		setIsPortrait(newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE);
		// Posted after setIsPortrait, so observers already read the new orientation.
		NotificationCenter.defaultCenter().post("DeviceOrientationChange");
	}

	// KioskCoreContextListener: the notifications the session assets observe

	@Override
	public void onIssueStatusChanged(String issueIdentifier) {
		// The issue identifier is appended to the name, so observers listen for one issue:
		// identifier 42 posts "LibraryIssueContentStatusChangedNotification42".
		NotificationCenter.defaultCenter().post("LibraryIssueContentStatusChangedNotification" + issueIdentifier);
	}

	@Override
	public void onLibraryChanged(Library library) {
		NotificationCenter.defaultCenter().post("AllIssuesUpdated");
	}

	@Override
	public void onIssueProgressChanged(String key, float progress) {
		// The progress value travels with the post; the key is appended to the name in the same
		// way as above.
		NotificationCenter.defaultCenter().post("LibraryIssueDownloadProgressChangedNotification" + key, progress);
	}

	@Override
	public void onPricesRetrieved(Map<String, IPurchaseManager.PriceInfo> prices) {
		// The prices are stored before the posts, so observers of the notifications below read the
		// new prices.
		for (String productIdentifier : prices.keySet()) {
			ProductPrice.getInstance().setPriceInfoForProductIdentifier(productIdentifier, prices.get(productIdentifier));
		}

		NotificationCenter.defaultCenter().post("IssuePriceUpdated");
		NotificationCenter.defaultCenter().post("RefreshTermAsset");
	}
}
