/*
 * Stand-in for the Amazon in-app purchasing SDK's PurchasingManager, whose store service can't be
 * had here. It answers unpaid: the SDK is available, no user is signed in, every requested SKU is
 * unavailable, nothing was bought before, and every purchase fails, with no receipt made. Answers
 * go to the registered observer on the main thread, as the store's arrive.
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class PurchasingManager {

    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static BasePurchasingObserver sObserver;

    private PurchasingManager() {
    }

    public static void registerObserver(final BasePurchasingObserver observer) {
        sObserver = observer;
        sHandler.post(new Runnable() {
            public void run() {
                observer.onSdkAvailable(false);
            }
        });
    }

    public static String initiateGetUserIdRequest() {
        final String requestId = UUID.randomUUID().toString();
        deliver(new Runnable() {
            public void run() {
                sObserver.onGetUserIdResponse(new GetUserIdResponse(requestId, GetUserIdResponse.GetUserIdRequestStatus.FAILED, null));
            }
        });
        return requestId;
    }

    public static String initiateItemDataRequest(Set<String> skus) {
        final String requestId = UUID.randomUUID().toString();
        final Set<String> unavailable = new HashSet<String>(skus);
        deliver(new Runnable() {
            public void run() {
                sObserver.onItemDataResponse(new ItemDataResponse(requestId, ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS,
                        unavailable, new HashMap<String, Item>()));
            }
        });
        return requestId;
    }

    public static String initiatePurchaseRequest(String sku) {
        final String requestId = UUID.randomUUID().toString();
        deliver(new Runnable() {
            public void run() {
                sObserver.onPurchaseResponse(new PurchaseResponse(requestId, PurchaseResponse.PurchaseRequestStatus.FAILED));
            }
        });
        return requestId;
    }

    public static String initiatePurchaseUpdatesRequest(Offset offset) {
        final String requestId = UUID.randomUUID().toString();
        deliver(new Runnable() {
            public void run() {
                sObserver.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId, PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL,
                        new HashSet<Receipt>()));
            }
        });
        return requestId;
    }

    private static void deliver(final Runnable answer) {
        sHandler.post(new Runnable() {
            public void run() {
                if (sObserver != null) {
                    answer.run();
                }
            }
        });
    }
}
