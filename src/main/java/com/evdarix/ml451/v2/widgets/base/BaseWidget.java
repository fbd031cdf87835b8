/*
 * Provides the shared base for instruction-driven widgets. handleInstruction either applies an
 * instruction at once through runInstruction or, while a batch filter is active, stores it and
 * replays it whenever that filter matches. Settings such as alpha, padding, size and position are
 * kept in fields, so they survive without a view and are pushed onto any view later built by
 * createViewIfNeeded and setupView; destroyViewIfNeeded tears that view down again. Each measure
 * pass goes through onWidgetMeasureInternalParsed, which tracks size changes and re-evaluates
 * filters. Gestures, events, selector classes, ids and raw parameters all go through the shared
 * Bridge singleton.
 */
package com.evdarix.ml451.v2.widgets.base;

import android.animation.Animator;
import android.content.Context;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;

import com.evdarix.ml451.core.additions.Booleans;
import com.evdarix.ml451.core.additions.Colors;
import com.evdarix.ml451.core.additions.DeviceInfo;
import com.evdarix.ml451.core.additions.KeyPath;
import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.additions.Numbers;
import com.evdarix.ml451.core.additions.Strings;
import com.evdarix.ml451.v2.Bridge;
import com.evdarix.ml451.v2.core.animations.WidgetAnimator;
import com.evdarix.ml451.v2.core.constants.InstructionType;
import com.evdarix.ml451.v2.core.debug.Log;
import com.evdarix.ml451.v2.core.interfaces.Filter;
import com.evdarix.ml451.v2.core.interfaces.Instruction;
import com.evdarix.ml451.v2.core.interfaces.Widget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Subclasses must provide onCreateView and onDestroyView. They may override createView to supply
 * another view, onWidgetMeasure to react to layout, and the item-moving methods, which do nothing
 * here.
 */
public abstract class BaseWidget implements Widget {

    // Constants -------------------------------------------------------------------------------------------------------------------------------

    public static final boolean DEBUG = false;

    public static final String TAG = "451/BaseWidget";

    // Fields ----------------------------------------------------------------------------------------------------------------------------------

    protected View mView;
    /**
     * Kept even while no view exists. setupView copies it to a new view only when it differs from
     * 1, and the fade instructions write their final value here.
     */
    protected float mAlpha = 1.0f;
    /**
     * Zero means setupView applies no background; any other value is set on the view.
     */
    protected int mBackgroundColor = 0x0;

    // ---

    private boolean mShouldKeepViewAlive = false;

    /**
     * True from the end of createViewIfNeeded until destroyViewIfNeeded finishes. runInstruction
     * touches the view only while this is set; otherwise it just updates fields for setupView to
     * use later.
     */
    private boolean mViewReady = false;

    /**
     * Whether the current batch filter accepts this widget. While false, handleInstruction stores
     * instructions without running them. It is true whenever no filter is set.
     */
    private boolean mCurrentFilterMatches = true;
    /**
     * Guards destroyViewIfNeeded against re-entry from the destroy hooks it calls.
     */
    private boolean mDestroyingView = false;
    /**
     * When both touch flags are set, setupView installs the gesture detector's touch listener
     * instead of the intercepting one.
     */
    private boolean mShouldHandleTouchEvents = false;
    private boolean mShouldInterceptTouch = false;

    /**
     * Set by the padding instruction; until then applyPadding leaves the view's own padding alone.
     */
    private boolean mDidSetPadding = false;
    /**
     * Forces the next measure pass to re-evaluate filters and report a layout change even when the
     * size is unchanged.
     */
    private boolean mInvalidateLayout = false;
    private boolean mHasCustomLayout = false;

    /**
     * Set when a fade-in arrives before the view exists, so setupView starts the animation once
     * the view does.
     */
    private boolean mShouldFadeInWhenViewIsCreated = false;

    /**
     * Size seen by the last measure pass. It is reset to 0 when a view is created, so that view's
     * first measure counts as a change.
     */
    private int mLastLayoutWidth = 0;
    private int mLastLayoutHeight = 0;
    /**
     * Size reported by getWidth and getHeight. It follows the sizes in the measure specs, not the
     * view's final layout.
     */
    private int mMeasuredWidth = 0;
    private int mMeasuredHeight = 0;

    /**
     * Padding in pixels, already multiplied by the device scale factor.
     */
    protected int mPaddingTop = 0;
    protected int mPaddingRight = 0;
    protected int mPaddingBottom = 0;
    protected int mPaddingLeft = 0;

    /**
     * Both start at -1, so the first page or item event is always emitted, even for 0. After that,
     * a repeat of the same value is suppressed.
     */
    private int mLastPageChangeEventValue = -1;
    private int mLastItemChangeEventValue = -1;

    // ---

    private Map<String, Object> mRawParams = new HashMap<>();
    /**
     * Instructions from batch filters that have already run during the current matching period.
     * Membership keeps invalidateFilters from running one twice in a row.
     */
    protected Set<Instruction> mCurrentActiveFilteredInstructions = new HashSet<>();
    /**
     * Maps each filter combination that was active when instructions arrived to those
     * instructions, in arrival order.
     */
    protected Map<Filter.BatchFilter, List<Instruction>> mInstructionsByFilter = new HashMap<>();
    /**
     * Filter combination built by ADD_FILTER and REMOVE_FILTER instructions; null means no filter
     * is active.
     */
    protected Filter.BatchFilter mCurrentFilter = null;

    protected boolean mIsMeasured = false;

