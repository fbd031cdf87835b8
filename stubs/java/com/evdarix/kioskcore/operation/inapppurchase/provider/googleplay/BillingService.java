/*
 * Stand-in for the service of Google's older in-app billing sample (version 2), which talks to the
 * Play Store. The store can't be had here, so the service binds to nothing; BillingHelper answers
 * the requests.
 */
package com.evdarix.kioskcore.operation.inapppurchase.provider.googleplay;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class BillingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
