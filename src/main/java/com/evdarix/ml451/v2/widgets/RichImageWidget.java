package com.evdarix.ml451.v2.widgets;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evdarix.ml451.core.additions.DeviceInfo;
import com.evdarix.ml451.v2.core.debug.Log;
import com.evdarix.ml451.v2.core.interfaces.Instruction;
import com.evdarix.ml451.v2.core.interfaces.Widget;
import com.evdarix.ml451.v2.widgets.base.WidgetGroup;

/**
 * Holds up to three children in fixed slots inside one FrameLayout: an outline at INDEX_OUTLINE,
 * an image at INDEX_IMAGE and an overlay at INDEX_OVERLAY. The slot index alone decides the role.
 * The image keeps its aspect ratio, the outline surrounds it with the outline spacing, and the
 * overlay covers the image exactly.
 */
public class RichImageWidget extends WidgetGroup
{

    // ---------------------------------------------------------------------------------------------------------------------------------------------------------------
    // region CONSTANTS
    // ---------------------------------------------------------------------------------------------------------------------------------------------------------------

    public static final String TAG = "451/RichImageWidget";
    public static final boolean DEBUG = true;

    /**
     * Slot indexes used by onAddChildAtIndex, onRemoveChildAtIndex and onWidgetMeasure. A widget
     * added at any other index is only logged.
     */
    public static final int INDEX_OUTLINE = 0;
    public static final int INDEX_IMAGE = 1;
    public static final int INDEX_OVERLAY = 2;

    // ---------------------------------------------------------------------------------------------------------------------------------------------------------------
    // region VARIABLES
    // ---------------------------------------------------------------------------------------------------------------------------------------------------------------

    /**
     * The preferred spacing between the outline of the icon and the icon itself
     */
    protected int mOutlineSpacingLeft = 0, mOutlineSpacingTop = 0,
            mOutlineSpacingRight = 0, mOutlineSpacingBottom = 0;

    /**
     * Size of the image, as reported by the image widget's size listener
     */
    private int mImageBitmapWidth = 0;
    private int mImageBitmapHeight = 0;


