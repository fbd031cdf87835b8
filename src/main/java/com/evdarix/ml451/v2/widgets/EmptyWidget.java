/*
 * A widget with no view logic of its own. Its creation and teardown hooks do nothing.
 */
package com.evdarix.ml451.v2.widgets;

import com.evdarix.ml451.v2.widgets.base.BaseWidget;

public class EmptyWidget extends BaseWidget {
    public static final String TAG = "451/EmptyWidget";
    public static final boolean DEBUG = true;

    @Override
    public void onCreateView() {

    }

    @Override
    public void onDestroyView() {

    }
}
