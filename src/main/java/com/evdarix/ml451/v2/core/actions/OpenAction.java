/*
 * Opens the url setting with an ACTION_VIEW intent started from the Bridge's current activity, so
 * the system picks the app that handles it.
 */
package com.evdarix.ml451.v2.core.actions;

import android.content.Intent;
import android.net.Uri;

import com.evdarix.ml451.v2.Bridge;
import com.evdarix.ml451.v2.core.actions.base.BaseAction;
import com.evdarix.ml451.v2.core.debug.Log;

public class OpenAction extends BaseAction {

  public static final boolean DEBUG = true;
  public static final String TAG = "451/OpenAction";

  @Override
  public void onCreate() {
    String url = getString("url");

    // A missing url only logs and returns. This action emits no result on either path.
    if (url == null) {
      Log.e(TAG, "Required parameter url is null.");
      return;
    } else {
      Log.v(TAG, "Opening url: " + url);
    }

    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    Bridge.getInstance().getCurrentActivity().startActivity(browserIntent);
  }

}
