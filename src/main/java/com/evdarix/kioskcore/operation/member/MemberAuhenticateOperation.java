/*
 * Builds and sends a "member"/"authenticate" API request from the database identifier, login,
 * password and optional cache time set on the operation. It then reports the outcome through the
 * inherited success or error triggers. start reads the fields when it builds the request, so the
 * setters must be called before it. On success the returned member map is copied and given a
 * "sync" entry holding the login and password, so the caller receives the credentials together
 * with the member data.
 */
package com.evdarix.kioskcore.operation.member;

import android.content.Context;

import com.evdarix.kioskcore.apirequest.APIRequest;
import com.evdarix.kioskcore.apirequest.DefaultAPIOperation;
import com.evdarix.kioskcore.operation.DefaultOperation;
import com.evdarix.kioskcore.utils.Maps;

import java.util.HashMap;
import java.util.Map;

public class MemberAuhenticateOperation extends DefaultAPIOperation {
  private String databaseMID;
  private String login;
  private String password;
  private int cacheTime;

  public MemberAuhenticateOperation(Context context) {
    this(context, null);
  }

  public MemberAuhenticateOperation(Context context, DefaultOperation.OperationCallback callback) {
    super(context, callback);
  }

  @Override
  public void start() {
    try {
      APIRequest req = new APIRequest();
      req.setService("member");
      req.setMethod("authenticate");
      req.setPointOfSale(getPointOfSale());
      req.setAuth(getAuth());
      req.setDeviceId(getDeviceID());

      Map<String, Object> params = new HashMap<>();
      // A null database identifier is sent as an empty string rather than left out, so the
      // "database" key is always present.
      params.put("database", databaseMID != null ? databaseMID : "");

      Map<String, Object> sync = new HashMap<>();
      {
        Map<String, Object> pars = new HashMap<>();
        // Login and password follow the same rule: null becomes an empty string inside the nested
        // "params" map under "sync".
        pars.put("login", login != null ? login : "");
        pars.put("password", password != null ? password : "");
        sync.put("params", pars);

        // A cache time of zero or less leaves "cache_time" out entirely. For example, the default
        // of 0 sends only "params" inside "sync", while 60 adds "cache_time": 60.
        if (cacheTime > 0) {
          sync.put("cache_time", cacheTime);
        }
      }

      params.put("sync", sync);

      req.setParams(params);

      req.setCallback(new APIRequest.APIRequestCallback() {
        @Override
        public void onRequestSuccess(APIRequest request, Map<String, Object> value) {
          if (value.get("value") instanceof Map) {
            // Copying into a new HashMap leaves the response map unchanged when "sync" is added,
            // and any "sync" key the server returned is replaced.
            Map<String, Object> mainMember = new HashMap<String, Object>((Map) value.get("value"));
            mainMember.put("sync", Maps.asMap(new Object[]{
                "params", Maps.asMap(new Object[]{
                    "login", getLogin(),
                    "password", getPassword()})}));
            triggerSuccess(mainMember);
          }
          else {
            // A missing or non-map "value" is reported as an error instead of a success.
            triggerError("unknown", "The 'value' key is not a dictionary.");
          }
        }

        @Override
        public void onRequestFailed(APIRequest request, Map<String, Object> error) {
          triggerError(error);
        }
      });

      req.execute();
    }
    catch (Throwable e) {
      // Any exception raised while building or executing the request goes to the error callback
      // instead of propagating out of start.
      triggerError(e);
    }
  }

  public String getDatabaseMID() {
    return databaseMID;
  }

  public void setDatabaseMID(String databaseMID) {
    this.databaseMID = databaseMID;
  }

  public String getLogin() {
    return login;
  }

  public void setLogin(String login) {
    this.login = login;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public int getCacheTime() {
    return cacheTime;
  }

  public void setCacheTime(int cacheTime) {
    this.cacheTime = cacheTime;
  }
}
