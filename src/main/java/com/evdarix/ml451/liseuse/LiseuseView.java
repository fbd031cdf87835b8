package com.evdarix.ml451.liseuse;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evdarix.ml451.core.additions.Bitmaps;
import com.evdarix.ml451.core.additions.Files;
import com.evdarix.ml451.core.additions.Strings;
import com.evdarix.ml451.core.additions.XML2Map;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.evdarix.ml451.liseuse.gallery.GalleryPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.simonvt.menudrawer.MenuDrawer;

import pdftron.PDF.PDFDoc;
import pdftron.PDF.PDFNet;
import pdftron.PDF.PDFViewCtrl;

/**
 * Reader view that stacks, bottom to top, the PDF view, the interstitial web view, the dimmed
 * popup layer and the drawer button. It keeps the box overlay in step with the current page:
 * single page in portrait, a two-page spread in landscape.
 */
public class LiseuseView extends FrameLayout implements PDFViewCtrl.RenderingListener, PDFViewCtrl.PageChangeListener {

    private PDFViewCtrl mPDFView;

    private Map<String, Object> mMaterial;
    private Map<String, Object> mBoxes;
    private Map<String, Object> mArticles;
    private Map<String, Object> mIntersticial;
    private List<String> mIntersticialPages;
    private List<String> mIntersticialContents;

    private PageGroupView mDoublePageEnrichment;
    private PageView mSinglePageEnrichment;

    private int mPosition = 1;

    private String mLocal;

    // The folder that holds the opened gen/, as a file URL: the media paths start from it.
    // The image loader reads it with assets:// for the APK's.
    String mRoot;
    String mImageRoot;

    public Boolean mLongClick = false;

    private Context mContext;
    private MenuDrawer mDrawer;

    private PopupView mPopup;
    private FrameLayout mContent;

    private GalleryPlugin mGallery;

    private SpinnerWebView mInterticialView;

    private Handler mHander;

    private ImageView mBtDrawer;
    private ImageView mLd;

    private Boolean isDrawerOpen = false;

    private int parentHeight;
    private int parentWidth;

    private Boolean ignorePub = false;

    public LiseuseView(Context context) {
        super(context);
    }