    /**
     * Counts measure passes with a size change in the last second. A delayed task undoes each
     * increment, so isResizing stays true for one second after the latest change.
     */
    protected int mNumberOfResizes = 0;
    /**
     * Layout parameter values for the view, either in pixels or as the WRAP_CONTENT or
     * MATCH_PARENT constants.
     */
    protected int mPreferredWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
    protected int mPreferredHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
    /**
     * Position applied with setX and setY; setupView treats 0 as unset.
     */
    protected int mPreferredLeft = 0;
    protected int mPreferredTop = 0;
    /**
     * Item requested before the view existed; -1 means none. createViewIfNeeded applies it only
     * when it is greater than 0.
     */
    protected int mCurrentItemToSet = -1;
    /**
     * Only stored here; HorizontalPagerWidget keeps that many pages on each side of the current one.
     */
    protected float mOffScreenPreload = 1.0f;

    protected boolean mShouldForceViewToRemoveFromParentOnDestroy = false;
    /**
     * Set by the callback instructions; onClick, onDoubleTap and onLongPress check them again
     * before emitting.
     */
    protected boolean mShouldEmitOnClickEvent = false;
    protected boolean mShouldEmitOnDoubleTapEvent = false;
    protected boolean mShouldEmitOnLongPressEvent = false;

    /**
     * Null until a callback instruction creates it for a ready view, and cleared again when the
     * view is destroyed.
     */
    protected GestureDetector mGestureDetector = null;

    /**
     * -1 means no id was given, so getId asks the Bridge instead.
     */
    private int mObjectId = -1;

    // Constructor -----------------------------------------------------------------------------------------------------------------------------

    public BaseWidget() {
        // Runs during construction, so a subclass override sees that subclass's fields before
        // their initializers have run.
        onCreate();
    }

    // Getters / Setters -----------------------------------------------------------------------------------------------------------------------

    @Override
    public View getView() {
        return mView;
    }

    @Override
    public void setObjectId(final int objectId) {
        mObjectId = objectId;
    }

    public int getId() {
        // An id given through setObjectId takes priority over the one the Bridge has registered.
        if (mObjectId != -1) {
            return mObjectId;
        }
        return Bridge.getInstance().getObjectId(this);
    }

    /**
     * Flags that the view should be removed from its parent when it is destroyed.
     */
    public void forceDestroyedViewToRemoveFromParent() {
        mShouldForceViewToRemoveFromParentOnDestroy = true;
    }

    // Public Methods --------------------------------------------------------------------------------------------------------------------------

    @Override
    public void createViewIfNeeded() {
        // Does nothing while a view is ready, so repeated calls keep the existing view.
        if (!mViewReady) {

            // Zeroing the last size makes the new view's first measure count as a size change,
            // which re-runs filters against the real size.
            mMeasuredWidth = 0;
            mMeasuredHeight = 0;
            mLastLayoutWidth = 0;
            mLastLayoutHeight = 0;
            mInvalidateLayout = true;

            mView = createView();

            // Registered before setupView and onCreateView, so lookups of this widget by its view
            // already work inside those steps.
            Bridge.getInstance().putWidgetForView(mView, this);

            setupView(mView);
            onCreateView();

            // A queued item is applied without scrolling: a queued 3 calls setCurrentItem(3,
            // false). When item 0 or nothing is queued, a page change for 0 is emitted instead,
            // and only if 0 was not the last page emitted.
            if (mCurrentItemToSet > 0) {
                final int item = mCurrentItemToSet;
                mCurrentItemToSet = -1;
                setCurrentItem(item, false);
            }
            else {
                emitOnPageChangeEvent(0);
            }

            // Set last, so instructions run from inside onCreateView still see the view as not
            // ready and only update fields.
            mViewReady = true;
        }
    }

    @Override
    public void handleInstruction(final Instruction instruction) {
        // Filter instructions change the active filter and are never stored themselves; every
        // other type goes through the filter logic below.
        switch (instruction.type) {
            case ADD_FILTER:
                addFilter(Filter.fromInstruction(instruction));
                break;
            case REMOVE_FILTER:
                removeFilter(Filter.fromInstruction(instruction));
                break;

            default:

                // Remember instructions issued within a batch filter so they can be re-applied whenever the filter matches again
                if (mCurrentFilter != null && mCurrentFilter.size() > 0) {
                    keepInstructionForBatchFilter(mCurrentFilter, instruction);

                    // Marked active before it runs, so a later invalidateFilters while the filter
                    // still matches does not run it a second time.
                    if (mCurrentFilterMatches) {
                        mCurrentActiveFilteredInstructions.add(instruction);
                    }
                }

                // With no filter active, mCurrentFilterMatches is true and the instruction runs
                // directly.
                if (mCurrentFilterMatches) {
                    runInstruction(instruction);
                }

                break;
        }
    }

    public int getPreferredWidth() {
        return mPreferredWidth;
    }

    public int getPreferredHeight() {
        return mPreferredHeight;
    }

    /**
     * Returns 0 when there is no view. Otherwise it returns the width from the last measure pass
     * that changed size, which stays 0 until the view is measured.
     */
    @Override
    public int getWidth() {
        final View view = getView();
        if (view == null) {
            return 0;
        }
        return mMeasuredWidth;
    }

    @Override
    public int getHeight() {
        final View view = getView();
        if (view == null) {
            return 0;
        }
        return mMeasuredHeight;
    }

    /**
     * A square size counts as vertical, including 0 by 0 before the first measure.
     */
    @Override
    public boolean isVertical() {
        return getWidth() <= getHeight();
    }

