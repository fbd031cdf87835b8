/*
 * Sends a "member"/"retrieve_from_alias" API request with the database identifier and alias set on
 * the operation. The raw response map or error is forwarded unchanged to the inherited triggers.
 * start reads both fields when it runs, so they must be set before it is called.
 */
package com.evdarix.kioskcore.operation.member;

import android.content.Context;

import com.evdarix.kioskcore.apirequest.APIRequest;
import com.evdarix.kioskcore.apirequest.DefaultAPIOperation;
import com.evdarix.kioskcore.operation.DefaultOperation;

import java.util.HashMap;
import java.util.Map;

public class MemberRetrieveOperation extends DefaultAPIOperation {
  private String databaseMID;
  private String alias;

  public MemberRetrieveOperation(Context context) {
    this(context, null);
  }

  public MemberRetrieveOperation(Context context, DefaultOperation.OperationCallback callback) {
    super(context, callback);
  }

  @Override
  public void start() {
    try {
      APIRequest req = new APIRequest();
      req.setService("member");
      req.setMethod("retrieve_from_alias");
      req.setPointOfSale(getPointOfSale());
      req.setAuth(getAuth());
      req.setDeviceId(getDeviceID());
      
      Map<String, Object> params = new HashMap<>();
      // A null database identifier or alias is sent as an empty string, so both keys are always in
      // the request.
      params.put("database", databaseMID != null ? databaseMID : "");
      params.put("alias", alias != null ? alias : "");
      req.setParams(params);
      
      req.setCallback(new APIRequest.APIRequestCallback() {
        @Override
        public void onRequestSuccess(APIRequest request, Map<String, Object> value) {
          // The whole response map is passed on without checking or unwrapping "value".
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
      // Exceptions thrown while building or executing the request are reported as errors rather
      // than escaping start.
      triggerError(e);
    }
  }

  public String getDatabaseMID() {
    return databaseMID;
  }

  public void setDatabaseMID(String databaseMID) {
    this.databaseMID = databaseMID;
  }

  public String getAlias() {
    return alias;
  }

  public void setAlias(String alias) {
    this.alias = alias;
  }
}
