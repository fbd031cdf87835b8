/*
 * Routes instructions sent by the Bridge through a filter stack built from ADD_FILTER and
 * REMOVE_FILTER instructions, which is matched against this object's selector classes. Other
 * instructions run at once if the current filter matches, and are also recorded under the current
 * non-empty batch filter so they can be replayed later. Adding or removing a selector class calls
 * invalidateFilters. That call runs each recorded instruction whose filter now matches and is not
 * yet active, and deactivates those whose filter no longer matches. onStart goes through
 * initializeIfNeeded, so onCreate runs before the first start.
 */
package com.evdarix.ml451.v2.core.application;

import android.content.Context;
import android.os.Handler;

import com.evdarix.ml451.v2.Bridge;
import com.evdarix.ml451.v2.core.constants.InstructionType;
import com.evdarix.ml451.v2.core.debug.Log;
import com.evdarix.ml451.v2.core.interfaces.Application;
import com.evdarix.ml451.v2.core.interfaces.Filter;
import com.evdarix.ml451.v2.core.interfaces.Instruction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BaseApplication implements Application {

    public static final boolean DEBUG = true;
    public static final String TAG = "451/BaseApplication";

    private String mTarget = null;
    private boolean mReady = false;
    /**
     * Starts true so that, before any filter is added, every non-filter instruction runs
     * immediately.
     */
    private boolean mCurrentFilterMatches = true;
    private boolean mHandleBackPressedManually = false;
    /**
     * Instructions already applied from recorded filters; invalidateFilters uses membership to
     * decide whether an instruction must be run again.
     */
    protected Set<Instruction> mCurrentActiveFilteredInstructions = new HashSet<>();
    protected Map<Filter.BatchFilter, List<Instruction>> mInstructionsByFilter = new HashMap<>();
    protected Filter.BatchFilter mCurrentFilter = null;


    public Context getContext() {
        return Bridge.getInstance().getContext();
    }

    public int getId() {
        return Bridge.getInstance().getObjectId(this);
    }

    public Set<String> getSelectorClasses() {
        return Bridge.getInstance().getSelectorClasses(this);
    }

    public boolean hasSelectorClass(String className) {
        return Bridge.getInstance().hasSelectorClass(this, className);
    }

    public void addSelectorClass(String className) {
        Bridge.getInstance().addSelectorClass(this, className);
    }

    public void removeSelectorClass(String className) {
        Bridge.getInstance().removeSelectorClass(this, className);
    }

    public Handler getHandler() {
        return Bridge.getInstance().getHandler();
    }

    /**
     * Handles an instruction sent by the Bridge. Filter instructions update the current filter;
     * other instructions are recorded for the current filter and run if it matches.
     *
     * @param instruction instruction to handle
     */
    @Override
    public void handleInstruction(Instruction instruction) {
        switch (instruction.type) {
            case ADD_FILTER:
                addFilter(Filter.fromInstruction(instruction));
                break;
            case REMOVE_FILTER:
                removeFilter(Filter.fromInstruction(instruction));
                break;
            default:
                // Instructions arriving with no filter or an empty batch filter are not recorded,
                // so they run at most once, here, and are never replayed.
                if (mCurrentFilter != null && mCurrentFilter.size() > 0) {
                    keepInstructionForBatchFilter(mCurrentFilter, instruction);
                    // Marking it active now keeps invalidateFilters from running it a second time
                    // while its filter keeps matching.
                    if (mCurrentFilterMatches) {
                        mCurrentActiveFilteredInstructions.add(instruction);
                    }
                }
                // When the filter does not match, the instruction is only stored; it runs later,
                // when invalidateFilters finds its filter matching.
                if (mCurrentFilterMatches) {
                    if (DEBUG) Log.i(TAG, this + ": " + instruction);
                    runInstruction(instruction);
                }
                break;
        }
    }

    /**
     * Creates the list on first use; insertion order is the order in which invalidateFilters
     * replays the instructions.
     */
    public void keepInstructionForBatchFilter(Filter.BatchFilter filter, Instruction instruction) {
        List<Instruction> instructionsForFilter = mInstructionsByFilter.get(filter);
        if (instructionsForFilter == null) {
            instructionsForFilter = new ArrayList<>();
            mInstructionsByFilter.put(filter, instructionsForFilter);
        }
        instructionsForFilter.add(instruction);
    }

    @Override
    public void onAddSelectorClass(String className) {
        invalidateFilters();
    }

    @Override
    public void onRemoveSelectorClass(String className) {
        invalidateFilters();
    }

    /**
     * Call onCreate() if needed and sets mReady to true
     */
    @Override
    public void initializeIfNeeded() {
        // onCreate runs only on the first call, because mReady stays true afterwards.
        if (!mReady) {
            onCreate();
        }
        mReady = true;
    }

    /**
     * Invalidate the filter(s) on this object
     */
    public void invalidateFilters() {
        // A null filter counts as a match. For example, with filter F holding A and B and only A
        // active, a matching F runs only B, and a non-matching F drops both from the active set.
        mCurrentFilterMatches = mCurrentFilter == null || mCurrentFilter.matchesWithObject(this);
        for (Filter.BatchFilter f : mInstructionsByFilter.keySet()) {
            if (f.matchesWithObject(this)) {
                List<Instruction> instructions = mInstructionsByFilter.get(f);
                for (Instruction instruction : instructions) {
                    // Only run instructions that were not already active
                    if (mCurrentActiveFilteredInstructions.add(instruction)) {
                        if (DEBUG) Log.i(TAG, this + ": " + instruction);
                        runInstruction(instruction);
                    }
                }
            } else {
                // Removing the instructions only clears the record so they can run again on a
                // later match; effects they already had remain.
                List<Instruction> instructions = mInstructionsByFilter.get(f);
                for (Instruction instruction : instructions) {
                    mCurrentActiveFilteredInstructions.remove(instruction);
                }
            }
        }
    }

    public void addFilter(Filter filter) {
        // The first filter is wrapped in a new BatchFilter; later ones yield a new BatchFilter,
        // leaving earlier ones used as map keys as they were.
        if (mCurrentFilter == null) {
            mCurrentFilter = new Filter.BatchFilter(filter);
        } else {
            mCurrentFilter = mCurrentFilter.createNewByAddingFilter(filter);
        }
        invalidateFilters();
    }

    public void removeFilter(Filter filter) {
        // Needs an earlier addFilter: with mCurrentFilter null, this line throws
        // NullPointerException.
        mCurrentFilter = mCurrentFilter.createNewByRemovingFilter(filter);
        invalidateFilters();
    }

    public void runInstruction(Instruction instruction) {
        switch (instruction.type) {
            case CLOSE_CURRENT_VIEW:
                Bridge.getInstance().closeCurrentView();
                break;
            case ADD_SELECTOR_CLASS:
                // params[0] is cast to String as the class name; any other type throws
                // ClassCastException.
                Bridge.getInstance().addSelectorClass(this, (String) instruction.params[0]);
                break;
            case REMOVE_SELECTOR_CLASS:
                Bridge.getInstance().removeSelectorClass(this, (String) instruction.params[0]);
                break;
            case ADD_ON_BACK_PRESSED_CALLBACK:
                // Nothing in this class resets this flag; shouldHandleBackPressedManually reports
                // it.
                mHandleBackPressedManually = true;
                break;
            default:
                // Unsupported types are logged, not thrown, so one bad instruction does not stop
                // the handleInstruction flow.
                Log.e(TAG, "Object " + this + " could not handle instruction: " + instruction);
                break;
        }
    }

    protected void setTarget(String target) {
        this.mTarget = target;
    }

    public String getTarget() {
        return this.mTarget;
    }

    /**
     * Called when the application is no longer used.
     */
    @Override
    public void onDestroy() {}

    /**
     * Called once, before the first onStart(), through initializeIfNeeded().
     */
    @Override
    public void onCreate() {}

    /**
     * Called when the application is about to start; creates it first if needed.
     */
    @Override
    public void onStart() {
        // Subclasses overriding onStart need to keep this call so onCreate still precedes the
        // first start.
        initializeIfNeeded();
    }

    @Override
    public boolean shouldHandleBackPressedManually() {
        return mHandleBackPressedManually;
    }

    @Override
    public void emitOnBackPressedEvent() {
        // The event is tagged with the ADD_ON_BACK_PRESSED_CALLBACK type that set the flag, and it
        // carries an empty map as its payload.
        Bridge.getInstance().emitEventForObjectAndInstructionType(this, InstructionType.ADD_ON_BACK_PRESSED_CALLBACK, Collections.emptyMap());
    }


}