    @Override
    public boolean isHorizontal() {
        return getWidth() > getHeight();
    }

    /**
     * Destroys the underlying view, unless it should be kept alive.
     */
    @Override
    public void destroyViewIfNeeded() {
        // Skips widgets with no view, widgets asked to keep their view alive, and calls made while
        // a destroy is already running.
        if (mViewReady && !mShouldKeepViewAlive && !mDestroyingView) {
            mDestroyingView = true;

            final View view = mView;

            // Cleared first, so the touch listener installed by initGestureDetectorIfNeeded stops
            // forwarding events and returns false.
            mGestureDetector = null;

            // Subclass hooks run while the view is still attached and still mapped to this widget.
            onDestroyView();
            onDestroyViewInternal();

            // Detach widget from underlying view
            Bridge.getInstance().removeWidgetForView(view, this);

            // Views attached to an AdapterView are left in place, since AdapterView does not support removeView()
            final ViewParent parent = view.getParent();
            if (parent instanceof ViewGroup && !(parent instanceof AdapterView)) {
                try {
                    ((ViewGroup) parent).removeView(view);
                }
                catch (final UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            // Resetting these lets a later createViewIfNeeded build a fresh view.
            mView = null;
            mViewReady = false;
            mDestroyingView = false;
        }
    }

    /**
     * Appends to the list for that exact filter, creating the list on first use; the same
     * instruction added twice is kept twice.
     */
    public void keepInstructionForBatchFilter(final Filter.BatchFilter batchFilter, final Instruction instruction) {
        List<Instruction> instructions = mInstructionsByFilter.get(batchFilter);
        if (instructions == null) {
            instructions = new ArrayList<>();
            mInstructionsByFilter.put(batchFilter, instructions);
        }
        instructions.add(instruction);
    }

    // Protected Methods -----------------------------------------------------------------------------------------------------------------------

    protected View createView() {
        // The anonymous view reports every measure pass to the widget before doing the default
        // measuring.
        return new View(getContext()) {
            @Override
            public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
                onWidgetMeasureInternal(widthMeasureSpec, heightMeasureSpec);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }

            @Override
            public String toString() {
                // Anonymous classes have an empty simple name, so viewToString prints this view's
                // class as "View".
                return viewToString(this);
            }
        };
    }

    /**
     * Copies every field that instructions set before the view existed onto the new view. The
     * layout parameters are created fresh from the preferred size.
     */
    protected void setupView(final View view) {
        view.setLayoutParams(new ViewGroup.LayoutParams(mPreferredWidth, mPreferredHeight));

        if (mAlpha != 1.0f) {
            view.setAlpha(mAlpha);
        }

        if (mBackgroundColor != 0x0) {
            view.setBackgroundColor(mBackgroundColor);
        }

        applyPadding(view);

        if (mPreferredLeft != 0) {
            view.setX(mPreferredLeft);
        }

        if (mPreferredTop != 0) {
            view.setY(mPreferredTop);
        }

        if (mShouldFadeInWhenViewIsCreated) {
            WidgetAnimator.fadeIn(this);
        }

        // Both branches set the view's touch listener, so gesture handling takes precedence over
        // plain interception.
        if (mShouldHandleTouchEvents) {
            initGestureDetectorIfNeeded();
        }
        else if (mShouldInterceptTouch) {
            interceptTouch();
        }
    }

    protected void applyPadding(final View view) {
        if (mDidSetPadding) {
            view.setPadding(mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom);
        }
    }

    /**
     * Only the sizes of the measure specs are used; their modes are ignored.
     */
    protected void onWidgetMeasureInternal(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int width = View.MeasureSpec.getSize(widthMeasureSpec);
        final int height = View.MeasureSpec.getSize(heightMeasureSpec);
        onWidgetMeasureInternalParsed(width, height);
    }

    /**
     * Re-evaluates filters when the size differs from the last pass or a layout invalidation is
     * pending. Example: a view measured at 1080 by 1920 and then at 1920 by 1080 bumps the resize
     * count, re-runs filters and calls onWidgetMeasure with layoutChanged true. A repeat at 1920
     * by 1080 calls it with false.
     */
    protected void onWidgetMeasureInternalParsed(final int width, final int height) {
        boolean sizeChanged = false;
        boolean invalidateFilters = false;
        // Captured before filters are re-evaluated, because replayed instructions may call
        // invalidateLayout and set the flag again.
        final boolean invalidateLayout = mInvalidateLayout;

        if (width != mLastLayoutWidth || height != mLastLayoutHeight) {
            mLastLayoutWidth = width;
            mLastLayoutHeight = height;
            mMeasuredWidth = width;
            mMeasuredHeight = height;

            sizeChanged = true;
            invalidateFilters = true;
        }

        if (invalidateLayout) {
            invalidateFilters = true;
        }

        if (sizeChanged) {
            mNumberOfResizes++;
        }

        if (invalidateFilters) {
            invalidateFilters();
        }

        onWidgetMeasure(sizeChanged || invalidateLayout, width, height);

        mInvalidateLayout = false;

        if (sizeChanged) {
            // The matching decrement one second later keeps isResizing true for that long after
            // the last change. The task runs on the Bridge's shared handler.
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mNumberOfResizes--;
                }
            }, 1000);
        }

        mIsMeasured = true;
    }

    /**
     * Asks the widget that owns the root view marked by the Bridge. It reports false when there is
     * no view, no marked root, or no widget for that root.
     */
    public boolean isRootResizing() {
        if (mView != null) {
            final View root = Bridge.getInstance().getMarkedRootView(mView);
            if (root != null) {
                final Widget widget = Bridge.getInstance().getWidgetForView(root);
                if (widget != null) {
                    return widget.isResizing();
                }
            }
        }
        return false;
    }

    @Override
    public boolean isResizing() {
        return mNumberOfResizes > 0;
    }

    public boolean isMeasured() {
        return mIsMeasured;
    }

    public void onWidgetMeasure(final boolean layoutChanged, final int widgetWidth, final int widgetHeight) {
    }

    /**
     * First recomputes whether the current filter matches, then walks every stored batch filter.
     * Instructions of a matching filter run only if they are not already active, so each runs once
     * per matching period. A non-matching filter's instructions leave the active set, which lets
     * them run again the next time it matches; leaving the set does not revert what they changed.
     */
    public void invalidateFilters() {
        if (mCurrentFilter == null) {
            mCurrentFilterMatches = true;
        }
        else {
            mCurrentFilterMatches = mCurrentFilter.matchesWithObject(this);
        }

        for (final Filter.BatchFilter filter : mInstructionsByFilter.keySet()) {
            if (filter.matchesWithObject(this)) {
                final List<Instruction> instructions = mInstructionsByFilter.get(filter);
                for (final Instruction instruction : instructions) {
                    if (mCurrentActiveFilteredInstructions.add(instruction)) {
                        runInstruction(instruction);
                    }
                }
            }
            else {
                final List<Instruction> instructions = mInstructionsByFilter.get(filter);
                for (final Instruction instruction : instructions) {
                    mCurrentActiveFilteredInstructions.remove(instruction);
                }
            }
        }
    }

    /**
     * Each call derives a new BatchFilter from the current one, so instructions stored afterwards
     * are keyed by the combined filter. Filters are re-evaluated at once, so mCurrentFilterMatches
     * is current for the instructions that follow.
     */
    public void addFilter(final Filter filter) {

        // Following instructions are kept for this batch filter and re-applied whenever it matches

        if (mCurrentFilter == null) {
            mCurrentFilter = new Filter.BatchFilter(filter);
        }
        else {
            mCurrentFilter = mCurrentFilter.createNewByAddingFilter(filter);
        }

        invalidateFilters();
    }

    /**
     * Expects a filter to be active. The resulting combination becomes the key for instructions
     * that follow.
     */
    public void removeFilter(final Filter filter) {
        mCurrentFilter = mCurrentFilter.createNewByRemovingFilter(filter);
        invalidateFilters();
    }

    /**
     * Most cases store the value in a field and push it to the view only when the view is ready,
     * leaving setupView to apply it later.
     */
    public void runInstruction(final Instruction instruction) {
        switch (instruction.type) {
            case SET_RAW_PARAM:
                KeyPath.put(mRawParams, (String) instruction.params[0], instruction.params[1]);
                break;
            case ADD_SELECTOR_CLASS:
                Bridge.getInstance().addSelectorClass(this, (String) instruction.params[0]);
                break;
            case REMOVE_SELECTOR_CLASS:
                Bridge.getInstance().removeSelectorClass(this, (String) instruction.params[0]);
                break;

            case WIDGET_SET_ALPHA:
                mAlpha = ((Number) instruction.params[0]).floatValue();
                if (mViewReady) {
                    getView().setAlpha(mAlpha);
                }
                break;

            case WIDGET_SET_BACKGROUND_COLOR:
                mBackgroundColor = Colors.asColor(instruction.params[0]);
                if (mViewReady) {
                    getView().setBackgroundColor(mBackgroundColor);
                }
                break;

            case WIDGET_SET_PADDING:
                // Accepts one value for all sides, two values for vertical then horizontal, or
                // four in top, right, bottom, left order. With scale factor 2, params 8 and 16
                // give top and bottom 16, left and right 32.
                final int paddingParamsSize = instruction.params.length;
                final float paddingScaleFactor = DeviceInfo.scaleFactor();

                if (paddingParamsSize == 1) {
                    // intValue truncates before scaling, so 1.5 at scale 2 gives 2, not 3.
                    mPaddingTop = mPaddingRight = mPaddingBottom = mPaddingLeft = Math.round(((Number) instruction.params[0]).intValue() * paddingScaleFactor);
                }
                else if (paddingParamsSize == 2) {
                    mPaddingTop = mPaddingBottom = Math.round(((Number) instruction.params[0]).intValue() * paddingScaleFactor);
                    mPaddingLeft = mPaddingRight = Math.round(((Number) instruction.params[1]).intValue() * paddingScaleFactor);
                }
                else {
                    mPaddingTop = Math.round(((Number) instruction.params[0]).intValue() * paddingScaleFactor);
                    mPaddingRight = Math.round(((Number) instruction.params[1]).intValue() * paddingScaleFactor);
                    mPaddingBottom = Math.round(((Number) instruction.params[2]).intValue() * paddingScaleFactor);
                    mPaddingLeft = Math.round(((Number) instruction.params[3]).intValue() * paddingScaleFactor);
                }

                mDidSetPadding = true;

                if (mViewReady) {
                    getView().setPadding(mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom);
                }
                break;

            case WIDGET_SET_WIDTH:
                mHasCustomLayout = true;
                // The float value is scaled and then rounded: 100 at scale 2.625 gives 262.5,
                // which rounds to 263.
                mPreferredWidth = Math.round(((Number) instruction.params[0]).floatValue() * DeviceInfo.scaleFactor());
                if (mViewReady) {
                    // The existing layout parameters are changed in place. invalidateLayout then
                    // requests layout and forces filters to be re-evaluated on the next measure.
                    getView().getLayoutParams().width = mPreferredWidth;
                    invalidateLayout();
                }
                break;

            case WIDGET_SET_HEIGHT:
                mHasCustomLayout = true;
                mPreferredHeight = Math.round(((Number) instruction.params[0]).floatValue() * DeviceInfo.scaleFactor());
                if (mViewReady) {
                    getView().getLayoutParams().height = mPreferredHeight;
                    invalidateLayout();
                }
                break;

            case WIDGET_SET_LEFT:
                mHasCustomLayout = true;
                mPreferredLeft = Math.round(((Number) instruction.params[0]).floatValue() * DeviceInfo.scaleFactor());
                if (mViewReady) {
                    getView().setX(mPreferredLeft);
                    invalidateLayout();
                }
                break;

            case WIDGET_SET_TOP:
                mHasCustomLayout = true;
                mPreferredTop = Math.round(((Number) instruction.params[0]).floatValue() * DeviceInfo.scaleFactor());
                if (mViewReady) {
                    getView().setY(mPreferredTop);
                    invalidateLayout();
                }
                break;

            case WIDGET_FILL_PARENT_WIDTH:
                mHasCustomLayout = true;
                mPreferredWidth = ViewGroup.LayoutParams.MATCH_PARENT;
                if (mViewReady) {
                    getView().getLayoutParams().width = mPreferredWidth;
                    invalidateLayout();
                }
                break;

            case WIDGET_FILL_PARENT_HEIGHT:
                mHasCustomLayout = true;
                mPreferredHeight = ViewGroup.LayoutParams.MATCH_PARENT;
                if (mViewReady) {
                    getView().getLayoutParams().height = mPreferredHeight;
                    invalidateLayout();
                }
                break;

            case WIDGET_FADE_IN:
                if (mViewReady) {
                    // The listener records the final alpha, so a view created later starts fully
                    // opaque.
                    WidgetAnimator.fadeIn(this, new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            mAlpha = 1.0f;
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                }
                else {
                    // Without a view, alpha becomes 1 and setupView starts the fade once the view
                    // exists.
                    mAlpha = 1.0f;
                    mShouldFadeInWhenViewIsCreated = true;
                }
                break;

            case WIDGET_FADE_OUT:
                if (mViewReady) {
                    WidgetAnimator.fadeOut(this, new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            mAlpha = 0.0f;
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                }
                else {
                    // Without a view the widget is just hidden; setupView applies alpha 0 because
                    // it differs from 1.
                    mAlpha = 0.0f;
                }
                break;
            case WIDGET_SET_CURRENT_ITEM:
                // Scrolls when a view exists; otherwise the item waits for createViewIfNeeded.
                final int item = ((Number) instruction.params[0]).intValue();
                if (mViewReady) {
                    setCurrentItem(item, true);
                }
                else {
                    mCurrentItemToSet = item;
                }
                break;
            case WIDGET_MOVE_TO_NEXT_ITEM:
                // Has no effect without a view, whereas moving to the previous item logs an error
                // in that case.
                if (mViewReady) {
                    moveToNextItem(true);
                }
                break;
            case WIDGET_MOVE_TO_PREVIOUS_ITEM:
                if (mViewReady) {
                    moveToPreviousItem(true);
                }
                else {
                    Log.e(TAG, "Cannot move to previous item in " + this + " because view is not ready.");
                }
                break;
            case WIDGET_SET_OFFSCREEN_PRELOAD:
                mOffScreenPreload = ((Number) instruction.params[0]).floatValue();
                break;

            case WIDGET_INTERCEPT_TOUCH:
                mShouldInterceptTouch = true;
                // Has no effect while gesture handling is on, because that would replace the
                // gesture touch listener.
                if (mViewReady && !mShouldHandleTouchEvents) {
                    interceptTouch();
                }
                break;
            case ADD_ON_CLICK_CALLBACK:
                // The flags are read when gestures arrive, so one detector serves all three
                // callbacks in whatever order they were added.
                mShouldHandleTouchEvents = true;
                mShouldEmitOnClickEvent = true;
                if (mViewReady) {
                    initGestureDetectorIfNeeded();
                }
                break;
            case ADD_ON_DOUBLE_TAP_CALLBACK:
                mShouldHandleTouchEvents = true;
                mShouldEmitOnDoubleTapEvent = true;
                if (mViewReady) {
                    initGestureDetectorIfNeeded();
                }
                break;
            case ADD_ON_LONG_PRESS_CALLBACK:
                mShouldHandleTouchEvents = true;
                mShouldEmitOnLongPressEvent = true;
                if (mViewReady) {
                    initGestureDetectorIfNeeded();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Hook run after onDestroyView during destroyViewIfNeeded, while the view is still mapped to
     * this widget.
     */
    public void onDestroyViewInternal() {
    }

    public boolean hasCustomLayout() {
        return mHasCustomLayout;
    }

    /**
     * Selector classes can change which filters match, so both hooks re-evaluate them.
     */
    @Override
    public void onAddSelectorClass(final String name) {
        invalidateFilters();
    }

    @Override
    public void onRemoveSelectorClass(final String name) {
        invalidateFilters();
    }

    @Override
    public boolean shouldKeepViewAlive() {
        return mShouldKeepViewAlive;
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onStart() {

    }

    /**
     * Builds a selector-like label: the class name, then #id if there is one, then each class
     * prefixed by '.'. With neither, the Bridge object id is appended unless it is -1.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName());

        final String selectorId = Bridge.getInstance().getSelectorId(this);
        final Set<String> selectorClasses = Bridge.getInstance().getSelectorClasses(this);

        if (selectorId != null) {
            sb.append('#');
            sb.append(selectorId);

            if (selectorClasses.size() > 0) {
                for (final String selectorClass : selectorClasses) {
                    sb.append('.');
                    sb.append(selectorClass);
                }
            }
        }
        else if (selectorClasses.size() > 0) {
            for (final String selectorClass : selectorClasses) {
                sb.append('.');
                sb.append(selectorClass);
            }
        }
        else {
            final int id = Bridge.getInstance().getObjectId(this);
            if (id != -1) {
                sb.append(id);
            }
        }

        return sb.toString();
    }

    /**
     * Creates the detector once; later callbacks only change the flags it reads. Clicks fire on
     * onSingleTapUp when no double-tap is wanted. Otherwise they fire on onSingleTapConfirmed,
     * which GestureDetector calls only once a second tap is no longer possible.
     */
    protected void initGestureDetectorIfNeeded() {
        if (mGestureDetector == null) {
            final BaseWidget widget = this;
            mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(final MotionEvent e) {
                    boolean processed = false;
                    if (mShouldEmitOnClickEvent && !mShouldEmitOnDoubleTapEvent && !Bridge.getInstance().isTouchLocked()) {
                        // The Bridge touch lock is held for 500 ms after a click; during that time
                        // every gesture handler here that checks the lock ignores taps.
                        Bridge.getInstance().addTouchLock();
                        Bridge.getInstance().getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Bridge.getInstance().removeTouchLock();
                            }
                        }, 500);
                        processed = widget.onClick(e);
                    }
                    return processed;
                }

                @Override
                public boolean onDoubleTap(final MotionEvent e) {
                    if (mShouldEmitOnDoubleTapEvent && !Bridge.getInstance().isTouchLocked()) {
                        return widget.onDoubleTap(e);
                    }
                    return false;
                }

                @Override
                public void onLongPress(final MotionEvent e) {
                    if (mShouldEmitOnLongPressEvent && !Bridge.getInstance().isTouchLocked()) {
                        widget.onLongPress(e);
                    }
                }

                @Override
                public boolean onSingleTapConfirmed(final MotionEvent e) {
                    boolean processed = false;
                    if (mShouldEmitOnClickEvent && mShouldEmitOnDoubleTapEvent && !Bridge.getInstance().isTouchLocked()) {
                        Bridge.getInstance().addTouchLock();
                        Bridge.getInstance().getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Bridge.getInstance().removeTouchLock();
                            }
                        }, 500);
                        processed = widget.onClick(e);
                    }
                    return processed;
                }
            });


            // Returning true once the detector exists consumes the initial down event, which
            // Android requires for the view to keep receiving the rest of the gesture.
            getView().setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(final View view, final MotionEvent event) {
                    boolean consumed = false;
                    if (mGestureDetector != null) {
                        mGestureDetector.onTouchEvent(event);
                        consumed = true;
                    }
                    return consumed;
                }
            });
        }
    }

    /**
     * Returns whether an event was emitted, which the detector callback passes back as handled.
     */
    protected boolean onClick(final MotionEvent e) {
        if (mShouldEmitOnClickEvent) {
            emitOnClickEvent();
            return true;
        }
        return false;
    }

    protected boolean onDoubleTap(final MotionEvent e) {
        if (mShouldEmitOnDoubleTapEvent) {
            emitOnDoubleTapEvent();
            return true;
        }
        return false;
    }

    protected boolean onLongPress(final MotionEvent e) {
        if (mShouldEmitOnLongPressEvent) {
            emitOnLongPressEvent();
            return true;
        }
        return false;
    }

    /**
     * Consumes every touch on the view, so touches never reach the view's own handling; adapter
     * views from either library are left untouched.
     */
    protected void interceptTouch() {
        final View view = getView();
        // Adapter views are left alone
        if (!(view instanceof AdapterView) && !(view instanceof it.sephiroth.android.library.widget.AdapterView)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(final View v, final MotionEvent event) {
                    return true;
                }
            });
        }
    }

    /**
     * Unlike toString, adds the view class and appends the object id whenever there is no
     * selector, even when it is -1. It ends with '@' and the view's identity hash in hex to tell
     * views apart.
     */
    protected String viewToString(final View view) {
        final StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName());
        sb.append('.');
        final String viewClassName = view.getClass().getSimpleName();
        if (viewClassName != null && viewClassName.length() > 0) {
            sb.append(viewClassName);
        }
        else {
            sb.append("View");
        }

        final String selectorId = Bridge.getInstance().getSelectorId(this);
        final Set<String> selectorClasses = Bridge.getInstance().getSelectorClasses(this);

        if (selectorId != null) {
            sb.append('#');
            sb.append(selectorId);

            if (selectorClasses.size() > 0) {
                for (final String selectorClass : selectorClasses) {
                    sb.append('.');
                    sb.append(selectorClass);
                }
            }
        }
        else if (selectorClasses.size() > 0) {
            for (final String selectorClass : selectorClasses) {
                sb.append('.');
                sb.append(selectorClass);
            }
        }
        else {
            sb.append(Bridge.getInstance().getObjectId(this));
        }

        sb.append('@');
        sb.append(Integer.toHexString(System.identityHashCode(view)));
        return sb.toString();
    }

    public void invalidateLayout() {
        invalidateLayoutInternal();
    }

    /**
     * Sets the flag before requesting layout, so the coming measure pass re-evaluates filters even
     * without a size change.
     */
    protected void invalidateLayoutInternal() {
        mInvalidateLayout = true;
        if (mView != null) {
            mView.requestLayout();
        }
    }

    /**
     * Decodes an encoded size, checking the widest offset first because a raw pixel value also
     * exceeds 2000000000. Example: 2000005000 in a 400 px container gives 5000 × 400 × 0.0001 =
     * 200; a plain 10 at scale 2 gives 20.
     */
    protected float getComputedSizeValueOf(final int value, final int containerSize) {
        if (value >= 2010000000) {
            // Raw pixel value, encoded with a 2010000000 offset
            return value - 2010000000;
        }
        else if (value <= -2010000000) {
            // Negative raw pixel value, encoded with a -2010000000 offset
            return value + 2010000000;
        }
        else if (value >= 2000000000) {
            // Fraction of the container size in 1/10000 units, encoded with a 2000000000 offset
            return (value - 2000000000) * containerSize * 0.0001f;
        }
        else if (value <= -2000000000) {
            // Negative fraction of the container size in 1/10000 units, encoded with a -2000000000 offset
            return (value + 2000000000) * containerSize * 0.0001f;
        }
        else {
            // Ordinary values are multiplied by the device scale factor.
            return value * DeviceInfo.scaleFactor();
        }
    }

    // Abstract Methods ------------------------------------------------------------------------------------------------------------------------

    public abstract void onCreateView();

    public abstract void onDestroyView();

    // Public Methods --------------------------------------------------------------------------------------------------------------------------

    public void setCurrentItem(final int currentItem, final boolean scroll) {

    }

    /**
     * Called for WIDGET_MOVE_TO_NEXT_ITEM only once the view is ready; this base version does
     * nothing.
     */
    public void moveToNextItem(final boolean scroll) {

    }

    public void moveToPreviousItem(final boolean scroll) {

    }

    /**
     * These overloads hand the widget itself to WidgetAnimator and do not check whether a view is
     * ready.
     */
    public void fadeIn() {
        WidgetAnimator.fadeIn(this);
    }

    public void fadeIn(final Animator.AnimatorListener listener) {
        WidgetAnimator.fadeIn(this, listener);
    }

    public void fadeIn(final int duration, final Animator.AnimatorListener listener) {
        WidgetAnimator.fadeIn(this, duration, listener);
    }

    public void fadeOut() {
        WidgetAnimator.fadeOut(this);
    }

    public void fadeOut(final Animator.AnimatorListener listener) {
        WidgetAnimator.fadeOut(this, listener);
    }

    public void fadeOut(final int duration, final Animator.AnimatorListener listener) {
        WidgetAnimator.fadeOut(this, duration, listener);
    }

    /**
     * Every widget uses the Bridge's context, both for its view and for the gesture detector.
     */
    public Context getContext() {
        return Bridge.getInstance().getContext();
    }

    public String getSelectorId() {
        return Bridge.getInstance().getSelectorId(this);
    }

    public Set<String> getSelectorClasses() {
        return Bridge.getInstance().getSelectorClasses(this);
    }

    public boolean hasSelectorClass(final String className) {
        return Bridge.getInstance().hasSelectorClass(this, className);
    }

    public void addSelectorClass(final String className) {
        Bridge.getInstance().addSelectorClass(this, className);
    }

    public void removeSelectorClass(final String className) {
        Bridge.getInstance().removeSelectorClass(this, className);
    }

    public Handler getHandler() {
        return Bridge.getInstance().getHandler();
    }

    /**
     * True once the Bridge no longer holds this widget, for example after destroy.
     */
    public boolean isDestroyed() {
        final Bridge bridge = Bridge.getInstance();
        return !bridge.contains(this);
    }

    public BaseWidget getSelf() {
        return this;
    }

    /**
     * Hands destruction to the Bridge rather than tearing down the view here.
     */
    public void destroy() {
        Bridge.getInstance().destroyObject(this);
    }

    /**
     * Each event is tagged with the instruction type that registered its callback and carries an
     * empty payload.
     */
    public void emitOnClickEvent() {
        Bridge.getInstance().emitEventForObjectAndInstructionType(this, InstructionType.ADD_ON_CLICK_CALLBACK, Collections.emptyMap());
    }

    public void emitOnDoubleTapEvent() {
        Bridge.getInstance().emitEventForObjectAndInstructionType(this, InstructionType.ADD_ON_DOUBLE_TAP_CALLBACK, Collections.emptyMap());
    }

    public void emitOnLongPressEvent() {
        Bridge.getInstance().emitEventForObjectAndInstructionType(this, InstructionType.ADD_ON_LONG_PRESS_CALLBACK, Collections.emptyMap());
    }

    public void emitOnLoadEvent() {
        Bridge.getInstance().emitEventForObjectAndInstructionType(this, InstructionType.ADD_ON_LOAD_CALLBACK, Collections.emptyMap());
    }


    /**
     * The arguments are passed through unchanged as the event payload.
     */
    public void emitOnChangeEvent(final Object... args) {
        Bridge.getInstance().emitEventForObjectAndInstructionType(this, InstructionType.ADD_ON_CHANGE_CALLBACK, args);
    }

    public void emitOnTextChangeEvent(final Object... args) {
        Bridge.getInstance().emitEventForObjectAndInstructionType(this, InstructionType.ADD_ON_TEXT_CHANGE_CALLBACK, args);
    }

    /**
     * The payload holds the page and, for a WidgetGroup, its child count: page 2 of a group with 5
     * children sends page 2 and count 5. The same page twice in a row is sent only once.
     */
    public void emitOnPageChangeEvent(final int page) {
        if (mLastPageChangeEventValue != page) {
            mLastPageChangeEventValue = page;
            if (this instanceof WidgetGroup) {
                Bridge.getInstance().emitEventForObjectAndInstructionType(this, InstructionType.ADD_ON_PAGE_CHANGE_CALLBACK, Maps.asMap(new Object[]{"page", page, "count", ((WidgetGroup) this).getNumberOfChildren()}));
            }
            else {
                Bridge.getInstance().emitEventForObjectAndInstructionType(this, InstructionType.ADD_ON_PAGE_CHANGE_CALLBACK, Maps.asMap(new Object[]{"page", page}));
            }
        }
    }

    /**
     * Follows the same repeat rule as page changes, tracked separately.
     */
    public void emitOnItemChangeEvent(final int item) {
        if (mLastItemChangeEventValue != item) {
            mLastItemChangeEventValue = item;
            if (this instanceof WidgetGroup) {
                Bridge.getInstance().emitEventForObjectAndInstructionType(this, InstructionType.ADD_ON_ITEM_CHANGE_CALLBACK, Maps.asMap(new Object[]{"item", item, "count", ((WidgetGroup) this).getNumberOfChildren()}));
            }
            else {
                Bridge.getInstance().emitEventForObjectAndInstructionType(this, InstructionType.ADD_ON_ITEM_CHANGE_CALLBACK, Maps.asMap(new Object[]{"item", item}));
            }
        }
    }

    @Override
    public void emitEvent(String name, Object... args) {
        Bridge.getInstance().emitEventForObject(this, name, args);
    }

    /**
     * Returns the live map, so changes callers make show up in later lookups.
     */
    @Override
    public Map<String, Object> getRawParams() {
        return mRawParams;
    }

    /**
     * Replaces the map outright; later SET_RAW_PARAM instructions and set calls write into the new
     * one.
     */
    @Override
    public void setRawParams(Map<String, Object> rawParams) {
        mRawParams = rawParams;
    }

    /**
     * Resolves the key path with KeyPath, the same way SET_RAW_PARAM does.
     */
    @Override
    public void set(String keyPath, Object value) {
        KeyPath.put(mRawParams, keyPath, value);
    }

    @Override
    public Object get(String keyPath) {
        return KeyPath.get(mRawParams, keyPath);
    }

    /**
     * A stored value that is not a Map makes the cast throw ClassCastException.
     */
    @Override
    public Map<String, Object> getMap(String keyPath) {
        return (Map<String, Object>) KeyPath.get(mRawParams, keyPath);
    }

    @Override
    public List<Object> getList(String keyPath) {
        return (List<Object>) KeyPath.get(mRawParams, keyPath);
    }

    /**
     * Converts whatever is stored with Numbers.asInt; use the overload with a default to tell a
     * missing value apart.
     */
    @Override
    public int getInt(String keyPath) {
        return Numbers.asInt(KeyPath.get(mRawParams, keyPath));
    }

    @Override
    public float getFloat(String keyPath) {
        return Numbers.asFloat(KeyPath.get(mRawParams, keyPath));
    }

    @Override
    public long getLong(String keyPath) {
        return Numbers.asLong(KeyPath.get(mRawParams, keyPath));
    }

    @Override
    public boolean getBoolean(String keyPath) {
        return Booleans.asBoolean(KeyPath.get(mRawParams, keyPath));
    }

    @Override
    public String getString(String keyPath) {
        return Strings.asString(KeyPath.get(mRawParams, keyPath));
    }

    /**
     * The default is used only when the lookup yields null; a stored value of another kind is
     * still converted or cast.
     */
    @Override
    public Object get(String keyPath, Object defaultValue) {
        final Object o = get(keyPath);
        return o != null ? o : defaultValue;
    }

    @Override
    public Map<String, Object> getMap(String keyPath, Map<String, Object> defaultValue) {
        Map<String, Object> o = defaultValue;
        final Object result = get(keyPath);
        if (result != null) {
            o = (Map<String, Object>) result;
        }
        return o;
    }

    @Override
    public List<Object> getList(String keyPath, List<Object> defaultValue) {
        List<Object> o = defaultValue;
        final Object result = get(keyPath);
        if (result != null) {
            o = (List<Object>) result;
        }
        return o;
    }

    /**
     * A stored value goes through Numbers.asInt, while a missing key returns the given default
     * unchanged.
     */
    @Override
    public int getInt(String keyPath, int defaultValue) {
        final Object o = get(keyPath);
        return o != null ? Numbers.asInt(o) : defaultValue;
    }

    @Override
    public float getFloat(String keyPath, float defaultValue) {
        final Object o = get(keyPath);
        return o != null ? Numbers.asFloat(o) : defaultValue;
    }

    @Override
    public long getLong(String keyPath, long defaultValue) {
        final Object o = get(keyPath);
        return o != null ? Numbers.asLong(o) : defaultValue;
    }

    @Override
    public boolean getBoolean(String keyPath, boolean defaultValue) {
        final Object o = get(keyPath);
        return o != null ? Booleans.asBoolean(o) : defaultValue;
    }

    @Override
    public String getString(String keyPath, String defaultValue) {
        final Object o = get(keyPath);
        return o != null ? Strings.asString(o) : defaultValue;
    }
}
