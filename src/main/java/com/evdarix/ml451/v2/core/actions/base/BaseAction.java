/*
 * An abstract base for actions that receive instructions and can be scoped by selector filters.
 * handleInstruction turns ADD_FILTER and REMOVE_FILTER into changes to a combined BatchFilter.
 * Every other instruction is stored under the filter in effect when it arrived, and it runs only
 * while that filter matches this object. Adding or removing a selector class re-evaluates the
 * filters through invalidateFilters, which runs any stored instruction whose filter has just
 * started to match. Identity, selector classes, context, handler and events are delegated to the
 * Bridge singleton. Parameters live in a nested map that is read and written by key path.
 */
package com.evdarix.ml451.v2.core.actions.base;

import android.content.Context;
import android.os.Handler;

import com.evdarix.ml451.core.additions.Booleans;
import com.evdarix.ml451.core.additions.KeyPath;
import com.evdarix.ml451.core.additions.Numbers;
import com.evdarix.ml451.core.additions.Strings;
import com.evdarix.ml451.v2.Bridge;
import com.evdarix.ml451.v2.core.constants.InstructionType;
import com.evdarix.ml451.v2.core.debug.Log;
import com.evdarix.ml451.v2.core.interfaces.Action;
import com.evdarix.ml451.v2.core.interfaces.Filter;
import com.evdarix.ml451.v2.core.interfaces.Filter.BatchFilter;
import com.evdarix.ml451.v2.core.interfaces.Instruction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class BaseAction implements Action {
    public static final String TAG = "451/BaseAction";
    public static final boolean DEBUG = true;

    /**
     * Set by initializeIfNeeded so that onCreate runs only on the first call.
     */
    private boolean mReady = false;
    /**
     * The root map for key-path parameters; setRawParams swaps the whole map.
     */
    private Map<String, Object> mRawParams = new HashMap<>();

    /**
     * Cached result of matching mCurrentFilter against this object, recomputed in
     * invalidateFilters; it is true while there is no filter.
     */
    private boolean mCurrentFilterMatches = true;
    /**
     * Holds the filtered instructions that have already been applied. Membership keeps an
     * instruction from running twice while its filter keeps matching. Leaving the set lets it run
     * again after the filter stops matching and then matches once more.
     */
    protected Set<Instruction> mCurrentActiveFilteredInstructions = new HashSet<>();
    /**
     * Groups filtered instructions by the BatchFilter object that was current when each one
     * arrived, so that each group can be re-evaluated on its own.
     */
    protected Map<BatchFilter, List<Instruction>> mInstructionsByFilter = new HashMap<>();
    /**
     * Stays null until the first ADD_FILTER; each addFilter or removeFilter replaces it with a new
     * batch.
     */
    protected BatchFilter mCurrentFilter = null;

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

    public void destroy() {
        Bridge.getInstance().destroyObject(this);
    }


    @Override
    public void handleInstruction(Instruction instruction) {
        switch(instruction.type) {

            case ADD_FILTER:
                addFilter(Filter.fromInstruction(instruction));
                break;

            case REMOVE_FILTER:
                removeFilter(Filter.fromInstruction(instruction));
                break;

            default:
                // Instructions are recorded only while a non-empty filter is in effect, so
                // unfiltered instructions are never replayed by invalidateFilters.
                if (mCurrentFilter != null && mCurrentFilter.size() > 0) {
                    keepInstructionForBatchFilter(mCurrentFilter, instruction);

                    // Marks the instruction as already applied, so a later invalidateFilters pass
                    // does not run it a second time.
                    if (mCurrentFilterMatches) {
                        mCurrentActiveFilteredInstructions.add(instruction);
                    }
                }

                // When the filter does not match, the instruction is only stored; it runs later if
                // a selector class change makes its filter match.
                if (mCurrentFilterMatches) {
                    if (DEBUG) Log.i(TAG, this + ": " + instruction);
                    runInstruction(instruction);
                }
                break;
        }
    }

    /**
     * Creates the list for a filter on first use and appends to it; the same instruction added
     * twice is stored twice.
     */
    public void keepInstructionForBatchFilter(BatchFilter filter, Instruction instruction) {
        List<Instruction> instructions = mInstructionsByFilter.get(filter);
        if (instructions == null) {
            instructions = new ArrayList<>();
            mInstructionsByFilter.put(filter, instructions);
        }

        instructions.add(instruction);
    }

    @Override
    public void onAddSelectorClass(String className) {
        // Selector classes take part in filter matching, so any change re-evaluates every stored
        // filter.
        invalidateFilters();
    }

    @Override
    public void onRemoveSelectorClass(String className) {
        invalidateFilters();
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onStart() {
        initializeIfNeeded();
    }

    @Override
    public void initializeIfNeeded() {
        if (!mReady) {
            this.onCreate();
        }

        mReady = true;
    }

    @Override
    public void onDestroy() {

    }

    public void invalidateFilters() {
        mCurrentFilterMatches = (mCurrentFilter == null) || mCurrentFilter.matchesWithObject(this);

        for (BatchFilter filter : mInstructionsByFilter.keySet()) {
            if (filter.matchesWithObject(this)) {
                List<Instruction> instructions = mInstructionsByFilter.get(filter);
                for (Instruction instruction : instructions) {
                    if (mCurrentActiveFilteredInstructions.add(instruction)) {
                        if (DEBUG) Log.i(TAG, this + ": " + instruction);
                        runInstruction(instruction);
                    }
                }

            } else {
                List<Instruction> instructions = mInstructionsByFilter.get(filter);
                for (Instruction instruction : instructions) {
                    mCurrentActiveFilteredInstructions.remove(instruction);
                }
            }
        }
    }

    @SuppressWarnings("WeakerAccess")
    public void addFilter(Filter filter) {
        if (mCurrentFilter == null) {
            mCurrentFilter = new BatchFilter(filter);
        } else {
            mCurrentFilter = mCurrentFilter.createNewByAddingFilter(filter);
        }

        invalidateFilters();
    }

    @SuppressWarnings("WeakerAccess")
    public void removeFilter(Filter filter) {
        // Expects an earlier ADD_FILTER; while mCurrentFilter is still null this call throws
        // NullPointerException.
        mCurrentFilter = mCurrentFilter.createNewByRemovingFilter(filter);

        invalidateFilters();
    }

    /**
     * Applies the generic instruction types. For these types params[0] is the key or class name
     * and params[1] is the value for SET_RAW_PARAM.
     */
    public void runInstruction(Instruction instruction) {
        switch (instruction.type) {

            case SET_RAW_PARAM:
                this.set((String)instruction.params[0], instruction.params[1]);
                break;

            case ADD_SELECTOR_CLASS:
                Bridge.getInstance().addSelectorClass(this, (String)instruction.params[0]);
                break;

            case REMOVE_SELECTOR_CLASS:
                Bridge.getInstance().removeSelectorClass(this, (String)instruction.params[0]);
                break;

            // Callback registrations are accepted and ignored here; only the types that fall
            // through to the default branch are logged as errors.
            case ADD_ON_EVENT_CALLBACK:
            case ADD_ON_CHANGE_CALLBACK:
            case ADD_ON_LOAD_CALLBACK:
            case ADD_ON_SUCCESS_CALLBACK:
            case ADD_ON_ERROR_CALLBACK:
            case ADD_ON_PROGRESS_CALLBACK:
            case ADD_ON_RESULT_CALLBACK:
                // Doesn't do anything by default.
                break;

            default:
                Log.e(TAG, "Object " + this + " could not handle instruction: " + instruction);
                break;
        }
    }

    @Override
    public Map<String, Object> getRawParams() {
        return mRawParams;
    }

    @Override
    public void setRawParams(Map<String, Object> params) {
        mRawParams = params;
    }

    @Override
    public void set(String path, Object value) {
        KeyPath.put(mRawParams, path, value);
    }

    @Override
    public Object get(String path) {
        return KeyPath.get(mRawParams, path);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> getMap(String path) {
        // The cast is checked against Map, so a value of another type at this path throws
        // ClassCastException here.
        return (Map<String, Object>)KeyPath.get(mRawParams, path);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<Object> getList(String path) {
        return (List<Object>)KeyPath.get(mRawParams, path);
    }

    @Override
    public int getInt(String path) {
        // The no-default typed getters always convert the lookup result. Use the overloads with a
        // default when a missing path must be told apart.
        return Numbers.asInt(KeyPath.get(mRawParams, path));
    }

    @Override
    public float getFloat(String path) {
        return Numbers.asFloat(KeyPath.get(mRawParams, path));
    }

    @Override
    public long getLong(String path) {
        return Numbers.asLong(KeyPath.get(mRawParams, path));
    }

    @Override
    public boolean getBoolean(String path) {
        return Booleans.asBoolean(KeyPath.get(mRawParams, path));
    }

    @Override
    public String getString(String path) {
        return Strings.asString(KeyPath.get(mRawParams, path));
    }

    @Override
    public Object get(String path, Object defaultValue) {
        Object value = get(path);
        return value != null ? value : defaultValue;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> getMap(String path, Map<String, Object> defaultValue) {
        Object value = get(path);
        return (Map<String, Object>)(value != null ? value : defaultValue);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<Object> getList(String path, List<Object> defaultValue) {
        Object value = get(path);
        return (List<Object>)(value != null ? value : defaultValue);
    }

    @Override
    public int getInt(String path, int defaultValue) {
        Object value = get(path);
        // The conversion runs only when a value is present; otherwise the default is returned
        // unconverted.
        return value != null ? Numbers.asInt(value) : defaultValue;
    }

    @Override
    public float getFloat(String path, float defaultValue) {
        Object value = get(path);
        return value != null ? Numbers.asFloat(value) : defaultValue;
    }

    @Override
    public long getLong(String path, long defaultValue) {
        Object value = get(path);
        return value != null ? Numbers.asLong(value) : defaultValue;
    }

    @Override
    public boolean getBoolean(String path, boolean defaultValue) {
        Object value = get(path);
        return value != null ? Booleans.asBoolean(value) : defaultValue;
    }

    @Override
    public String getString(String path, String defaultValue) {
        Object value = get(path);
        return value != null ? Strings.asString(value) : defaultValue;
    }

    @Override
    public void emitEvent(String event, Object... args) {
        Bridge.getInstance().emitEventForObject(this, event, args);
    }

    @Override
    public void emitSuccess(Object... args) {
        Bridge.getInstance().emitEventForObjectAndInstructionType(this, InstructionType.ADD_ON_SUCCESS_CALLBACK, args);
    }

    @Override
    public void emitError(Object... args) {
        Bridge.getInstance().emitEventForObjectAndInstructionType(this, InstructionType.ADD_ON_ERROR_CALLBACK, args);
    }

    @Override
    public void emitResult(Object... args) {
        Bridge.getInstance().emitEventForObjectAndInstructionType(this, InstructionType.ADD_ON_RESULT_CALLBACK, args);
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append(this.getClass().getSimpleName());

        String selectorId = Bridge.getInstance().getSelectorId(this);
        Set<String> selectorClasses = Bridge.getInstance().getSelectorClasses(this);

        if (selectorId != null) {
            result.append('#');
            result.append(selectorId);

            if (selectorClasses.size() > 0) {
                for (String className : selectorClasses) {
                    result.append('.');
                    result.append(className);
                }
            }

        } else if (selectorClasses.size() > 0) {
            for (String className : selectorClasses) {
                result.append('.');
                result.append(className);
            }

        } else {
            int id = Bridge.getInstance().getObjectId(this);
            if (id != -1) {
                result.append(id);
            }
        }

        return result.toString();
    }
}
