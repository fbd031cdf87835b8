/*
 * Bridges Amazon in-app purchasing callbacks to an IPurchaseManagerListener. The SDK invokes the
 * overridden on...Response methods, which log and then either delegate to retrievePrices or
 * restorePurchase or handle the purchase result inline, reporting each outcome through the
 * listener. Purchase results go through the shared AmazonInventory singleton, which supplies the
 * current payload and product identifier reported with each purchase response. Restore payloads
 * read back the user id that onGetUserIdResponse stored, so that response is expected to have
 * arrived before receipts are restored.
 */
package com.evdarix.kioskcore.api.amazon;

import android.content.Context;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.evdarix.kioskcore.api.googleplay.Base64;
import com.evdarix.kioskcore.api.googleplay.Price;
import net.arnx.jsonic.JSON;
import com.evdarix.kioskcore.lib.purchase.IPurchaseManager.PriceInfo;
import com.evdarix.kioskcore.lib.purchase.IPurchaseManagerListener;
import com.evdarix.kioskcore.utils.UserDefaults;

import java.util.HashMap;
import java.util.Map;

public class AmazonPurchaseManager extends BasePurchasingObserver {
    private static final String TAG = "Amazon-IAP";
    /**
     * Receives every result. When it is null, all callbacks except onGetUserIdResponse do nothing.
     */
    IPurchaseManagerListener mListener;
    /**
     * Used both as the UserDefaults storage context and as the source of the locale for price
     * parsing.
     */
    Context mContext;
    public AmazonPurchaseManager(Context context, IPurchaseManagerListener listener) {
        super(context);
        mListener = listener;
        mContext = context;
    }

    /**
     * Results arrive asynchronously in onPurchaseUpdatesResponse, not as a return value.
     */
    public void restoreInAppFrom(Offset offset)
    {
        PurchasingManager.initiatePurchaseUpdatesRequest(offset);
    }

    @Override
    public void onSdkAvailable(boolean isSandboxMode) {
        // The user id request is issued only when a listener exists, and only after initialization
        // success has been reported.
        if (mListener != null){
            mListener.onInitializeSuccess(null);
            PurchasingManager.initiateGetUserIdRequest();
        }
    }

    @Override
    public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
        Log.v(TAG, "onGetUserIdResponse recieved: Response -" + getUserIdResponse);
        Log.v(TAG, "RequestId:" + getUserIdResponse.getRequestId());
        Log.v(TAG, "IdRequestStatus:" + getUserIdResponse.getUserIdRequestStatus());

