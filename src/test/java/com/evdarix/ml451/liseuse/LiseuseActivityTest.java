/*
 * Drives the PDF reader under Robolectric against a fresh copy of the sample issue. setUp copies
 * the sample into target/liseuse/issue/gen, and open() starts LiseuseActivity on that folder at a
 * given page. The tests then inspect the view tree through find and findAll, and drive it with
 * touch, swipeLeft and pinch. idle and frames advance the main looper so posted work runs. Several
 * tests rewrite the copied material.xml, box plists, PDF or ads file before opening, and one
 * patches DeviceInfo's static device family, so each test relies on setUp's fresh copy.
 */
package com.evdarix.ml451.liseuse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evdarix.ml451.core.activity.ML451Activity;
import com.evdarix.ml451.core.additions.DeviceInfo;
import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.liseuse.gallery.GalleryWithCaption;
import com.evdarix.ml451.liseuse.gallery.TouchImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.simonvt.menudrawer.MenuDrawer;
import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import pdftron.PDF.PDFViewCtrl;

/**
 * The PDF reader on the kiosk server's sample issue, laid out as a download leaves it: two pages;
 * page 1 holds an article box (a1) and a link box to page 2 with an icon, page 2 an article box
 * (a2) and a slideshow box with an icon.
 */
@RunWith(RobolectricTestRunner.class)
public class LiseuseActivityTest {

    // The product folder, with the issue's content in gen/; without the trailing slash the reader
    // adds itself.
    static final File PRODUCT = new File("target/liseuse/issue");
    static final String ISSUE = "file://" + new File(PRODUCT, "gen").getAbsolutePath();

    @Before
    public void setUp() throws Exception {
        // The reader reads its APK files through the current ML451Activity.
        Robolectric.buildActivity(ML451Activity.class).setup();
        // Deleting first removes files an earlier test wrote, such as the third page or ads.xml,
        // before the sample is copied again.
        FileUtils.deleteDirectory(PRODUCT);
        FileUtils.copyDirectory(new File("stubs/kiosk-server/data/content/sample/issue"), new File(PRODUCT, "gen"));
    }

    static LiseuseActivity open() throws Exception {
        return open("1");
    }

    /**
     * position is a page number given as a string; "2" opens on the slideshow page.
     */
    static LiseuseActivity open(String position) throws Exception {
        Intent intent = new Intent().putExtra("urlPDF", ISSUE).putExtra("position", position);
        LiseuseActivity activity = Robolectric.buildActivity(LiseuseActivity.class, intent).setup().get();
        // The 300 ms of idling lets the page and its boxes be laid out before the caller inspects
        // them.
        idle(300);
        return activity;
    }

