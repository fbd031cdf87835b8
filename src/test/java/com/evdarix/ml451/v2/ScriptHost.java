package com.evdarix.ml451.v2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.evdarix.ml451.core.dashboard.DashboardActivity;
import com.evdarix.ml451.v2.core.constants.ActionType;
import com.evdarix.ml451.v2.core.constants.AssetType;
import com.evdarix.ml451.v2.core.constants.InstructionType;
import com.evdarix.ml451.v2.core.constants.ObjectType;
import com.evdarix.ml451.v2.core.constants.WidgetType;
import com.evdarix.ml451.v2.core.containers.WidgetActivity;

import kioskserver.KioskServer;

import net.arnx.jsonic.JSON;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the JavaScript program, since Robolectric's WebView runs no script: starts the bridge as
 * DashboardActivity does and sends instruction lists, [type, objectId, params...] with the
 * ordinals the bridge hands to JavaScript as INSTRUCTION_*, WIDGET_*, ACTION_* and ASSET_*, to
 * the sendInstructions function the bridge exposes, as bridge.native.sendInstructions does.
 */
public class ScriptHost {

    public static final String ROOT = DashboardActivity.LAYOUT_DIRECTORY;

    /** Object ids as the script numbers them; one sequence for the whole run, like the bridge's registry. */
    private static int sNextObjectId = 1;

    /**
     * The dashboard (an ML451Activity, current once created, with the kiosk core on the kiosk
     * server stand-in), then the bridge on the app's folder as its V2 branch starts it.
     */
    public static DashboardActivity start() throws Exception {
        KioskServer.ensureStarted();
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        sDashboard = activity;
        Bridge.getInstance().setRootURL(ROOT);
        Bridge.getInstance().initialize();
        // The page the bridge loads has finished: it then calls the script's initialize().
        shadowOf(webView()).getWebViewClient().onPageFinished(webView(), ROOT);
        idle();
        return activity;
    }

    private static DashboardActivity sDashboard;

    /**
     * The dashboard is not destroyed (that ends the process), but its window asks for no more
     * frames, which posts of this test's threads would otherwise start in the next test's set-up.
     */
    public static void stop() {
        sDashboard.getWindowManager().removeViewImmediate(sDashboard.getWindow().getDecorView());
    }

    public static int newId() {
        return sNextObjectId++;
    }

    public static Object[] i(InstructionType type, int objectId, Object... params) {
        List<Object> instruction = new ArrayList<Object>();
        instruction.add(type.ordinal());
        instruction.add(objectId);
        instruction.addAll(Arrays.asList(params));
        return instruction.toArray();
    }

    /** Calls the JavaScript interface the bridge registered, with the JSON the script stub makes. */
    public static void send(Object[]... instructions) throws Exception {
        Object function = shadowOf(webView()).getJavascriptInterface("ml_web_bridge_sendInstructions");
        Method run = function.getClass().getMethod("run", String.class);
        run.setAccessible(true);
        run.invoke(function, JSON.encode(Collections.singletonList(Arrays.asList(instructions))));
        idle();
    }

    /** Creates an object of the given kind and type, then sends the instructions addressed to it. */
    public static int create(Enum<?> type, Object[]... instructions) throws Exception {
        int id = newId();
        ObjectType kind = type instanceof WidgetType ? ObjectType.WIDGET : type instanceof AssetType ? ObjectType.ASSET : ObjectType.ACTION;
        Object[][] batch = new Object[instructions.length + 1][];
        batch[0] = i(InstructionType.CREATE_OBJECT, id, kind.ordinal(), type.ordinal());
        for (int n = 0; n < instructions.length; n++) {
            batch[n + 1] = instructions[n];
            batch[n + 1][1] = id;
        }
        send(batch);
        return id;
    }

    /** An instruction for the object create() makes. */
    public static Object[] to(InstructionType type, Object... params) {
        return i(type, 0, params);
    }

    /** Pushes the widget with a PUSH_ACTIVITY action and creates the activity it starts. */
    public static WidgetActivity show(int widgetId) throws Exception {
        Activity from = Bridge.getInstance().getCurrentActivity();
        create(ActionType.PUSH_ACTIVITY, to(InstructionType.SET_RAW_PARAM, "widget", widgetId), to(InstructionType.START_OBJECT));
        WidgetActivity activity = Robolectric.buildActivity(WidgetActivity.class, started(from)).setup().get();
        idle();
        return activity;
    }

    /**
     * The intent the activity last started. The bridge lives as long as the process and starts
     * activities from its current one, which may be an earlier test's: the intent is read from
     * that activity's own instrumentation.
     */
    public static Intent started(Activity from) {
        return ReflectionHelpers.callInstanceMethod(
                Shadow.extract(ReflectionHelpers.getField(from, "mInstrumentation")), "getNextStartedActivity");
    }

    /** The last script the bridge ran in its WebView: the instructions it sends back to JavaScript. */
    public static String sentToScript() {
        return shadowOf(webView()).getLastLoadedUrl();
    }

    /** How a RUN_CALLBACK of the object's callback number starts in what is sent to the script. */
    public static String callback(int objectId, int callbackNumber) {
        return "[" + InstructionType.RUN_CALLBACK.ordinal() + "," + objectId + "," + callbackNumber + ",";
    }

    public static WebView webView() {
        return (WebView) Bridge.getInstance().getJavascriptBridge();
    }

    /** A session value, once the main looper and the background threads have set it. */
    public static Object await(String key) throws Exception {
        waitFor(() -> Bridge.getInstance().getSession().get(key) != null);
        return Bridge.getInstance().getSession().get(key);
    }

    /** Runs the main looper, letting the background threads answer, until the condition holds (14 s at most). */
    public static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** The issue as the catalog gives it, from a CATALOG asset the script starts. */
    public static Map<String, Object> catalogIssue(String mid) throws Exception {
        String target = "catalog" + newId();
        create(AssetType.CATALOG, to(InstructionType.ASSET_SET_TARGET, target), to(InstructionType.START_OBJECT));
        for (Map<String, Object> issue : (List<Map<String, Object>>) await(target + ".all")) {
            if (mid.equals(issue.get("mid"))) {
                return issue;
            }
        }
        return null;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
