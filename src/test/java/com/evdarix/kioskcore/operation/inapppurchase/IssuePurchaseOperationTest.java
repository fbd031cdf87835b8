/*
 * Runs IssuePurchaseOperation on issue i-103 for a logged-in member. It checks the error and that
 * the catalog still grants no right to the issue. setUp builds the core context, initialises the
 * purchase manager, idles the main looper and then logs in as alice. Without debug mode the store
 * answer ends in "User canceled."; with it the server refuses the receipt.
 */
package com.evdarix.kioskcore.operation.inapppurchase;

import static com.evdarix.kioskcore.operation.KioskServerContext.catalogRights;
import static com.evdarix.kioskcore.operation.KioskServerContext.failure;
import static com.evdarix.kioskcore.operation.KioskServerContext.logIn;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.evdarix.kioskcore.operation.KioskCoreContext;
import com.evdarix.kioskcore.operation.KioskServerContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Buying an issue sold only through the store, with the billing stand-in (which answers unpaid)
 * and the kiosk server stand-in (which can verify no receipt).
 */
@RunWith(RobolectricTestRunner.class)
public class IssuePurchaseOperationTest {

    private Activity mActivity;

    @Before
    public void setUp() throws Exception {
        mActivity = KioskServerContext.init();
        KioskCoreContext.defaultContext().initPurchaseManager(mActivity, null);
        KioskCoreContext.defaultContext().getPurchaseManager().initialize();
        // Runs what the purchase manager's initialisation posted to the main looper before the log
        // in starts.
        shadowOf(Looper.getMainLooper()).idle();
        logIn(mActivity, "alice", "alice-pw");
    }

    private IssuePurchaseOperation purchase(boolean debugMode) {
        IssuePurchaseOperation operation = new IssuePurchaseOperation(mActivity);
        operation.setIssueMID("i-103");
        operation.setProductIdentifier("com.example.kiosk.issue103");
        operation.setDebugMode(debugMode);
        return operation;
    }

    @Test
    public void storePurchaseEndsUnpaid() throws Exception {
        assertEquals("User canceled.", failure(purchase(false)).get("error"));
        // catalogRights maps each issue mid to its has_right; false means the failed purchase left
        // no right behind.
        assertEquals(false, catalogRights(mActivity).get("i-103"));
    }

    @Test
    public void debugReceiptIsRefusedByTheServer() throws Exception {
        assertEquals("The store receipt can't be verified.", failure(purchase(true)).get("message"));
        assertEquals(false, catalogRights(mActivity).get("i-103"));
    }
}
