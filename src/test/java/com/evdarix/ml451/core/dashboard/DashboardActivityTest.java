/*
 * Drives the whole app under Robolectric against a local kiosk server. setUp cuts off the session
 * bridges and static state that earlier tests in the same JVM left behind. It then builds
 * AppActivity, points the core context at this JVM's server, asks the catalog and consumables to
 * refresh and waits until issue No. 3's cell shows. Each test clicks label widgets found by their
 * text, answers prompts and polls the "widgets" session through waitFor, which keeps the main
 * looper running while replies arrive on other threads. tearDown releases the root's widgets and
 * detaches the window.
 */
package com.evdarix.ml451.core.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdarix.kioskcore.library.Library;
import com.evdarix.kioskcore.library.LibraryIssue;
import com.evdarix.kioskcore.operation.KioskCoreContext;
import com.evdarix.kioskcore.operation.inapppurchase.ProductPrice;
import com.evdarix.kioskcore.utils.Lists;
import com.evdarix.ml451.app.AppActivity;
import com.evdarix.ml451.core.dashboard.session.actions.RequestIssueSessionAction;
import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.additions.NotificationCenter;
import com.evdarix.ml451.core.session.Session;
import com.evdarix.ml451.core.session.SessionAsset;
import com.evdarix.ml451.core.session.SessionBridge;
import com.evdarix.ml451.core.widget.base.WidgetView;
import com.evdarix.ml451.core.widget.components.tiledlayer.PDFTiledView;
import com.evdarix.ml451.core.widget.components.tiledlayer.TileImageView;
import com.evdarix.ml451.core.widget.widgets.components.label.LabelWidgetView;
import com.evdarix.ml451.core.widget.widgets.layouts.ascii.AsciiLayoutWidgetView;
import com.evdarix.ml451.core.widget.widgets.layouts.scroller.ScrollerLayoutWidgetView;
import com.evdarix.ml451.liseuse.LiseuseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import kioskserver.KioskServer;

