/*
 * Keeps a container widget's children in a map keyed by position and passes instructions that set,
 * remove or replace children on to abstract hooks that subclasses implement. Instructions that
 * arrive while there is no view are queued as one runnable per index. addAwaitingChildren replays
 * them, and subclasses must call it while creating their view; createViewIfNeeded logs an error if
 * any are left afterwards. Each applied change marks the index as just added until the next
 * measure pass, calls onChildrenChanged and invalidates layout. When the view is destroyed, the
 * children are removed but queued again, and a self-rescheduling handler task destroys the views
 * of children found detached.
 */
package com.evdarix.ml451.v2.widgets.base;

import android.view.View;
import android.view.ViewParent;
import android.widget.GridView;

import com.evdarix.ml451.v2.Bridge;
import com.evdarix.ml451.v2.core.debug.Log;
import com.evdarix.ml451.v2.core.interfaces.Instruction;
import com.evdarix.ml451.v2.core.interfaces.Widget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class WidgetGroup extends BaseWidget
{
    public static final boolean DEBUG = true;

    public static final String TAG = "451/WidgetGroup";

    /**
     * Indexes may be sparse, and setChildAtIndex stores whatever Bridge returns for the id, so a
     * key can map to null.
     */
    protected Map<Integer, Widget> mWidgetsByIndex = new HashMap<>();

    /**
     * setChildAtIndex only raises this value; computeBiggestIndex lowers it after removals, and it
     * is -1 when no keys remain.
     */
    protected int mBiggestWidgetIndex = -1;

    /**
     * Holds at most one pending set per index, so a later set replaces an earlier one and
     * removeChildAtIndexDelayed cancels it.
     */
    protected Map<Integer, Runnable> mSetChildAtIndexRunnables = new HashMap<>();

    /**
     * Created lazily on the first periodic pass; it maps an index to how many checks found that
     * child's view detached.
     */
    protected Map<Integer, Integer> mNumberOfIterationsOfBeingInvisibleChild = null;

    //filled in setChildAtIndex, cleared in onWidgetMeasureInternal
    protected Set<Integer> mJustAddedChildIndexes = new HashSet<>();

    protected boolean mChildrenDidChange = false;

    @Override
    public void runInstruction(Instruction i)
    {
        // params[0] is the child index and params[1] the widget id; both are read through Number,
        // so any boxed numeric type is accepted.
        switch (i.type)
        {
            case WIDGET_SET_CHILD_AT_INDEX:
                if (mView != null)
                {
                    setChildAtIndex(((Number) i.params[0]).intValue(), ((Number) i.params[1]).intValue());
                }
                else
                {
                    setChildAtIndexDelayed(((Number) i.params[0]).intValue(), ((Number) i.params[1]).intValue());
                }

                break;
            case WIDGET_REMOVE_CHILD_AT_INDEX:
                if (mView != null)
                {
                    removeChildAtIndex(((Number) i.params[0]).intValue());
                }
                else
                {
                    removeChildAtIndexDelayed(((Number) i.params[0]).intValue());
                }

                break;
            case WIDGET_SET_ALL_CHILDREN:
                if (mView != null)
                {
                    setAllChildren(((List<Number>) i.params[0]));
                }
                else
                {
                    setAllChildrenDelayed(((List<Number>) i.params[0]));
                }

                break;
            case WIDGET_REMOVE_ALL_CHILDREN:
                if (mView != null)
                {
                    removeAllChildren();
                }
                else
                {
                    removeAllChildrenDelayed();
                }

                break;
            default:
                super.runInstruction(i);
        }
    }

    @Override
    public void createViewIfNeeded()
    {
        super.createViewIfNeeded();

        if (DEBUG && mSetChildAtIndexRunnables.size() > 0)
        {
            Log.e(TAG, "WidgetGroup subclass " + this + " didn't call addAwaitingChildren() in onCreateView(). " +
                    "This call must be done.");
        }
    }

    public abstract void onChildrenChanged();

    public abstract void onAddChildAtIndex(int index, Widget child);

    public abstract void onRemoveChildAtIndex(int index, Widget child);

    private void invalidateChildren()
    {
        onChildrenChanged();
    }

    public void addAwaitingChildren()
    {
        // Clearing before running leaves the map empty for the check in createViewIfNeeded, and
        // iterating a copy keeps a runnable that queues again from changing the map being
        // iterated; the runnables run in HashMap order, not by index.
        HashMap<Integer, Runnable> runnables = new HashMap<Integer, Runnable>(mSetChildAtIndexRunnables);
        mSetChildAtIndexRunnables.clear();

        for (Runnable r : runnables.values())
        {
            r.run();
        }
    }

    public void setChildAtIndex(int index, int widgetId)
    {
        if (index > mBiggestWidgetIndex)
        {
            mBiggestWidgetIndex = index;
        }

        Widget widget = (Widget) Bridge.getInstance().get(widgetId);
        Widget previousWidget = mWidgetsByIndex.get(index);

        // The comparison is by identity, so setting the same widget twice does nothing; a
        // different widget first triggers onRemoveChildAtIndex for the old one, then
        // onAddChildAtIndex for the new one.
        if (previousWidget != widget)
        {
            if (previousWidget != null)
            {
                onRemoveChildAtIndex(index, previousWidget);
            }

            mWidgetsByIndex.put(index, widget);

            if (widget != null)
            {
                onAddChildAtIndex(index, widget);
            }

            // The index is marked even when the resolved widget is null and only the slot was
            // cleared.
            mJustAddedChildIndexes.add(index);
            invalidateChildren();
            invalidateLayout();
        }
    }

    public void removeChildAtIndex(int index)
    {
        // A key mapped to null counts as absent here, so it is neither removed nor reflected in
        // the biggest index, and it is logged as missing.
        Widget widget = mWidgetsByIndex.get(index);

        if (widget != null)
        {
            mWidgetsByIndex.remove(index);
            // Rescans all keys; for example, with children at 0, 2 and 5, removing 5 brings the
            // value down to 2.
            computeBiggestIndex();

            mJustAddedChildIndexes.remove(index);
            onRemoveChildAtIndex(index, widget);
            invalidateChildren();
            invalidateLayout();
        }
        else
        {
            Log.e(TAG, "Unable to remove widget: no widget exist at index " + index);
        }
    }

    protected void computeBiggestIndex()
    {
        int biggest = -1;

        for (int i : mWidgetsByIndex.keySet())
        {
            if (i > biggest)
            {
                biggest = i;
            }
        }

        mBiggestWidgetIndex = biggest;
    }

    public void setAllChildren(List<Number> widgetIds)
    {
        int index = 0;

        for (Number id : widgetIds)
        {
            setChildAtIndex(index++, id.intValue());
        }
    }

    public void removeAllChildren()
    {
        removeAllChildren(false);
    }

    public void removeAllChildren(boolean restoreChildrenOnReCreateView)
    {
        // The keys are copied first because removeChildAtIndex removes entries from the map during
        // the loop.
        for (int index : new ArrayList<>(mWidgetsByIndex.keySet()))
        {
            if (restoreChildrenOnReCreateView)
            {
                // The widget's id is queued before the removal, while the map still holds the
                // widget, so addAwaitingChildren can restore it on the next view.
                setChildAtIndexDelayed(index, Bridge.getInstance().getObjectId(mWidgetsByIndex.get(index)));
            }
            removeChildAtIndex(index);
        }
    }

    protected void setChildAtIndexDelayed(final int index, final int widgetId)
    {
        mSetChildAtIndexRunnables.put(index, new Runnable()
                         {
                             @Override
                             public void run()
                             {
                                 setChildAtIndex(index, widgetId);
                             }
                         }
        );
    }

    protected void removeChildAtIndexDelayed(int index)
    {
        // Only cancels a queued set; nothing happens to a child that was already applied.
        mSetChildAtIndexRunnables.remove(index);
    }

    protected void setAllChildrenDelayed(List<Number> widgetIds)
    {
        int index = 0;

        for (Number id : widgetIds)
        {
            setChildAtIndexDelayed(index++, id.intValue());
        }
    }

    protected void removeAllChildrenDelayed()
    {
        mSetChildAtIndexRunnables.clear();
    }


    @Override
    protected void onWidgetMeasureInternal(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onWidgetMeasureInternal(widthMeasureSpec, heightMeasureSpec);

        // Clearing after the superclass measure makes isJustAddedChild true only during the first
        // measure pass after a change.
        mJustAddedChildIndexes.clear();
    }

    public boolean isJustAddedChild(int index)
    {
        return mJustAddedChildIndexes.contains(index);
    }

    public void destroyUnusedViewsPeriodically()
    {
        if (mNumberOfIterationsOfBeingInvisibleChild == null)
        {
            mNumberOfIterationsOfBeingInvisibleChild = new HashMap<>();
        }

        //destroys the views of children that stayed detached for more than two passes
        Runnable r = new Runnable()
        {
            @Override
            public void run()
            {
                for (int i = 0; i <= mBiggestWidgetIndex; i++)
                {
                    // For a GridView the child at index 0 is never checked or destroyed.
                    if (i == 0 && getView() instanceof GridView)
                    {
                        continue;
                    }

                    Widget widget = mWidgetsByIndex.get(i);
                    if (widget != null)
                    {
                        View view = widget.getView();

                        if (view != null)
                        {
                            ViewParent parent = view.getParent();

                            // A view counts as detached when it has no parent, or when its parent
                            // is itself not attached to anything.
                            if (parent == null || parent.getParent() == null)
                            {
                                Integer currentNumber = mNumberOfIterationsOfBeingInvisibleChild.get(i);
                                // Counts of 1 and 2 are stored; the third detection removes the
                                // entry and destroys the view. The counts are not reset when a
                                // view is found attached again.
                                int tooLarge = currentNumber != null ? currentNumber + 1 : 1;

                                if (tooLarge > 2)
                                {
                                    mNumberOfIterationsOfBeingInvisibleChild.remove(i);
                                    widget.destroyViewIfNeeded();
                                }
                                else
                                {
                                    mNumberOfIterationsOfBeingInvisibleChild.put(i, tooLarge);
                                }
                            }
                        }
                    }
                }

                // Each pass schedules the next one 350 ms later until the widget is destroyed;
                // every outside call to this method starts a separate chain.
                if (!isDestroyed())
                {
                    destroyUnusedViewsPeriodically();
                }
            }
        };
        getHandler().postDelayed(r, 350);
    }

    @Override
    public void onDestroyViewInternal()
    {
        // Passing true queues every current child so that the next view re-creation restores it
        // through addAwaitingChildren.
        removeAllChildren(true);
    }

    public int getNumberOfChildren()
    {
        // Gaps count toward the total: children at 0 and 4 give 5.
        return mBiggestWidgetIndex + 1;
    }
}
