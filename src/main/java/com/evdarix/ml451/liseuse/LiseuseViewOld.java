/*
 * Builds a full-screen magazine reader. The constructor reads the issue's material, per-page
 * boxes, article summary and interstitial ad list from the issue folder, then creates a PDF
 * viewer, a hidden web view for interstitials, a popup backdrop and a drawer button. On each new
 * page reported by the viewer, onPageChange may show an interstitial, scrolls the drawer and gives
 * that page's boxes to the single- or double-page enrichment overlay, chosen by orientation.
 * refreshEnrichment and pinch-zoom post a delayed refreshPageLayout, which sizes the overlay to
 * the rendered pages using the size saved in onMeasure. mPosition and ignorePub carry state from
 * goToPage into onPageChange.
 */
package com.evdarix.ml451.liseuse;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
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

public class LiseuseViewOld extends FrameLayout implements PDFViewCtrl.RenderingListener, PDFViewCtrl.PageChangeListener{

    private Context                 mContext;

    /**
     * Parsed material.xml; the size of its "pages" list is the page count handed to the article
     * loader.
     */
    private Map<String, Object>     mMaterial;
    /**
     * Holds a "by_page" list indexed from 0, one list of box maps per page, so page n reads index
     * n - 1.
     */
    private Map<String, Object>     mBoxes;
    private Map<String, Object>     mArticles;
    private Map<String, Object>     mIntersticial;
    /**
     * Paired by index with mIntersticialContents: the ad for the page named at index i is the file
     * name at the same index of that list.
     */
    private List<String>            mIntersticialPages;
    private List<String>            mIntersticialContents;
    private PDFViewCtrl             mPDFView;
    private String                  mLocal;
    private FrameLayout             mContent;
    private ImageView               mLd;
    private SpinnerWebView          mInterticialView;

    private GalleryPlugin				mGallery;
    private PopupView					mPopup;
    private MenuDrawer					mDrawer;

    private PageGroupView				mDoublePageEnrichment;
    private PageView					mSinglePageEnrichment;

    /**
     * parentWidth and parentHeight are set in onMeasure. mPosition is the last page onPageChange
     * handled, starting at 1; goToPage sets it to -1.
     */
    private int							parentWidth,parentHeight,mPosition = 1;
    public  Boolean						mLongClick = false;
    /**
     * Fling limits for dismissing the interstitial: more than 250 px vertical drift is ignored,
     * and at least 120 px horizontal travel above 200 px/s velocity dismisses it.
     */
    private static final int			SWIPE_THRESHOLD_VELOCITY = 200,SWIPE_MAX_OFF_PATH = 250,SWIPE_MIN_DISTANCE = 120;
    private Handler						mHander;
    /**
     * Records what the drawer button last requested; the click handler also checks the drawer's
     * real state.
     */
    private Boolean						isDrawerOpen = false;
    /**
     * Set by goToPage to suppress the interstitial for one page change; onPageChange clears it at
     * its end.
     */
    private Boolean						ignorePub = false;
    private ImageView					mBtDrawer;

    /**
     * Leaves every field unset; only the constructor below builds the reader.
     */
    public LiseuseViewOld (Context context) {
        super(context);
    }

