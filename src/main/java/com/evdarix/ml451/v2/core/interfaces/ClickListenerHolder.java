/*
 * Declares one accessor for an Android View.OnClickListener held by the implementer.
 */
package com.evdarix.ml451.v2.core.interfaces;

import android.view.View;

public interface ClickListenerHolder {
    View.OnClickListener getOnClickListener();
}
