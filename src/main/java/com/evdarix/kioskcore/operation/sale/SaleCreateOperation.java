/*
 * Sends a "sale"/"create" API request for the term, price and optional issue set on the operation.
 * It includes the base operation's main member when there is one, and forwards the server's
 * response or error to the inherited triggers. start reads the fields once when it runs, so they
 * must be set before it is called.
 */
package com.evdarix.kioskcore.operation.sale;

import android.content.Context;

import com.evdarix.kioskcore.apirequest.APIRequest;
import com.evdarix.kioskcore.apirequest.DefaultAPIOperation;
import com.evdarix.kioskcore.operation.DefaultOperation;

import java.util.HashMap;
import java.util.Map;

public class SaleCreateOperation extends DefaultAPIOperation {
  private String termMID;
  private String price;
  private String issueMID;

  public SaleCreateOperation(Context context) {
    this(context, null);
  }

  public SaleCreateOperation(Context context, DefaultOperation.OperationCallback callback) {
    super(context, callback);
  }

  @Override
  public void start() {
    try {
      APIRequest req = new APIRequest();
      req.setService("sale");
      req.setMethod("create");
      req.setPointOfSale(getPointOfSale());
      req.setAuth(getAuth());
      req.setDeviceId(getDeviceID());

      Map<String, Object> params = new HashMap<>();

      // With no main member, the "member" key is left out instead of being sent as null.
      if (getMainMember() != null) {
        params.put("member", getMainMember());
      }

      // Term and price are always sent, as empty strings when unset. Price travels as a string,
      // not a number.
      params.put("term", termMID != null ? termMID : "");
      params.put("price", price != null ? price : "");

      // A null issue omits the "issue" key.
      if (issueMID != null) {
        params.put("issue", issueMID);
      }

      req.setParams(params);
      
      req.setCallback(new APIRequest.APIRequestCallback() {
        @Override
        public void onRequestSuccess(APIRequest request, Map<String, Object> value) {
          triggerSuccess(value);
        }

        @Override
        public void onRequestFailed(APIRequest request, Map<String, Object> error) {
          triggerError(error);
        }
      });
      
      req.execute();
    }
    catch (Throwable e) {
      // Any exception while building or executing the request becomes an error callback rather
      // than being thrown from start.
      triggerError(e);
    }
  }

  public String getTermMID() {
    return termMID;
  }

  public void setTermMID(String termMID) {
    this.termMID = termMID;
  }

  public String getPrice() {
    return price;
  }

  public void setPrice(String price) {
    this.price = price;
  }

  public String getIssueMID() {
    return issueMID;
  }

  public void setIssueMID(String issueMID) {
    this.issueMID = issueMID;
  }
}
