/*
 * Stand-in for AbsHListView of the HListView library (it.sephiroth.android.library.widget), which
 * no registry here serves: the base of the horizontal list, with the layout parameters of its
 * items.
 */
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public abstract class AbsHListView extends AdapterView<ListAdapter> {

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }

    public AbsHListView(Context context) {
        super(context);
    }
}
