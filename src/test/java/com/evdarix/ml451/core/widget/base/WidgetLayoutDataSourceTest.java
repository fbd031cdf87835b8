/*
 * Drives each widget type end to end under Robolectric. show builds an activity, attaches a
 * full-size WidgetLayoutView and points it at a WidgetLayoutDataSource that reads widgets.json
 * beside this class, using the session named "widgets". Widgets are built off the main thread, so
 * each test polls with waitFor, which advances the main looper, and then asserts on views found by
 * the depth-first find and count helpers. Tests send input through that session or through
 * touches, view calls and notifications, and read results back from it. The session keeps its keys
 * across shows, so a test that needs a fresh value removes or sets it before calling show.
 */
package com.evdarix.ml451.core.widget.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evdarix.ml451.core.activity.ML451Activity;
import com.evdarix.ml451.core.additions.DotsView;
import com.evdarix.ml451.core.additions.Lists;
import com.evdarix.ml451.core.additions.NotificationCenter;
import com.evdarix.ml451.core.session.Session;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunctionsManager;
import com.evdarix.ml451.core.widget.engine.parser.InstructionParser;
import com.evdarix.ml451.core.widget.utilities.ui.ModalView;
import com.evdarix.ml451.core.widget.widgets.components.color.ColorWidgetView;
import com.evdarix.ml451.core.widget.widgets.components.dots.DotsWidgetView;
import com.evdarix.ml451.core.widget.widgets.components.label.LabelWidgetView;
import com.evdarix.ml451.core.widget.widgets.components.listView.ListViewWidgetView;
import com.evdarix.ml451.core.widget.widgets.components.loader.LoaderWidgetView;
import com.evdarix.ml451.core.widget.widgets.components.video.FullVideoActivity;
import com.evdarix.ml451.core.widget.widgets.components.zoomer.MultiTouchView;
import com.evdarix.ml451.core.widget.widgets.layouts.button.ButtonWidgetView;
import com.evdarix.ml451.core.widget.widgets.layouts.grid.GridLayoutWidgetView;
import com.evdarix.ml451.core.widget.widgets.layouts.scroller.ScrollerLayoutWidgetView;

