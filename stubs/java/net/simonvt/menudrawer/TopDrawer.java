/*
 * Stand-in for TopDrawer (net.simonvt.menudrawer, of releases before 3.0): a MenuDrawer whose menu
 * comes down from the top edge.
 */
package net.simonvt.menudrawer;

import android.content.Context;

public class TopDrawer extends MenuDrawer {

    public TopDrawer(Context context) {
        super(context, Position.TOP);
    }
}
