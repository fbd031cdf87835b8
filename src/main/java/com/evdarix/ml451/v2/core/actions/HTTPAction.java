/*
 * Runs one HTTP request built from the action settings and reports its outcome through emitSuccess
 * or emitError, destroying the action after either. The keyed store acts as a cache keyed by the
 * request URL. With load_if_exists, cached text can answer before any request is made. With
 * store_on_success, the response text is written into the store. With load_on_failure, an error
 * becomes a success when cached text exists.
 */
package com.evdarix.ml451.v2.core.actions;

import com.evdarix.ml451.core.additions.Files;
import com.evdarix.ml451.core.additions.KeyedStore;
import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.additions.Strings;
import com.evdarix.ml451.v2.Bridge;
import com.evdarix.ml451.v2.core.actions.base.BaseAction;
import com.evdarix.ml451.v2.core.debug.Log;
import com.evdarix.ml451.v2.lib.http.HTTPRequest;

import java.io.ByteArrayInputStream;
import java.util.Map;

public class HTTPAction extends BaseAction {

  public static final boolean DEBUG = true;
  public static final String TAG = "451/HTTPAction";

  @Override
  public void onCreate() {
    String url = getString("url");
    String method = getString("method");
    String login = getString("auth.login");
    String password = getString("auth.password");

    // attempts defaults to 1 and is passed on only when above 1; otherwise the request keeps its
    // own default.
    int attempts = getInt("attempts", 1);
    boolean storeOnSuccess = getBoolean("store_on_success");
    boolean loadOnFailure = getBoolean("load_on_failure");
    boolean loadIfExists = getBoolean("load_if_exists");
    String body = getString("body");
    String contentType = getString("content_type");
    
    if(url == null) {
      Log.e(TAG, "Required parameter url is null.");
    }

    // Any exception, or null text, while reading the cache falls through to the network request
    // below.
    if(loadIfExists) {
      try {
        String cacheURL = Bridge.getInstance().getKeyedStore().getURL(url);
        
        String data = Strings.convertStreamToString(Files.getStreamFromURL(cacheURL));
        if(data != null) {
          emitSuccess(Maps.asMap("data", data));
          destroy();
          return;
        }
      } catch (Throwable e) {
      }
    }
    


    HTTPRequest request = new HTTPRequest(url, new HTTPRequest.HTTPRequestCallback() {
      @Override
      public void onSuccess(HTTPRequest request, Map<String, Object> result) {
        
        // The cache write is best effort: a failure is logged and the result is still emitted.
        if(storeOnSuccess) {
          String cacheURL = null;
          try {
            cacheURL = Bridge.getInstance().getKeyedStore().getURL(url);
            String data = (String) result.get("data");
            if(data != null) {
              // Stores the response text under the request URL, so both cache reads in this class
              // find it by the same key.
              Bridge.getInstance().getKeyedStore().setURLableData(url, new ByteArrayInputStream(data.getBytes()));
            } else {
              Log.e(TAG, "Failed to store cache data of " + url + " at " + cacheURL);
            }
          } catch(Throwable t) {
            Log.e(TAG, "Failed to store cache data of " + url + " at " + cacheURL);
          }
        }
        
        
        emitSuccess(result);
        destroy();
      }

      @Override
      public void onError(HTTPRequest request, Map<String, Object> error) {
        // On a cache hit, the error is replaced by a success that carries the cached text under
        // "data", the same key the live response uses.
        if(loadOnFailure) {
          try {
            String cacheURL = KeyedStore.byName("ml451").getURL(url);
            String data = Strings.convertStreamToString(Files.getStreamFromURL(cacheURL));
            if(data != null) {
              emitSuccess(Maps.asMap("data", data));
              destroy();
              return;
            }
          } catch (Throwable e) {
          }
        }
        
        
        emitError(error);
        destroy();
      }
    });

    // Without a method setting, the request is a GET.
    if (method != null) {
      request.setMethod(method);
    } else {
      request.setMethod("GET");
    }

    if(contentType != null) {
      request.setContentType(contentType);
    }
    
    if (body != null) {
      request.setBody(body);
    }

    // Basic auth is applied only when both login and password are set.
    if (login != null && password != null) {
      request.setBasicAuthCredentials(login, password);
    }

    if (attempts > 1) {
      request.setNumberOfAttempts(attempts);
    }

    request.execute();
    
  }
}
