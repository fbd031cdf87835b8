/*
 * Lays out one page as a frame of box views and their icons, placed at fractions of the page size.
 * One constructor adds a full-size loading image that showLoading and hideLoading toggle, and the
 * other only stores a box list. setBoxes or loadBoxes rebuilds the children from that list, adding
 * every box first and then each box's icon. Once a list is set, onLayout positions the boxes and
 * icons from their percentages.
 */
package com.evdarix.ml451.liseuse;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.List;
import java.util.Map;

public class PageView extends FrameLayout {
    private LiseuseView mView;
    private Context mContext;
    private List<Map<String, Object>> mBoxes;
    private ImageView mLoading;

    public PageView(Context context, LiseuseView view) {
        super(context);

        mView = view;
        mContext = context;

        mLoading = new ImageView(context);
        addView(mLoading);
        mLoading.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void showLoading() {
        mLoading.setVisibility(VISIBLE);
    }

    public void hideLoading() {
        mLoading.setVisibility(GONE);
    }

    public ImageView getLoading() {
        return mLoading;
    }

    /**
     * Builds a page with no loading image; its boxes appear only after loadBoxes is called.
     */
    public PageView(Context context, List<Map<String, Object>> boxes) {
        super(context);
        mBoxes = boxes;
    }

    /**
     * Lists are compared by reference, so passing the same list again after changing its contents
     * does not reload it; call loadBoxes in that case.
     */
    public void setBoxes(List<Map<String, Object>> boxes) {
        if (mBoxes != boxes) {
            mBoxes = boxes;
            loadBoxes();
        }
    }

    /**
     * Needs a non-null box list. removeAllViews also detaches the loading image.
     */
    public void loadBoxes() {
        removeAllViews();
        for (final Map<String, Object> box : mBoxes) {
            final BoxView boxView = new BoxView(mContext, box, mView);
            addView(boxView);
        }
        // Icons are added after all boxes so they are drawn above them. The loop bound grows as
        // icons are appended, but icons are not BoxView instances and are skipped.
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof BoxView) {
                final BoxView boxView = (BoxView) getChildAt(i);
                if (boxView.getIcon() != null) {
                    addView(boxView.getIcon());
                }
            }
        }
    }

    // Boxes and icons are positioned from their percentages of the page size
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Boxes are not positioned until a box list is set. Children that are neither BoxView nor
        // IconView, such as the loading image, keep the default frame layout.
        if (mBoxes != null) {
            for (int i = 0; i < getChildCount(); i++) {
                if (getChildAt(i) instanceof BoxView) {
                    BoxView boxView = (BoxView) getChildAt(i);
                    // Example: on a page 1000 wide and 1500 tall, fractions of 0.1 left, 0.2 top,
                    // 0.25 width and 0.1 height place the box from (100, 300) to (350, 450).
                    int left = (int) (boxView.getPourcentLeft() * (r - l));
                    Log.d("451", "left =" + left);
                    int top = (int) (boxView.getPourcentTop() * (b - t));
                    Log.d("451", "top =" + top);
                    int right = ((int) (boxView.getPourcentWidth() * (r - l))) + left;
                    Log.d("451", "width =" + right);
                    int bottom = ((int) (boxView.getPourcentHeight() * (b - t))) + top;
                    Log.d("451", "height =" + bottom);
                    boxView.layout(left, top, right, bottom);
                } else {
                    if (getChildAt(i) instanceof IconView) {
                        IconView icon = (IconView) getChildAt(i);
                        int ileft = (int) (icon.getPourcentLeft() * (r - l));
                        Log.d("451", "ileft =" + ileft);
                        int itop = (int) (icon.getPourcentTop() * (b - t));
                        Log.d("451", "itop =" + itop);
                        // Without a positive width fraction, an icon keeps its other width: an
                        // ileft of 100 with an other width of 40 gives an iright of 140. Height
                        // follows the same rule.
                        int iright = (int) (icon.getOtherWidth() + ileft);
                        if (icon.getPourcentWidth() > 0) {
                            iright = ((int) (icon.getPourcentWidth() * (r - l))) + ileft;
                        }
                        Log.d("451", "iwidth =" + iright);
                        int ibottom = (int) (icon.getOtherHeight() + itop);
                        if (icon.getPourcentHeight() > 0) {
                            ibottom = ((int) (icon.getPourcentHeight() * (b - t))) + itop;
                        }
                        Log.d("451", "iheight =" + ibottom);
                        icon.layout(ileft, itop, iright, ibottom);
                    }
                }
            }
        }
    }
}
