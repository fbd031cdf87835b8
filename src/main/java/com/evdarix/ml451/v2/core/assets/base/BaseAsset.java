/*
 * Gives assets a shared base that runs instructions sent to them and keeps their parameters in a
 * nested map read and written by key path. Identity, selector classes, the handler, destruction
 * and event emission are all delegated to the Bridge singleton. Instructions arrive through
 * handleInstruction. ADD_FILTER and REMOVE_FILTER reshape the current batch filter, and every
 * other instruction either runs at once through runInstruction or, while a non-empty filter is
 * set, is also recorded under that filter. invalidateFilters re-checks the filters whenever
 * selector classes or filters change, and it runs recorded instructions whose filter now matches
 * and has not already run them.
 */
package com.evdarix.ml451.v2.core.assets.base;

import android.content.Context;
import android.os.Handler;

import com.evdarix.ml451.core.additions.Booleans;
import com.evdarix.ml451.core.additions.KeyPath;
import com.evdarix.ml451.core.additions.Numbers;
import com.evdarix.ml451.core.additions.Strings;
import com.evdarix.ml451.v2.Bridge;
import com.evdarix.ml451.v2.core.constants.InstructionType;
import com.evdarix.ml451.v2.core.debug.Log;
import com.evdarix.ml451.v2.core.interfaces.Asset;
import com.evdarix.ml451.v2.core.interfaces.Filter;
import com.evdarix.ml451.v2.core.interfaces.Instruction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class BaseAsset implements Asset {

    public static final String TAG = "451/BaseAsset";
    /**
     * When true, every instruction that reaches runInstruction through handleInstruction or
     * invalidateFilters is logged together with this asset's toString().
     */
    public static final boolean DEBUG = true;

    private String mTarget = null;
    private Map<String,Object> mRawParams = new HashMap<>();
    private boolean mReady = false;
    /**
     * Starts true so that instructions run normally while no filter is set. It is recomputed only
     * in invalidateFilters.
     */
    private boolean mCurrentFilterMatches = true;

    /**
     * Holds the recorded instructions that have already been run while their filter matched.
     * Membership stops invalidateFilters from running an instruction twice. Removal when its
     * filter stops matching lets the instruction run again on the next match.
     */
    protected Set<Instruction> mCurrentActiveFilteredInstructions = new HashSet<>();

    /**
     * Recorded instructions per batch filter, in arrival order. Nothing in this class removes
     * entries, so a filter that matches again replays its whole list, minus instructions still
     * marked active.
     */
    protected Map<Filter.BatchFilter,List<Instruction>> mInstructionsByFilter = new HashMap<>();
    /**
     * Is replaced by a new value on each ADD_FILTER or REMOVE_FILTER, so instructions recorded
     * earlier stay keyed to the filter that was current when they arrived.
     */
    protected Filter.BatchFilter mCurrentFilter = null;

    // General functions
    public Context getContext() { return Bridge.getInstance().getContext(); }
    public int getId() { return Bridge.getInstance().getObjectId(this); }

    public Set<String> getSelectorClasses() { return Bridge.getInstance().getSelectorClasses(this); }
    public boolean hasSelectorClass(String className) { return Bridge.getInstance().hasSelectorClass(this,className); }
    public void addSelectorClass(String className) { Bridge.getInstance().addSelectorClass(this,className); }
    public void removeSelectorClass(String className) { Bridge.getInstance().removeSelectorClass(this,className); }

    public Handler getHandler() { return Bridge.getInstance().getHandler(); }

    public void destroy() { Bridge.getInstance().destroyObject(this); }

    // Life cycle functions
    @Override
    public void onCreate() { }

    @Override
    public void onStart() { initializeIfNeeded();}

    @Override
    public void onDestroy() { }

    @Override
    public void handleInstruction(Instruction instruction) {
        // Filter instructions only change filter state. They are never recorded or passed to
        // runInstruction.
        switch (instruction.type) {
            case ADD_FILTER:
                addFilter(Filter.fromInstruction(instruction));
                break;
            case REMOVE_FILTER:
                removeFilter(Filter.fromInstruction(instruction));
                break;
            default:
                // save instruction by filter if necessary
                if (mCurrentFilter != null && mCurrentFilter.size() > 0) {
                    keepInstructionForBatchFilter(mCurrentFilter,instruction);
                    if (mCurrentFilterMatches) {
                        mCurrentActiveFilteredInstructions.add(instruction);
                    }
                }
                // A non-matching instruction is only recorded. It runs later from
                // invalidateFilters if a selector class change makes its filter match.
                if (mCurrentFilterMatches) {
                    if (DEBUG) {
                        Log.i(TAG,this + ": " + instruction);
                    }
                    runInstruction(instruction);
                }
        }
    }

    /**
     * Creates the list for a filter on first use. The lookup depends on BatchFilter's equals and
     * hashCode. The same instruction added twice appears twice in the list.
     */
    public void keepInstructionForBatchFilter(Filter.BatchFilter filter, Instruction instruction) {
        List<Instruction> list = mInstructionsByFilter.get(filter);
        if (list == null) {
            list = new ArrayList<>();
            mInstructionsByFilter.put(filter,list);
        }
        list.add(instruction);
    }

    // Selector callbacks
    @Override
    public void onAddSelectorClass(String className) {
        // Adding or removing a class can change which filters match, so every filter is
        // re-checked.
        invalidateFilters();
    }

    @Override
    public void onRemoveSelectorClass(String className) {
        invalidateFilters();
    }

    // Initialization
    @Override
    public void initializeIfNeeded() {
        // onStart calls this, so repeated starts run onCreate only once. mReady is set after
        // onCreate returns, so an exception in onCreate leaves the asset uninitialized.
        if (!mReady) {
            onCreate();
        }
        mReady = true;
    }

    // Filtering system
    public void invalidateFilters() {
        // A null current filter counts as matching, so unfiltered instructions keep running.
        mCurrentFilterMatches = mCurrentFilter == null || mCurrentFilter.matchesWithObject(this);
        // check all filters
        for (Filter.BatchFilter filter : mInstructionsByFilter.keySet()) {
            if (filter.matchesWithObject(this)) {
                for (Instruction instruction : mInstructionsByFilter.get(filter)) {
                    if (mCurrentActiveFilteredInstructions.add(instruction)) {
                        if (DEBUG) {
                            Log.i(TAG,this + ": " + instruction);
                        }
                        runInstruction(instruction);
                    }
                }
            } else {
                for (Instruction instruction : mInstructionsByFilter.get(filter)) {
                    mCurrentActiveFilteredInstructions.remove(instruction);
                }
            }
        }
    }

    /**
     * The first filter is wrapped in a new batch. Later filters are combined into a new batch
     * built from the current one.
     */
    public void addFilter(Filter filter) {
        if (mCurrentFilter == null) {
            mCurrentFilter = new Filter.BatchFilter(filter);
        } else {
            mCurrentFilter = mCurrentFilter.createNewByAddingFilter(filter);
        }
        invalidateFilters();
    }

    public void removeFilter(Filter filter) {
        // Requires an earlier ADD_FILTER. With mCurrentFilter still null, this dereference throws
        // NullPointerException.
        mCurrentFilter = mCurrentFilter.createNewByRemovingFilter(filter);
        invalidateFilters();
    }

    // Instruction handling
    public void runInstruction(Instruction instruction) {
        // Parameter layout per type: SET_RAW_PARAM carries a key path string in params[0] and the
        // value in params[1]. The selector and target cases read one string from params[0].
        switch (instruction.type) {
            case SET_RAW_PARAM:
                set((String) instruction.params[0],instruction.params[1]);
                break;
            case ADD_SELECTOR_CLASS:
                Bridge.getInstance().addSelectorClass(this,(String) instruction.params[0]);
                break;
            case REMOVE_SELECTOR_CLASS:
                Bridge.getInstance().removeSelectorClass(this,(String) instruction.params[0]);
                break;
            case ASSET_SET_TARGET:
                setTarget((String) instruction.params[0]);
                break;
            case ADD_ON_EVENT_CALLBACK:
            case ADD_ON_CHANGE_CALLBACK:
            case ADD_ON_LOAD_CALLBACK:
            case ADD_ON_SUCCESS_CALLBACK:
            case ADD_ON_ERROR_CALLBACK:
            case ADD_ON_PROGRESS_CALLBACK:
            case ADD_ON_RESULT_CALLBACK:
                // callback registrations need no handling here
                break;
            default:
                Log.e(TAG,"Object " + this + " could not handle instruction: " + instruction);
        }
    }

    // Target management

    protected void setTarget(String selector) {
        // Stored both in the raw params, so get("target") sees it, and in mTarget. A SET_RAW_PARAM
        // on "target" updates only the map, not mTarget.
        mRawParams.put("target",selector);
        mTarget = selector;
    }

    public String getTarget() {
        return mTarget;
    }

    // Parameters management
    @Override
    public Map<String,Object> getRawParams() { return mRawParams; }

    @Override
    public void setRawParams(Map<String, Object> params) { mRawParams = params; }

    @Override
    public void set(String keyPathString, Object value) {
        KeyPath.put(mRawParams,keyPathString,value);
    }

    @Override
    public Object get(String keyPathString) {
        return KeyPath.get(mRawParams,keyPathString);
    }

    @Override
    public Map<String,Object> getMap(String keyPathString) {
        // Unchecked cast: a stored value that is not a Map throws ClassCastException.
        return (Map<String, Object>) KeyPath.get(mRawParams,keyPathString);
    }

    @Override
    public List<Object> getList(String keyPathString) {
        return (List<Object>) KeyPath.get(mRawParams,keyPathString);
    }

    @Override
    public int getInt(String keyPathString) {
        return Numbers.asInt(KeyPath.get(mRawParams,keyPathString));
    }

    @Override
    public float getFloat(String keyPathString) {
        return Numbers.asFloat(KeyPath.get(mRawParams,keyPathString));
    }

    @Override
    public long getLong(String keyPathString) {
        return Numbers.asLong(KeyPath.get(mRawParams,keyPathString));
    }

    @Override
    public boolean getBoolean(String keyPathString) {
        return Booleans.asBoolean(KeyPath.get(mRawParams,keyPathString));
    }

    @Override
    public String getString(String keyPathString) {
        return Strings.asString(KeyPath.get(mRawParams,keyPathString));
    }

    @Override
    public Object get(String keyPathString, Object defaultValue) {
        // Falls back to the default whenever the lookup yields null, whether the key is missing or
        // holds an explicit null.
        Object o = get(keyPathString);
        if (o != null) {
            defaultValue = o;
        }
        return defaultValue;
    }

    @Override
    public Map<String, Object> getMap(String keyPathString, Map<String,Object> defaultMap) {
        Object o = get(keyPathString);
        if (o != null) {
            // A non-null value that is not a Map throws ClassCastException rather than falling
            // back to the default.
            defaultMap = (Map<String, Object>) o;
        }
        return defaultMap;
    }

    @Override
    public List<Object> getList(String keyPathString, List<Object> defaultList) {
        Object o = get(keyPathString);
        if (o != null) {
            defaultList = (List<Object>) o;
        }
        return defaultList;
    }

    @Override
    public int getInt(String keyPathString, int defaultInt) {
        // Unlike getInt(String), the default is used only for a null lookup. A present value of
        // any type is passed to Numbers.asInt.
        Object o = get(keyPathString);
        if (o != null) {
            return Numbers.asInt(o);
        }
        return defaultInt;
    }

    @Override
    public float getFloat(String keyPathString, float defaultFloat) {
        Object o = get(keyPathString);
        if (o != null) {
            return Numbers.asFloat(o);
        }
        return defaultFloat;
    }

    @Override
    public long getLong(String keyPathString, long defaultLong) {
        Object o = get(keyPathString);
        if (o != null) {
            return Numbers.asLong(o);
        }
        return defaultLong;
    }

    @Override
    public boolean getBoolean(String keyPathString, boolean defaultBoolean) {
        Object o = get(keyPathString);
        if (o != null) {
            return Booleans.asBoolean(o);
        }
        return defaultBoolean;
    }

    @Override
    public String getString(String keyPathString, String defaultString) {
        Object o = get(keyPathString);
        if (o != null) {
            return Strings.asString(o);
        }
        return defaultString;
    }

    // Event module

    @Override
    public void emitEvent(String eventName, Object... arguments) {
        // Named events go through the Bridge by name. Success, error and result events instead use
        // the callback registration types as their keys.
        Bridge.getInstance().emitEventForObject(this,eventName,arguments);
    }

    @Override
    public void emitSuccess(Object... arguments) {
        Bridge.getInstance().emitEventForObjectAndInstructionType(this, InstructionType.ADD_ON_SUCCESS_CALLBACK,arguments);
    }

    @Override
    public void emitError(Object... arguments) {
        Bridge.getInstance().emitEventForObjectAndInstructionType(this, InstructionType.ADD_ON_ERROR_CALLBACK,arguments);
    }

    @Override
    public void emitResult(Object... arguments) {
        Bridge.getInstance().emitEventForObjectAndInstructionType(this, InstructionType.ADD_ON_RESULT_CALLBACK,arguments);
    }

    // Debug
    @Override
    public String toString() {
        // Builds a tag in the form Class#id.classA.classB when a selector id exists, or
        // Class.classA when there are only classes. Otherwise it appends the numeric object id,
        // giving for example MyAsset12. The order of the classes follows the set's iteration
        // order.
        StringBuilder builder = new StringBuilder();
        builder.append(getClass().getSimpleName());
        String selectorId = Bridge.getInstance().getSelectorId(this);
        Set<String> selectorClasses = Bridge.getInstance().getSelectorClasses(this);
        if (selectorId != null) {
            builder.append('#');
            builder.append(selectorId);
            if (selectorClasses.size() > 0) {
                for (String className : selectorClasses) {
                    builder.append('.');
                    builder.append(className);
                }
            }
        } else if (selectorClasses.size() > 0) {
            for (String className : selectorClasses) {
                builder.append('.');
                builder.append(className);
            }
        } else {
            int id = Bridge.getInstance().getObjectId(this);
            // -1 from the Bridge means no object id, so only the class name is printed.
            if (id != -1) {
                builder.append(id);
            }
        }
        return builder.toString();
    }
}
