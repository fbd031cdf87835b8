/*
 * Checks seven UI and network actions. Each test builds its action with create, ending with
 * START_OBJECT, then looks at what it produced on the Android side: a started Intent, a dialog or
 * a view tree. For actions with callbacks, it also checks the text sentToScript returns. Dialog
 * clicks and shown activities are followed by ScriptHost.idle or a main looper idle before any
 * callback is checked. http serves its reply from a local HttpServer on a free port and stops it
 * in finally.
 */
package com.evdarix.ml451.v2.core.actions;

import static com.evdarix.ml451.v2.ScriptHost.callback;
import static com.evdarix.ml451.v2.ScriptHost.create;
import static com.evdarix.ml451.v2.ScriptHost.sentToScript;
import static com.evdarix.ml451.v2.ScriptHost.show;
import static com.evdarix.ml451.v2.ScriptHost.started;
import static com.evdarix.ml451.v2.ScriptHost.to;
import static com.evdarix.ml451.v2.ScriptHost.waitFor;
import static com.evdarix.ml451.v2.core.constants.InstructionType.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.evdarix.ml451.v2.Bridge;
import com.evdarix.ml451.v2.ScriptHost;
import com.evdarix.ml451.v2.core.constants.ActionType;
import com.evdarix.ml451.v2.core.constants.WidgetType;
import com.evdarix.ml451.v2.core.containers.WidgetActivity;
import com.evdarix.ml451.v2.core.containers.WidgetModalView;
import com.evdarix.ml451.v2.core.interfaces.Widget;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * One action type each, created and started by instructions sent through the bridge's JavaScript
 * interface; what they send back to the script is read from the bridge's WebView.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionsTest {

    @Before
    public void start() throws Exception {
        ScriptHost.start();
    }

    @After
    public void stop() {
        ScriptHost.stop();
    }

    @Test
    public void pushActivity() throws Exception {
        // Widgets are created here without START_OBJECT; the action gets the widget by its id
        // through the widget parameter.
        int text = create(WidgetType.TEXT, to(WIDGET_SET_TEXT, "pushed"));
        // The current activity is read before the push, so started(from) can return the Intent the
        // push asked it to start.
        Activity from = Bridge.getInstance().getCurrentActivity();
        int push = create(ActionType.PUSH_ACTIVITY, to(ADD_ON_SUCCESS_CALLBACK, 3), to(SET_RAW_PARAM, "widget", text), to(START_OBJECT));
        // Robolectric does not launch activities from startActivity, so the WidgetActivity is
        // built from that Intent and set up here. The widget's view is then expected as the first
        // child of its content.
        WidgetActivity activity = Robolectric.buildActivity(WidgetActivity.class, started(from)).setup().get();
        assertEquals(((Widget) Bridge.getInstance().get(text)).getView(), ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        // Success callback 3 is checked only after idling, since it is expected once the activity
        // has been shown.
        ScriptHost.idle();
        assertTrue(sentToScript(), sentToScript().contains(callback(push, 3)));
    }

    @Test
    public void pushModal() throws Exception {
        // show brings up an empty widget as the current screen, giving the modal an activity to
        // cover.
        WidgetActivity activity = show(create(WidgetType.EMPTY));
        int text = create(WidgetType.TEXT, to(WIDGET_SET_TEXT, "modal"));
        int push = create(ActionType.PUSH_MODAL, to(ADD_ON_SUCCESS_CALLBACK, 4), to(SET_RAW_PARAM, "widget", text), to(START_OBJECT));
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The modal is expected as the last child of content, added on top of the empty widget's
        // view.
        WidgetModalView modal = (WidgetModalView) content.getChildAt(content.getChildCount() - 1);
        assertEquals(modal, ((Widget) Bridge.getInstance().get(text)).getView().getParent());
        // Idling the main looper for one second lets delayed work posted for the modal run before
        // callback 4 is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(sentToScript(), sentToScript().contains(callback(push, 4)));
    }

    @Test
    public void http() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through
        // getAddress().getPort() to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/data", exchange -> {
            byte[] body = "served".getBytes(StandardCharsets.UTF_8);
            // The length passed equals the body's byte count, so the reply carries that
            // Content-Length, and closing the exchange finishes it.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            int http = create(ActionType.HTTP, to(ADD_ON_SUCCESS_CALLBACK, 5),
                    to(SET_RAW_PARAM, "url", "http://127.0.0.1:" + server.getAddress().getPort() + "/data"), to(START_OBJECT));
            // The wait looks only for the body. The assertion then checks that it arrived wrapped
            // in callback 5 as [{"data":"served"}].
            waitFor(() -> String.valueOf(sentToScript()).contains("served"));
            assertTrue(sentToScript(), sentToScript().contains(callback(http, 5) + "[{\"data\":\"served\"}]"));
        } finally {
            // stop(0) closes the server without waiting for open exchanges, even when the
            // assertion above fails.
            server.stop(0);
        }
    }

    @Test
    public void prompt() throws Exception {
        int prompt = create(ActionType.PROMPT, to(ADD_ON_RESULT_CALLBACK, 6), to(SET_RAW_PARAM, "title", "Code"),
                to(SET_RAW_PARAM, "cancel", "Cancel"), to(SET_RAW_PARAM, "keyboard", "text"), to(START_OBJECT));
        // getLatestAlertDialog returns the last dialog shown, which is expected to be the prompt
        // just started.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Code", shadowOf(dialog).getTitle().toString());
        // Clicking the negative button is expected to answer result callback 6 with the cancel
        // label "Cancel" as its only argument.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ScriptHost.idle();
        assertTrue(sentToScript(), sentToScript().contains(callback(prompt, 6) + "[\"Cancel\"]"));
    }

    @Test
    public void alert() throws Exception {
        int alert = create(ActionType.ALERT, to(ADD_ON_RESULT_CALLBACK, 7), to(SET_RAW_PARAM, "message", "Saved"), to(START_OBJECT));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Saved", shadowOf(dialog).getMessage().toString());
        // After the positive button, only the arrival of callback 7 is checked, not its arguments.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScriptHost.idle();
        assertTrue(sentToScript(), sentToScript().contains(callback(alert, 7)));
    }

    @Test
    public void open() throws Exception {
        Activity from = Bridge.getInstance().getCurrentActivity();
        create(ActionType.OPEN, to(SET_RAW_PARAM, "url", "http://example.org/page"), to(START_OBJECT));
        // OPEN is expected to ask the current activity to start an ACTION_VIEW Intent whose data
        // is the URL unchanged.
        Intent intent = started(from);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://example.org/page", intent.getDataString());
    }
}