    // ---------------------------------------------------------------------------------------------------------------------------------------------------------------
    // region WIDGET SPECIFIC INSTRUCTION HANDLER
    // ---------------------------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void runInstruction(Instruction instruction){
        switch (instruction.type) {
            case WIDGET_SET_OUTLINE_SPACING:
                // Number of parameters used. Either 1, 2 or 4
                int len = instruction.params.length;
                // Each value is truncated with intValue() before scaling and then rounded. With a
                // scale factor of 2.5, a param of 4 gives 10, and 4.7 also gives 10.
                float systemScaleFactor = DeviceInfo.scaleFactor();
                // Any length other than 1 or 2 takes the four-value path, which reads params[0] to
                // params[3]. There the instruction must carry at least four values.
                if(len == 1) {
                    // Same value for all outline spacing sides
                    int tempOutlineSpacingOutlineAll = Math.round(((Number) instruction.params[0]).intValue() * systemScaleFactor);
                    mOutlineSpacingLeft = mOutlineSpacingTop = mOutlineSpacingRight = mOutlineSpacingBottom = tempOutlineSpacingOutlineAll;
                }else if(len == 2){
                    // Two different values for the vertical (top, bottom) and horizontal (left, right) outline spacing
                    mOutlineSpacingTop = mOutlineSpacingBottom = Math.round(((Number) instruction.params[0]).intValue() * systemScaleFactor);
                    mOutlineSpacingRight = mOutlineSpacingLeft = Math.round((((Number) instruction.params[1]).intValue() * systemScaleFactor));
                }else{
                    // Different values for every outline spacing side, in clockwise order (top, right, bottom, left)
                    mOutlineSpacingTop = Math.round(((Number) instruction.params[0]).intValue() * systemScaleFactor);
                    mOutlineSpacingRight = Math.round(((Number) instruction.params[1]).intValue() * systemScaleFactor);
                    mOutlineSpacingBottom = Math.round(((Number) instruction.params[2]).intValue() * systemScaleFactor);
                    mOutlineSpacingLeft = Math.round(((Number) instruction.params[3]).intValue() * systemScaleFactor);
                }

                // Without a view the spacing is only stored. It takes effect at the next measure
                // after the view is created.
                if(getView() != null){
                    invalidateLayout();
                }
                break;
            default:
                // All other instruction types go to the group's default handling.
                super.runInstruction(instruction);
                break;
        }
    }

    // ---------------------------------------------------------------------------------------------------------------------------------------------------------------
    // region CHILD HANDLING
    // ---------------------------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onChildrenChanged() {
        // Do nothing in this case since we require very specific indexes for objects
    }

    /**
     * Requires this widget's view to exist, because getView() is cast to FrameLayout and added to.
     * onCreateView adds children queued before that point.
     */
    @Override
    public void onAddChildAtIndex(int index, Widget widget) {
        // The child's view is always created before it is added to the view tree
        if(index == INDEX_OUTLINE){
            // Create the view first
            widget.createViewIfNeeded();
            View outlineView = widget.getView();
            // createView always returns a FrameLayout, so this cast holds once the view exists.
            FrameLayout parent =  (FrameLayout) getView();

            // check if the view has a parent and it doesn't match this view then remove the view from its current parent.
            ViewParent outlineViewParent = outlineView.getParent();
            // A view can have only one parent, and addView throws IllegalStateException otherwise.
            // It is detached from any other parent first.
            if(outlineViewParent != null && outlineViewParent != parent){
                ((ViewGroup) outlineViewParent).removeView(outlineView);
            }

            // Only add the view if it is not already attached to this layout
            if(outlineView.getParent() != parent){
                parent.addView(outlineView);
            }
        } else if(index == INDEX_IMAGE){
            ImageWidget imageWidget = (ImageWidget) widget;

            // The image view is laid out based on its content and this widget's size
            imageWidget.createViewIfNeeded();
            View imageBitmapView = widget.getView();
            FrameLayout parent =  (FrameLayout) getView();

            // check if the view has a parent and it doesn't match this view then remove the view from its current parent.
            ViewParent bitmapViewParent = imageBitmapView.getParent();
            if(bitmapViewParent != null && bitmapViewParent != parent){
                ((ViewGroup) bitmapViewParent).removeView(imageBitmapView);
            }

            // Only add the view if it is not already attached to this layout
            if(imageBitmapView.getParent() != parent){
                parent.addView(imageBitmapView);
            }
            // Every size report stores the intrinsic size and relays out. Outline and overlay stay
            // hidden while either size is 0.
            imageWidget.setImageSizeListener(new ImageWidget.ImageSizeListener() {
                @Override
                public void onImageSizeUpdated(int intrinsicWidth, int intrinsicHeight) {
                    // Keep the image size and relayout the children
                    mImageBitmapWidth = intrinsicWidth;
                    mImageBitmapHeight = intrinsicHeight;

                    invalidateLayout();
                }
            });
        }else if(index == INDEX_OVERLAY){
            widget.createViewIfNeeded();
            View overlayView = widget.getView();
            FrameLayout parent =  (FrameLayout) getView();

            // check if the view has a parent and it doesn't match this view then remove the view from its current parent.
            ViewParent overlayViewParent = overlayView.getParent();
            if(overlayViewParent != null && overlayViewParent != parent){
                ((ViewGroup) overlayViewParent).removeView(overlayView);
            }

            // Only add the view if it is not already attached to this layout
            if(overlayView.getParent() != parent){
                parent.addView(overlayView);
            }
        } else{
            Log.e(TAG, "Invalid index " + index + ". " + this + " should only contain two children at index 0 (image) and 1 (overlay)");
        }
    }

    @Override
    public void onRemoveChildAtIndex(int index, Widget widget) {
        // 0 is INDEX_OUTLINE.
        if(index == 0){
            // Get the view from the current child widget and remove it from it's parent then clear the widget view
            View child = widget.getView();
            if(child != null){
                FrameLayout layout =  (FrameLayout) getView();
                layout.removeView(child);
            }

            widget.destroyViewIfNeeded();
        } else if(index == INDEX_IMAGE){
            ImageWidget imageWidget = (ImageWidget) widget;

            // Get the image from the current child widget and remove it from it's parent
            ImageView child = (ImageView) widget.getView();
            if(child != null){
                FrameLayout layout =  (FrameLayout) getView();
                layout.removeView(child);
            }

            // Destroy the imagewidget view
            imageWidget.destroyViewIfNeeded();

            // Cleared so later size reports from this image no longer update the stored size or
            // relayout this widget.
            imageWidget.setImageSizeListener(null);
        } else if(index == INDEX_OVERLAY){
            // Get the view from the current child widget and remove it from it's parent then clear the widget view
            View child = widget.getView();
            if(child != null){
                FrameLayout layout =  (FrameLayout) getView();
                layout.removeView(child);
            }

            widget.destroyViewIfNeeded();
        } else{
            Log.e(TAG, "Invalid index " + index + ". " + this + " should only be able to remove the two children at index 0 (image) and 1 (overlay)");
        }

    }

    // ---------------------------------------------------------------------------------------------------------------------------------------------------------------
    // region PADDING
    // ---------------------------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    protected void applyPadding(View aView) {
        // do nothing in this case since this handles padding on it's own
    }

    //---------------------------------------------------------------------------------------------------------------------------------------------------------------
    // region LAYOUTING

    // ---------------------------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onWidgetMeasure(boolean isMeasureChanged, int widthMeasureSpec, int heightMeasureSpec) {
        // Lay out the children inside the padding and the outline spacing
        if(isMeasureChanged){

            // Space available once padding and outline spacing are removed
            float widthToUseForOutline = widthMeasureSpec - mPaddingLeft - mPaddingRight - mOutlineSpacingLeft - mOutlineSpacingRight;
            // Both sizes go negative if padding plus outline spacing exceed the measured size.
            float heightToUseForOutline = heightMeasureSpec - mPaddingTop - mPaddingBottom - mOutlineSpacingTop - mOutlineSpacingBottom;

            // Keep the image aspect ratio: the image is fitted completely in the available space.
            float imageWidgetHeightRatio = mImageBitmapHeight * 1.0f / mImageBitmapWidth;
            // Before the image size is reported, mImageBitmapWidth is 0 and the float ratio above
            // is NaN or infinite. No exception is thrown, and newWidth and newHeight are only used
            // inside branches that require both sizes to be positive. Example: image 200x100 gives
            // 0.5, and a 300x300 area gives 1.0.
            float availableSpaceAspectRatio = 1.0f * heightToUseForOutline / widthToUseForOutline;

            // Fit either by width or by height, depending on which ratio is larger
            float newWidth;
            float newHeight;
            // A relatively wider image fills the width, otherwise it fills the height. In the
            // example, 0.5 < 1.0, so newWidth is 300 and newHeight is 150.
            if(imageWidgetHeightRatio < availableSpaceAspectRatio){
                newWidth = widthToUseForOutline;
                newHeight = widthToUseForOutline * imageWidgetHeightRatio;
            }else{
                newWidth = heightToUseForOutline / imageWidgetHeightRatio;
                newHeight = heightToUseForOutline;
            }

            // Apply layout to each child. The outline first, image second and then overlay. Check if children were added first.
            Widget widget = mWidgetsByIndex.get(INDEX_OUTLINE);
            if(widget != null) {
                View outlineViewWidget = widget.getView();
                if(outlineViewWidget != null){
                    // We layout using Frame layout params since we need to position and resize the outline accordingly.
                    if (mImageBitmapWidth > 0 && mImageBitmapHeight > 0) {

                        // Made visible again here, since it is hidden with GONE while the image
                        // size is unknown.
                        outlineViewWidget.setVisibility(View.VISIBLE);
                        // Ratio of the fitted size to the measured size. It is multiplied back by
                        // the same measure to get newWidth and newHeight in pixels.
                        float scaleX = (1.0f * newWidth) / widthMeasureSpec;
                        float scaleY = (1.0f * newHeight) / heightMeasureSpec;

                        // scaleX * widthMeasureSpec gives newWidth back, so the outline is the
                        // fitted image size plus the spacing on both sides. With 4px spacing on
                        // each side, 300x150 becomes 308x158.
                        int newSpacingWidth = Math.round(scaleX * widthMeasureSpec) + mOutlineSpacingLeft + mOutlineSpacingRight;
                        int newSpacingHeight = Math.round(scaleY * heightMeasureSpec) + mOutlineSpacingTop + mOutlineSpacingBottom;

                        // Center the outline in the available space by splitting the remaining space on both sides
                        int startingXPositionOutline = mPaddingLeft + Math.round((1.0f * (widthToUseForOutline - (scaleX * widthMeasureSpec)) / 2.0f));
                        int startingYPositionOutline = mPaddingTop + Math.round((1.0f * (heightToUseForOutline - (scaleY * heightMeasureSpec)) / 2.0f));

                        android.widget.FrameLayout.LayoutParams layoutParams = new android.widget.FrameLayout.LayoutParams(newSpacingWidth, newSpacingHeight);
                        outlineViewWidget.setLayoutParams(layoutParams);
                        outlineViewWidget.setX(startingXPositionOutline);
                        outlineViewWidget.setY(startingYPositionOutline);
                        // Each child is brought to the front in turn: outline, then image, then
                        // overlay. The overlay therefore ends up on top and the outline
                        // underneath, so reordering these three blocks changes the stacking.
                        outlineViewWidget.bringToFront();
                    }else{
                        // Hide the outline until the image size is known
                        outlineViewWidget.setVisibility(View.GONE);
                    }
                } else {
                    Log.e(TAG, "Cannot layout widget at index " + INDEX_OUTLINE + " (outline). View of " + widget + " is null.");
                }
            }

            ImageWidget widgetAtIndex = (ImageWidget) mWidgetsByIndex.get(INDEX_IMAGE);
            if(widgetAtIndex != null) {
                ImageView imageBitmapView = (ImageView) widgetAtIndex.getView();
                if(imageBitmapView != null){
                    // We layout using Frame layout params since we need to position and resize the image accordingly.
                    if (mImageBitmapWidth > 0 && mImageBitmapHeight > 0) {
                        float scaleX = (1.0f * newWidth) / widthMeasureSpec;
                        float scaleY = (1.0f * newHeight) / heightMeasureSpec;

                        int scaledWidth = Math.round(scaleX * widthMeasureSpec);
                        int scaledHeight = Math.round(scaleY * heightMeasureSpec);

                        // Center the image in the available space, offset by the parent padding and the outline spacing
                        int startingXPositionImage = mPaddingLeft + mOutlineSpacingLeft + Math.round(1.0f * (widthToUseForOutline - (scaleX * widthMeasureSpec)) / 2.0f);
                        int startingYPositionImage = mPaddingTop + mOutlineSpacingTop + Math.round(1.0f * (heightToUseForOutline - (scaleY * heightMeasureSpec)) / 2.0f);

                        android.widget.FrameLayout.LayoutParams layoutParams = new android.widget.FrameLayout.LayoutParams(scaledWidth, scaledHeight);
                        imageBitmapView.setLayoutParams(layoutParams);
                        imageBitmapView.setX(startingXPositionImage);
                        imageBitmapView.setY(startingYPositionImage);

                        // The size is already computed with the aspect ratio, so the image just fills the view
                        imageBitmapView.setScaleType(ImageView.ScaleType.FIT_XY);
                        imageBitmapView.setAdjustViewBounds(false);
                        imageBitmapView.bringToFront();
                    }else{
                        // Image size unknown yet: fill the whole available space
                        android.widget.FrameLayout.LayoutParams layoutParams = new android.widget.FrameLayout.LayoutParams(Math.round(widthToUseForOutline), Math.round(heightToUseForOutline));
                        imageBitmapView.setLayoutParams(layoutParams);
                        imageBitmapView.setX(0);
                        imageBitmapView.setY(0);

                        imageBitmapView.setScaleType(ImageView.ScaleType.FIT_XY);
                        imageBitmapView.setAdjustViewBounds(false);
                        imageBitmapView.bringToFront();
                    }
                } else {
                    Log.e(TAG, "Cannot layout widget at index " + INDEX_IMAGE + " (image). View of " + widgetAtIndex + " is null.");
                }
            }

            // Check if the overlay is attached. Performs a check on the proper indexed value
            Widget overlayWidget = mWidgetsByIndex.get(INDEX_OVERLAY);
            if(overlayWidget != null) {
                View overlayViewWidget = overlayWidget.getView();
                if(overlayViewWidget != null){
                    // We layout using Frame layout params since we need to position and resize the overlay accordingly.
                    if (mImageBitmapWidth > 0 && mImageBitmapHeight > 0) {

                        // Made visible again here after being hidden while the image size was
                        // unknown.
                        overlayViewWidget.setVisibility(View.VISIBLE);
                        float scaleX = (1.0f * newWidth) / widthMeasureSpec;
                        float scaleY = (1.0f * newHeight) / heightMeasureSpec;

                        int scaledWidth = Math.round(scaleX * widthMeasureSpec);
                        int scaledHeight = Math.round(scaleY * heightMeasureSpec);

                        // Same position as the image, so the overlay covers it exactly
                        int startingXPositionOverlay = mPaddingLeft + mOutlineSpacingLeft + Math.round(1.0f * (widthToUseForOutline - (scaleX * widthMeasureSpec)) / 2.0f);
                        int startingYPositionOverlay = mPaddingTop + mOutlineSpacingTop + Math.round(1.0f * (heightToUseForOutline - (scaleY * heightMeasureSpec)) / 2.0f);

                        android.widget.FrameLayout.LayoutParams layoutParams = new android.widget.FrameLayout.LayoutParams(scaledWidth, scaledHeight);
                        overlayViewWidget.setLayoutParams(layoutParams);
                        overlayViewWidget.setX(startingXPositionOverlay);
                        overlayViewWidget.setY(startingYPositionOverlay);
                        overlayViewWidget.bringToFront();
                    }else{
                        // Hide the overlay until the image size is known
                        overlayViewWidget.setVisibility(View.GONE);
                    }
                } else {
                    Log.e(TAG, "Cannot layout widget at index " + INDEX_OVERLAY + " (overlay). View of " + overlayWidget + " is null.");
                }
            }
        }
    }

    /**
     * Children added before the view existed are attached now that getView() returns the
     * FrameLayout.
     */
    @Override
    public void onCreateView() {
        // Add the awaiting children to the view tree
        addAwaitingChildren();
    }

    @Override
    public void onDestroyView() {

    }

    @Override
    public View createView() {
        return new FrameLayout(getContext()) {
            @Override
            public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // The children's layout params are set here, before FrameLayout measures with
                // them. Calling super first would measure with the previous params.
                onWidgetMeasureInternal(widthMeasureSpec, heightMeasureSpec);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }

            @Override
            public String toString() {
                return viewToString(this);
            }
        };
    }
}
