/*
 * Holds one shared kiosk configuration and runs in-app purchases through it. initDefaultContext
 * builds the shared instance, and its constructor writes defaults through setters that each
 * persist their value under a storage key. initPurchaseManager picks the Amazon or Google Play
 * manager and installs a listener that sets the ready or broken flags, drains queued
 * confirmations, caches prices and routes results to per-payload callbacks. purchase and
 * confirmPurchase register those callbacks and track products in flight. initDefaultContext must
 * run before initPurchaseManager, and the manager must report successful initialization before
 * purchases can start.
 */
package com.evdarix.kioskcore.operation;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.evdarix.foundation.Foundation;
import com.evdarix.kioskcore.api.amazon.AmazonInAppManager;
import com.evdarix.kioskcore.api.googleplay.GooglePlayManager;
import com.evdarix.kioskcore.lib.purchase.IPurchaseManager;
import com.evdarix.kioskcore.lib.purchase.IPurchaseManagerListener;
import com.evdarix.kioskcore.utils.KioskCoreUtils;
import com.evdarix.kioskcore.utils.Lists;
import com.evdarix.kioskcore.utils.Maps;
import com.evdarix.kioskcore.utils.TaskManager;
import com.evdarix.kioskcore.utils.UserDefaults;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class KioskCoreContext {

	/**
	 * Storage keys that the setters below pass to KioskCoreUtils.save; each setter writes its
	 * value under its own key.
	 */
	private static final String BUSINESS = "kBusiness";

	private static final String ONLY_USE_DEVICE_ID_PURCHASE_TERM = "kOnlyUseDeviceIDPurchaseTerm";

	private static final String ONLY_USE_DEVICE_ID_PURCHASE_ISSUE = "kOnlyUseDeviceIDPurchaseIssue";

	private static final String APPLICATION_ID = "ApplicationID";

	private static final String DEVICE_ID = "kDeviceID";

	private static final String POINT_OF_SALE = "kPointOfSale";

	private static final String BASIC_AUTH = "kBasicAuth";

	private static final String PAYMENT_SERVICE_PROVIDER = "kPaymentServiceProvider";

	private static final String BUSINESS_SLUG = "kBusinessSlug";

	private static final String PLATFORM_BASE_URL = "kPlatformBaseURL";

	private static final String PLATFORM_DOWNLOAD_URLS = "kPlatformDownloadURLs";

	private static final String RELEASE_FORMAT = "kReleaseFormat";

	private static final String DEFAULT_FORMAT = "kDefaultFormat";

	private static final String NUMBER_OF_ISSUES_LIMITATION = "kNumberOfIssuesLimitation";

	private static final String AUTOMATIC_DOWNLOADED_ADD_INS = "kAutomaticDownloadedAddIns";

	private static final String AUTOMATIC_MANAGED_PREVIEWS = "kAutomaticManagedPreviews";

	private static final String MEMBERS_MAP = "kMembersMap";

	private static final String MAIN_MEMBER = "kMainMember";

	/**
	 * Set by initDefaultContext and returned by defaultContext; it stays null until
	 * initDefaultContext has run.
	 */
	private static KioskCoreContext sDefaultContext = null;

	/**
	 * Set by destroy, which stop calls after its handlers have run; in this class only isDestroyed
	 * reads it.
	 */
	private boolean mDestroyed = false;

	/**
	 * stop runs these handlers and then replaces the list with null, so adding a handler or
	 * stopping again afterwards throws NullPointerException.
	 */
	private List< Runnable > mOnStopHandlers = Collections.synchronizedList(
			new ArrayList< Runnable >() );

	/**
	 * Receives the outcome of purchase, keyed by payload; onFailure also receives local
	 * precondition failures as a map with code and message entries.
	 */
	public static interface PurchaseCallback {

		void onSuccess(String payload, String product, Map< String, Object> purchase);

		void onFailure(String payload, String product, Map< String, Object > error);

	}

	/**
	 * Receives the outcome of confirmPurchase and stays stored under its payload until the manager
	 * reports confirm success or failure.
	 */
	public static interface ConfirmPurchaseCallback {

		void onSuccess(String payload, String product, Map< String, Object > purchase);

		void onFailure(String payload, String product, Map< String, Object > error);

	}

	/**
	 * Created in initPurchaseManager; while it is null, purchase and confirmPurchase report
	 * failure.
	 */
	private IPurchaseManager mPurchaseManager;
	/**
	 * Set on initialize success; until then purchase fails and confirmPurchase queues its work.
	 */
	private boolean mPurchaseManagerReady = false;
	/**
	 * Set on initialize failure; every later purchase then fails, but confirmPurchase does not
	 * check this flag.
	 */
	private boolean mPurchaseManagerBroken = false;
	/**
	 * Confirmations queued before initialization; they are drained once, on initialize success.
	 */
	private List< Runnable > mPurchaseLogicRunnables = Collections.synchronizedList( new ArrayList< Runnable >() );
	/**
	 * Price cache filled by onPricesRetrieved and read by getNormalizedPriceForProductIdentifier.
	 */
	private Map< String, IPurchaseManager.PriceInfo > mPricesByProduct = Collections.synchronizedMap( new HashMap< String, IPurchaseManager.PriceInfo >() );
	/**
	 * Pending purchase callbacks keyed by payload; an entry is removed on purchase success or
	 * failure, so one payload can have only one purchase in flight.
	 */
	private Map< String, PurchaseCallback > mPurchaseCallbacks = Collections.synchronizedMap( new HashMap< String, PurchaseCallback >() );
	private Map< String, ConfirmPurchaseCallback > mConfirmPurchaseCallbacks = Collections.synchronizedMap( new HashMap< String, KioskCoreContext.ConfirmPurchaseCallback >() );
	/**
	 * Products with a purchase in flight: added when the purchase starts, removed on purchase
	 * failure or on either confirm result, so a successful purchase keeps its product blocked
	 * until confirmPurchase finishes.
	 */
	private Set< String > mCurrentlyPurchasedProductIdentifiers = Collections.synchronizedSet( new HashSet< String >() );

	/**
	 * Chooses the store with KioskCoreUtils.shouldUseAmazonMarket, the same check the constructor
	 * uses for the payment provider name; a null key is only logged and still passed on. The
	 * manager is also stored on defaultContext(), so initDefaultContext must have run first or
	 * this throws NullPointerException.
	 */
	public void initPurchaseManager( Activity activity, String key ) {
		if ( KioskCoreUtils.shouldUseAmazonMarket() ) {
			mPurchaseManager = new AmazonInAppManager( activity );
		} else  {
			if ( key == null ) {
				Log.e( "451", "Application public key is undefined!" );
			}
			mPurchaseManager = new GooglePlayManager( activity, key );
		}
		mPurchaseManager.setListener( new IPurchaseManagerListener() {

			@Override
			public void onRestoreTransactionsFinish(int pNunberOfRestoredTransactions, Map< String, Object > pMetadata) {
				Log.i( "MLKC", "Finish restore " + pNunberOfRestoredTransactions );
			}

			@Override
			public void onPurchaseSuccess(String payload, String product,
					Map<String, Object> purchase) {
				Log.i( "MLKC", "Purchase success " + payload + " " + product + " " + purchase );
				// Removing the entry frees the payload for a new purchase; the product stays in
				// the in-flight set until confirmation.
				PurchaseCallback callback = mPurchaseCallbacks.remove( payload );

				if ( callback != null ) {
					callback.onSuccess( payload, product, purchase );
				}
			}

			@Override
			public void onPurchaseFailure(String payload, String product,
					Map<String, Object> error) {
				Log.i( "MLKC", "Purchase failure " + payload + " " + product + " " + error );
				mCurrentlyPurchasedProductIdentifiers.remove( product );

				PurchaseCallback callback = mPurchaseCallbacks.remove( payload );

				if ( callback != null ) {
					callback.onFailure( payload, product, error );
				}
			}

			@Override
			public void onPurchaseConfirmSuccess(String payload, String product,
					Map<String, Object> purchase) {
				Log.i( "MLKC", "Purchase confirm success " + payload + " " + product + " " + purchase );
				mCurrentlyPurchasedProductIdentifiers.remove( product );

				ConfirmPurchaseCallback callback = mConfirmPurchaseCallbacks.remove( payload );

				if ( callback != null ) {
					callback.onSuccess( payload, product, purchase );
				}
			}

			@Override
			public void onPurchaseConfirmFailure(String payload, String product,
			        Map<String, Object> error) {
				Log.i( "MLKC", "Purchase confirm failure " + payload + " " + product + " " + error );
				mCurrentlyPurchasedProductIdentifiers.remove( product );

				ConfirmPurchaseCallback callback = mConfirmPurchaseCallbacks.remove( payload );

				if ( callback != null ) {
					callback.onFailure( payload, product, error );
				}
			}

			@Override
			public void onPricesRetrieved(Map<String, IPurchaseManager.PriceInfo> prices) {
				Log.i( "MLKC", "Prices retrieved " + prices.size() );
				// Each price is logged and cached, replacing any older entry for the same product.
				for ( String product : prices.keySet() ) {
					IPurchaseManager.PriceInfo priceInfo = prices.get( product );

					Log.i( "451", "  " + product );
					Log.i( "451", "    string:   " + priceInfo.priceString );
					Log.i( "451", "    currency: " + priceInfo.priceCurrency );
					Log.i( "451", "    value:    " + priceInfo.priceValue );
					Log.i( "451", "    valid:    " + priceInfo.valid );
					mPricesByProduct.put( product, priceInfo );
					
					// notify listener
					if ( mListener != null ) {
						mListener.onPricesRetrieved( prices );
					}
				}
			}

			@Override
			public void onInitializeSuccess(Map<String, Object> metadata) {
				Log.i( "MLKC", "Purchase Manager INITIALIZE SUCCESS");
				
				// The flag is set before draining, so a confirmPurchase called from a drained
				// runnable runs at once instead of going into the queue that is about to be
				// cleared.
				mPurchaseManagerReady = true;

				// Snapshot and then clear, so the runnables run outside the synchronized list and
				// each runs once.
				List< Runnable > run = new ArrayList< Runnable >( mPurchaseLogicRunnables );
				mPurchaseLogicRunnables.clear();

				for ( Runnable r : run ) {
					r.run();
				}
			}

			@Override
			public void onInitializefailure(Map<String, Object> metadata) {
				Log.i( "MLKC", "Purchase Manager FAILED TO INITIALIZE: " + metadata );
				
				// Confirmations already queued stay in the list and are not run after this.
				mPurchaseManagerBroken = true;
			}

		});

		defaultContext().setPurchaseManager( mPurchaseManager );
	}

	/**
	 * Appends the text of priceValue directly to priceCurrency with no separator, so a value
	 * printing as 4.99 with currency EUR gives 4.99EUR; returns null when no price has arrived for
	 * the product.
	 */
	public String getNormalizedPriceForProductIdentifier( String product ) {
		IPurchaseManager.PriceInfo info = mPricesByProduct.get( product );

		if ( info != null ) {
			return new StringBuilder().append( info.priceValue ).append( info.priceCurrency ).toString();
		} else {
			return null;
		}
	}

	/**
	 * Checks run in this order: no manager, broken manager, payload already pending, product
	 * already in flight. Each failing check calls the callback, when it is non-null, synchronously
	 * and returns. Only a ready manager registers the callback and starts the store purchase;
	 * unlike confirmPurchase, a purchase made before initialization is not queued but fails at
	 * once.
	 */
	public void purchase( final String payload, final String product, final PurchaseCallback callback ) {
		if ( getPurchaseManager() == null ) {
			if ( callback != null ) {
				callback.onFailure(payload, product, Maps.asMap( "code", "unknown", "message", "Purchase manager doesn't exists" ) );
			}
			return;
		}

		if ( mPurchaseManagerBroken ) {
			if ( callback != null ) {
				callback.onFailure( payload, product, Maps.asMap( "code", "unknown", "message", "Purchase manager is broken (failed to initialize)" ) );
			}
			return;
		}

		if ( mPurchaseCallbacks.containsKey( payload ) ) {
			if ( callback != null ) {
				callback.onFailure( payload, product, Maps.asMap( "code", "unknown", "message", "A purchase is already running for this payload: " + payload ) );
			}
			return;
		}

		if ( mCurrentlyPurchasedProductIdentifiers.contains( product ) ) {
			if ( callback != null ) {
				callback.onFailure( payload, product, Maps.asMap( "code", "unknown", "message", "A purchase is already running for this product: " + product ) );
			}
			return;
		}

		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					// Registering before calling the manager lets a result delivered during
					// purchase find its callback and product entry.
					mPurchaseCallbacks.put( payload, callback );
					mCurrentlyPurchasedProductIdentifiers.add( product );
					mPurchaseManager.purchase( payload, product );
				} catch ( Throwable t ) {
					t.printStackTrace();
				}
			}
		};

		if ( mPurchaseManagerReady ) {
			r.run();
		} else {
			if ( callback != null ) {
				callback.onFailure( payload, product, Maps.asMap( "code", "unknown", "message", "Purchase manager is not initialized yet" ) );
			}
		}
	}

	/**
	 * Only checks that a manager exists. There is no duplicate-payload check, so a second call for
	 * the same payload replaces the stored callback. Before initialization the work is queued and
	 * runs on initialize success.
	 */
	public void confirmPurchase( final String payload, final String product, final ConfirmPurchaseCallback callback ) {
		if ( getPurchaseManager() == null ) {
			if ( callback != null ) {
				callback.onFailure(payload, product, Maps.asMap( "code", "unknown", "message", "Purchase manager doesn't exists" ) );
			}
			return;
		}

		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					mConfirmPurchaseCallbacks.put( payload, callback );
					mPurchaseManager.confirmPurchase( payload, product );
				} catch ( Throwable t ) {
					t.printStackTrace();
				}
			}
		};

		if ( mPurchaseManagerReady ) {
			r.run();
		} else {
			mPurchaseLogicRunnables.add( r );
		}
	}

	public boolean isDestroyed() {
		return mDestroyed;
	}

	public void destroy() {
		mDestroyed = true;
	}

	private Context mContext;

	private KioskCoreContextListener mListener;

	public Context getContext() {
		return mContext;
	}

	public void setContext( Context context ) {
		mContext = context;
	}

	public KioskCoreContextListener getListener() {
		return mListener;
	}

	public void setListener( KioskCoreContextListener listener ) {
		mListener = listener;
	}

	public IPurchaseManager getPurchaseManager() {
		return mPurchaseManager;
	}

	public void setPurchaseManager( IPurchaseManager purchaseManager ) {
		mPurchaseManager = purchaseManager;
	}

	public void stop() {
		// The list is detached before it is run, so a handler that calls addOnStopHandler throws
		// instead of extending the run.
		List< Runnable > onStopHandlers = mOnStopHandlers;
		mOnStopHandlers = null;

		for ( Runnable onStopHandler : onStopHandlers ) {
			onStopHandler.run();
		}

		destroy();
	}

	public void addOnStopHandler( Runnable onStopHandler ) {
		mOnStopHandlers.add( onStopHandler );
	}

	private Map< String, Map< String, Object >> mMembersMap;

	private String mMainMember;

	/**
	 * Private because only the constructor replaces the whole map, and it persists the empty map
	 * at once.
	 */
	private void setMembersMap( Map< String, Map< String, Object >> map ) {
		mMembersMap = map;
		KioskCoreUtils.save( getContext(), MEMBERS_MAP, mMembersMap );
	}

	public Map< String, Map< String, Object >> getMembersMap() {
		return mMembersMap;
	}

	public List< Map< String, Object >> getMembers() {
		// Copies the values in HashMap iteration order, which is unspecified; callers may change
		// the list without touching the map.
		return new ArrayList< Map< String, Object >>( mMembersMap.values() );
	}

	public String getMainMember() {
		return mMainMember;
	}

	public void setMainMember( String mainMember ) {
		mMainMember = mainMember;
		KioskCoreUtils.save( getContext(), MAIN_MEMBER, mainMember );
	}

	/**
	 * A null mid throws before anything changes. An existing key is replaced. If no main member is
	 * set, this member's mid becomes main, so it must be a String or the cast throws. The whole
	 * map is saved after every add.
	 */
	public void addMember( String key, Map< String, Object > value ) {
		if ( value.get( "mid" ) == null ) {
			throw new RuntimeException( "Member should have valid mid attribute" );
		}

		mMembersMap.put( key, value );

		if ( getMainMember() == null ) {
			setMainMember( (String) value.get( "mid" ) );
		}

		KioskCoreUtils.save( getContext(), MEMBERS_MAP, mMembersMap );
	}

	public void addMember( String key, String mid, Map< String, Object > sync ) {
		// Wraps mid and sync in a two-entry map and delegates, so a null mid throws there.
		addMember( key, (Map< String, Object >) Maps.asMap( "mid", mid, "sync", sync ) );
	}

	/**
	 * An unknown key only saves the map again. If the removed member was main, the mid of the
	 * first remaining value becomes main; with a HashMap, which member that is is unspecified, and
	 * with no members left the main member becomes null.
	 */
	public void removeMemberForKey( String key ) {
		Map< String, Object > removedMap = mMembersMap.remove( key );

		if ( removedMap != null && removedMap.get( "mid" ).equals( getMainMember() ) ) {
			List< Map< String, Object >> values = getMembers();
			String mainMember = null;

			if ( values.size() > 0
					&& values.get( 0 ) instanceof Map
					&& values.get( 0 ).get( "mid" ) instanceof String ) {
				mainMember = (String) values.get( 0 ).get( "mid" );
			}

			setMainMember( mainMember );
		}

		KioskCoreUtils.save( getContext(), MEMBERS_MAP, mMembersMap );
	}

	private static KioskCoreContext savedContext(Context context) {
		return null;
	}

	/**
	 * setContext must come first because every setter saves through getContext(). Defaults go
	 * through the setters and are therefore persisted, except mBasicAuth, which is assigned
	 * directly and not saved here. The issue limit of 24 lies inside the 0 to 500 range its setter
	 * accepts.
	 */
	private KioskCoreContext(Context context) {
		setContext( context );

		setBusiness( "" );
		setBusinessSlug( "" );
		mBasicAuth = "";
		setPointOfSale( "" );

		final String paymentServiceProvider = KioskCoreUtils.shouldUseAmazonMarket() ? "amazon-marketplace" : "google-play";
		final String releaseFormat = "iosv3";
		setPaymentServiceProvider( paymentServiceProvider );
		setReleaseFormat( Lists.asList( releaseFormat ) );
		setDefaultFormat( releaseFormat );
		setNumberOfIssuesLimitation( 24 );
		setMembersMap( new HashMap< String, Map< String, Object > >() );
		setPlatformBaseURL( "https://api.publisher.example/4.0/" );
		setPlatformDownloadURLs( Lists.asList( "http://content.publisher.example/access/" ) );
		setAutomaticDownloadedAddIns( false );
		setAutomaticManagedPreviews( true );
		setDeviceID( KioskCoreUtils.getDeviceId( getContext() ) );
		setOnlyUseDeviceIDPurchaseIssue( false );
		setOnlyUseDeviceIDPurchaseTerm( false );

		setApplicationID( "" );
	}

	private Foundation.FoundationContext mFoundationContext;

	/**
	 * Created on the first call and reused afterwards; mContext is cast to Activity, so a context
	 * that is not an Activity throws ClassCastException here.
	 */
	public Foundation.FoundationContext getFoundationContext() {
		if ( mFoundationContext == null ) {
			mFoundationContext = Foundation.createContext( (Activity) mContext, Foundation.toApp( "1" ), Foundation.toUsr( "1" ) );
		}

		return mFoundationContext;
	}

	/**
	 * savedContext returns null, so each call constructs a new context and writes the defaults
	 * back to storage, replacing any earlier instance, and then initializes TaskManager.
	 */
	public static void initDefaultContext( Context context ) {
		sDefaultContext = savedContext( context );

		if ( sDefaultContext == null ) {
			sDefaultContext = new KioskCoreContext( context );
		}

		TaskManager.init();
	}

	public static KioskCoreContext defaultContext() {
		return sDefaultContext;
	}

	private String mBusiness;

	public String getBusiness() {
		return mBusiness;
	}

	public void setBusiness( String business ) {
		mBusiness = business;
		KioskCoreUtils.save( getContext(), BUSINESS, mBusiness );
	}

	private String mBusinessSlug;

	public String getBusinessSlug() {
		return mBusinessSlug;
	}

	public void setBusinessSlug( String businessSlug ) {
		mBusinessSlug = businessSlug;
		KioskCoreUtils.save( getContext(), BUSINESS_SLUG, mBusinessSlug );
	}

	private String mBasicAuth;

	public String getBasicAuth() {
		return mBasicAuth;
	}

	public void setBasicAuth( String basicAuth ) {
		mBasicAuth = basicAuth;
		KioskCoreUtils.save( getContext(), BASIC_AUTH, mBasicAuth );
	}

	private String mPointOfSale;

	public String getPointOfSale() {
		return mPointOfSale;
	}

	public void setPointOfSale( String pointOfSale ) {
		mPointOfSale = pointOfSale;
		KioskCoreUtils.save( getContext(), POINT_OF_SALE, mPointOfSale );
	}

	private String mDeviceID;

	public String getDeviceID() {
		return mDeviceID;
	}

	public void setDeviceID( String deviceID ) {
		mDeviceID = deviceID;
		KioskCoreUtils.save( getContext(), DEVICE_ID, mDeviceID );
		// Save deviceID in the user defaults as well
		UserDefaults.saveGlobal( getContext(), "DeviceID", deviceID );
	}

	private String mApplicationID;

	public String getApplicationID() {
		return mApplicationID;
	}

	public void setApplicationID( String applicationID ) {
		mApplicationID = applicationID;
		KioskCoreUtils.save( getContext(), APPLICATION_ID, mApplicationID );
	}

	private String mPaymentServiceProvider;

	public String getPaymentServiceProvider() {
		return mPaymentServiceProvider;
	}

	/**
	 * The constructor sets this to amazon-marketplace or google-play, using the same market check
	 * as initPurchaseManager.
	 */
	public void setPaymentServiceProvider( String paymentServiceProvider ) {
		mPaymentServiceProvider = paymentServiceProvider;
		KioskCoreUtils.save( getContext(), PAYMENT_SERVICE_PROVIDER, mPaymentServiceProvider );
	}

	private String mPlatformBaseURL;

	public String getPlatformBaseURL() {
		return mPlatformBaseURL;
	}

	public void setPlatformBaseURL( String platformBaseURL ) {
		mPlatformBaseURL = platformBaseURL;
		KioskCoreUtils.save( getContext(), PLATFORM_BASE_URL, mPlatformBaseURL );
	}

	private List< String > mPlatformDownloadURLs;

	public List< String > getPlatformDownloadURLs() {
		return mPlatformDownloadURLs;
	}

	/**
	 * The list is kept by reference, so later changes by the caller show up here but are not saved
	 * until the setter runs again.
	 */
	public void setPlatformDownloadURLs( List< String > platformDownloadURLs ) {
		mPlatformDownloadURLs = platformDownloadURLs;
		KioskCoreUtils.save( getContext(), PLATFORM_DOWNLOAD_URLS, mPlatformDownloadURLs );
	}

	private List< String > mReleaseFormat;

	public List< String > getReleaseFormat() {
		return mReleaseFormat;
	}

	/**
	 * Kept by reference, like the download URLs; the constructor starts it as a one-element list
	 * holding the default format.
	 */
	public void setReleaseFormat( List< String > releaseFormat) {
		mReleaseFormat = releaseFormat;
		KioskCoreUtils.save( getContext(), RELEASE_FORMAT, mReleaseFormat );
	}

	/**
	 * A List is returned as is, without checking element types. A String becomes a one-element
	 * list, so pdf gives [pdf]. Null or any other type gives the immutable empty list, so callers
	 * must not add to that result.
	 */
	public static List< String > retrieveIssueFormats( Object issueFormatObject ) {
		List< String > issueFormats = Collections.emptyList();
		if ( issueFormatObject instanceof List ) {
			issueFormats = (List< String >) issueFormatObject;
		} else if ( issueFormatObject instanceof String ) {
			issueFormats = Lists.asList( (String) issueFormatObject );
		}
		return issueFormats;
	}
	
	private String mDefaultFormat;

	public String getDefaultFormat() {
		return mDefaultFormat;
	}

	public void setDefaultFormat( String defaultFormat ) {
		mDefaultFormat = defaultFormat;
		KioskCoreUtils.save( getContext(), DEFAULT_FORMAT, mDefaultFormat );
	}

	private int mNumberOfIssuesLimitation;

	public int getNumberOfIssuesLimitation() {
		return mNumberOfIssuesLimitation;
	}

	/**
	 * Values outside 0 to 500 inclusive are ignored without error: 600 keeps the old value and
	 * nothing is saved.
	 */
	public void setNumberOfIssuesLimitation( int numberOfIssuesLimitation ) {
		if ( 0 <= numberOfIssuesLimitation && numberOfIssuesLimitation <= 500 ) {
			mNumberOfIssuesLimitation = numberOfIssuesLimitation;
			KioskCoreUtils.save( getContext(), NUMBER_OF_ISSUES_LIMITATION, mNumberOfIssuesLimitation );
		}
	}

	private boolean mAutomaticDownloadedAddIns;

	public boolean isAutomaticDownloadedAddIns() {
		return mAutomaticDownloadedAddIns;
	}

	public void setAutomaticDownloadedAddIns( boolean automaticDownloadedAddIns ) {
		mAutomaticDownloadedAddIns = automaticDownloadedAddIns;
		KioskCoreUtils.save( getContext(), AUTOMATIC_DOWNLOADED_ADD_INS, mAutomaticDownloadedAddIns );
	}

	private boolean mAutomaticManagedPreviews;

	public boolean isAutomaticManagedPreviews() {
		return mAutomaticManagedPreviews;
	}

	public void setAutomaticManagedPreviews( boolean automaticManagedPreviews ) {
		mAutomaticManagedPreviews = automaticManagedPreviews;
		KioskCoreUtils.save( getContext(), AUTOMATIC_MANAGED_PREVIEWS, mAutomaticManagedPreviews );
	}

	private boolean mOnlyUseDeviceIDPurchaseIssue;

	public boolean isOnlyUseDeviceIDPurchaseIssue() {
		return mOnlyUseDeviceIDPurchaseIssue;
	}

	public void setOnlyUseDeviceIDPurchaseIssue( boolean onlyUseDeviceIDPurchaseIssue ) {
		mOnlyUseDeviceIDPurchaseIssue = onlyUseDeviceIDPurchaseIssue;
		KioskCoreUtils.save( getContext(), ONLY_USE_DEVICE_ID_PURCHASE_ISSUE, mOnlyUseDeviceIDPurchaseIssue );
	}

	private boolean mOnlyUseDeviceIDPurchaseTerm;

	public boolean isOnlyUseDeviceIDPurchaseTerm() {
		return mOnlyUseDeviceIDPurchaseTerm;
	}

	/**
	 * Like the issue flag above, this is persisted on every call and starts false from the
	 * constructor.
	 */
	public void setOnlyUseDeviceIDPurchaseTerm( boolean onlyUseDeviceIDPurchaseTerm ) {
		mOnlyUseDeviceIDPurchaseTerm = onlyUseDeviceIDPurchaseTerm;
		KioskCoreUtils.save( getContext(), ONLY_USE_DEVICE_ID_PURCHASE_TERM, mOnlyUseDeviceIDPurchaseTerm );
	}

}
