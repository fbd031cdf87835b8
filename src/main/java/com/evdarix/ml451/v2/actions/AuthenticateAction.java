package com.evdarix.ml451.v2.actions;

import com.evdarix.ml451.v2.Bridge;
import com.evdarix.ml451.v2.core.actions.base.BaseAction;
import com.evdarix.ml451.v2.core.debug.Log;

import java.util.HashMap;
import java.util.Map;

public class AuthenticateAction extends BaseAction {
  public static final boolean DEBUG = true;
  public static final String TAG = "451/AuthenticateAction";

  /**
   * The 'authenticate' action. Stores the given credentials in the session under the observe key.
   * 
   * Settings:
   * account (String) - the account name the credentials are stored under.
   * login (String) - the user login.
   * password (String) - the user password.
   * database (String) - the database name.
   * observe (String) - session key the credentials are stored under.
   * 
   */
  @Override
  public void onCreate() {

    String accountKey = getString("account");
    String login = getString("login");
    String password = getString("password");
    String database = getString("database");
    String observe = getString("observe");

    Log.i(TAG, "Authenticate with login: " + login + " for database: " + database + " and account: " + accountKey);

    // Each field sits under a fixed key whatever value its setting held, null included.
    Map<String, String> loginPasswordMap = new HashMap<String, String>();
    loginPasswordMap.put("login", login);
    loginPasswordMap.put("password", password);
    loginPasswordMap.put("database", database);

    // Shape stored in the session: { account: { login, password, database } }, put under the
    // observe key.
    Map<String, Map<String, String>> credentialsMap = new HashMap<String, Map<String, String>>();
    credentialsMap.put(accountKey, loginPasswordMap);

    Bridge.getInstance().getSession().put(observe, credentialsMap);
    
  }
}
