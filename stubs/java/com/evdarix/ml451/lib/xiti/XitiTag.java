/*
 * Stand-in for the XiTi analytics tagger, whose library and collection server can't be had here.
 * It sends nothing: it logs each page and action it is given.
 */
package com.evdarix.ml451.lib.xiti;

import android.content.Context;
import android.util.Log;

public class XitiTag {

    private static final String TAG = "XitiTag";

    public enum XitiTagActionType {
        XitiTagActionTypeAction, XitiTagActionTypeDownload, XitiTagActionTypeExit, XitiTagActionTypeNavigation
    }

    private static String sSubdomain;
    private static String sSiteId;

    public static void init(Context context, String subdomain, String siteId, String subsiteId) {
        sSubdomain = subdomain;
        sSiteId = siteId;
    }

    public static void tagPage(String page) {
        Log.i(TAG, "site " + sSiteId + "@" + sSubdomain + " page " + page);
    }

    public static void tagPage(String page, String level) {
        Log.i(TAG, "site " + sSiteId + "@" + sSubdomain + " page " + page + " level " + level);
    }

    public static void tagAction(String page, XitiTagActionType type, String level) {
        Log.i(TAG, "site " + sSiteId + "@" + sSubdomain + " action " + type + " page " + page + " level " + level);
    }

    public static void tagPageId(String id, String chapter, String date) {
        Log.i(TAG, "site " + sSiteId + "@" + sSubdomain + " page id " + id + " chapter " + chapter + " date " + date);
    }
}
