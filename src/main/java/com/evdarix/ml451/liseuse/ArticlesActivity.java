package com.evdarix.ml451.liseuse;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import java.util.List;

/**
 * Lists the articles, starting at the one whose id comes in the "mid" extra.
 */
public class ArticlesActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String mid = getIntent().getStringExtra("mid");
        ArticlesManager manager = ArticlesManager.defaultContext();
        manager.setCurrentMID(mid);
        manager.setCurrentPosition(((List<String>) manager.getArticles().get("all")).indexOf(mid));

        setContentView(new ArticlesView(this));
    }
}
