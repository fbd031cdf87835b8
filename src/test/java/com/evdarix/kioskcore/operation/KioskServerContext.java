package com.evdarix.kioskcore.operation;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.evdarix.kioskcore.operation.catalog.CatalogRetrieveOperation;
import com.evdarix.kioskcore.operation.member.MemberAuhenticateOperation;
import com.evdarix.kioskcore.utils.Lists;
import com.evdarix.kioskcore.utils.Maps;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import kioskserver.KioskServer;

/**
 * Test helper: sets the kiosk core up as the app does, with its platform URLs and credentials
 * pointing at the kiosk server stand-in, and runs operations until their callback arrives.
 */
@SuppressWarnings("unchecked")
public class KioskServerContext {

    /** A new activity holding the default kiosk core context. */
    public static Activity init() throws Exception {
        String base = KioskServer.ensureStarted();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        KioskCoreContext.initDefaultContext(activity);
        KioskCoreContext context = KioskCoreContext.defaultContext();
        context.setBusiness("sample-press");
        context.setBasicAuth("sample-press-key");
        context.setPlatformBaseURL(base + "4.0/");
        context.setPlatformDownloadURLs(Lists.asList(base + "access/"));
        return activity;
    }

    /** Authenticates the member and adds it to the context, as the account asset does. */
    public static void logIn(Activity activity, String login, String password) throws InterruptedException {
        MemberAuhenticateOperation operation = new MemberAuhenticateOperation(activity);
        operation.setLogin(login);
        operation.setPassword(password);
        operation.setCacheTime(3600);
        Map<String, Object> result = succeed(operation);
        KioskCoreContext.defaultContext().addMember("main", Maps.asMap("mid", result.get("mid"), "sync", result.get("sync")));
    }

    /** has_right of each catalog issue, for the context's members. */
    public static Map<String, Object> catalogRights(Activity activity) throws InterruptedException {
        CatalogRetrieveOperation operation = new CatalogRetrieveOperation(activity);
        operation.setAcceptFormats(KioskCoreContext.retrieveIssueFormats(KioskCoreContext.defaultContext().getReleaseFormat()));
        Map<String, Object> rights = new HashMap<>();
        for (Map<String, Object> issue : (List<Map<String, Object>>) succeed(operation).get("value")) {
            rights.put((String) issue.get("mid"), issue.get("has_right"));
        }
        return rights;
    }

    /** The operation's result; fails the test if the operation fails. */
    public static Map<String, Object> succeed(DefaultOperation operation) throws InterruptedException {
        Map<String, Object> outcome = run(operation);
        if (outcome.containsKey("error")) {
            fail("The operation failed: " + outcome.get("error"));
        }
        return (Map<String, Object>) outcome.get("success");
    }

    /** The operation's error; fails the test if the operation succeeds. */
    public static Map<String, Object> failure(DefaultOperation operation) throws InterruptedException {
        Map<String, Object> outcome = run(operation);
        if (outcome.containsKey("success")) {
            fail("The operation succeeded: " + outcome.get("success"));
        }
        return (Map<String, Object>) outcome.get("error");
    }

    private static Map<String, Object> run(DefaultOperation operation) throws InterruptedException {
        final Map<String, Object> outcome = new HashMap<>();
        operation.setCallback(new DefaultOperation.BaseOperationCallback() {
            @Override
            public void onOperationSuccess(DefaultOperation operation, Map<String, Object> data) {
                outcome.put("success", data);
            }

            @Override
            public void onOperationFailed(DefaultOperation operation, Map<String, Object> error) {
                outcome.put("error", error);
            }
        });
        operation.start();
        runMainLooperUntil(() -> !outcome.isEmpty());
        return outcome;
    }

    /** Idles the main looper, letting background threads run, until the condition holds. */
    public static void runMainLooperUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("No answer within 20 s.");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
