/*
 * Holds two final ints, a callback id and an object id, fixed at construction.
 */
package com.evdarix.ml451.v2.core.callbacks;

public class CallbackId {
    public final int id;
    public final int objectId;

    public CallbackId(int id, int objectId) {
        this.id = id;
        this.objectId = objectId;
    }
}
