/*
 * Buys a single issue along one of three paths chosen in start and relays the outcome to this
 * operation's callback. In debug mode it registers the issue with the server directly, using "-"
 * as the receipt. When a consumable MID is set, it spends that consumable through
 * ConsumableUseOperation instead. Otherwise it runs billing through KioskCoreContext, registers
 * the resulting receipt with RegisterIssueOperation, and confirms the purchase with billing before
 * reporting success. The product identifier and payment service provider come from
 * PurchaseOperation, and the issue MID must be set before start.
 */
package com.evdarix.kioskcore.operation.inapppurchase;

import android.content.Context;
import android.util.Log;

import com.evdarix.kioskcore.operation.DefaultOperation;
import com.evdarix.kioskcore.operation.KioskCoreContext;
import com.evdarix.kioskcore.operation.consumable.ConsumableUseOperation;

import java.util.Map;

public class IssuePurchaseOperation extends PurchaseOperation {
  /**
   * When set, the issue is paid for with this consumable instead of through billing.
   */
  private String mConsumableMID;
  private String mIssueMID;
  /**
   * When true, start registers the issue without billing or consumables.
   */
  private boolean mIsDebugMode = false;

  public IssuePurchaseOperation(Context context, DefaultOperation.OperationCallback callback) {
    super(context, callback);
  }

  public IssuePurchaseOperation(Context context) {
    this(context, null);
  }

  public String getConsumableMID() {
    return mConsumableMID;
  }

  public void setConsumableMID(String consumableMID) {
    mConsumableMID = consumableMID;
  }

  public String getIssueMID() {
    return mIssueMID;
  }

  public void setIssueMID(String issueMID) {
    mIssueMID = issueMID;
  }

  public void setDebugMode(boolean value) {
    mIsDebugMode = value;
  }

  public boolean getDebugMode() {
    return mIsDebugMode;
  }

  @Override
  public void start() {
    // Debug: register the issue without going through billing
    if (getDebugMode()) {
      // No price is sent on this path, and the register operation's response is passed on
      // unchanged.
      RegisterIssueOperation registerOperation = new RegisterIssueOperation(getContext());
      registerOperation.setProductIdentifier(getProductIdentifier());
      registerOperation.setReceipt("-");
      registerOperation.setIssueMid(getIssueMID());
      registerOperation.setPaymentServiceProvider(getPaymentServiceProvider());
      registerOperation.setCallback(new DefaultOperation.BaseOperationCallback() {

        @Override
        public void onOperationSuccess(DefaultOperation operation, Map<String, Object> data) {
          IssuePurchaseOperation.this.triggerSuccess(data);
        }

        @Override
        public void onOperationFailed(DefaultOperation operation, Map<String, Object> error) {
          IssuePurchaseOperation.this.triggerError(error);
        }
      });
      registerOperation.start();
    } else {
      getPointOfSale();
      final String productId = getProductIdentifier();

      try {
        // A consumable takes precedence over billing. The consumable operation's success or
        // failure becomes this operation's, while its progress is only logged.
        if (mConsumableMID != null) {
          DefaultOperation.BaseOperationCallback consoCallback = new DefaultOperation.BaseOperationCallback() {

            @Override
            public void onOperationSuccess(DefaultOperation operation, Map<String,Object> data) {
              Log.d("CONSO", "CONSO = OPERATION SUCCESS");
              IssuePurchaseOperation.this.triggerSuccess(data);
            }

            @Override
            public void onOperationFailed(DefaultOperation operation, Map<String,Object> error) {
              Log.d("CONSO", "CONSO = OPERATION FAILED");
              IssuePurchaseOperation.this.triggerError(error);
            }

            @Override
            public void onOperationProgress(DefaultOperation operation, long current, long total) {
              Log.d("CONSO","CONSO = OPERATION PROGRESS");
            }
          };
          ConsumableUseOperation consoOperation = new ConsumableUseOperation(getContext(), consoCallback);
          consoOperation.setConsumableMID(mConsumableMID);
          consoOperation.setIssueMID(mIssueMID);
          consoOperation.start();

        } else {
          // The billing payload is "issue:" followed by the issue MID, for example "issue:42". The
          // payload given to onSuccess is later passed to confirmPurchase.
          KioskCoreContext.defaultContext().purchase("issue:" + mIssueMID, productId, new KioskCoreContext.PurchaseCallback() {
            @Override
            public void onSuccess(final String payload, final String productIdentifier, Map<String, Object> data) {
              Log.i("MLKC", "Billing done, perform register...");
              // The receipt comes from the billing result's "receipt" entry. Product id and issue
              // MID are read from the operation again at this point rather than taken from the
              // values captured in start.
              String receipt = (String) data.get("receipt");
              String productId = IssuePurchaseOperation.this.getProductIdentifier();
              String issueMid = IssuePurchaseOperation.this.getIssueMID();

              RegisterIssueOperation registerOperation = new RegisterIssueOperation(IssuePurchaseOperation.this.getContext());
              registerOperation.setProductIdentifier(productId);
              registerOperation.setReceipt(receipt);
              registerOperation.setIssueMid(issueMid);
              // The price sent is the normalized price KioskCoreContext holds for the product.
              registerOperation.setPrice(KioskCoreContext.defaultContext().getNormalizedPriceForProductIdentifier(productId));
              registerOperation.setPaymentServiceProvider(IssuePurchaseOperation.this.getPaymentServiceProvider());

              registerOperation.setCallback(new DefaultOperation.BaseOperationCallback() {
                @Override
                public void onOperationSuccess(DefaultOperation operation, final Map<String, Object> data) {
                  Log.e("MLKC", "Confirm purchase...");
                  // Success is reported only after billing confirms the purchase, and it carries
                  // the register response rather than the confirmation response.
                  KioskCoreContext.defaultContext().confirmPurchase(payload, productIdentifier, new KioskCoreContext.ConfirmPurchaseCallback() {
                    @Override
                    public void onSuccess(String payload, String productIdentifier, Map<String, Object> response) {
                      IssuePurchaseOperation.this.triggerSuccess(data);
                    }

                    @Override
                    public void onFailure(String payload, String productIdentifier, Map<String, Object> error) {
                      Log.e("MLKC", "Failed to confirm purchase");
                    }
                  });
                }

                @Override
                public void onOperationFailed(DefaultOperation operation, Map<String, Object> error) {
                  IssuePurchaseOperation.this.triggerError(error);
                }
              });

              registerOperation.start();
            }

            @Override
            public void onFailure(String payload, String productIdentifier, Map<String, Object> error) {
              IssuePurchaseOperation.this.triggerError(error);
            }
          });
        }
      } catch (Throwable e) {
        // Any exception while starting either the consumable path or the billing path is reported
        // as this fixed "unknown" error instead of the exception itself.
        triggerError("unknown", "Purchase failed because of invalid billing manager");
      }
    }
  }
}