    /**
     * Runs millis / 50 rounds of 50 ms on the main looper, with a short real sleep each round so
     * background threads can post back; 300 gives six rounds, and anything under 50 gives none.
     */
    static void idle(int millis) throws Exception {
        for (int i = 0; i < millis / 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    /**
     * The first match in depth-first order, the view itself before its children, or null when none
     * matches.
     */
    static <T extends View> T find(View view, Class<T> type) {
        List<T> all = findAll(view, type);
        return all.isEmpty() ? null : all.get(0);
    }

    /**
     * The root is included when it matches, then every child of each ViewGroup is searched
     * recursively.
     */
    static <T extends View> List<T> findAll(View view, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(findAll(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }

    static PageView page(Activity activity) {
        return find(activity.getWindow().getDecorView(), PageView.class);
    }

    /**
     * metaState is 0, and the event is recycled once dispatched.
     */
    static void touch(View view, int action, float x, float y, long downTime, long time) {
        MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Drags at mid height from 80% of the width to 20%: four moves of 15% each at 10 ms intervals,
     * then the up at 50 ms, so 60% of the width is covered in 50 ms.
     */
    static void swipeLeft(View view) {
        long down = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        touch(view, MotionEvent.ACTION_DOWN, view.getWidth() * 0.8f, y, down, down);
        for (int i = 1; i <= 4; i++) {
            touch(view, MotionEvent.ACTION_MOVE, view.getWidth() * (0.8f - 0.15f * i), y, down, down + 10 * i);
        }
        touch(view, MotionEvent.ACTION_UP, view.getWidth() * 0.2f, y, down, down + 50);
    }

    @Test
    public void pagesTheIssueWithItsBoxesAndDrawer() throws Exception {
        LiseuseActivity activity = open();
        // Page 1 has its article box and its link box, and only the link box carries an icon.
        assertEquals(2, findAll(page(activity), BoxView.class).size());
        assertEquals(1, findAll(page(activity), IconView.class).size());

        // The swipe goes to the PDFViewCtrl; page 2 also has two boxes, its article and its
        // slideshow.
        swipeLeft(find(activity.getWindow().getDecorView(), PDFViewCtrl.class));
        idle(300);
        assertEquals(2, findAll(page(activity), BoxView.class).size());

        // The button at the top left opens the drawer of the issue's own thumbnails; its cover goes
        // back to page 1.
        MenuDrawer drawer = find(activity.getWindow().getDecorView(), MenuDrawer.class);
        // The drawer button is taken as the fourth child of LiseuseView, so this depends on the
        // order in which LiseuseView adds its children.
        View button = ((ViewGroup) find(drawer, LiseuseView.class)).getChildAt(3);
        button.performClick();
        idle(400);
        assertEquals(MenuDrawer.STATE_OPEN, drawer.getDrawerState());
        DrawerView thumbnails = (DrawerView) drawer.getMenuView();
        for (ImageView thumbnail : findAll(thumbnails, ImageView.class)) {
            // Every thumbnail image has a drawable once the drawer is open.
            assertNotNull(thumbnail.getDrawable());
        }
        find(thumbnails, CoverWithTextView.class).performClick();
        idle(300);
        assertEquals(2, findAll(page(activity), BoxView.class).size());

        // An odd page count: the cover, the pair of pages 2 and 3, then the last page alone.
        Map<String, Object> material = ReaderMaterialSessionAsset.getMaterial(ISSUE + "/material.xml");
        List<Object> pages = (List<Object>) material.get("pages");
        // Adding page 2 again makes the material's page list odd in length, and a new DrawerView
        // is built from this altered material rather than from the open drawer.
        pages.add(pages.get(1));
        assertEquals(4, findAll(new DrawerView(activity, material, find(drawer, LiseuseView.class)), ImageView.class).size());
    }

    @Test
    public void linkIconGoesToItsPage() throws Exception {
        LiseuseActivity activity = open();
        IconView icon = find(page(activity), IconView.class);
        // Centred on its box: (800 + 120 / 2 - 40 / 2) / 1024 of the page's height.
        assertEquals(0.8203f * page(activity).getHeight(), icon.getTop(), 1);

        // Clicking the link icon turns to page 2, which shows its two boxes and the slideshow's
        // single icon.
        icon.performClick();
        idle(300);
        assertEquals(2, findAll(page(activity), BoxView.class).size());
        assertEquals(1, findAll(page(activity), IconView.class).size());
    }

    @Test
    public void longPressOnArticleBoxOpensItsArticle() throws Exception {
        LiseuseActivity activity = open();
        BoxView article = find(page(activity), BoxView.class);
        int[] at = new int[2];
        article.getLocationInWindow(at);
        long down = SystemClock.uptimeMillis();
        // Only an ACTION_DOWN is sent, at the box's centre in window coordinates, with no up; the
        // 1500 ms idle that follows lets the press count as long.
        touch(activity.getWindow().getDecorView(), MotionEvent.ACTION_DOWN, at[0] + article.getWidth() / 2, at[1] + article.getHeight() / 2, down, down);
        idle(1500);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArticlesActivity.class.getName(), intent.getComponent().getClassName());
        // The started intent carries the pressed box's mid, a1.
        assertEquals("a1", intent.getStringExtra("mid"));

        // The articles list, each article once; a phone opens the tapped one in the pager.
        ArticlesActivity articles = Robolectric.buildActivity(ArticlesActivity.class, intent.putExtra("mid", "a2")).setup().get();
        idle(200);
        ListView list = find(articles.getWindow().getDecorView(), ListView.class);
        assertEquals(2, list.getCount());
        // Passing mid a2 makes position 1, the second article, the current one.
        assertEquals(1, ArticlesManager.defaultContext().getCurrentPosition());
        // Clicking row 1 under the default configuration starts ArticlesPagerActivity rather than
        // showing the article beside the list.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent pager = shadowOf(articles).getNextStartedActivity();
        assertEquals(ArticlesPagerActivity.class.getName(), pager.getComponent().getClassName());

        ArticlesPagerActivity reader = Robolectric.buildActivity(ArticlesPagerActivity.class, pager).setup().get();
        idle(200);
        SpinnerWebView web = (SpinnerWebView) reader.getWindow().getDecorView().findViewById(1);
        // The web view found by id 1 has loaded the a2 article file under the issue folder.
        assertEquals(ISSUE + "/art/a2.html", shadowOf(web.getWebview()).getLastLoadedUrl());
        // The text grows by 1.25 a press, from the page's first size: 16, 20, 24.
        ViewGroup view = (ViewGroup) find(reader.getWindow().getDecorView(), ArticlesPagerView.class);
        // The grow button is taken as the fourth child of ArticlesPagerView, and two presses are
        // sent.
        View grow = view.getChildAt(3);
        grow.performClick();
        grow.performClick();
        assertEquals(24, web.getWebview().getSettings().getDefaultFontSize());

        // Share sends the article's text.
        view.getChildAt(2).performClick();
        // The shared intent is read from the EXTRA_INTENT extra of the started intent, the way a
        // chooser intent wraps it.
        Intent shared = shadowOf(reader).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shared.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("A short second article."));
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp")
    public void tabletArticlesBesideTheirList() throws Exception {
        // -1 clears the cached family so the tablet qualifiers are read afresh; finally sets it
        // back to -1 so later tests detect their own.
        setDeviceFamily(-1);
        try {
            // Thirteen articles: the twelfth's page must not take the pager's id.
            List<String> all = new ArrayList<String>();
            Map<String, Object> byMid = new HashMap<String, Object>();
            // Thirteen mids, m0 to m12, all pointing at the same article file.
            for (int i = 0; i < 13; i++) {
                all.add("m" + i);
                byMid.put("m" + i, Maps.asMap("mid", "m" + i, "title", "Article " + i, "abstract", "", "src", "gen/art/a1.html"));
            }
            ArticlesManager.defaultContext().setArticles(Maps.asMap("all", all, "by_mid", byMid));
            Intent intent = new Intent().putExtra("mid", "m12");
            ArticlesActivity articles = Robolectric.buildActivity(ArticlesActivity.class, intent).setup().get();
            idle(300);
            ViewGroup view = (ViewGroup) find(articles.getWindow().getDecorView(), ArticlesView.class);
            ViewPager pager = find(view, ViewPager.class);
            // The pager opens on the mid passed in, m12 at index 12.
            assertEquals(12, pager.getCurrentItem());
            // The fifth child of ArticlesView grows the text: one press takes 16 to 20.
            view.getChildAt(4).performClick();
            assertEquals(20, ((SpinnerWebView) pager.findViewById(12)).getWebview().getSettings().getDefaultFontSize());
        } finally {
            setDeviceFamily(-1);
        }
    }

    // DeviceInfo keeps the device family of the first activity it saw.
    static void setDeviceFamily(int family) throws Exception {
        // The field is private and static, so it is made accessible and set with a null receiver.
        Field field = DeviceInfo.class.getDeclaredField("sDeviceFamily");
        field.setAccessible(true);
        field.setInt(null, family);
    }

    @Test
    @Config(qualifiers = "land")
    public void spreadInLandscape() throws Exception {
        // A third page, with the boxes of the first
        File gen = new File(PRODUCT, "gen");
        String material = FileUtils.readFileToString(new File(gen, "material.xml"), "UTF-8");
        // Cuts out the first <page ...>...</page> element; the + 7 keeps the seven characters of
        // "</page>".
        String first = material.substring(material.indexOf("<page "), material.indexOf("</page>") + 7);
        // Inserting the copy before </data> adds a third page entry to the material.
        FileUtils.writeStringToFile(new File(gen, "material.xml"), material.replace("</data>", first + "</data>"), "UTF-8");
        // Page 3 takes page 1's box file, so it gets an article box and a link box.
        FileUtils.copyFile(new File(gen, "content/boxes/0001.plist"), new File(gen, "content/boxes/0003.plist"));
        // A new three-page PDF of 768 × 1024 pages replaces BM.pdf, so the PDF has as many pages
        // as the material.
        try (PDDocument pdf = new PDDocument()) {
            for (int i = 0; i < 3; i++) {
                pdf.addPage(new PDPage(new PDRectangle(768, 1024)));
            }
            pdf.save(new File(gen, "content/hd/BM.pdf"));
        }
        LiseuseActivity activity = open();
        PageGroupView spread = find(activity.getWindow().getDecorView(), PageGroupView.class);
        // In landscape, pages 1 and 2 show as a spread, each with its two boxes.
        assertEquals(2, findAll(spread.getPageLeft(), BoxView.class).size());
        assertEquals(2, findAll(spread.getPageRight(), BoxView.class).size());
        // The two pages are narrower than the view: the boxes are inset from its sides.
        assertTrue(spread.getLeft() > 0);

        // The last page of the odd count shows alone.
        swipeLeft(find(activity.getWindow().getDecorView(), PDFViewCtrl.class));
        idle(300);
        // After one swipe, page 3 sits alone on the left with page 1's two boxes, and the right
        // side has none.
        assertEquals(2, findAll(spread.getPageLeft(), BoxView.class).size());
        assertEquals(0, findAll(spread.getPageRight(), BoxView.class).size());
    }

    @Test
    public void singleInterstitialOnItsPage() throws Exception {
        // The ads file lists a single ad with pageInterval 2; after one swipe the ad must show in
        // a visible SpinnerWebView loaded from the interstitials folder.
        FileUtils.writeStringToFile(new File(PRODUCT, "gen/content/interstitials/ads.xml"), "<ads><interstitialAds pageInterval=\"2\"><ad>ad1.html</ad></interstitialAds></ads>", "UTF-8");
        LiseuseActivity activity = open();
        swipeLeft(find(activity.getWindow().getDecorView(), PDFViewCtrl.class));
        idle(300);
        SpinnerWebView ad = find(find(activity.getWindow().getDecorView(), LiseuseView.class), SpinnerWebView.class);
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertEquals(ISSUE + "/content/interstitials/ad1.html", shadowOf(ad.getWebview()).getLastLoadedUrl());
    }

    @Test
    public void slideshowIconOpensItsGallery() throws Exception {
        // Opening on page 2, where the only icon is the slideshow's.
        LiseuseActivity activity = open("2");
        LiseuseView view = find(activity.getWindow().getDecorView(), LiseuseView.class);
        find(page(activity), IconView.class).performClick();
        idle(500);
        GalleryWithCaption gallery = find(view, GalleryWithCaption.class);
        TextView caption = find(gallery, TextView.class);
        // The caption shown first is the first picture's.
        assertEquals("Red", caption.getText().toString());

        // A pinch zooms the picture in.
        TouchImageView image = find(gallery, TouchImageView.class);
        pinch(gallery);
        // After the pinch the scale is above 1, and neither isLeft nor isRight is set.
        assertTrue(image.saveScale > 1);
        assertFalse(image.isLeft || image.isRight);

        // A swipe at scale 1 turns to the next picture.
        image.forceScale(0);
        swipeLeft(gallery);
        // 1000 ms of frames is 100 steps of 10 ms, so the self-posting scroll can reach the next
        // picture.
        frames(1000);
        assertEquals("Blue", caption.getText().toString());
    }

    @Test
    public void slideshowOneFolderUp() throws Exception {
        // "../" names the issue's folder, as "../.." does.
        File boxes = new File(PRODUCT, "gen/content/boxes/0002.plist");
        // Page 2's box file now points one folder up instead of two; the slideshow must still load
        // with the same first caption.
        FileUtils.writeStringToFile(boxes, FileUtils.readFileToString(boxes, "UTF-8").replace("../../slideshows/", "../slideshows/"), "UTF-8");
        LiseuseActivity activity = open("2");
        find(page(activity), IconView.class).performClick();
        idle(500);
        GalleryWithCaption gallery = find(activity.getWindow().getDecorView(), GalleryWithCaption.class);
        assertEquals("Red", find(gallery, TextView.class).getText().toString());
    }

    // Runs the main looper frame by frame: the gallery moves by posting itself with no delay.
    static void frames(int millis) {
        // Each step moves the clock 10 ms and runs one task, so a runnable that posts itself with
        // no delay sees time pass; the final idle runs whatever is left.
        for (int i = 0; i < millis / 10; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Two pointers start 200 px apart on the view's horizontal centre line and spread by 10 px on
     * each side per move; after five moves they are 300 px apart, then the second pointer lifts,
     * then the first.
     */
    static void pinch(View view) {
        long down = SystemClock.uptimeMillis();
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].y = cy;
        }
        coords[0].x = cx - 100;
        coords[1].x = cx + 100;
        // The down event declares one pointer, so only the first entries of the two arrays are
        // used.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // The pointer index 1, shifted into the action, makes this down add the second pointer.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        for (int step = 1; step <= 5; step++) {
            coords[0].x = cx - 100 - 10 * step;
            coords[1].x = cx + 100 + 10 * step;
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 + 20 * step, MotionEvent.ACTION_MOVE, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 130, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 140, MotionEvent.ACTION_UP, 1, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }
}