/**
 * The app as it starts (AppActivity, its root layout and the kiosk server stand-in) and each job
 * of its dashboard, driven through the layout's widgets.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

    /**
     * The activity of the current test; it is never destroyed.
     */
    private AppActivity mActivity;

    @Before
    public void setUp() throws Exception {
        String server = KioskServer.ensureStarted();
        // Runs before the new activity is built, so that only the new activity's bridge answers
        // the session channels.
        releaseEarlierBridges();
        // So do the library and the issue requests' locks (whose 2 s release the end of a test drops).
        for (LibraryIssue issue : new ArrayList<>(Library.getInstance().getIssues())) {
            Library.getInstance().removeIssue(issue);
        }
        // A private static set read by reflection; clearing it unlocks any mid an earlier test
        // left locked.
        Field lockedMids = RequestIssueSessionAction.class.getDeclaredField("sLockedMids");
        lockedMids.setAccessible(true);
        ((Set<?>) lockedMids.get(null)).clear();
        // The session outlives each test's activity (the issues' states are written again).
        for (String key : new String[] {"navigation", "application", "credentials", "account", "catalog", "library", "focus", "coupon", "terms", "activity", "feed", "internal", "reader", "wid"}) {
            // Removes each top-level key the dashboard writes, so state from an earlier test is
            // not read as this test's result.
            Session.byName("widgets").remove(key);
        }
        mActivity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // The config names port 8451; when another process holds it, this JVM's server is elsewhere.
        KioskCoreContext.defaultContext().setPlatformBaseURL(server + "4.0/");
        KioskCoreContext.defaultContext().setPlatformDownloadURLs(Lists.asList(server + "access/"));
        // Makes the catalog and consumable assets ask again, now against the URLs set just above.
        NotificationCenter.defaultCenter().post("RefreshCatalogAsset");
        NotificationCenter.defaultCenter().post("RefreshConsumableAsset");
        // Catalog loaded, i-101 known as downloadable and No. 3's cell on screen: each test starts
        // from the catalog shown.
        waitFor(() -> session("catalog.all") != null && "downloadable".equals(session("issues.i-101.status")) && cell("No. 3") != null);
    }

    @After
    public void tearDown() {
        // The activity is not destroyed (that ends the process): its widgets let go of the session.
        ViewGroup root = (ViewGroup) mActivity.getRootView();
        // Only direct children of the root that are WidgetViews are released.
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof WidgetView) {
                ((WidgetView) root.getChildAt(i)).release();
            }
        }
        // Nor does its window ask for frames, which posts of this test's threads would otherwise
        // start in the next test's set-up.
        mActivity.getWindowManager().removeViewImmediate(mActivity.getWindow().getDecorView());
    }

    /**
     * The session bridges of the activities earlier tests of this JVM made (none is destroyed)
     * stop answering the session channels, with their assets.
     */
    @SuppressWarnings("unchecked")
    private static void releaseEarlierBridges() throws Exception {
        // Private fields read by reflection: the center's map from key to observer lists, and each
        // observer's weakly held owner.
        Field byName = NotificationCenter.class.getDeclaredField("mObserversByKey");
        Field owner = NotificationCenter.NotificationObserver.class.getDeclaredField("owner");
        byName.setAccessible(true);
        owner.setAccessible(true);
        for (List<Object> observers : ((Map<String, List<Object>>) byName.get(NotificationCenter.defaultCenter())).values()) {
            // Walks a copy of each list, since releasing a bridge may remove observers from it.
            for (Object observer : observers.toArray()) {
                // A null entry or an owner already collected gives null and is skipped.
                Object bridge = observer != null ? ((WeakReference<?>) owner.get(observer)).get() : null;
                if (bridge instanceof SessionBridge) {
                    // The bridge's assets are cleared before the bridge itself is released.
                    for (SessionAsset asset : ((SessionBridge) bridge).getAssets().values()) {
                        asset.clear();
                    }
                    ((SessionBridge) bridge).release();
                }
            }
        }
    }

    @Test
    public void startShowsTheCatalogOfTheKioskServer() throws Exception {
        assertTrue(label("The Sample Weekly No. 1") != null && label("The Sample Weekly No. 2") != null);
        // The status labels are looked up inside each issue's cell, found by its title.
        assertTrue(label(cell("No. 1"), "downloadable") != null);
        assertTrue(label(cell("No. 3"), "none") != null);
        // Prices, asked for the catalog's products: the billing stand-in knows none.
        waitFor(() -> KioskCoreContext.defaultContext().getNormalizedPriceForProductIdentifier("com.example.kiosk.issue103") != null && session("issues.i-103.inapp") != null);
        assertEquals("invalid", ProductPrice.getInstance().getProductForProductIdentifier("com.example.kiosk.issue103").get("status"));
        assertEquals("invalid", session("issues.i-103.inapp.status"));
    }

    @Test
    public void focusShowsTheSummaryAndBackReturnsToTheCatalog() throws Exception {
        // Clicking the cell focuses the issue and shows its summary and its Download and Remove
        // buttons.
        cell("No. 1").performClick();
        waitFor(() -> label("Welcome to the sample issue\nThe second page") != null);
        assertEquals("focus", session("navigation.location"));
        assertTrue(label("Download") != null && label("Remove") != null);

        mActivity.onBackPressed();
        // Back is done once the catalog is shown and activity.count is 0 again.
        waitFor(() -> cell("No. 3") != null && Integer.valueOf(0).equals(session("activity.count")));
        assertEquals("catalog", session("navigation.location"));
        assertNull(session("application.focus.navigation"));
        // The summary asked again without an issue leaves no activity running.
        assertEquals(0, session("activity.count"));
    }

    @Test
    public void downloadToTheLibraryAndRemove() throws Exception {
        cell("No. 1").performClick();
        waitFor(() -> label("Download") != null);
        label("Download").performClick();
        // Up to 60 s, since the issue has to be downloaded and unpacked before its status is
        // "available".
        waitFor(() -> "available".equals(session("issues.i-101.status")), 60);
        assertEquals("available", session("issues.i-101.status"));
        // The issue is unpacked under downloadedIssues/issue<mid>/issue in the app's external
        // files directory.
        assertTrue(new File(mActivity.getExternalFilesDir(null), "downloadedIssues/issuei-101/issue/material.xml").isFile());
        waitFor(() -> label("Read") != null);

        // Read (once a request for the issue may be made again, after 2 s): the reader bundle shows
        // the issue's pages, the boxes of the page shown and the summary.
        waitFor(() -> false, 3);
        label("Read").performClick();
        waitFor(() -> firstPageDrawn() && label("Page 2") != null && label("The second page") != null, 30);
        assertTrue(firstPageDrawn());
        File product = new File(mActivity.getExternalFilesDir(null), "downloadedIssues/issuei-101/issue");
        assertEquals("file://" + product.getPath() + "/root", session("application.reader.url"));
        assertEquals(0, session("wid.reader.page"));
        assertTrue(label("article a1") != null);
        // The link's icon, 40 high, is centred on its box: (800 + 120 / 2 - 40 / 2) / 1024 of the page
        assertEquals("82.03%", session("reader.boxes.by_page.0.1.icon_top"));
        // The icon height is 40 of the page's 1024.
        assertEquals("3.90%", session("reader.boxes.by_page.0.1.icon_height"));

        // Page to the next
        View pages = views(mActivity.getRootView(), ScrollerLayoutWidgetView.CustomViewPager.class).get(0);
        long down = SystemClock.uptimeMillis();
        // Six events 20 ms apart: a down at 90% of the width, four moves and an up at 10%, a
        // leftward swipe over 80% of the width that turns to the next page.
        for (int i = 0; i <= 5; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            pages.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, action, pages.getWidth() * (0.9f - 0.16f * i), pages.getHeight() / 2f, 0));
        }
        waitFor(() -> Integer.valueOf(1).equals(session("wid.reader.page")) && label("article a2") != null);
        assertTrue(label("article a2") != null);

        // The PDF reader on the page shown
        label("PDF reader").performClick();
        // Robolectric records the started intent instead of launching LiseuseActivity.
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(LiseuseActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("file://" + product.getPath() + "/gen", intent.getStringExtra("urlPDF"));
        // The position extra is the string "2" while the session's page index is 1.
        assertEquals("2", intent.getStringExtra("position"));

        // Closed, the issue opens again, at its first page.
        label("Close").performClick();
        waitFor(() -> label("Read") != null);
        // Another 3 s so the 2 s lock on requesting the issue is over before Read is pressed
        // again.
        waitFor(() -> false, 3);
        label("Read").performClick();
        waitFor(() -> label("PDF reader") != null && label("article a1") != null);
        assertEquals(0, session("wid.reader.page"));
        // Opening ends the issues' assets 1 s later; the dashboard makes them again when shown.
        waitFor(() -> false, 2);
        mActivity.onBackPressed();
        waitFor(() -> label("Library") != null);
        // Back from the reader drops the reader's state from the session.
        assertNull(session("application.reader"));

        label("Library").performClick();
        waitFor(() -> cell("No. 1") != null);
        // The downloaded issue is the library's only one.
        assertEquals(1, ((List<?>) session("library.all")).size());
        cell("No. 1").performClick();
        waitFor(() -> label("Remove") != null);
        label("Remove").performClick();
        waitFor(() -> "downloadable".equals(session("issues.i-101.status")) && ((List<?>) session("library.all")).isEmpty());
        assertEquals("downloadable", session("issues.i-101.status"));
        assertTrue(((List<?>) session("library.all")).isEmpty());
        // Removing deletes the issue's whole download directory.
        assertTrue(!new File(mActivity.getExternalFilesDir(null), "downloadedIssues/issuei-101").exists());
    }

    /** Whether every tile of the first PDF page shows its part of the page. */
    private boolean firstPageDrawn() {
        // False while there is no PDF view or it has no tiles yet.
        List<View> pages = views(mActivity.getRootView(), PDFTiledView.class);
        if (pages.isEmpty() || ((ViewGroup) pages.get(0)).getChildCount() == 0) {
            return false;
        }
        for (View tile : views(pages.get(0), TileImageView.class)) {
            // A tile that is hidden or has no drawable yet means the page is not fully drawn.
            if (!tile.isShown() || ((ImageView) tile).getDrawable() == null) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void buyingEndsUnpaid() throws Exception {
        cell("No. 3").performClick();
        waitFor(() -> label("Buy") != null);
        // The status as the purchase starts: this observer, added after the issue's assets', reads
        // it once they have written it (the request posts on the assets' queue, which no sync of
        // theirs can enter meanwhile).
        Set<Object> statuses = new HashSet<>();
        // The key is the notification name followed by the issue mid. Collecting into a set folds
        // repeated notifications with the same status into one entry.
        NotificationCenter.NotificationObserver buying = NotificationCenter.defaultCenter().addObserver("IssueContentBuyProgressi-103", new NotificationCenter.NotificationObserver(this) {
            @Override
            public void run(Object notification) {
                statuses.add(session("issues.i-103.status"));
            }
        });
        label("Buy").performClick();
        waitFor(() -> session("application.message") != null && "none".equals(session("issues.i-103.status")));
        // Removed here, so the observer does not outlive the test.
        NotificationCenter.defaultCenter().removeObserver(buying);
        // Every buy notification saw "purchasing", and no other status.
        assertEquals(Set.of("purchasing"), statuses);
        assertEquals("none", session("issues.i-103.status"));
        assertEquals("User canceled.", session("application.message"));
    }

    @Test
    public void logInAndOut() throws Exception {
        logIn("bob", "bob-pw");
        // bob's rights make i-103 downloadable, where it shows as "none" for no member.
        waitFor(() -> "downloadable".equals(session("issues.i-103.status")));
        assertEquals("downloadable", session("issues.i-103.status"));
        assertTrue(label("Log out bob") != null);

        label("Log out bob").performClick();
        waitFor(() -> "none".equals(session("issues.i-103.status")) && label("Log in") != null);
        // authenticated is read as a Number and is 0 after logging out.
        assertEquals(0, ((Number) session("account.main.authenticated")).intValue());
        assertEquals("none", session("issues.i-103.status"));
    }

    @Test
    public void aFailedLogInDropsTheRightsOfTheMemberBefore() throws Exception {
        logIn("bob", "bob-pw");
        waitFor(() -> "downloadable".equals(session("issues.i-103.status")));
        // Writes credentials with a wrong password straight into the session, without the prompt;
        // the log in that follows fails.
        Session.byName("widgets").put("credentials", Maps.asMap("main", Maps.asMap("login", "bob", "password", "wrong", "database", "")));
        waitFor(() -> "none".equals(session("issues.i-103.status")));
        assertEquals("none", session("issues.i-103.status"));
        assertEquals("Log in failed.", session("application.message"));
        assertTrue(label("Log in") != null);
        // A good log in then clears the message.
        logIn("bob", "bob-pw");
        waitFor(() -> session("application.message") == null);
        assertNull(session("application.message"));
    }

    @Test
    public void couponValidOrUnknown() throws Exception {
        // SPRING grants issue i-102, which becomes downloadable.
        useCoupon("SPRING");
        waitFor(() -> "downloadable".equals(session("issues.i-102.status")));
        assertEquals("downloadable", session("issues.i-102.status"));
        assertEquals("Coupon accepted.", session("application.message"));
        assertEquals(1, ((Number) session("coupon.accepted")).intValue());

        Session.byName("widgets").remove("application.message");
        useCoupon("UNKNOWN");
        // 2 s with no message: an unknown coupon sets none.
        waitFor(() -> false, 2);
        assertNull(session("application.message"));
        // Each use calls back once: the first use's callback is gone.
        useCoupon("SPRING");
        waitFor(() -> session("application.message") != null);
        waitFor(() -> false, 2);
        // Two accepted uses in all, so the count went to 2 and no earlier callback added one more.
        assertEquals(2, ((Number) session("coupon.accepted")).intValue());
    }

    @Test
    public void subscribingEndsUnpaid() throws Exception {
        label("Subscribe").performClick();
        waitFor(() -> label("One month") != null && label("One year") != null);
        label("One month").performClick();
        waitFor(() -> session("application.message") != null);
        assertEquals("User canceled.", session("application.message"));
    }

    @Test
    public void restoreEndsInItsError() throws Exception {
        label("Restore").performClick();
        waitFor(() -> session("application.message") != null);
        assertEquals("Unable to restore transactions.", session("application.message"));
    }

    @Test
    public void jsonAndXmlFeeds() throws Exception {
        // Asks the json asset to load the layout's own config.json into feed.json.
        NotificationCenter.defaultCenter().post("SessionAsset_json", Maps.asMap("params", Maps.asMap("target", "feed.json", "url", DashboardActivity.LAYOUT_DIRECTORY + "/config.json")));
        // The xml asset reads the server's sample manifest straight from disk through a file URI.
        NotificationCenter.defaultCenter().post("SessionAsset_xml", Maps.asMap("params", Maps.asMap("target", "feed.xml", "url", new File("stubs/kiosk-server/data/content/sample/manifest.xml").toURI().toString())));
        waitFor(() -> session("feed.json") != null && session("feed.xml") != null);
        // A dotted key reaches into the parsed JSON stored under feed.json.
        assertEquals("sample-press", session("feed.json.kiosk.business"));
        assertTrue(String.valueOf(session("feed.xml")).contains("The Sample Weekly"));
    }

    private void logIn(String login, String password) throws Exception {
        // Waiting for the log-out label that names the member confirms the log in went through.
        label("Log in").performClick();
        answer(login, password);
        waitFor(() -> label("Log out " + login) != null);
    }

    private void useCoupon(String name) throws Exception {
        label("Coupon").performClick();
        answer(name);
    }

    /** Fills the prompt's fields and presses its first button. */
    private void answer(String... texts) throws Exception {
        // Waits for a prompt to be showing, since the click may open it only after the looper
        // runs.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The prompt's fields in tree order; texts[i] goes to the i-th field, so more texts than
        // fields would throw.
        List<View> fields = views(dialog.getWindow().getDecorView(), EditText.class);
        for (int i = 0; i < texts.length; i++) {
            ((EditText) fields.get(i)).setText(texts[i]);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Reset, so the next answer does not find this dialog as the latest.
        ShadowAlertDialog.reset();
    }

    private static Object session(String key) {
        // Keys are dotted, as in "issues.i-101.status".
        return Session.byName("widgets").get(key);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // 20 s unless a test gives more.
        waitFor(condition, 20);
    }

    /**
     * Runs the main looper until the condition holds (replies and downloads arrive on other
     * threads). The condition is checked last, so the views it found are still there.
     */
    private static void waitFor(Callable<Boolean> condition, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        // Runs what is already queued before the first check.
        shadowOf(Looper.getMainLooper()).idle();
        // Ends when the condition holds or time runs out; it never fails by itself, so the
        // assertions that follow report a timeout.
        while (!condition.call() && System.currentTimeMillis() < end) {
            // Moves the looper's clock 50 ms, running the posts due by then; the sleep gives other
            // threads time to reply.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    private LabelWidgetView label(String text) {
        return label(mActivity.getRootView(), text);
    }

    private static LabelWidgetView label(Object within, String text) {
        // Returns the first shown LabelWidgetView whose first TextView has exactly this text, in
        // depth-first order, or null.
        for (View view : views(within, LabelWidgetView.class)) {
            if (view.isShown() && text.equals(((TextView) views(view, TextView.class).get(0)).getText().toString())) {
                return (LabelWidgetView) view;
            }
        }
        return null;
    }

    /** The catalog or library cell of the issue: the layout around its title. */
    private AsciiLayoutWidgetView cell(String issueName) {
        // Climbs from the title's label to the nearest AsciiLayoutWidgetView; null if the label or
        // such an ancestor is missing.
        View view = label("The Sample Weekly " + issueName);
        while (view != null && !(view instanceof AsciiLayoutWidgetView)) {
            view = (View) view.getParent();
        }
        return (AsciiLayoutWidgetView) view;
    }

    /**
     * Depth-first, with the starting view itself first. A null or non-View argument gives an empty
     * list.
     */
    private static List<View> views(Object view, Class<?> type) {
        List<View> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add((View) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }
}
