/*
 * Holds one decoded instruction, which is a type, a target object id and positional params, and
 * converts it to and from a raw list laid out as [type number, objectId, params...]. The list
 * constructors read the type number as an index into InstructionType.values.VALUES.
 * toRawInstruction writes the ordinal, or for CUSTOM asks Bridge for the number that belongs to
 * customType. toString gives a one-line log form with the params encoded as JSON.
 */
package com.evdarix.ml451.v2.core.interfaces;

import net.arnx.jsonic.JSON;
import com.evdarix.ml451.v2.Bridge;
import com.evdarix.ml451.v2.core.constants.InstructionType;

import java.util.ArrayList;
import java.util.List;

public class Instruction {
    public final InstructionType type;
    public final String customType;
    public final int objectId;
    public final Object[] params;

    /**
     * Needs at least two elements; everything after the second becomes params, copied into a new
     * array by toArray.
     */
    public Instruction(List<Object> rawInstruction) {
        type = InstructionType.values.VALUES[((Number) rawInstruction.get(0)).intValue()];
        customType = null;
        objectId = ((Number) rawInstruction.get(1)).intValue();
        params = rawInstruction.subList(2, rawInstruction.size()).toArray();
    }

    /**
     * Same layout as the constructor above, but it also records customType so toRawInstruction can
     * map it back to a number for CUSTOM.
     */
    public Instruction(String customType, List<Object> rawInstruction) {
        type = InstructionType.values.VALUES[((Number) rawInstruction.get(0)).intValue()];
        this.customType = customType;
        objectId = ((Number) rawInstruction.get(1)).intValue();
        params = rawInstruction.subList(2, rawInstruction.size()).toArray();
    }

    public Instruction(InstructionType type, int objectId, Object[] args) {
        this.type = type;
        customType = null;
        this.objectId = objectId;
        // Keeps the given array itself, so later changes to args show up in params.
        params = args;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        String parentToString = super.toString();
        // Object.toString gives ClassName@hexHash, and keeping the part from @ lets log lines tell
        // instances apart, for example CUSTOM+name@1b6d3586 id=7 params=[1,2].
        parentToString = parentToString.substring(parentToString.lastIndexOf("@"));
        result.append(type.toString());
        if (customType != null) {
            result.append("+");
            result.append(customType);
        }
        result.append(parentToString);
        result.append(" id=");
        result.append(objectId);
        result.append(" params=");
        result.append(JSON.encode(params));
        return result.toString();
    }

    public List<Object> toRawInstruction() {
        List<Object> rawInstruction = new ArrayList<>(params.length + 2);
        if (type != InstructionType.CUSTOM) {
            rawInstruction.add(type.ordinal());
        } else {
            // CUSTOM has no fixed number of its own, so Bridge supplies the integer for
            // customType.
            rawInstruction.add(Bridge.getInstance().getIntegerForCustomType(customType));
        }
        rawInstruction.add(objectId);
        for (Object param : params) {
            rawInstruction.add(param);
        }
        return rawInstruction;
    }
}
