/*
 * Adapts an in-app billing helper to the IPurchaseManager interface and reports every outcome
 * through the registered listener. setListener has to come first, because each operation returns
 * without doing anything while the listener is null. initialize then creates the helper, which the
 * later operations use, and caches the queried inventory in mInventory. purchase records completed
 * purchases by SKU in PurchasingProducts, and confirmPurchase checks that map before the inventory
 * when it looks for what to consume. retrievePrices and restoreTransactions answer straight away
 * from the cached inventory when it can serve them; otherwise they run a new query, and its
 * callback replaces the cache.
 */
package com.evdarix.kioskcore.api.googleplay;

import android.app.Activity;
import android.util.Log;

import com.evdarix.kioskcore.lib.purchase.IPurchaseManager;
import com.evdarix.kioskcore.lib.purchase.IPurchaseManagerListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GooglePlayManager implements IPurchaseManager  {

    /**
     * Cache of the most recent inventory query, null until the first query returns; each inventory
     * callback in this class overwrites it.
     */
    Inventory mInventory;
    /**
     * Purchases finished in this session, keyed by SKU, with Purchase objects stored as values;
     * confirmPurchase reads this map before it falls back to the inventory.
     */
    Map<String,Object> PurchasingProducts;

    //Set Activity during runtime
    private Activity mActivity;
    @Override
    public  void setActivity(Activity a) { mActivity = a; }
    @Override
    public Activity getActivity() { return mActivity; }


    IPurchaseManagerListener mListener;
    IabHelper mHelper;
    private String mBase64Key;


    /**
     * Makes sure the listener gets at most one initialize result, either onInitializeSuccess or
     * onInitializefailure.
     */
    private boolean mDidCallInitializeResult = false;


    /**
     * Only stores its arguments; no billing connection is opened until initialize runs.
     */
    public GooglePlayManager(Activity activity, String public64key) {
        this.mActivity = activity;
        this.mBase64Key = public64key;
        PurchasingProducts = new HashMap<>();
    }


    /**
     * Returns one entry for each requested id, so duplicate ids collapse into a single key. For
     * example, with ids "a" and "b" where only "a" has details, "a" maps to a valid PriceInfo with
     * the parsed price and "b" maps to valid=false. An exception from the inventory lookup is
     * swallowed and also gives valid=false.
     */
    private Map<String, PriceInfo> getPriceInfoForProductIdentifiers(List<String> listProductsIdentifiers,final Inventory inv) {
        Map<String, PriceInfo> pricesForProductIdendifiers = new HashMap<>();
        for(String productId : listProductsIdentifiers) {
            Log.d("MLKC", "Product id: " + productId);

            SkuDetails product = null;
            if (inv != null) {
                try {
                    product = inv.getSkuDetails(productId);
                } catch (Throwable throwable) {
                }
            }

            PriceInfo info = new PriceInfo();
            if (product != null) {
                // Price.parsePrice takes its currency code from the device locale and uses the
                // symbol in the store text only when that lookup throws, so priceCurrency can
                // differ from the currency in priceString; the value is narrowed from double to
                // float.
                Price price = Price.parsePrice(mActivity.getResources().getConfiguration().locale, product.getPrice());
                info.priceString = product.getPrice();
                info.priceCurrency = price.getCurrency();
                info.priceValue = (float)price.getValue();
                info.valid = true;
                Log.d("MLKC", "Price Info =" + info.priceString);
            } else {
                Log.d("MLKC", "Product invalid");
                info.valid = false;
            }
            pricesForProductIdendifiers.put(productId, info);
        }


        return pricesForProductIdendifiers;
    }
    public IabHelper getHelper() {
        return mHelper;
    }

    // True when the inventory already holds details for every given product
    private boolean isProductsIdentifiers(List<String> productIdentifiers)
    {
        // An empty id list with a cached inventory returns true, so retrievePrices answers at once
        // with an empty map; with no inventory this returns false and forces a query.
        boolean isProducts = false;
        if (mInventory != null) {
            isProducts = true;
            for (String productId : productIdentifiers) {
                isProducts = mInventory.getSkuDetails(productId) != null;
                if (!isProducts)
                    break;
            }
        }
        return isProducts;
    }

    /***** IPurchaseManager *****/
    /** Start to initialize payment manager
     */
    @Override
    public void initialize() {
        // Create the helper, passing it our context and the public key to verify signatures with
        if (mListener != null) {
            // Skipped entirely while no listener is set, in which case no initialize result is
            // ever reported.
            mHelper = new IabHelper(this.mActivity, this.mBase64Key);

            // enable debug logging (for a production application, you should set this to false).
            mHelper.enableDebugLogging(true);

            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    Log.d("MLKC", "Setup finished.");

                    // On a setup failure the listener gets a map holding "error" set to the
                    // helper's message, and no inventory query is started.
                    if (!result.isSuccess()) {
                        Map<String, Object> error = new HashMap<>();
                        error.put("error", result.getMessage());
                        if (!mDidCallInitializeResult) {
                            mDidCallInitializeResult = true;
                            mListener.onInitializefailure(error);
                        }
                        return;
                    }

                    // IAB is fully set up. Now, let's get an inventory of stuff we own.
                    Log.d("MLKC", "Setup successful. Querying inventory.");

                    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                                // The query result is not checked here, so the returned inventory
                                // becomes the cache and success is reported either way.
                                mInventory = inv;
                                if (!mDidCallInitializeResult) {
                                    mDidCallInitializeResult = true;
                                    mListener.onInitializeSuccess(null);
                                }
                                mHelper.flagEndAsync();

                        }
                    };
                    mHelper.queryInventoryAsync(mGotInventoryListener);
                }
            });
        }
    }

    /** Release the resources allocated to the purchase manager
     */
    @Override
    public void destroy() {
        // Disposes only a helper that exists, and clears the field either way, so calling destroy
        // twice does nothing more.
        if(mHelper != null)
        mHelper.dispose();
        mHelper = null;
    }

    /** Set Listener to get feedback on purchases
     * param listener the listener to purchase manager
     */
    @Override
    public void setListener(IPurchaseManagerListener listener) {
        // Must be called before initialize and the other operations, because each of them checks
        // this field first.
        mListener = listener;
    }


    /** Purchase the product associated to productIdentifier, and notify the listener of the result.
     * param payload developer payload
     * param productIdentifier product identifier
     */
    @Override
    public  void purchase(final String payload, final String productIdentifier) {

        if (mListener != null) {
            IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
                @Override
                public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                    // Runs before any branch, so the helper's async flag is cleared on both
                    // failure and success.
                    mHelper.flagEndAsync();

                    // A failed result counts as failure only when the product is not already owned
                    // in the cached inventory. If the flow fails but the inventory holds a
                    // purchase for this id, control falls through and reports success with the
                    // owned purchase.
                    if (!result.isSuccess() && mInventory.getPurchase(productIdentifier) == null) {
                        Map<String, Object> error = new HashMap<>();
                        error.put("error", result.getMessage());
                        mListener.onPurchaseFailure(payload, productIdentifier, error);
                        return;
                    }
                    // fall back on the purchase already owned in the inventory
                    else if (purchase == null) {
                        purchase = mInventory.getPurchase(productIdentifier);
                    }

                    // Stores the purchase under its SKU so confirmPurchase can consume it without
                    // a new inventory query.
                    PurchasingProducts.put(purchase.getSku(), purchase);
                    // The same keys are sent by restoreTransactions, which also adds "restore" set
                    // to true.
                    Map<String,Object> purchaseResult = new HashMap<>();
                    purchaseResult.put("receipt", purchase.getToken());
                    purchaseResult.put("packageName", purchase.getPackageName());
                    purchaseResult.put("productId", purchase.getSku());
                    purchaseResult.put("purchase", purchase);

                    mListener.onPurchaseSuccess(payload,purchase.getSku(), purchaseResult);
                }
            };

                // The subscription flow is used only when the cached inventory has details for
                // this id with type "subs"; with no inventory or no details, the in-app flow runs.
                if (mInventory !=null &&
                        mInventory.getSkuDetails(productIdentifier)!= null &&
                        mInventory.getSkuDetails(productIdentifier).mType == "subs")
                {
                    // Launch the subscription purchase UI flow
                    Log.d("MLKC", "launchSubscription");
                    mHelper.launchSubscriptionPurchaseFlow(this.mActivity, productIdentifier, 10001,
                            purchaseFinishedListener, payload);
                }
                else
                {
                    // Launch the inapp purchase UI flow
                    Log.d("MLKC", "launchInApp");
                    // Only the in-app launch is wrapped. A thrown exception clears the async flag
                    // as the callback would, then reports onPurchaseFailure with the exception
                    // message.
                    try {
                        mHelper.launchPurchaseFlow(mActivity, productIdentifier, 10002,
                                purchaseFinishedListener, payload);
                    } catch (Exception ex)
                    {
                        Log.d("MLKC", "Purchase error: "+ ex.getMessage()) ;
                        mHelper.flagEndAsync();
                        Map<String, Object> error = new HashMap<>();
                        error.put("error", ex.getMessage());
                        mListener.onPurchaseFailure(payload, productIdentifier, error);
                    }
                }
        }

    }


    /** Consume the purchase of the given product
     * param payload developer payload
     * param productIdentifier product identifier
     */
    @Override
    public void confirmPurchase(final String payload, final String productIdentifier) {
        if (mListener != null) {
            // On success, the listener is told first and the cached inventory entry is erased
            // afterwards. A failed consume is reported through onPurchaseFailure, because there is
            // no confirm-failure callback.
            IabHelper.OnConsumeFinishedListener consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {

                @Override
                public void onConsumeFinished(Purchase purchase, IabResult result) {
                    if (result.isSuccess()) {
                        mListener.onPurchaseConfirmSuccess(payload, productIdentifier, null);
                        mHelper.flagEndAsync();
                        if (mInventory != null) {
                            mInventory.erasePurchase(productIdentifier);
                        }
                    } else {
                        Map<String,Object> error = new HashMap<>();
                        error.put("error", result.getMessage());
                        mListener.onPurchaseFailure(payload, productIdentifier, error);
                    }
                }
            };
            // Looks in the session map first, then the cached inventory; when neither holds the
            // purchase, nothing is consumed and the listener is not called.
            Purchase purchase=null;
            if (PurchasingProducts.containsKey(productIdentifier)) {
                purchase = (Purchase)PurchasingProducts.get(productIdentifier);
            }
            else if (mInventory != null)
            {
                purchase = mInventory.getPurchase(productIdentifier);
            }
            if (purchase != null) {
                 mHelper.consumeAsync(purchase, consumeFinishedListener);
            }
        }
    }

    /** Retrieve prices for the given products, querying the inventory when needed.
     * param productIdentifiers product identifier to get info
     */
    @Override
    public  void retrievePrices(Collection<String> productIdentifiers) {

        if (mListener != null) {
            IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inv) {

                    Log.d("MLKC", "retrievePrices Querying inventory result = " + result);
                    mInventory = inv;
                    // Rebuilds the id list from the collection captured by this closure and prices
                    // it against the fresh inventory, which has already replaced the cache.
                    List<String> listProductsIdentifiers = new ArrayList<>(productIdentifiers);
                    mListener.onPricesRetrieved(getPriceInfoForProductIdentifiers(listProductsIdentifiers,inv));
                }
            };

            // A null collection is treated as an empty list.
            List<String> listProductsIdentifiers = new ArrayList<>();
            if (productIdentifiers != null) {
                listProductsIdentifiers = new ArrayList<>(productIdentifiers);
            }
            // When every id is cached, the listener is called synchronously inside this call;
            // otherwise the answer arrives later from the query callback.
            if (isProductsIdentifiers(listProductsIdentifiers)) {
                mListener.onPricesRetrieved(getPriceInfoForProductIdentifiers(listProductsIdentifiers, mInventory));
            }
            else {
                mHelper.queryInventoryAsync(true, listProductsIdentifiers, mGotInventoryListener);
            }
        }
    }

    /** Restore purchases and report each one to the listener.
     */
    @Override
    public  void restoreTransactions() {
        if (mListener != null)
        {
            // Reports each owned purchase as a success with "restore" set to true and that
            // purchase's own developer payload, then calls finish with the count. For example, two
            // owned items give two onPurchaseSuccess calls followed by
            // onRestoreTransactionsFinish(2, null).
            IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                    mInventory = inv;

                    for(Purchase purchase: inv.getAllPurchases())
                    {
                        Map<String,Object> purchaseResult = new HashMap<>();
                        purchaseResult.put("receipt", purchase.getToken());
                        purchaseResult.put("packageName", purchase.getPackageName());
                        purchaseResult.put("productId", purchase.getSku());
                        purchaseResult.put("purchase", purchase);
                        purchaseResult.put("restore", true);
                        mListener.onPurchaseSuccess(purchase.getDeveloperPayload(),purchase.getSku(), purchaseResult);
                    }
                    mHelper.flagEndAsync();
                    mListener.onRestoreTransactionsFinish(inv.getAllPurchases().size(), null);
                }
            };

            // With a cached inventory no query is made, and the count passed to finish equals the
            // number of success calls just made.
            if (mInventory !=null) {
                for (Purchase purchase : mInventory.getAllPurchases()) {
                    Map<String, Object> purchaseResult = new HashMap<>();
                    purchaseResult.put("receipt", purchase.getToken());
                    purchaseResult.put("packageName", purchase.getPackageName());
                    purchaseResult.put("productId", purchase.getSku());
                    purchaseResult.put("purchase", purchase);
                    purchaseResult.put("restore", true);
                    mListener.onPurchaseSuccess(purchase.getDeveloperPayload(), purchase.getSku(), purchaseResult);
                }
                mListener.onRestoreTransactionsFinish(mInventory.getAllPurchases().size(), null);
            }
            else {
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        }
    }


}