    /**
     * position is the page opened first, drawer is the side menu the button toggles, and with
     * isEncrypted true no document is loaded here.
     */
    public LiseuseViewOld (final Context context,String local,boolean isEncrypted, int position,final MenuDrawer drawer)  {
        super(context);
        mHander = new Handler();
        if(local.startsWith("ml451")){
            local = "file:///android_asset/".concat(local);
        }
        if(!local.endsWith("/")){
            local = local.concat("/");
        }
        mLocal = local;
        mContext = context;
        mDrawer = drawer;

        /*
         * Reader Core Init
         */
        try {

            /*
             * Material
             */
            mMaterial = ReaderMaterialSessionAsset.getMaterial(local+"material.xml");

            // The box loader receives the parsed material plus the base URL of the box folder.
            Map<String, Object> mParams = new HashMap<String, Object>();
            mParams.put("material", mMaterial);
            mParams.put("url", local+"content/boxes");


            /*
             * Boxes
             */
            mBoxes = ReaderBoxesSessionAsset.getBoxes(mParams);

            /*
             * Articles
             */
            Map<String, Object> mParamsArticles = new HashMap<String, Object>();
            mParamsArticles.put("url", local+"summary/summary.plist");
            // A missing "pages" list throws here and ends up in the catch below, leaving articles
            // and interstitials unset.
            int nbpages = ((List<?>)mMaterial.get("pages")).size();
            mArticles = ReaderArticlesSessionAsset.getArticles(mParamsArticles,nbpages);

            /*
             * ArticleManager
             */
            ArticlesManager.defaultContext().setContext(mContext);
            // Stores the context and the parsed articles on the ArticlesManager default instance.
            ArticlesManager.defaultContext().setArticles(mArticles);


            /*
             * Interstitial
             */

            mIntersticial = XML2Map.getDictionaryForXMLString(Strings.getStringFromURL(local + "content/interstitials/ads.xml"));
            Log.d("451", "mIntersticial ="+mIntersticial);
            // pageInterval is a comma-separated list kept as strings. Entries are trimmed, so
            // "4, 12" yields "12", which matches page 12.
            mIntersticialPages = Arrays.asList(((String)((Map<String,?>)((Map<String,?>)mIntersticial.get("ads")).get("interstitialAds")).get("pageInterval")).trim().split("\\s*,\\s*"));
            Log.d("451", "mIntersticialPages ="+mIntersticialPages);
            @SuppressWarnings("unchecked")
            List<Map<String,Object>> tempmIntersticialPages = (List<Map<String,Object>>)((Map<String,?>)((Map<String,?>)mIntersticial.get("ads")).get("interstitialAds")).get("ad");
            Log.d("451", "mIntersticialContents ="+tempmIntersticialPages);
            // Collects each ad's "text" entry in document order, which is what pairs it by index
            // with the pageInterval entries.
            mIntersticialContents = new ArrayList<String>();
            for (Map<String,Object> inter: tempmIntersticialPages) {
                mIntersticialContents.add((String)inter.get("text"));
            }
            Log.d("451", "mIntersticialContents ="+mIntersticialContents);
        } catch (Exception e) {
            // Any failure in the steps above is only logged; fields parsed before it stay set and
            // later ones stay null, and onPageChange tests mIntersticialPages for null.
            Log.d("451", "error ="+e.getLocalizedMessage());
        }

        // If PDFNet cannot be initialized the constructor returns here, so no viewer, interstitial
        // view, backdrop or drawer button is created.
        try {
            PDFNet.initialize(mContext, "YOUR_PDFNET_LICENSE_KEY");
        } catch (Exception e) {
            return;
        }

        /*
         * Setting Liseuse
         */

        this.setBackgroundColor(0xff000000);
        // Hooks the viewer's gestures: a long press sets the public mLongClick flag, a double tap
        // schedules an overlay refresh, and each scale step posts refreshPageLayout 5 ms later so
        // it runs after this step is handled.
        mPDFView = new PDFViewCtrl(context,null) {

            @Override
            protected void onLongPress(MotionEvent e) {
                LiseuseViewOld.this.mLongClick = true;
                super.onLongPress(e);
            }

            @Override
            protected boolean onDoubleTap(MotionEvent e) {
                refreshEnrichment();
                return super.onDoubleTap(e);
            }

            @Override
            protected boolean onScale(ScaleGestureDetector detector) {
                mHander.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshPageLayout();
                    }
                }, 5);
                return super.onScale(detector);
            }


        };

        mPDFView.setClientBackgroundColor(0,0,0,false);
        if(!isEncrypted){
            try {
                // The high-definition PDF is read as a stream from the issue folder; any failure
                // is printed and leaves the viewer without a document.
                PDFDoc doc = new PDFDoc(Files.getStreamFromURL(local + "content/hd/BM.pdf"));
                mPDFView.setDoc(doc);
            } catch (Throwable e1) {
                e1.printStackTrace();
            }
        }

        mPDFView.setPageViewMode(0);
        mPDFView.setCaching(true);

        mPDFView.setPageChangeListener(LiseuseViewOld.this);
        mPDFView.setRenderingListener(LiseuseViewOld.this);

        // Half the heap limit, in megabytes, goes to the rendered-content cache: a 256 MB limit
        // gives 128, and the cast truncates, so 255 gives 127.
        final long allowed_max = Runtime.getRuntime().maxMemory()/(1024*1024);
        mPDFView.setRenderedContentCacheSize((long) (allowed_max * 0.5));

        mPDFView.setZoomLimits(2, 1.0, 4.0);


        addView(mPDFView);
        // The opening page is set only after the viewer has been added to this layout.
        mPDFView.setCurrentPage(position);

        this.refreshEnrichment();

        /*
         * Page View Init
         */

        if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape uses the double-page overlay and portrait the single one; the chosen
            // overlay becomes the viewer's only child.
            mPDFView.setPagePresentationMode(3);
            this.addDoublePage();
        }else{

        	mPDFView.setPagePresentationMode(1);
            this.addSinglePage();
        }

        /*
         * Web View Init
         */

        mInterticialView = new SpinnerWebView(mContext);
        // The interstitial view fills the reader and starts hidden; onPageChange shows it and a
        // horizontal fling hides it again.
        mInterticialView.setVisibility(View.GONE);
        mInterticialView.setLayoutParams(new LayoutParams(-1, -1));
        // Zooming is disabled and scroll bars are hidden on the ad page.
        mInterticialView.getWebview().getSettings().setUseWideViewPort(true);
        mInterticialView.getWebview().getSettings().setSupportZoom(false);
        mInterticialView.getWebview().getSettings().setBuiltInZoomControls(false);
        mInterticialView.getWebview().getSettings().setLoadWithOverviewMode(false);
        mInterticialView.getWebview().getSettings().setDisplayZoomControls(false);
        mInterticialView.getWebview().setHorizontalScrollBarEnabled(false);
        mInterticialView.getWebview().setVerticalScrollBarEnabled(false);
        this.addView(mInterticialView);

        // The same detector listens on both the container and the inner web view, so a fling on
        // either one can dismiss the interstitial.
        final GestureDetector gestureDetector = new GestureDetector(new SwipeGestureDetector());
        mInterticialView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
        mInterticialView.getWebview().setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                    return gestureDetector.onTouchEvent(event);
            }
        });

        /*
         * Popup View and Gallery Init
         */

        mContent = new FrameLayout(mContext);
        mContent.setLayoutParams(new LayoutParams(-1, -1));
        // mContent is the dimmed backdrop behind popups; it stays invisible until
        // showPopupWithContent, and a tap on it calls hidePopup.
        mContent.setVisibility(View.INVISIBLE);
        mContent.setBackgroundColor(0xcc000000);

        MarginLayoutParams params = (MarginLayoutParams) mPopup.getLayoutParams();
        params.setMargins(50,50,50,50);
        mPopup.setLayoutParams(params);

        mGallery = new GalleryPlugin(this.getContext());

        mContent.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hidePopup();
            }
        });

        /*
         * Drawer Button init
         */

        mBtDrawer = new ImageView(mContext);
        addView(mBtDrawer);
        mBtDrawer.setPadding(50, 70, 0, 0);
        // The button sits in the top-left corner, 100 by 120 px, with 50 px left and 70 px top
        // padding.
        mBtDrawer.setLayoutParams(new LayoutParams(100,120));
        mBtDrawer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Closes only when this button opened the drawer and the drawer is not already
                // closed; otherwise it opens, so a drawer closed some other way is reopened on the
                // next tap.
                int drawerState = drawer.getDrawerState();
                if (isDrawerOpen && drawerState != MenuDrawer.STATE_CLOSED) {
                    drawer.closeMenu();
                    isDrawerOpen = false;
                } else {
                    drawer.openMenu();
                    isDrawerOpen = true;
                }

            }
        });


        final String srcDrawer = "assets://ml451/bin/res/img/button-arrowdown-44@2x.png";

        try {
            ImageLoader.getInstance().displayImage(srcDrawer,mBtDrawer);
        } catch (Exception e) {
            String filePath = srcDrawer.replace("assets://", "file:///android_asset/");
            Bitmap bmp = Bitmaps.fromURL(filePath);
            mBtDrawer.setImageBitmap(bmp);
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Saves the measured size for getPageWidth, getPageHeight and refreshPageLayout, then
        // invalidates the drawer so it redraws.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        this.parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        this.parentHeight = MeasureSpec.getSize(heightMeasureSpec);

        if(mDrawer != null) {
            mDrawer.invalidate();
        }
    }

    /**
     * Swaps in the single-page overlay: the double-page overlay is emptied and dropped, and the
     * viewer's children are replaced so only one overlay covers the pages.
     */
    public void addSinglePage() {
        if (mDoublePageEnrichment != null) {
            mDoublePageEnrichment.removeAllViews();
            mDoublePageEnrichment = null;
        }
    
        mPDFView.removeAllViews();
        mPDFView.addView(mSinglePageEnrichment);
    }

    /**
     * Mirror of addSinglePage: the single-page overlay is emptied and dropped before the
     * double-page one is attached.
     */
    public void addDoublePage() {
        if (mSinglePageEnrichment != null) {
            mSinglePageEnrichment.removeAllViews();
            mSinglePageEnrichment = null;
        }

        mPDFView.removeAllViews();
        mPDFView.addView(mDoublePageEnrichment);
    }

    /*
     * Methode is used to go to the given page
     */
    public void goToPage(int page) {
        // mPosition -1 makes onPageChange treat the jump as a new page even if it matches the last
        // one, and ignorePub keeps the interstitial from showing for it.
        mPosition = -1;
        ignorePub = true;
        mPDFView.setCurrentPage(page);
    }

    /*
     * Methode is used to display gallery with custom parameters
     */
    public void showGalleryWithParams(ArrayList<Map<String, Object>> images) {
        mGallery.showGallery(this, images, 200);
    }

    /*
     * Methode is used to display popup view with contant view
     */
    public void showPopupWithContent(View view, int color) {

        // The given view is appended to the popup's content container, then the backdrop is shown
        // with a 200 ms fade-in that keeps its final alpha.
        mPopup.getContentView().addView(view);
        mPopup.setColor(color);
        AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setInterpolator(new AccelerateDecelerateInterpolator());
        fadeIn.setDuration(200);
        fadeIn.setFillAfter(true);

        mContent.setVisibility(View.VISIBLE);
        mContent.setAnimation(fadeIn);

    }

    public void hidePopup() {
        // Fades out over 300 ms; the backdrop is set invisible only when the animation ends.
        AlphaAnimation fadeOut = new AlphaAnimation(1,0);
        fadeOut.setDuration(300);
        fadeOut.setFillAfter(false);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mContent.setVisibility(View.INVISIBLE);
            }
        });
        mContent.setAnimation(fadeOut);
    }

    public PDFViewCtrl getPDFView() {
        return mPDFView;
    }

    public void refreshEnrichment() {
        // The 100 ms delay lets the viewer finish the current page change or double tap before the
        // overlay is measured; each call posts its own run.
        this.mHander.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshPageLayout();
            }
        }, 100);
    }

    /******************************

     *
     * PDFView Listener
     *
     *******************************/

    public void onPageChange(int lastpage, int currentpage, int state) {

        Log.d("451", "Last Page ="+lastpage);
        Log.d("451", "Current Page ="+currentpage);
        // A report for the page already stored in mPosition does nothing except clear ignorePub.
        if (!(currentpage == mPosition)) {
            int pos = currentpage;

            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
    
                // In landscape the ad is looked up by one page less: reaching page 13 checks the
                // entry "12".
                pos--;
            }

            if ((mIntersticialPages != null) && mIntersticialPages.contains("" + pos)&&!ignorePub) {
                // Blanks the web view and clears its document by script, so the previous ad is not
                // shown while the next one loads.
                mInterticialView.getWebview().loadData("about:blank", "text/html" ,"UTF-8");
    
                mInterticialView.getWebview().loadUrl("javascript:document.open();document.close();");
                
                // With duplicate page entries the last match wins, and its file is read at the
                // same index: for pageInterval "4, 12" and page 12, index 1 gives the second ad.
                int position = mIntersticialPages.lastIndexOf("" + pos);
                String content = mIntersticialContents.get(position);
    
    
                // Ad files are resolved against the issue's content/interstitials folder, and the
                // view is raised above the PDF viewer before it is shown.
                String url = mLocal + "content/interstitials/" + content;
                mInterticialView.bringToFront();
                mInterticialView.getWebview().loadUrl(url);

                mInterticialView.setVisibility(View.VISIBLE);
            }

            // The raw page, not the landscape-adjusted one, is stored and sent to the drawer.
            mPosition = currentpage;
            scrollDrawerToPosition(currentpage);
    
    
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){

                // In landscape a position below 2 is stored as 2, so a later report of page 2
                // counts as already handled.
                if ((mPosition - 2) < 0){

                    mPosition = 2;
                }
    
                // An odd page is bumped to the next even one, so the spread reads by_page indices
                // currentpage - 2 and currentpage - 1: page 5 becomes 6 and uses indices 4 and 5,
                // the boxes of pages 5 and 6.
                if (!((currentpage % 2) == 0))
                    currentpage++;
    
                List<Map<String, Object>> boxesLeft = ((List<List<Map<String, Object>>>) mBoxes.get("by_page")).get(currentpage - 2);
                List<Map<String, Object>> boxesRight = ((List<List<Map<String, Object>>>) mBoxes.get("by_page")).get(currentpage - 1);
                mDoublePageEnrichment.getPageLeft().setBoxes(boxesLeft);
                mDoublePageEnrichment.getPageRight().setBoxes(boxesRight);
            } else {
    
                // Portrait uses the stored page's boxes: page 1 reads by_page index 0.
                List<Map<String, Object>> boxesLeft = ((List<List<Map<String, Object>>>) mBoxes.get("by_page")).get(mPosition - 1);
                mSinglePageEnrichment.setBoxes(boxesLeft);
            }

            // After new boxes are set, the overlay is laid out again 100 ms later.
            this.refreshEnrichment();
        }
        // ignorePub lasts for a single report, whether or not the page was new.
        ignorePub = false;
    }

    public void scrollDrawerToPosition(int position) {
        ((DrawerView)mDrawer.getMenuView()).scrollToPosition(position);
    }

    public void onRenderingStarted() {





    }

    public void onRenderingFinished() {




    }

    /******************************

     *
     * Release / PurgeMemory
     *
     *******************************/

    public void clear() {
        // Purges the viewer's cache and destroys it, then detaches every child of this layout.
        mPDFView.purgeMemory();
        mPDFView.destroy();
        removeAllViews();

    }

    /******************************

     *
     * PageHeight / PageWidth
     *
     *******************************/

    public int getPageHeight(){

        int result = 0;

        try {
            double pageHeight = mPDFView.getDoc().getPage(1).getPageHeight();
            double pageWidth = mPDFView.getDoc().getPage(1).getPageWidth();
            // Height of page 1 fitted to the measured width, rounded up. A 1000 px width with a
            // 595x842 page gives ceil(1415.1) = 1416. Returns 0 if the size cannot be read.
            result = (int) Math.ceil((float) parentWidth *(float)pageHeight /(float)pageWidth);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public int getPageWidth(){

        int result = 0;

        try {
            // Width of page 1 fitted to the measured height, rounded up: a 1200 px height with a
            // 595x842 page gives ceil(847.98) = 848.
            double pageHeight = mPDFView.getDoc().getPage(1).getPageHeight();
            double pageWidth = mPDFView.getDoc().getPage(1).getPageWidth();
            // Returns 0 if the size cannot be read.
            result = (int) Math.ceil((float) parentHeight *(float)pageWidth /(float)pageHeight);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public void refreshPageLayout(){

    	Log.d("451", "refreshing");

        if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

        	int left = 0;
            // When two zoomed pages are narrower than the view, left is half the spare width, and
            // the overlay is inset by half of that: width 2000 and page width 848 at zoom 1 give
            // left 152 and an overlay from 76 to 1924.
            if((getPageWidth() * 2 * mPDFView.getZoom() < parentWidth)) {

                left = (int) (parentWidth - getPageWidth() * 2 * mPDFView.getZoom()) / 2;
            }
            // The overlay grows to the viewer's canvas whenever the canvas is larger than the
            // view, so it also covers zoomed-in pages.
            int right = parentWidth;
            int bottom = parentHeight;
            if (mPDFView.getCanvasWidth() > right) right = (int)mPDFView.getCanvasWidth();
            if (mPDFView.getCanvasHeight() > parentHeight) bottom = (int)mPDFView.getCanvasHeight();

            mDoublePageEnrichment.layout(left/2, 0, right - (left/2), bottom);
            // layout sets the bounds, and the direct onLayout call makes the overlay place its
            // children for those bounds right away.
            mDoublePageEnrichment.onLayout(true, left/2, 0, right - (left/2), bottom);

        }else{

        	/* SINGLE PAGE MODE*/

            int top = 0;
            if((getPageHeight() * mPDFView.getZoom() < parentHeight)) {
                // Portrait centers vertically the same way: height 1920 and page height 1416 at
                // zoom 1 give top 252 and an overlay from 126 to 1794.
                top = (int) (parentHeight - getPageHeight() * mPDFView.getZoom()) / 2;
            }
            int right = parentWidth;
            int bottom = parentHeight;
            if (mPDFView.getCanvasWidth() > right) right = (int)mPDFView.getCanvasWidth();
            if (mPDFView.getCanvasHeight() > parentHeight) bottom = (int)mPDFView.getCanvasHeight();

            mSinglePageEnrichment.layout(0, top/2, right, bottom - (top/2));
            mSinglePageEnrichment.onLayout(true, 0, top/2, right, bottom  - (top/2));
        }
    }


    /******************************

     *
     * Fling Controller
     *
     *******************************/

    class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener{

        public SwipeGestureDetector() {
            super();
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
            try {
                // A fling that drifts more than 250 px vertically is ignored.
                if(Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
                    return false;
                }
                // a horizontal swipe in either direction dismisses the interstitial
                if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    // On dismissal the view is hidden and its page replaced by about:blank.
                    mInterticialView.setVisibility(View.GONE);
                    mInterticialView.getWebview().loadUrl("about:blank");
                }  else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
    
                    mInterticialView.setVisibility(View.GONE);
                    mInterticialView.getWebview().loadUrl("about:blank");
                }
            } catch (Exception e) {
                // ignored
            }
            // Every path returns false, and any exception from the fling checks is swallowed.
            return false;
        }

    }


}
