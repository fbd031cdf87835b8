package com.evdarix.ml451.core.widget.engine.instructions;

/**
 * Widget engine instructions can implement this interface to be reduced as
 * human readable format.
 */
public abstract interface ExpandedDescriptor {
    /**
     * RunnableInstruction.toString JSON-encodes this result; null means no description.
     */
    Object getExpandedDescription();
}
