package com.evdarix.ml451.liseuse;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Shows the articles one per page, starting at the index given as a string in the
 * "position" extra.
 */
public class ArticlesPagerActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(new ArticlesPagerView(this, Integer.parseInt(getIntent().getStringExtra("position"))));
    }
}