    public LiseuseView(Context context, String local, boolean isEncrypted, final int position, final MenuDrawer drawer) {
        super(context);

        mHander = new Handler();

        // local is used as a directory prefix for every path below, so it must end with a slash.
        if (local.startsWith("ml451")) local = "file:///android_asset/" + local;

        if (!local.endsWith("/")) local = local.concat("/");

        mLocal = local;
        mRoot = local.substring(0, local.lastIndexOf('/', local.length() - 2) + 1);
        mImageRoot = mRoot.replace("file:///android_asset/", "assets://");
        mContext = context;

        // A failure anywhere here is only logged, and every field assigned after the failing step
        // stays null.
        try {

            mMaterial = ReaderMaterialSessionAsset.getMaterial(local + "material.xml");

            Map<String, Object> mParams = new HashMap<String, Object>();
            mParams.put("material", mMaterial);
            mParams.put("url", local + "content/boxes");

            mBoxes = ReaderBoxesSessionAsset.getBoxes(mParams);

            Map<String, Object> mParamsArticles = new HashMap<String, Object>();
            mParamsArticles.put("url", local + "summary/summary.plist");
            int nbpages = ((List) mMaterial.get("pages")).size();
            mArticles = ReaderArticlesSessionAsset.getArticles(mParamsArticles, nbpages);

            mArticles.put("root", mRoot);
            ArticlesManager.defaultContext().setContext(mContext);
            ArticlesManager.defaultContext().setArticles(mArticles);

            mIntersticial = XML2Map.getDictionaryForXMLString(Strings.getStringFromURL(local + "content/interstitials/ads.xml"));
            Log.d("451", "mIntersticial =" + mIntersticial);
            // Page numbers are kept as strings, as they are in the XML.
            mIntersticialPages = Arrays.asList(((String) ((Map) ((Map) mIntersticial.get("ads")).get("interstitialAds")).get("pageInterval")).trim().split("\\s*,\\s*"));
            Log.d("451", "mIntersticialPages =" + mIntersticialPages);

            Object ads = ((Map) ((Map) mIntersticial.get("ads")).get("interstitialAds")).get("ad");
            // A single <ad> is read as a map: a list of one.
            List<Map<String, Object>> tempmIntersticialPages = ads instanceof List ? (List) ads : Arrays.asList((Map<String, Object>) ads);
            Log.d("451", "mIntersticialContents =" + tempmIntersticialPages);

            mIntersticialContents = new ArrayList<String>();
            // Each ad's text is a file name under content/interstitials/.
            for (Map<String, Object> inter : tempmIntersticialPages) {
                mIntersticialContents.add((String) inter.get("text"));
            }

            Log.d("451", "mIntersticialContents =" + mIntersticialContents);


        } catch (Exception e) {
            Log.d("451", "error =" + e.getLocalizedMessage());
        }

        DrawerView dd = new DrawerView(mContext, mMaterial, this);
        dd.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 300));
        drawer.setMenuView(dd);

        mDrawer = drawer;

        // If PDFNet cannot start, construction stops here: mPDFView stays null and no child views
        // are added.
        try {
            PDFNet.initialize(mContext, "YOUR_PDFNET_LICENSE_KEY");
        } catch (Exception e) {
            return;
        }

        this.setBackgroundColor(Color.BLACK);

        mPDFView = new PDFViewCtrl(mContext, null) {

            @Override
            protected void onLongPress(MotionEvent e) {
                mLongClick = true;
                super.onLongPress(e);
            }

            @Override
            protected boolean onDoubleTap(MotionEvent e) {
                refreshEnrichment();
                return super.onDoubleTap(e);
            }

            @Override
            protected boolean onScale(ScaleGestureDetector detector) {
                // Deferred so the layout reads the zoom after super.onScale has applied it.
                mHander.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshPageLayout();
                    }
                }, 5);
                return super.onScale(detector);
            }
        };


        mPDFView.setClientBackgroundColor(0, 0, 0, false);

        // With isEncrypted, no document is attached in this constructor.
        if (!isEncrypted) {
            try {
                PDFDoc doc = new PDFDoc(Files.getStreamFromURL(local + "content/hd/BM.pdf"));
                mPDFView.setDoc(doc);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        mPDFView.setPageViewMode(0);
        mPDFView.setCaching(true);
        mPDFView.setPageChangeListener(this);
        mPDFView.setRenderingListener(this);


        // Half the heap limit in MiB goes to the rendered-content cache. Example: a 256 MiB limit
        // gives 128.
        long allowed_max = Runtime.getRuntime().maxMemory() / 1048576;
        mPDFView.setRenderedContentCacheSize((long) (allowed_max * 0.5));

        mPDFView.setZoomLimits(2, 1D, 4D);

        this.addView(mPDFView);

        mPDFView.setCurrentPage(position);
        this.refreshEnrichment();

        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mPDFView.setPagePresentationMode(3);
            addDoublePage();
        } else {
            mPDFView.setPagePresentationMode(1);
            addSinglePage();
        }

        mInterticialView = new SpinnerWebView(mContext);
        mInterticialView.setVisibility(View.GONE);
        mInterticialView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        mInterticialView.getWebview().getSettings().setUseWideViewPort(true);
        mInterticialView.getWebview().getSettings().setSupportZoom(false);

        mInterticialView.getWebview().getSettings().setBuiltInZoomControls(false);
        mInterticialView.getWebview().getSettings().setLoadWithOverviewMode(false);

        mInterticialView.getWebview().getSettings().setDisplayZoomControls(false);

        mInterticialView.getWebview().setHorizontalScrollBarEnabled(false);
        mInterticialView.getWebview().setVerticalScrollBarEnabled(false);
        this.addView(mInterticialView);

        // The same detector serves the container and its web view, so a fling over either one
        // dismisses the ad.
        final GestureDetector gestureDetector = new GestureDetector(new SwipeGestureDetector());

        mInterticialView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View arg0, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }

        });

        mInterticialView.getWebview().setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View arg0, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }

        });

        mContent = new FrameLayout(mContext);
        mContent.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        mContent.setVisibility(View.INVISIBLE);
        // Black at alpha 0xCC dims the page behind the popup.
        mContent.setBackgroundColor(0xCC000000);
        mPopup = new PopupView(mContext, this);
        mContent.addView(mPopup);
        this.addView(mContent);


        // The popup's params are margin params only because mContent is a FrameLayout that has
        // already added it.
        MarginLayoutParams params = (MarginLayoutParams) mPopup.getLayoutParams();
        params.setMargins(50, 50, 50, 50);
        mPopup.setLayoutParams(params);

        mGallery = new GalleryPlugin(this.getContext());

        // Tapping the dimmed backdrop dismisses the popup.
        mContent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                hidePopup();
            }
        });

        mBtDrawer = new ImageView(mContext);
        this.addView(mBtDrawer);
        mBtDrawer.setPadding(50, 70, 0, 0);

        mBtDrawer.setLayoutParams(new FrameLayout.LayoutParams(100, 120));

        mBtDrawer.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {

                int drawerState = drawer.getDrawerState();
                // Closes only when both the local flag and the drawer agree it is open. If the
                // drawer was closed some other way, the next tap opens it again.
                if (isDrawerOpen && drawerState != MenuDrawer.STATE_CLOSED) {
                    drawer.closeMenu();
                    isDrawerOpen = false;
                } else {
                    drawer.openMenu();
                    isDrawerOpen = true;
                }
            }
        });

        String srcDrawer = "assets://ml451/bin/res/img/button-arrowdown-44@2x.png";
        // If ImageLoader throws, the same asset is read directly through the android_asset URL.
        try {
            ImageLoader.getInstance().displayImage(srcDrawer, mBtDrawer);
        } catch (Exception e) {
            srcDrawer = srcDrawer.replace("assets://", "file:///android_asset/");
            Bitmap bmp = Bitmaps.fromURL(srcDrawer);
            mBtDrawer.setImageBitmap(bmp);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        parentHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Redraws the drawer each time this view is measured.
        if (mDrawer != null) mDrawer.invalidate();

    }

    public void addSinglePage() {

        // Only one overlay is attached at a time. The PDF view's children are cleared before the
        // new overlay is added.
        if (mDoublePageEnrichment != null) {
            mDoublePageEnrichment.removeAllViews();
            mDoublePageEnrichment = null;
        }

        mPDFView.removeAllViews();
        createSinglePage();

        mPDFView.addView(mSinglePageEnrichment);

    }

    public void addDoublePage() {
        if (mSinglePageEnrichment != null) {

            mSinglePageEnrichment.removeAllViews();
            mSinglePageEnrichment = null;
        }

        mPDFView.removeAllViews();
        createDoublePage();

        mPDFView.addView(mDoublePageEnrichment);
    }

    public void createSinglePage() {

        if (mSinglePageEnrichment == null) mSinglePageEnrichment = new PageView(mContext, this);

        // by_page is 0-based and mPosition 1-based. This must not run between goToPage and the
        // next onPageChange, while mPosition is -1.
        List<Map<String, Object>> boxesLeft = (List<Map<String, Object>>) ((List) mBoxes.get("by_page")).get(mPosition - 1);
        mSinglePageEnrichment.setBoxes(boxesLeft);

    }

    public void createDoublePage() {

        if (mDoublePageEnrichment == null) mDoublePageEnrichment = new PageGroupView(mContext, this);

        List<Map<String, Object>> boxesLeft = (List<Map<String, Object>>) ((List) mBoxes.get("by_page")).get(mPosition - 1);
        // Needs an entry after mPosition, so the right-hand page must exist in by_page.
        List<Map<String, Object>> boxesRight = (List<Map<String, Object>>) ((List) mBoxes.get("by_page")).get(mPosition);

        mDoublePageEnrichment.getPageLeft().setBoxes(boxesLeft);
        mDoublePageEnrichment.getPageRight().setBoxes(boxesRight);

    }

    public void goToPage(int page) {
        // -1 never equals a real page, so onPageChange always refreshes the boxes after a jump.
        mPosition = -1;
        ignorePub = true;
        mPDFView.setCurrentPage(page);
    }

    public void showGalleryWithParams(ArrayList<Map<String, Object>> images) {
        mGallery.showGallery(this, images, 200);
    }

    public void showPopupWithContent(View view, int color) {

        mPopup.getContentView().addView(view);
        mPopup.setColor(color);

        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setInterpolator(new AccelerateDecelerateInterpolator());
        fadeIn.setDuration(200);
        fadeIn.setFillAfter(true);
        mContent.setVisibility(View.VISIBLE);
        mContent.setAnimation(fadeIn);
    }

    public void hidePopup() {
        AlphaAnimation fadeOut = new AlphaAnimation(1.0F, 0.0F);
        fadeOut.setDuration(300);
        // Without fill-after the layer would snap back to full opacity, so it is hidden once the
        // fade ends.
        fadeOut.setFillAfter(false);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                mContent.setVisibility(View.INVISIBLE);
            }

            public void onAnimationRepeat(Animation arg0) {
            }

            public void onAnimationStart(Animation arg0) {
            }

        });
        mContent.setAnimation(fadeOut);
    }

    public PDFViewCtrl getPDFView() {
        return mPDFView;
    }

    public void refreshEnrichment() {
        // Delayed so the overlay is laid out after the PDF view has settled on the new page or
        // zoom.
        mHander.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshPageLayout();
            }
        }, 100);
    }

    @Override
    public void onPageChange(int lastpage, int currentpage, int state) {

        Log.d("451", "Last Page =" + lastpage);
        Log.d("451", "Current Page =" + currentpage);

        // goToPage sets mPosition to -1, so a jump always passes this test. ignorePub stays true
        // until the end of this callback, so the jump itself shows no interstitial.
        if (currentpage != mPosition) {

            int pos = currentpage;

            // In landscape the interval list is matched against the page before the reported one.
            // Example: currentpage 5 is matched against "4".
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                pos = pos - 1;
            }


            // Show the interstitial configured for this page, unless the jump came from goToPage
            if (mIntersticialPages != null && mIntersticialPages.contains("" + pos) && !ignorePub) {
                // Blank the web view before the next ad loads.
                mInterticialView.getWebview().loadData("about:blank", "text/html", "UTF-8");
                mInterticialView.getWebview().loadUrl("javascript:document.open();document.close();");

                // Ad text is picked by the same index as the matching interval entry, so both
                // lists must stay in step. An interval entry with no ad at that index throws.
                int position = mIntersticialPages.lastIndexOf("" + pos);
                String content = mIntersticialContents.get(position);

                String url = mLocal + "content/interstitials/" + content;

                // Raises the ad above the popup layer and the drawer button.
                mInterticialView.bringToFront();
                mInterticialView.getWebview().loadUrl(url);
                mInterticialView.setVisibility(View.VISIBLE);
            }


            mPosition = currentpage;

            scrollDrawerToPosition(currentpage);

            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

                // Page 1 is stored as 2 in landscape, so createDoublePage reads by_page[1] and
                // by_page[2], the spread of pages 2 and 3.
                if (mPosition - 2 < 0) mPosition = 2;
                // Odd pages are rounded up to the even page of the spread, and by_page is 0-based.
                // Example: currentpage 3 becomes 4 and reads by_page[2] and by_page[3]; page 1
                // reads by_page[0] and by_page[1]. The last page of an odd count shows alone, with
                // no boxes on its right.
                if (currentpage % 2 != 0) {
                    currentpage += 1;
                }


                List byPage = (List) mBoxes.get("by_page");
                List<Map<String, Object>> boxesLeft = (List<Map<String, Object>>) byPage.get(currentpage - 2);
                List<Map<String, Object>> boxesRight = currentpage > byPage.size() ? new ArrayList<Map<String, Object>>() : (List<Map<String, Object>>) byPage.get(currentpage - 1);

                mDoublePageEnrichment.getPageLeft().setBoxes(boxesLeft);
                mDoublePageEnrichment.getPageRight().setBoxes(boxesRight);


            } else {

                List<Map<String, Object>> boxesLeft = (List<Map<String, Object>>) ((List) mBoxes.get("by_page")).get(mPosition - 1);
                mSinglePageEnrichment.setBoxes(boxesLeft);

            }

            refreshEnrichment();
        }

        ignorePub = false;

    }

    /**
     * The drawer's menu view must be the DrawerView set in the constructor.
     */
    public void scrollDrawerToPosition(int position) {
        ((DrawerView) mDrawer.getMenuView()).scrollToPosition(position);
    }

    @Override
    public void onRenderingStarted() {

    }

    @Override
    public void onRenderingFinished() {

    }

    /**
     * After this call the PDF view is destroyed and this view holds no children.
     */
    public void clear() {
        mPDFView.purgeMemory();
        mPDFView.destroy();
        this.removeAllViews();
    }

    public int getPageHeight() {
        int height = 0;
        try {
            double h = mPDFView.getDoc().getPage(1).getPageHeight();
            double w = mPDFView.getDoc().getPage(1).getPageWidth();
            // Height of page 1 scaled to the view width; 0 on error. Example: width 1080, page
            // 595×842 gives ceil(1528.3) = 1529. Every page is assumed to share page 1's
            // proportions.
            height = (int) Math.ceil(parentWidth * (float) h / (float) w);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return height;
    }

    public int getPageWidth() {
        int width = 0;
        try {
            double h = mPDFView.getDoc().getPage(1).getPageHeight();
            double w = mPDFView.getDoc().getPage(1).getPageWidth();
            // Returns 0 when the page size cannot be read.
            width = (int) Math.ceil(parentHeight * (float) w / (float) h);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return width;
    }

    public void refreshPageLayout() {
        Log.d("451", "refreshing");

        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

            int left = 0;

            // Free horizontal space around the spread at the current zoom. It is halved here and
            // again below, so each side is inset by a quarter of it. Example: parentWidth 2000 and
            // a spread of 1600 give left 200 and an inset of 100.
            if ((getPageWidth() * 2 * mPDFView.getZoom()) < parentWidth) left = (int) (parentWidth - (getPageWidth() * 2 * mPDFView.getZoom())) / 2;

            int right = parentWidth;
            int bottom = parentHeight;

            // The overlay covers at least the view and grows to the canvas size when zoomed in.
            if (mPDFView.getCanvasWidth() > right) right = (int) mPDFView.getCanvasWidth();
            if (mPDFView.getCanvasHeight() > parentHeight) bottom = (int) mPDFView.getCanvasHeight();


            mDoublePageEnrichment.layout(left / 2, 0, right - (left / 2), bottom);
            // Called directly so the children are laid out again with changed=true even when the
            // bounds are unchanged.
            mDoublePageEnrichment.onLayout(true, left / 2, 0, right - (left / 2), bottom);


        } else {

            int top = 0;

            if ((getPageHeight() * mPDFView.getZoom()) < parentHeight) top = (int) (parentHeight - (getPageHeight() * mPDFView.getZoom())) / 2;

            int right = parentWidth;
            int bottom = parentHeight;

            if (mPDFView.getCanvasWidth() > right) right = (int) mPDFView.getCanvasWidth();
            if (mPDFView.getCanvasHeight() > parentHeight) bottom = (int) mPDFView.getCanvasHeight();

            mSinglePageEnrichment.layout(0, top / 2, right, bottom - (top / 2));
            mSinglePageEnrichment.onLayout(true, 0, top / 2, right, bottom - (top / 2));


        }


    }


    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                // More than 250 px of vertical drift is not a swipe. A horizontal move of over 120
                // px at over 200 px/s in either direction hides the ad. Exceptions are swallowed,
                // and the fling is always reported as unhandled.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) return false;

                // right to left swipe
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    mInterticialView.setVisibility(View.GONE);
                    mInterticialView.getWebview().loadUrl("about:blank");
                } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    mInterticialView.setVisibility(View.GONE);
                    mInterticialView.getWebview().loadUrl("about:blank");
                }

            } catch (Exception e) {
            }
            return false;
        }
    }

}
