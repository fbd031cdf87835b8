package com.evdarix.ml451.liseuse;

import android.app.Activity;
import android.os.Bundle;

import net.simonvt.menudrawer.MenuDrawer;

/**
 * Shows an issue in a LiseuseView under a drawer of page thumbnails that comes down from the top.
 * The extras are strings: "urlPDF", the folder, and "position", the page to open (from 1).
 * A rotation builds the reader again for the new orientation.
 */
public class LiseuseActivity extends Activity {

    private LiseuseView mLiseuseView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // The position may come as a decimal, e.g. "2.0" from a computed value.
        int position = (int) Double.parseDouble(extras.getString("position"));

        MenuDrawer drawer = MenuDrawer.attach(this, MenuDrawer.Position.TOP);
        // The drawer view is 300 px high.
        drawer.setMenuSize(300);

        mLiseuseView = new LiseuseView(this, extras.getString("urlPDF"), false, position, drawer);
        drawer.setContentView(mLiseuseView);
    }

    @Override
    protected void onDestroy() {
        mLiseuseView.clear();
        super.onDestroy();
    }
}