import net.arnx.jsonic.JSON;
import net.simonvt.menudrawer.TopDrawer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * One widget type each: a widget of widgets.json (with its "__global" widget) shown by a layout
 * data source in an activity, as the program joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetLayoutDataSourceTest {

    /** Shows the widget named root of widgets.json in an activity's root layout view. */
    static WidgetLayoutView show(String root) {
        // setup() takes the activity through create, start and resume, so its content view exists
        // before the widget view is added to it.
        ML451Activity activity = Robolectric.buildActivity(ML451Activity.class).setup().get();
        // replace drops the file part of the resource URL, so a URL ending in
        // .../base/widgets.json becomes .../base.
        String directory = WidgetLayoutDataSourceTest.class.getResource("widgets.json").toString().replace("/widgets.json", "");
        // -1 is MATCH_PARENT for both sides, so the widget view fills the content view, and tests
        // compare widget sizes against its width and height.
        WidgetLayoutView view = new WidgetLayoutView(activity, new FrameLayout.LayoutParams(-1, -1));
        activity.getContentView().addView(view);
        // The source uses the session named "widgets", the same name the tests write to and
        // session() reads from.
        view.setDataSource(new WidgetLayoutDataSource(directory, root, "widgets", "json", Session.byName("widgets")));
        return view;
    }

    /** Runs the main looper until the condition holds (background threads post to it). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Runs at most 100 rounds, each advancing the main looper's clock by 50 ms and sleeping 20
        // ms of real time so background threads can run, which caps the wait near 2 s. On timeout
        // the loop ends silently, so a condition that never holds shows up as a failing assertion
        // after the call.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // A final idle runs whatever the last round posted, so assertions see a settled main
        // looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches depth-first in pre-order: the view itself is checked first, then each child in
     * index order, and the first match wins. It returns null when nothing in the tree matches, so
     * chained finds rely on an earlier wait having built the outer view.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Counts matches over the whole tree, including the view itself, and does not stop at a match,
     * so nested matches are each counted.
     */
    static int count(View view, Class<?> type) {
        int count = type.isInstance(view) ? 1 : 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) count += count(((ViewGroup) view).getChildAt(i), type);
        }
        return count;
    }

    /**
     * Reads a key from the session the widgets write to, used to check the results of actions and
     * bindings.
     */
    static Object session(String key) {
        return Session.byName("widgets").get(key);
    }

    @Test
    public void label() throws Exception {
        final WidgetLayoutView view = show("label");
        // The value is set after show, so the label must pick up the change while it is already
        // shown. The wait checks for the TextView first because it does not exist until the widget
        // is built.
        Session.byName("widgets").put("count", 3);
        waitFor(() -> find(view, TextView.class) != null && find(view, TextView.class).getText().toString().equals("Hello world 3"));
        TextView text = find(view, TextView.class);
        assertEquals("Hello world 3", text.getText().toString());
        // Opaque red in ARGB.
        assertEquals(0xffff0000, text.getCurrentTextColor());
        assertEquals(view.getWidth(), text.getWidth());
        // A second update checks that the binding keeps following the key rather than reading it
        // once.
        Session.byName("widgets").put("count", 4);
        waitFor(() -> find(view, TextView.class).getText().toString().equals("Hello world 4"));
        assertEquals("Hello world 4", find(view, TextView.class).getText().toString());
        // A list source: each next item replaces its index in the first.
        final WidgetLayoutView list = show("labels");
        waitFor(() -> find(list, TextView.class) != null && find(list, TextView.class).length() > 0);
        assertEquals("one and two", find(list, TextView.class).getText().toString());
        // Only whole numbers are replaced, and the text is taken as it is.
        final WidgetLayoutView pages = show("pages");
        waitFor(() -> find(pages, TextView.class) != null && find(pages, TextView.class).length() > 0);
        assertEquals("Page 3 of 12: $5", find(pages, TextView.class).getText().toString());
    }

    @Test
    public void color() throws Exception {
        final WidgetLayoutView view = show("color");
        waitFor(() -> find(view, ColorWidgetView.class) != null && find(view, ColorWidgetView.class).getBackground() != null);
        ColorWidgetView color = find(view, ColorWidgetView.class);
        assertEquals(0xff00ff00, ((ColorDrawable) color.getBackground()).getColor());
        assertEquals(view.getWidth(), color.getWidth());
        assertEquals(view.getHeight(), color.getHeight());
        // An empty colour is black.
        final WidgetLayoutView none = show("nocolor");
        waitFor(() -> find(none, ColorWidgetView.class) != null && find(none, ColorWidgetView.class).getBackground() != null);
        assertEquals(0xff000000, ((ColorDrawable) find(none, ColorWidgetView.class).getBackground()).getColor());
    }

    @Test
    public void grid() throws Exception {
        final WidgetLayoutView view = show("grid");
        // The wait covers three things being ready: the label, its measured width and the cell
        // colour.
        waitFor(() -> find(view, TextView.class) != null && find(view, TextView.class).getWidth() > 0 && find(view, ColorWidgetView.class).getBackground() != null);
        GridLayoutWidgetView grid = find(view, GridLayoutWidgetView.class);
        // The phone variant of the cell.
        assertEquals(0xff0000ff, ((ColorDrawable) find(grid, ColorWidgetView.class).getBackground()).getColor());
        assertEquals(1, count(grid, LabelWidgetView.class));
        // Integer division: for a view 321 px wide, both the label width and its x offset are
        // expected to be 160, so the label fills the right half.
        assertEquals(view.getWidth() / 2, find(grid, LabelWidgetView.class).getWidth());
        assertEquals(view.getWidth() / 2, (int) find(grid, LabelWidgetView.class).getX());
        // A changed item gets a new widget, and the one it replaced is released.
        Session.byName("widgets").remove("swap");
        final WidgetLayoutView swap = show("swap");
        waitFor(() -> find(swap, LabelWidgetView.class) != null);
        // Kept by reference, because after the swap find no longer reaches the old label.
        final LabelWidgetView replaced = find(swap, LabelWidgetView.class);
        Session.byName("widgets").put("swap", 1);
        waitFor(() -> find(swap, ColorWidgetView.class) != null && replaced.isReleased());
        assertTrue(replaced.isReleased());
    }

    @Test
    public void asciiScrollerAndDots() throws Exception {
        final WidgetLayoutView view = show("ascii");
        // The three DotsView instances appear asynchronously, so the count itself is the wait
        // condition.
        waitFor(() -> count(view, DotsView.class) == 3);
        assertEquals(3, count(view, DotsView.class));
        ScrollerLayoutWidgetView scroller = find(view, ScrollerLayoutWidgetView.class);
        // A delta of 1 allows for rounding when the width is split into thirds.
        assertEquals(view.getWidth() / 3, scroller.getWidth(), 1);
        assertEquals(view.getWidth() * 2 / 3, find(view, DotsWidgetView.class).getWidth(), 1);
        // Index 2 is the third of three pages, counting from zero.
        find(scroller, ViewPager.class).setCurrentItem(2);
        // Integer.valueOf(2).equals tolerates a missing key and requires an Integer rather than
        // another number type.
        waitFor(() -> Integer.valueOf(2).equals(session("wid.pages.page")));
        assertEquals(2, session("wid.pages.page"));
        assertEquals(3, session("wid.pages.pages"));
    }

    @Test
    public void buttonTriggersTheGlobalWidget() throws Exception {
        final WidgetLayoutView view = show("button");
        waitFor(() -> find(view, ColorWidgetView.class) != null);
        ButtonWidgetView button = find(view, ButtonWidgetView.class);
        // obtain(downTime, eventTime, action, x, y, metaState) gives a press at (5, 5) at time 0.
        // The release below, at time 10, completes the tap.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Pressed, it shows the "pressed" widget instead of the default one.
        waitFor(() -> find(button, LabelWidgetView.class) != null);
        assertNotNull(find(button, LabelWidgetView.class));
        // The default colour widget must be gone from the button's tree, not just covered.
        assertNull(find(button, ColorWidgetView.class));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
        // pong is awaited as the last effect of the release, and pressed is expected to be set by
        // then too.
        waitFor(() -> session("pong") != null);
        assertEquals(1, ((Number) session("pressed")).intValue());
        assertEquals(7, ((Number) session("pong")).intValue());
        // Builds a one-parameter callback from an instruction and resolves it with null arguments.
        // Applying it with the list [9] is expected to set pong to 9, which shows that the
        // argument reaches n.
        Object callback = new InstructionParser().getRunnableInstruction(JSON.decode("{\"_(n)\": [\"_set\", \"pong\", \"<@n>\"]}")).getComputedObject(null, null);
        DynamicFunctionsManager.applyCallback(callback, Lists.asList(9), null);
        assertEquals(9, ((Number) session("pong")).intValue());
        // The action's "fade" modal fades its content out when dismissed.
        waitFor(() -> find(view, ModalView.class) != null && find(find(view, ModalView.class), WidgetContainerView.class) != null);
        View content = find(find(view, ModalView.class), WidgetContainerView.class);
        // The animation is read right after the post, with no looper idle, so the test relies on
        // the dismiss having started it during the post.
        NotificationCenter.defaultCenter().post("DashboardDismissModal");
        Animation hide = content.getAnimation();
        Transformation fade = new Transformation();
        // Starting at 0 and sampling at the animation's duration evaluates its last frame without
        // running time. An alpha of 0 there means the content is fully faded.
        hide.setStartTime(0);
        hide.getTransformation(hide.getDuration(), fade);
        assertEquals(0f, fade.getAlpha(), 0);
    }

    @Test
    public void zoomer() throws Exception {
        final WidgetLayoutView view = show("zoomer");
        waitFor(() -> find(view, TextView.class) != null);
        // The text must sit inside the MultiTouchView, not just anywhere in the layout.
        assertTrue(find(find(view, MultiTouchView.class), TextView.class).getText().toString().startsWith("Hello world"));
    }

    @Test
    public void loader() throws Exception {
        final WidgetLayoutView view = show("loader");
        waitFor(() -> find(view, ColorWidgetView.class) != null);
        LoaderWidgetView loader = find(view, LoaderWidgetView.class);
        // The loader is expected to show its content through a nested WidgetLayoutView that holds
        // the colour widget.
        assertNotNull(find(find(loader, WidgetLayoutView.class), ColorWidgetView.class));
    }

    @Test
    public void progressBar() throws Exception {
        // Put before show so that the first build reads it. 0.5 is expected as 50 and 0.25 as 25,
        // a fraction scaled by 100.
        Session.byName("widgets").put("progress", 0.5);
        final WidgetLayoutView view = show("progress");
        waitFor(() -> find(view, ProgressBar.class) != null);
        assertEquals(50, find(view, ProgressBar.class).getProgress());
        Session.byName("widgets").put("progress", 0.25);
        waitFor(() -> find(view, ProgressBar.class).getProgress() == 25);
        assertEquals(25, find(view, ProgressBar.class).getProgress());
        // Only one bar after the update, so the change reuses the bar instead of adding a second
        // one.
        assertEquals(1, count(view, ProgressBar.class));
    }

    @Test
    public void spinner() throws Exception {
        final WidgetLayoutView view = show("spinner");
        waitFor(() -> find(view, ProgressBar.class) != null);
        // The spinner is a ProgressBar with no set progress.
        assertTrue(find(view, ProgressBar.class).isIndeterminate());
    }

    @Test
    public void textField() throws Exception {
        final WidgetLayoutView view = show("textfield");
        waitFor(() -> find(view, EditText.class) != null);
        assertEquals("abc", find(view, EditText.class).getText().toString());
        // The field masks its input.
        assertTrue(find(view, EditText.class).getTransformationMethod() instanceof PasswordTransformationMethod);
        // Typing is simulated with setText, and the field is expected to write its text to the
        // typed key.
        find(view, EditText.class).setText("xyz");
        waitFor(() -> "xyz".equals(session("typed")));
        assertEquals("xyz", session("typed"));
    }

    @Test
    public void textImage() throws Exception {
        Session.byName("widgets").put("caption", "Caption");
        final WidgetLayoutView view = show("textimage");
        waitFor(() -> find(view, TextView.class) != null);
        assertEquals("Caption", find(view, TextView.class).getText().toString());
        // One image alongside the caption.
        assertEquals(1, count(view, ImageView.class));
        // A new text in the session loads the widget again.
        Session.byName("widgets").put("caption", "New caption");
        waitFor(() -> find(view, TextView.class).getText().toString().equals("New caption"));
        assertEquals("New caption", find(view, TextView.class).getText().toString());
        // Still one image, so the reload replaces the widget rather than stacking a second one.
        assertEquals(1, count(view, ImageView.class));
        // A list text, as for the label.
        final WidgetLayoutView list = show("captions");
        waitFor(() -> find(list, TextView.class) != null);
        assertEquals("Caption 2", find(list, TextView.class).getText().toString());
        // A text without an image.
        final WidgetLayoutView text = show("textonly");
        waitFor(() -> find(text, TextView.class) != null);
        assertEquals("Only text", find(text, TextView.class).getText().toString());
    }

    @Test
    public void video() throws Exception {
        final WidgetLayoutView view = show("video");
        // The widget launches an activity instead of showing views, so the wait is on the started
        // intent. peek leaves the intent queued, so the next call still gets it.
        waitFor(() -> shadowOf((Activity) view.getContext()).peekNextStartedActivity() != null);
        Intent intent = shadowOf((Activity) view.getContext()).getNextStartedActivity();
        assertEquals(FullVideoActivity.class.getName(), intent.getComponent().getClassName());
        // Only the end is checked because the start depends on where the test resources lie.
        assertTrue(intent.getStringExtra("source").endsWith("/raw/data.json"));
    }

    @Test
    public void drawer() throws Exception {
        final WidgetLayoutView view = show("drawer");
        waitFor(() -> find(view, TopDrawer.class) != null && find(view, LabelWidgetView.class) != null);
        TopDrawer drawer = find(view, TopDrawer.class);
        // The menu container is expected to hold the colour widget, and the content container the
        // label.
        assertNotNull(find(drawer.getMenuContainer(), ColorWidgetView.class));
        assertNotNull(find(drawer.getContentContainer(), LabelWidgetView.class));
        // The 100 comes from the layout params, so it is the size given to the menu widget rather
        // than a measured one.
        assertEquals(100, find(drawer, ColorWidgetView.class).getLayoutParams().height);
    }

    @Test
    public void listView() throws Exception {
        final WidgetLayoutView view = show("list");
        // One TextView for each of the two list items.
        waitFor(() -> count(view, TextView.class) == 2);
        assertEquals(2, count(view, TextView.class));
        assertEquals("one", find(view, TextView.class).getText().toString());
        // find returns the first TextView in tree order, which is expected to be the first item,
        // in blue.
        assertEquals(0xff0000ff, find(view, TextView.class).getCurrentTextColor());
        // "move" takes the item its events give, as a number from the layout.
        find(view, ListViewWidgetView.class).triggerInternalAction("move", (Map<String, Object>) JSON.decode("{\"item\": 1}"));
        waitFor(() -> session("listed") != null);
        // Read as a Number because the decoded 1 need not be an Integer.
        assertEquals(1, ((Number) session("listed")).intValue());
    }
}
