/*
 * Builds a page-navigation strip: a fixed thumbnail of page 0 on the left sits over a horizontally
 * scrolling row. The row shows the remaining pages as two-page spreads and ends with a lone
 * thumbnail of the last page. All sizes come from a 150-pixel thumbnail width and the first page's
 * height/width ratio. Each thumbnail is tagged with its zero-based list index, and a tap calls the
 * LiseuseView's goToPage with that index plus one.
 */
package com.evdarix.ml451.liseuse;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evdarix.ml451.core.additions.Bitmaps;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Map;

public class DrawerView extends FrameLayout {
    private FrameLayout mTopBar;
    private FrameLayout mSeparator1;
    private FrameLayout mSeparator2;
    private ImageView mArticleButton;
    private ImageView mBackButton;
    private CoverWithTextView mMainCover;
    private HorizontalScrollView mScrollView;
    private Context mContext;
    /**
     * Page descriptors from the material's "pages" entry; each one read below needs "height",
     * "width" and a "tn" map holding "src", and the list must be non-empty because page 0 is read
     * unconditionally.
     */
    private List<Map<String, Object>> mPages;
    /**
     * Height over width of the first page, applied to every thumbnail; a 1200 by 800 page gives
     * 1.5, so thumbnails are 150 by 225.
     */
    private float mRatio;
    LiseuseView mView;

    public DrawerView(Context context, Map<String, Object> mMaterial, LiseuseView view) {
        super(context);
        mContext = context;
        mView = view;
        mPages = (List) mMaterial.get("pages");

        setLayoutParams(new LayoutParams(-1, -1));
        buildView();
    }

