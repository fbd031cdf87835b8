/*
 * Adapts an asset to a legacy session asset. On first initialization a subclass factory creates
 * the legacy instance, which is handed to the bridge's session adapter with the target, raw
 * params, a channel name derived from the class name and optional variables. Callback-adding
 * instructions are also stored as named dynamic functions that emit the event through the bridge
 * for this asset's id when invoked.
 */
package com.evdarix.ml451.v2.core.assets.base;

import com.evdarix.ml451.core.session.SessionAsset;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;
import com.evdarix.ml451.v2.Bridge;
import com.evdarix.ml451.v2.core.constants.InstructionType;
import com.evdarix.ml451.v2.core.debug.Log;
import com.evdarix.ml451.v2.core.interfaces.Instruction;

import java.util.List;
import java.util.Map;

public abstract class LegacyAssetAdapter extends BaseAsset
{
    public static final String TAG = "451/LegacyAssetAdapter";
    public static final boolean DEBUG = true;

    private SessionAsset mLegacySessionAsset = null;

    @Override
    public void initializeIfNeeded()
    {
        // Base initialization runs first so target and params are ready before they are passed to
        // the legacy side.
        super.initializeIfNeeded();

        if (mLegacySessionAsset == null)
        {
            mLegacySessionAsset = createLegacyAsset();

            // A null result leaves the field null, so a later call will try to create it again.
            if (mLegacySessionAsset == null)
            {
                Log.e(TAG, "Unable to initialize legacy asset instance in "+this);
            }
            else
            {
                Bridge.getInstance().getSessionAdapterBridge().initLegacyAsset(mLegacySessionAsset, getTarget(), getRawParams(), getLegacyChannel(), getLegacyVariables());
            }
        }
    }

    /**
     * Subclasses supply the legacy instance; returning null only logs an error.
     */
    protected abstract SessionAsset createLegacyAsset();

    /**
     * Builds the channel from the simple class name, e.g. "VideoPlayerAsset" becomes
     * "VideoPlayer", then "Video_Player_", then "video_player".
     */
    public String getLegacyChannel()
    {
        String channel = this.getClass().getSimpleName();
        String channelPattern1 = "SessionAsset";
        String channelPattern2 = "Asset";
        String regex = "([A-Z][a-z]+)";
        String replacement = "$1_";

        // "SessionAsset" is checked before "Asset" because any name ending in the first also ends
        // in the second; "VideoSessionAsset" gives "video".
        if (channel.endsWith(channelPattern1))
        {
            channel = channel.substring(0, channel.length()-channelPattern1.length());
        }
        else if (channel.endsWith(channelPattern2))
        {
            channel = channel.substring(0, channel.length()-channelPattern2.length());
        }

        channel = channel.replaceAll(regex, replacement);
        // Drops the trailing underscore left by the last replacement.
        channel = channel.substring(0, channel.length()-1).toLowerCase();

        return channel;
    }

    @Override
    public void runInstruction(final Instruction instruction)
    {
        switch (instruction.type)
        {
            case ADD_ON_EVENT_CALLBACK:
            case ADD_ON_CHANGE_CALLBACK:
            case ADD_ON_LOAD_CALLBACK:
            case ADD_ON_SUCCESS_CALLBACK:
            case ADD_ON_ERROR_CALLBACK:
            case ADD_ON_PROGRESS_CALLBACK:
                // Callback instructions both register the legacy function and still reach the base
                // handling.
                setLegacyCallback(instruction);
                super.runInstruction(instruction);
                break;

            default:
                super.runInstruction(instruction);
        }
    }

    /**
     * Null by default; subclasses override to pass extra variables to the legacy asset.
     */
    public Map<String, Object> getLegacyVariables()
    {
        return null;
    }

    public void setLegacyCallback(final Instruction instruction)
    {
        String functionName;

        if (instruction.type == InstructionType.ADD_ON_EVENT_CALLBACK)
        {
            // callback name is the first argument
            functionName = (String) instruction.params[0];
        }
        else
        {
            // callback name is the instruction type, trim "ADD_ON_" and "_CALLBACK"
            // and lower-case the resulting string, ex: "ADD_ON_CHANGE_CALLBACK" -> "change"
            functionName = instruction.type.toString();
            if (functionName.startsWith("ADD_ON_"))
                functionName = functionName.substring(7);
            if (functionName.endsWith("_CALLBACK"))
                functionName = functionName.substring(0, functionName.length()-9);
            functionName = functionName.toLowerCase();
        }

        // Only the id is captured, so the function resolves the asset through the bridge on each
        // call.
        final int objectId = this.getId();

        DynamicFunction function = new DynamicFunction()
        {
            @Override
            public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> scope)
            {
                // the object may no longer be registered in the bridge
                Object object = Bridge.getInstance().get(objectId);
                if (object != null)
                {
                    Bridge.getInstance().emitEventForObjectAndInstructionType(object, instruction.type, arguments);
                }
                return null;
            }
        };

        set(functionName, function);
    }

}
