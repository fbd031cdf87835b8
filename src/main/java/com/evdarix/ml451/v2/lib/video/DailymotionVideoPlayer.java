package com.evdarix.ml451.v2.lib.video;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebView for Dailymotion videos, set up like YoutubeVideoPlayer: javascript is on and link
 * navigation inside the page is kept from loading, so only loadUrl calls change the content.
 */
public class DailymotionVideoPlayer extends WebView
{
    public DailymotionVideoPlayer(Context context)
    {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                return true;
            }
        });
    }
}