    private void buildView() {
        // Prefixing with "" turns either a numeric or a string value into text that Float.valueOf
        // can parse.
        String height = "" + mPages.get(0).get("height");
        String width = "" + mPages.get(0).get("width");
        mRatio = Float.valueOf(height) / Float.valueOf(width);
        ImageView mCover = new ImageView(mContext);
        String uriCover = "";
        // Tries the shared ImageLoader with the mImageRoot prefix; if displayImage throws, the
        // image is fetched under mRoot with Bitmaps.fromURL and set directly, the same pattern
        // used for every thumbnail below.
        try {
            uriCover = mView.mImageRoot + ((Map) mPages.get(0).get("tn")).get("src");
            ImageLoader.getInstance().displayImage(uriCover, mCover);
        } catch (Exception e) {
            uriCover = mView.mRoot + ((Map) mPages.get(0).get("tn")).get("src");
            Bitmap bmp = Bitmaps.fromURL(uriCover);
            mCover.setImageBitmap(bmp);
        }
        mCover.setScaleType(ImageView.ScaleType.FIT_XY);
        mMainCover = new CoverWithTextView(mContext, mCover, "0");
        mMainCover.setLayoutParams(new LayoutParams(150, (int) (mRatio * 150), Gravity.CENTER_VERTICAL));
        mMainCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                mView.goToPage(1);
            }
        });

        mScrollView = new HorizontalScrollView(mContext);
        mScrollView.setFillViewport(true);
        mScrollView.setLayoutParams(new LayoutParams(-1, (int) (mRatio * 150), Gravity.CENTER_VERTICAL));
        // The scroll view is added before the main cover so the cover is drawn over the row's left
        // end, where the 180-pixel first margin keeps the spreads clear of it.
        addView(mScrollView);
        addAllIssuesCover();
        addView(mMainCover);

    }

    /**
     * Computes x = 180 + (position - 3) * 175 - 15 * position: position 3 gives 180 + 0 - 45 =
     * 135, position 5 gives 180 + 350 - 75 = 455, and positions 0 and 1 scroll to the start.
     */
    public void scrollToPosition(int position) {
        int x = 0;
        if (position > 1) {
            x = 180 + (position - 3) * 175 - 15 * position;
        }
        mScrollView.smoothScrollTo(x, 0);
    }

    public void addAllIssuesCover() {

        LinearLayout topLinearLayout = new LinearLayout(mContext);
        topLinearLayout.setOrientation(LinearLayout.HORIZONTAL);

        // Steps over odd indexes so each pass pairs pages i and i+1: with seven pages the passes
        // build (1,2), (3,4) and (5,6).
        for (int i = 1; i < mPages.size(); i = i + 2) {
            FrameLayout mDoubleContainer = new FrameLayout(mContext);
            mDoubleContainer.setLayoutParams(new LayoutParams(300, (int) (150 * mRatio)));

            LinearLayout mDouble = new LinearLayout(mContext);
            mDouble.setLayoutParams(new LayoutParams(-1, -1));
            mDoubleContainer.addView(mDouble);

            ImageView leftImageView = new ImageView(mContext);
            leftImageView.setTag(i);
            String uriCover = "";

            try {
                uriCover = mView.mImageRoot + ((Map) mPages.get(i).get("tn")).get("src");
                ImageLoader.getInstance().displayImage(uriCover, leftImageView);

            } catch (Exception e) {
                uriCover = mView.mRoot + ((Map) mPages.get(i).get("tn")).get("src");
                Bitmap bmp = Bitmaps.fromURL(uriCover);
                leftImageView.setImageBitmap(bmp);
            }

            // Weight 1 on both thumbnails splits the 300-pixel container evenly between them.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT, 1);
            layoutParams.gravity = Gravity.RIGHT;
            mDouble.addView(leftImageView, layoutParams);
            leftImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            leftImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tag 3 opens page 4, since tags are list indexes and goToPage counts from
                    // one.
                    mView.goToPage((((Integer) v.getTag()).intValue() + 1));
                }

            });

            // A spread joins the row only when its right-hand page exists; with six pages, index 5
            // has no partner and appears only as the standalone thumbnail added after the loop.
            if (i + 1 < mPages.size()) {
                ImageView rightImageView = new ImageView(mContext);
                rightImageView.setTag((i + 1));
                try {
                    uriCover = mView.mImageRoot + ((Map) mPages.get(i + 1).get("tn")).get("src");
                    ImageLoader.getInstance().displayImage(uriCover, rightImageView);

                } catch (Exception e) {
                    Bitmap bmp = Bitmaps.fromURL(mView.mRoot + ((Map) mPages.get(i + 1).get("tn")).get("src"));
                    rightImageView.setImageBitmap(bmp);
                }

                rightImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                layoutParams.gravity = Gravity.LEFT;
                mDouble.addView(rightImageView, layoutParams);

                rightImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mView.goToPage((((Integer) v.getTag()).intValue() + 1));
                    }

                });

                FrameLayout margin = new FrameLayout(mContext);
                // The first gap, 180 pixels, is wider than the 150-pixel main cover overlaying the
                // row's start; later spreads are 30 pixels apart.
                if (i == 1) {
                    margin.setLayoutParams(new LayoutParams(180, -1));
                } else {
                    margin.setLayoutParams(new LayoutParams(30, -1));
                }

                topLinearLayout.addView(margin);
                topLinearLayout.addView(mDoubleContainer);

            }
        }
        // After the loop the last page is always appended as a single 150-wide thumbnail following
        // a 30-pixel gap.
        ImageView rightImageView = new ImageView(mContext);
        rightImageView.setTag(mPages.size() - 1);

        rightImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mView.goToPage((((Integer) v.getTag()).intValue() + 1));
            }

        });

        String uriCover = "";
        try {
            uriCover = mView.mImageRoot + ((Map) mPages.get(mPages.size() - 1).get("tn")).get("src");
            ImageLoader.getInstance().displayImage(uriCover, rightImageView);

        } catch (Exception e) {
            uriCover = mView.mRoot + ((Map) mPages.get(mPages.size() - 1).get("tn")).get("src");
            Bitmap bmp = Bitmaps.fromURL(uriCover);
            rightImageView.setImageBitmap(bmp);
        }

        FrameLayout margin = new FrameLayout(mContext);
        margin.setLayoutParams(new LayoutParams(30, -1));
        topLinearLayout.addView(margin);
        rightImageView.setLayoutParams(new LayoutParams(150, (int) (150 * mRatio)));
        rightImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        topLinearLayout.addView(rightImageView);
        mScrollView.addView(topLinearLayout);

    }

}
