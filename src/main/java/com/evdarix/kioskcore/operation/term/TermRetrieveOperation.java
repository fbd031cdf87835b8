/*
 * Sends a "term"/"retrieve" API request naming the payment service provider and, when set, a
 * product identifier. The server's response or error is forwarded to the inherited triggers. The
 * provider defaults to the value from the shared kiosk context when the operation is constructed,
 * and setPaymentServiceProvider can override it before start.
 */
package com.evdarix.kioskcore.operation.term;

import android.content.Context;

import com.evdarix.kioskcore.apirequest.APIRequest;
import com.evdarix.kioskcore.apirequest.DefaultAPIOperation;
import com.evdarix.kioskcore.operation.DefaultOperation;
import com.evdarix.kioskcore.operation.KioskCoreContext;

import java.util.HashMap;
import java.util.Map;

public class TermRetrieveOperation extends DefaultAPIOperation {
  private String mPaymentServiceProvider;
  private String mProductIdentifier;
  
  public TermRetrieveOperation(Context context) {
    this(context, null);
  }

  public TermRetrieveOperation(Context context, DefaultOperation.OperationCallback callback) {
    super(context, callback);

    // The provider is read once here, so a later change to the shared context does not reach an
    // operation that already exists. Both constructors pass through this line.
    mPaymentServiceProvider = KioskCoreContext.defaultContext().getPaymentServiceProvider();
  }

  @Override
  public void start() {
    try {
      APIRequest request = new APIRequest();
      request.setService("term");
      request.setMethod("retrieve");
      request.setPointOfSale(getPointOfSale());
      request.setAuth(getAuth());
      request.setDeviceId(getDeviceID());
      
      Map<String, Object> params = new HashMap<>();
      // A null provider is sent as an empty string, so the key is always present.
      params.put("payment_service_provider", mPaymentServiceProvider != null ? mPaymentServiceProvider : "");
      
      // A null product identifier leaves "product_id" out of the request.
      if (mProductIdentifier != null) {
        params.put("product_id", mProductIdentifier);
      }
      
      request.setParams(params);
      
      request.setCallback(new APIRequest.APIRequestCallback() {
        @Override
        public void onRequestSuccess(APIRequest request, Map<String, Object> value) {
          triggerSuccess(value);
        }

        @Override
        public void onRequestFailed(APIRequest request, Map<String, Object> error) {
          triggerError(error);
        }
      });
      
      request.execute();
    }
    catch (Throwable e) {
      // The stack trace is printed before the exception is passed to the error callback.
      e.printStackTrace();
      triggerError(e);
    }
  }

  public String getPaymentServiceProvider() {
    return mPaymentServiceProvider;
  }

  public void setPaymentServiceProvider(String paymentServiceProvider) {
    this.mPaymentServiceProvider = paymentServiceProvider;
  }

  public String getProductIdentifier() {
    return mProductIdentifier;
  }

  public void setProductIdentifier(String productIdentifier) {
    this.mProductIdentifier = productIdentifier;
  }
}
