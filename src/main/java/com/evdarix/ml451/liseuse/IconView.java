/*
 * Shows a 50-by-50 hotspot icon whose image, target and behaviour come from a parameter map, with
 * LiseuseView supplying URL roots, popups, the gallery and page jumps. The image is an external
 * file under mImageRoot or a bundled asset chosen by the "type" prefix. A tap dispatches on the
 * exact "type" value, a long press opens articles, and the getPourcent getters turn percentage
 * strings into fractions for placement and sizing.
 */
package com.evdarix.ml451.liseuse;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evdarix.ml451.core.additions.Bitmaps;
import com.evdarix.ml451.core.additions.DeviceInfo;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Map;

public class IconView extends ImageView {

    private Map<String, Object> mParams;
    private String mType;
    private String mSrc;
    LiseuseView mView;

    public IconView(Context context) {
        super(context);
    }

    public IconView(Context context, Map<String, Object> params, LiseuseView view) {
        super(context);
        mView = view;
        mParams = params;
        String src = "";
        setLayoutParams(new ViewGroup.LayoutParams(50, 50));

        // An "icon_external_image" entry overrides the type-based icon, and mType then stays
        // unset.
        if (mParams.containsKey("icon_external_image")) {
            src = mView.mImageRoot + mParams.get("icon_external_image");
        } else {
            mType = (String) mParams.get("type");
            // Prefix tests, so both "video-youtube" and "video-brightcove" get the video icon.
            if (mType.startsWith("video")) {
                src = "assets://ml451/bin/res/img/icon_video.png";
            } else if (mType.startsWith("audio")) {
                src = "assets://ml451/bin/res/img/icon_audio.png";
            } else if (mType.startsWith("link")) {
                src = "assets://ml451/bin/res/img/icon_link.png";

            } else if (mType.startsWith("slideshow")) {
                src = "assets://ml451/bin/res/img/icon_slideshow.png";
            }
        }

        try {
            ImageLoader.getInstance().displayImage(src, this);
        } catch (Exception e) {
            src = src.replace("assets://", "file:///android_asset/");
            Bitmap bmp = Bitmaps.fromURL(src);
            setImageBitmap(bmp);
        }

        // "href" wins over "contentURL"; the chosen value is the target for every tap and
        // long-press action.
        if (mParams.containsKey("href")) {
            mSrc = (String) mParams.get("href");
        } else {
            mSrc = (String) mParams.get("contentURL");
        }

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Reads "type" from the map rather than mType, so the map must hold "type" even
                // for icons with an external image.
                if (mParams.get("type").equals("link") || mParams.get("type").equals("video-youtube")) {
                    if (mSrc != null && !mSrc.startsWith("http://") && !mSrc.startsWith("https://")) {
                        int page = Integer.valueOf(mSrc);
                        mView.goToPage(page);
                    } else {
                        showWeb(mSrc);
                    }
                } else if (mParams.get("type").equals("slideshow")) {
                    showGallery(mSrc);
                } else if (mParams.get("type").equals("video-brightcove")) {
                    showVideoBrightCove();
                }
            }
        });

        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View arg0) {
                // Only "article" items react, passing the target as the "mid" extra to
                // ArticlesActivity.
                if (mParams.get("type").equals("article")) {
                    Log.d("451", "src =" + mSrc);
                    final Intent intent = new Intent(getContext(), ArticlesActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("mid", mSrc);
                    intent.putExtras(bundle);
                    getContext().startActivity(intent);
                }
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });
    }

    public void showWeb(String url) {
        SpinnerWebView mWeb = new SpinnerWebView(getContext());
        mWeb.getWebview().loadUrl(url);
        // Wide viewport plus overview mode fit the page to the popup width, with zoom fully
        // disabled.
        mWeb.getWebview().getSettings().setUseWideViewPort(true);

        mWeb.getWebview().getSettings().setSupportZoom(false);
        mWeb.getWebview().getSettings().setBuiltInZoomControls(false);
        mWeb.getWebview().getSettings().setLoadWithOverviewMode(true);
        mWeb.getWebview().getSettings().setDisplayZoomControls(false);
        mWeb.getWebview().setHorizontalScrollBarEnabled(false);
        mView.showPopupWithContent(mWeb, -1);
    }

    public void showGallery(String source) {
        String url = mView.mRoot + source;
        Log.d("451", "urlGallery =" + url);
        // The slideshow descriptor is fetched from mRoot plus the target, and only its "pictures"
        // list reaches the gallery.
        Map<String, Object> slideshow = ReaderBoxSlideshowSessionAsset.getBoxesSlideshow(url);
        mView.showGalleryWithParams((ArrayList) slideshow.get("pictures"));
    }

    public void showVideoBrightCove() {
        String id = mSrc;
        // The account key comes from the "a_p_i_key" entry and the video id from the tap target.
        String apiKey = (String) mParams.get("a_p_i_key");
        Log.d("451", "srcVideo =" + id);
        LiseuseBrightCoveVideoWidgetView view = new LiseuseBrightCoveVideoWidgetView(getContext(), apiKey, id);
        mView.showPopupWithContent(view, Color.BLACK);
    }

    /**
     * Parses a value such as "25%" by dropping its last character and dividing by 100, giving
     * 0.25; "icon_left" must be present, and getPourcentTop does the same with "icon_top".
     */
    public float getPourcentLeft() {
        int size = ((String) mParams.get("icon_left")).length();
        String left = ((String) mParams.get("icon_left")).substring(0, size - 1);
        return Float.valueOf(left) / 100.0f;
    }

    public float getPourcentTop() {
        int size = ((String) mParams.get("icon_top")).length();
        String top = ((String) mParams.get("icon_top")).substring(0, size - 1);
        return Float.valueOf(top) / 100.0f;
    }

    /**
     * A missing "icon_height" yields 0; getPourcentWidth applies the same rule to "icon_width".
     */
    public float getPourcentHeight() {
        float pourcent = 0;
        if (mParams.containsKey("icon_height")) {
            int size = ((String) mParams.get("icon_height")).length();
            String height = ((String) mParams.get("icon_height")).substring(0, size - 1);
            pourcent = Float.valueOf(height) / 100.0f;
        }
        return pourcent;
    }

    /**
     * Fixed value with no map entry: 18.5 on phones and 25.0 otherwise, the same pair
     * getOtherWidth returns.
     */
    public float getOtherHeight() {
        return DeviceInfo.isPhone() ? 18.5f : 25.0f;
    }

    public float getPourcentWidth() {
        float pourcent = 0;
        if (mParams.containsKey("icon_width")) {
            int size = ((String) mParams.get("icon_width")).length();
            String height = ((String) mParams.get("icon_width")).substring(0, size - 1);
            pourcent = Float.valueOf(height) / 100.0f;
        }
        return pourcent;
    }

    public float getOtherWidth() {
        return DeviceInfo.isPhone() ? 18.5f : 25.0f;
    }
}
