/*
 * Checks each widget type by creating it with create, showing it through show, and reading the
 * Android view it produced. view looks a widget's view up by id through the Bridge. screen shows a
 * widget and returns the first child of the shown activity's content. text makes a 30-high text
 * widget that most container tests use as a child. Children are always created before their
 * container and handed to it by id. Positions and sizes are read only after screen has shown the
 * container.
 */
package com.evdarix.ml451.v2.widgets;

import static com.evdarix.ml451.v2.ScriptHost.create;
import static com.evdarix.ml451.v2.ScriptHost.send;
import static com.evdarix.ml451.v2.ScriptHost.sentToScript;
import static com.evdarix.ml451.v2.ScriptHost.show;
import static com.evdarix.ml451.v2.ScriptHost.to;
import static com.evdarix.ml451.v2.ScriptHost.i;
import static com.evdarix.ml451.v2.core.constants.InstructionType.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.evdarix.ml451.v2.Bridge;
import com.evdarix.ml451.v2.ScriptHost;
import com.evdarix.ml451.v2.core.constants.WidgetType;
import com.evdarix.ml451.v2.core.interfaces.Widget;

import at.technikum.mti.fancycoverflow.FancyCoverFlow;
import it.sephiroth.android.library.widget.HListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * One widget type each, built by instructions sent through the bridge's JavaScript interface and
 * pushed as the screen of a WidgetActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * Holds the PNG files that png writes; JUnit deletes the folder after each test.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Before
    public void start() throws Exception {
        ScriptHost.start();
    }

    @After
    public void stop() {
        ScriptHost.stop();
    }

    static View view(int widgetId) {
        // The cast throws ClassCastException if the id names an object that is not a Widget.
        return ((Widget) Bridge.getInstance().get(widgetId)).getView();
    }

    static View screen(int widgetId) throws Exception {
        return ((ViewGroup) show(widgetId).findViewById(android.R.id.content)).getChildAt(0);
    }

    static int text(String text) throws Exception {
        return create(WidgetType.TEXT, to(WIDGET_SET_TEXT, text), to(WIDGET_SET_HEIGHT, 30));
    }

    /** A zone [left, top, width, height] in pixels, as the script's DP constants give it. */
    static List<Integer> px(int... zone) {
        List<Integer> dp = new ArrayList<Integer>();
        for (int value : zone) {
            // Adds the same offset to every value and keeps the argument order, so px(10, 20, 100,
            // 50) gives [2010000010, 2010000020, 2010000100, 2010000050].
            dp.add(2010000000 + value);
        }
        return dp;
    }

    String png(int width, int height) throws Exception {
        // newFile throws if image.png already exists in the folder, so png can be called only once
        // per test.
        File file = mFolder.newFile("image.png");
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file.toURI().toString().replace("file:/", "file:///");
    }

    @Test
    public void empty() throws Exception {
        int empty = create(WidgetType.EMPTY, to(WIDGET_SET_BACKGROUND_COLOR, "#ff0000"));
        // "#ff0000" is expected to parse to Color.RED and to be set as a ColorDrawable background.
        assertEquals(Color.RED, ((ColorDrawable) screen(empty).getBackground()).getColor());
    }

    @Test
    public void image() throws Exception {
        int image = create(WidgetType.IMAGE, to(WIDGET_SET_SOURCE, png(40, 20)));
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) screen(image)).getDrawable();
        // A width of 40 shows the bitmap was decoded from the file at its own size.
        assertEquals(40, drawable.getBitmap().getWidth());
    }

    @Test
    public void richImage() throws Exception {
        int image = create(WidgetType.IMAGE, to(WIDGET_SET_SOURCE, png(40, 20)));
        // The image goes in at child index 1. The test checks only that the rich image's shown
        // view becomes the image view's direct parent.
        int rich = create(WidgetType.RICH_IMAGE, to(WIDGET_SET_CHILD_AT_INDEX, 1, image));
        View shown = screen(rich);
        assertEquals(shown, view(image).getParent());
    }

    @Test
    public void zones() throws Exception {
        int text = text("zone");
        // Zone 0 gets px(10, 20, 100, 50), meaning left 10, top 20, width 100, height 50.
        int zones = create(WidgetType.ZONES, to(WIDGET_SET_CHILD_AT_INDEX, 0, text), to(WIDGET_SET_ZONE_AT_INDEX, 0, px(10, 20, 100, 50)));
        screen(zones);
        // An x of 10 and a width of 100 show that the zone values reach the view as pixels,
        // unchanged.
        assertEquals(10, (int) view(text).getX());
        assertEquals(100, view(text).getWidth());
    }

    @Test
    public void text() throws Exception {
        assertEquals("Hello", ((TextView) screen(text("Hello"))).getText().toString());
    }

    @Test
    public void textScaledToFit() throws Exception {
        int scaled = create(WidgetType.TEXT, to(WIDGET_SCALE_TO_FIT), to(WIDGET_SET_TEXT, "A title far too long for its zone"));
        int plain = create(WidgetType.TEXT, to(WIDGET_SET_TEXT, "A title"));
        // The scaled text gets a zone 20 wide for a long title, and the plain text a zone 300 wide
        // for a short one. Only the scaled text is expected to shrink its font to fit.
        screen(create(WidgetType.ZONES, to(WIDGET_SET_CHILD_AT_INDEX, 0, scaled), to(WIDGET_SET_ZONE_AT_INDEX, 0, px(0, 0, 20, 40)),
                to(WIDGET_SET_CHILD_AT_INDEX, 1, plain), to(WIDGET_SET_ZONE_AT_INDEX, 1, px(0, 50, 300, 40))));
        assertTrue(((TextView) view(scaled)).getTextSize() < ((TextView) view(plain)).getTextSize());
    }

    @Test
    public void textEllipsized() throws Exception {
        // Six lines cannot all fit an 80-high zone. Ellipsizing is expected to keep the start,
        // drop the tail and end with the character U+2026.
        int text = create(WidgetType.TEXT, to(WIDGET_ELLIPSIZE), to(WIDGET_SET_MULTILINE, true), to(WIDGET_SET_TEXT, "one\ntwo\nthree\nfour\nfive\nsix"));
        screen(create(WidgetType.ZONES, to(WIDGET_SET_CHILD_AT_INDEX, 0, text), to(WIDGET_SET_ZONE_AT_INDEX, 0, px(0, 0, 200, 80))));
        String shown = ((TextView) view(text)).getText().toString();
        assertTrue(shown, shown.startsWith("one") && shown.endsWith("\u2026") && !shown.contains("six"));
    }

    @Test
    public void listVertical() throws Exception {
        int list = create(WidgetType.LIST_VERTICAL, to(WIDGET_SET_ALL_CHILDREN, Arrays.asList(text("a"), text("b"))));
        // getChildCount counts the rows actually laid out, so both items must be shown for it to
        // be 2.
        assertEquals(2, ((ListView) screen(list)).getChildCount());
    }

    @Test
    public void listHorizontal() throws Exception {
        int list = create(WidgetType.LIST_HORIZONTAL, to(WIDGET_SET_ALL_CHILDREN, Arrays.asList(text("a"), text("b"))));
        HListView view = (HListView) screen(list);
        assertEquals(2, view.getChildCount());
        // The view is read before this send and checked after it, so the instruction must change
        // the existing view rather than build a new one.
        send(i(WIDGET_SET_SCROLLBAR_ENABLED, list, false));
        assertFalse(view.isHorizontalScrollBarEnabled());
    }

    @Test
    public void gridVertical() throws Exception {
        int grid = create(WidgetType.GRID_VERTICAL, to(WIDGET_SET_NUMBER_OF_COLUMNS, 2),
                to(WIDGET_SET_ALL_CHILDREN, Arrays.asList(text("a"), text("b"), text("c"))));
        GridView view = (GridView) screen(grid);
        assertEquals(2, view.getNumColumns());
        // Three children in two columns make two rows, and getChildCount counts all three laid-out
        // cells.
        assertEquals(3, view.getChildCount());
    }

    @Test
    public void activityIndicator() throws Exception {
        int indicator = create(WidgetType.ACTIVITY_INDICATOR);
        // The indicator's view is a ViewGroup whose first child is expected to be the ProgressBar.
        assertTrue(((ViewGroup) screen(indicator)).getChildAt(0) instanceof ProgressBar);
    }

    @Test
    public void pagerHorizontal() throws Exception {
        // Page change callback 7 is registered first, and the start item is 1, the second child.
        int pager = create(WidgetType.PAGER_HORIZONTAL, to(ADD_ON_PAGE_CHANGE_CALLBACK, 7),
                to(WIDGET_SET_ALL_CHILDREN, Arrays.asList(text("a"), text("b"), text("c"))), to(WIDGET_SET_CURRENT_ITEM, 1));
        ViewPager view = (ViewPager) screen(pager);
        assertEquals(1, view.getCurrentItem());
        send(i(WIDGET_MOVE_TO_NEXT_ITEM, pager));
        // Moving on from item 1 gives 2, and the page change sent to the script is expected to
        // carry "page":2.
        assertEquals(2, view.getCurrentItem());
        assertTrue(sentToScript(), sentToScript().contains("\"page\":2"));
    }

    @Test
    public void linearVertical() throws Exception {
        int a = text("a"), b = text("b");
        int linear = create(WidgetType.LINEAR_VERTICAL, to(WIDGET_SET_ALL_CHILDREN, Arrays.asList(a, b)));
        screen(linear);
        // In a vertical layout, b is expected to start exactly where a ends, with no gap.
        assertEquals(view(a).getBottom(), view(b).getTop());
    }

    @Test
    public void linearHorizontal() throws Exception {
        int a = text("a"), b = text("b");
        int linear = create(WidgetType.LINEAR_HORIZONTAL, to(WIDGET_SET_ALL_CHILDREN, Arrays.asList(a, b)));
        screen(linear);
        // In a horizontal layout, b is expected to start exactly at a's right edge.
        assertEquals(view(a).getRight(), view(b).getLeft());
    }

    @Test
    public void coverflow() throws Exception {
        int a = create(WidgetType.EMPTY, to(WIDGET_SET_WIDTH, 50), to(WIDGET_SET_HEIGHT, 50));
        int coverflow = create(WidgetType.COVERFLOW, to(WIDGET_SET_ALL_CHILDREN, Arrays.asList(a)));
        FancyCoverFlow view = (FancyCoverFlow) screen(coverflow);
        // The child's view is expected two levels below the FancyCoverFlow, with one view between
        // them.
        assertEquals(view, view(a).getParent().getParent());
    }

    @Test
    public void web() throws Exception {
        int web = create(WidgetType.WEB, to(WIDGET_SET_HTML_STRING, "<p>Hi</p>"),
                to(WIDGET_ADD_STYLESHEET, "style.css", false), to(WIDGET_ADD_JAVASCRIPT, "var a = 1;", true));
        WebView view = (WebView) screen(web);
        String html = shadowOf(view).getLastLoadDataWithBaseURL().data;
        // The stylesheet name is expected to be resolved against ScriptHost.ROOT and linked by
        // href. The JavaScript is expected inline inside a script tag, set off by newlines.
        assertTrue(html, html.contains("href=\"" + ScriptHost.ROOT + "/style.css\""));
        assertTrue(html, html.contains("<script type=\"text/javascript\">\nvar a = 1;\n</script>"));
        // A file page reads neither other origins nor other files.
        WebSettings settings = view.getSettings();
        assertFalse(settings.getAllowUniversalAccessFromFileURLs() || settings.getAllowFileAccessFromFileURLs());
    }

    @Test
    public void textField() throws Exception {
        int field = create(WidgetType.TEXTFIELD, to(WIDGET_SET_HINT, "Name"));
        EditText view = (EditText) screen(field);
        assertEquals("Name", view.getHint().toString());
        // Masking with TYPE_MASK_CLASS drops the variation and flag bits, so only the text class
        // is compared.
        assertEquals(InputType.TYPE_CLASS_TEXT, view.getInputType() & InputType.TYPE_MASK_CLASS);
    }

    @Test
    public void select() throws Exception {
        int select = create(WidgetType.SELECT, to(WIDGET_SET_SOURCE, Arrays.asList("one", "two")));
        Spinner view = (Spinner) screen(select);
        // The source list is expected to become the spinner adapter's items, in order.
        assertEquals("two", view.getAdapter().getItem(1));
    }

    @Test
    public void drawer() throws Exception {
        int drawer = create(WidgetType.DRAWER, to(WIDGET_SET_ALPHA, 0.5));
        // 0.5 is sent as a double and compared with the float alpha within 0.001.
        assertEquals(0.5f, screen(drawer).getAlpha(), 0.001f);
    }
}
