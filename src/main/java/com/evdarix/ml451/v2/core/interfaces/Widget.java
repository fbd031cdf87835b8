/*
 * Declares a component backed by a view that joins the instruction, lifecycle, selector-class, id,
 * raw-param and event contracts with view creation, size and orientation queries, which Filter
 * reads.
 */
package com.evdarix.ml451.v2.core.interfaces;

import android.view.View;

public interface Widget extends InstructionHandler, SelectorClassListener, OnDestroyListener, OnCreateListener, OnStartListener,
        ObjectIdHolder, RawParamsManager, EventEmitter {
    View getView();
    boolean shouldKeepViewAlive();
    int getWidth();
    int getHeight();
    boolean isVertical();
    boolean isHorizontal();
    boolean isResizing();
    void createViewIfNeeded();
    void destroyViewIfNeeded();
}
