package com.evdarix.ml451.app;

import static com.evdarix.ml451.app.AppLauncher.print;
import static com.evdarix.ml451.app.AppLauncher.runMainLooper;
import static com.evdarix.ml451.app.AppLauncher.screenshot;
import static com.evdarix.ml451.v2.ScriptHost.await;
import static com.evdarix.ml451.v2.ScriptHost.create;
import static com.evdarix.ml451.v2.ScriptHost.show;
import static com.evdarix.ml451.v2.ScriptHost.to;
import static com.evdarix.ml451.v2.core.constants.InstructionType.*;

import android.view.View;

import com.evdarix.ml451.v2.ScriptHost;
import com.evdarix.ml451.v2.core.constants.ActionType;
import com.evdarix.ml451.v2.core.constants.AssetType;
import com.evdarix.ml451.v2.core.constants.WidgetType;

import kioskserver.KioskServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The v2 runtime's example (README). Robolectric's WebView runs no JavaScript, so this plays the
 * script: it starts the bridge as DashboardActivity's V2 branch does, then sends through the
 * bridge's sendInstructions the lists a script would send: each asset, a screen of each widget
 * type pushed as an activity, each action. It keeps the main looper running for -Dlaunch.seconds,
 * prints what the assets published and the view tree, and writes a screenshot to -Dlaunch.png
 * (with pixels under -Drobolectric.graphicsMode=NATIVE). The normal test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class V2Launcher {

    @Test
    public void launch() throws Exception {
        int seconds = Integer.parseInt(System.getProperty("launch.seconds", "10"));
        String png = System.getProperty("launch.png", "target/v2.png");
        ScriptHost.start();
        String server = KioskServer.ensureStarted();
        String cover = server + "thumbnail/issue/i-101/front/catalog-cover.jpeg";

        // Assets
        create(AssetType.CATALOG, to(ASSET_SET_TARGET, "shop"), to(START_OBJECT));
        create(AssetType.LIBRARY, to(ASSET_SET_TARGET, "shelf"), to(START_OBJECT));
        create(AssetType.ACCOUNT, to(ASSET_SET_TARGET, "member"), to(SET_RAW_PARAM, "observe", "login"), to(START_OBJECT));
        Map<String, Object> issue = ((List<Map<String, Object>>) await("shop.all")).get(0);
        create(AssetType.ISSUE, to(ASSET_SET_TARGET, "one"), to(SET_RAW_PARAM, "issue", issue), to(START_OBJECT));

        // A screen of each widget type, the others in the 4 x 4 zones of a ZONES widget, pushed
        // with a PUSH_ACTIVITY action
        int[] cells = {
            create(WidgetType.EMPTY, to(WIDGET_SET_BACKGROUND_COLOR, "#3366cc")),
            create(WidgetType.IMAGE, to(WIDGET_SET_SOURCE, cover)),
            create(WidgetType.RICH_IMAGE, to(WIDGET_SET_CHILD_AT_INDEX, 1, create(WidgetType.IMAGE, to(WIDGET_SET_SOURCE, cover)))),
            create(WidgetType.TEXT, to(WIDGET_SET_TEXT, "Text")),
            create(WidgetType.LIST_VERTICAL, to(WIDGET_SET_ALL_CHILDREN, texts("Row 1", "Row 2"))),
            create(WidgetType.LIST_HORIZONTAL, to(WIDGET_SET_ALL_CHILDREN, texts("Cell 1", "Cell 2"))),
            create(WidgetType.GRID_VERTICAL, to(WIDGET_SET_NUMBER_OF_COLUMNS, 2), to(WIDGET_SET_ROW_SIZE, 30), to(WIDGET_SET_ALL_CHILDREN, texts("A", "B", "C"))),
            create(WidgetType.ACTIVITY_INDICATOR),
            create(WidgetType.PAGER_HORIZONTAL, to(WIDGET_SET_ALL_CHILDREN, texts("Page 1", "Page 2")), to(WIDGET_SET_CURRENT_ITEM, 1)),
            create(WidgetType.LINEAR_VERTICAL, to(WIDGET_SET_ALL_CHILDREN, texts("Top", "Bottom"))),
            create(WidgetType.LINEAR_HORIZONTAL, to(WIDGET_SET_ALL_CHILDREN, texts("Left", "Right"))),
            create(WidgetType.COVERFLOW, to(WIDGET_SET_ALL_CHILDREN, texts("Cover"))),
            create(WidgetType.WEB, to(WIDGET_SET_HTML_STRING, "<p>Web</p>")),
            create(WidgetType.TEXTFIELD, to(WIDGET_SET_HINT, "Text field")),
            create(WidgetType.SELECT, to(WIDGET_SET_SOURCE, Arrays.asList("Select", "Other"))),
            create(WidgetType.DRAWER, to(WIDGET_SET_BACKGROUND_COLOR, "#cc6633"))};
        Object[][] zones = new Object[cells.length * 2][];
        for (int i = 0; i < cells.length; i++) {
            zones[2 * i] = to(WIDGET_SET_CHILD_AT_INDEX, i, cells[i]);
            zones[2 * i + 1] = to(WIDGET_SET_ZONE_AT_INDEX, i, Arrays.asList(percent(i % 4 * 25), percent(i / 4 * 25), percent(25), percent(25)));
        }
        View screen = show(create(WidgetType.ZONES, zones)).getWindow().getDecorView();

        // Actions
        create(ActionType.AUTHENTICATE, to(SET_RAW_PARAM, "account", "main"), to(SET_RAW_PARAM, "login", "alice"),
                to(SET_RAW_PARAM, "password", "alice-pw"), to(SET_RAW_PARAM, "database", ""), to(SET_RAW_PARAM, "observe", "login"), to(START_OBJECT));
        create(ActionType.REQUEST_ISSUE, to(SET_RAW_PARAM, "issue", issue), to(START_OBJECT));
        create(ActionType.HTTP, to(SET_RAW_PARAM, "url", cover), to(START_OBJECT));
        create(ActionType.OPEN, to(SET_RAW_PARAM, "url", server), to(START_OBJECT));
        create(ActionType.ALERT, to(SET_RAW_PARAM, "message", "Alert"), to(START_OBJECT));
        create(ActionType.PROMPT, to(SET_RAW_PARAM, "title", "Prompt"), to(SET_RAW_PARAM, "keyboard", "text"), to(START_OBJECT));
        create(ActionType.PUSH_MODAL, to(SET_RAW_PARAM, "widget", create(WidgetType.TEXT, to(WIDGET_SET_TEXT, "Modal"))), to(START_OBJECT));
        runMainLooper(seconds);
        create(ActionType.REMOVE_ISSUE, to(SET_RAW_PARAM, "issue", issue), to(START_OBJECT));

        for (String key : new String[] {"shop.all", "shelf.all", "member.main", "one.status", "login"}) {
            System.out.println(key + ": " + await(key));
        }
        System.out.println("Sent to the script: " + ScriptHost.sentToScript());
        print(screen, 0);
        screenshot(screen, png);
        System.out.println("Screenshot: " + png);
    }

    /** Text widgets, by their object ids. */
    static List<Integer> texts(String... texts) throws Exception {
        Integer[] ids = new Integer[texts.length];
        for (int i = 0; i < texts.length; i++) {
            ids[i] = create(WidgetType.TEXT, to(WIDGET_SET_TEXT, texts[i]), to(WIDGET_SET_HEIGHT, 30), to(WIDGET_SET_WIDTH, 70));
        }
        return Arrays.asList(ids);
    }

    /** The script's P<n> constant: n percent of the container. */
    static int percent(int n) {
        return 2000000000 + n * 100;
    }
}