        // Only a successful response stores the id under "amazonuser". A failed response leaves
        // any previously stored id in place.
        if (getUserIdResponse.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
            String currentUserId =  getUserIdResponse.getUserId();
            UserDefaults.save(mContext, "amazonuser", currentUserId);
        }
    }
    @Override
    public void onItemDataResponse(ItemDataResponse itemDataResponse) {
        if (mListener != null) {
            Log.v(TAG, "onItemDataResponse recieved");
            Log.v(TAG, "ItemDataRequestStatus" + itemDataResponse.getItemDataRequestStatus());
            Log.v(TAG, "ItemDataRequestId" + itemDataResponse.getRequestId());
            retrievePrices(itemDataResponse);

        }
    }

    public void retrievePrices(ItemDataResponse itemDataResponse)
    {
        // Keyed by SKU. The listener receives this map on every path, and it stays empty for
        // statuses other than the two successful ones.
        Map<String, PriceInfo> pricesForProductIdendifiers = new HashMap<>();

        switch (itemDataResponse.getItemDataRequestStatus()) {
            // Unavailable SKUs get a PriceInfo whose only setting is valid false. For example, a
            // request for A and B where B is unavailable yields B mapped to an invalid entry and A
            // mapped to its parsed price.
            case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
                for(String sku : itemDataResponse.getUnavailableSkus()){
                    PriceInfo priceInfo = new PriceInfo();
                    priceInfo.valid = false;
                    pricesForProductIdendifiers.put(sku, priceInfo);
                }

                // Falls through: the available items are handled as in the SUCCESSFUL case
            case SUCCESSFUL:
                Map<String,Item> items = itemDataResponse.getItemData();
                for (String key : items.keySet()) {
                    Item i = items.get(key);

                    // The entry is keyed by the item's own SKU rather than by the map key it was
                    // found under.
                    pricesForProductIdendifiers.put(i.getSku(), getPriceInfoForItem(i));

                }
                mListener.onPricesRetrieved(pricesForProductIdendifiers);

                break;

            // Any other status still calls back with the empty map, so callers always get a prices
            // callback.
            default:
                mListener.onPricesRetrieved(pricesForProductIdendifiers);
                break;
        }
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
        if (mListener != null)
        {
            Log.v(TAG, "onPurchaseResponse recieved");
            Log.v(TAG, "PurchaseRequestStatus:" + purchaseResponse.getPurchaseRequestStatus());
            if (purchaseResponse.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL) {
                Log.v(TAG, "PURCHASE SUCCESSFUL");
                // The inventory records the products for the current payload before the listener
                // is notified. getPurchaseInformations runs twice, so the inventory and the
                // listener each get a separately built map.
                AmazonInventory.defaultInventory().addProductsForCurrentPayload(getPurchaseInformations(purchaseResponse));
                mListener.onPurchaseSuccess(AmazonInventory.defaultInventory().getCurrentPayload(), purchaseResponse.getReceipt().getSku(), getPurchaseInformations(purchaseResponse));
            }
            else
            {
                Map<String, Object> error = new HashMap<>();
                error.put("error", "Error on Purchase");
                // The current payload is removed from the buying state and reported to the
                // listener. It is reset to an empty string only afterwards, so the failure
                // callback still sees the original payload.
                AmazonInventory.defaultInventory().removeBuying(AmazonInventory.defaultInventory().getCurrentPayload());
                mListener.onPurchaseFailure(AmazonInventory.defaultInventory().getCurrentPayload(),AmazonInventory.defaultInventory().getCurrentProductIdentifier(), error);
                Log.v(TAG, "PURCHASE ERROR ON" + AmazonInventory.defaultInventory().getCurrentProductIdentifier());
                AmazonInventory.defaultInventory().setCurrentPayload("");
            }
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
        if (mListener != null) {
            Log.v(TAG, "onPurchaseUpdatesRecived recieved: Response -" + purchaseUpdatesResponse);
            Log.v(TAG, "PurchaseUpdatesRequestStatus:" + purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus());
            Log.v(TAG, "RequestID:" + purchaseUpdatesResponse.getRequestId());

            restorePurchase(purchaseUpdatesResponse);
        }
    }

    public void restorePurchase(PurchaseUpdatesResponse purchaseUpdatesResponse)
    {
        // Only a SUCCESSFUL status is processed. Any other status produces no listener callback at
        // all.
        switch (purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus()){
            case SUCCESSFUL:
                for(Receipt receipt : purchaseUpdatesResponse.getReceipts()){
                    // Only entitlements and subscriptions are restored; consumables are skipped
                    switch (receipt.getItemType()) {
                        case ENTITLED:
                            // Restored purchases carry a null payload, unlike onPurchaseResponse,
                            // which passes the inventory's current payload.
                            mListener.onPurchaseSuccess(null, receipt.getSku(), getPurchaseInformationsForReceipt(receipt));
                            break;
                        case SUBSCRIPTION:
                            mListener.onPurchaseSuccess(null, receipt.getSku(), getPurchaseInformationsForReceipt(receipt));
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * The purchase token is Base64-encoded and placed with the user id in a JSON object, and that
     * JSON is Base64-encoded again as "receipt". The raw Receipt, SKU, user id and a restore flag
     * of false accompany it. Both getBytes calls use the platform default charset.
     */
    public Map<String,Object> getPurchaseInformations(PurchaseResponse purchaseResponse)
    {
        Map<String,Object> map = new HashMap<>();
        map.put("receipt", Base64.encode((purchaseResponse.getReceipt().getPurchaseToken()).getBytes()));
        map.put("userid", purchaseResponse.getUserId());

        Map<String,Object> postData = new HashMap<>();
        String jsonValue = JSON.encode(map);
        postData.put("receipt", Base64.encode(jsonValue.getBytes()));
        postData.put("amazon-receipt", purchaseResponse.getReceipt());
        postData.put("productId", purchaseResponse.getReceipt().getSku());
        postData.put("userId", purchaseResponse.getUserId());
        postData.put("restore", false);

        return postData;
    }

    /**
     * Builds the same layout as getPurchaseInformations, except that the user id comes from the
     * value stored under "amazonuser" rather than from a response, and restore is true.
     */
    public Map<String,Object> getPurchaseInformationsForReceipt(Receipt Amazonreceipt)
    {
        Log.d("MLKioskCore", "MLPurchaseToken received for " + Amazonreceipt.getSku());
        Map<String,Object> map = new HashMap<>();
        map.put("receipt", Base64.encode((Amazonreceipt.getPurchaseToken()).getBytes()));
        map.put("userid", UserDefaults.load(mContext,"amazonuser").toString());

        Map<String,Object> postData = new HashMap<>();
        String jsonValue = JSON.encode(map);
        postData.put("receipt", Base64.encode(jsonValue.getBytes()));
        postData.put("amazon-receipt", Amazonreceipt);
        postData.put("productId", Amazonreceipt.getSku());
        postData.put("userId", UserDefaults.load(mContext,"amazonuser").toString());
        postData.put("restore", true);

        return postData;
    }

    /**
     * Parses the store's price string with the device's configured locale to split it into a
     * currency and a numeric value. The unparsed string is kept as priceString, and the value is
     * narrowed from its parsed type to float.
     */
    public PriceInfo getPriceInfoForItem(Item item)
    {
        PriceInfo priceInfo = new PriceInfo();
        Price price = Price.parsePrice(mContext.getResources().getConfiguration().locale, item.getPrice());

        priceInfo.priceString = item.getPrice();
        priceInfo.priceCurrency = price.getCurrency();
        priceInfo.priceValue = (float)price.getValue();
        priceInfo.valid = true;
        Log.d("MLKC", "Price Info =" + priceInfo.priceString);

        return priceInfo;
    }
}
