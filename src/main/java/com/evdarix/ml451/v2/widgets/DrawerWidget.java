/*
 * A widget that adds nothing to the base widget's behaviour.
 */
package com.evdarix.ml451.v2.widgets;

import com.evdarix.ml451.v2.widgets.base.BaseWidget;

public class DrawerWidget extends BaseWidget {
    @Override
    public void onCreateView() {

    }

    @Override
    public void onDestroyView() {

    }
}
