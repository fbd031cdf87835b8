/*
 * Declares a setter through which an implementer receives its integer object id.
 */
package com.evdarix.ml451.v2.core.interfaces;

public interface ObjectIdHolder {
    void setObjectId(int objectId);
}
