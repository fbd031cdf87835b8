/*
 * Reports display and device facts drawn from the current activity's window metrics. Density,
 * physical density, scale factor and the phone/tablet family are each computed once and kept in
 * static fields. A value of -1 (or IS_UNDEFINED) means the value is not yet known, and later
 * screen changes are never seen. Most methods assume a current activity exists: getMetrics returns
 * null without one, and only isTablet checks for that.
 */
package com.evdarix.ml451.core.additions;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import com.evdarix.ml451.core.activity.ML451Activity;

public class DeviceInfo {

    /**
     * Values for sDeviceFamily. The family is fixed by the first isTablet call that finds an
     * activity.
     */
    private static final int IS_UNDEFINED = -1;
    private static final int IS_TABLET = 1;
    private static final int IS_PHONE = 2;

    private static float sDensity = -1;
    private static float sPhysicalDensity = -1;
    private static float sScaleFactor = -1;
    private static int sDeviceFamily = IS_UNDEFINED;


    /**
     * Thresholds apply to the larger screen side in pixels times the density (not in dp). A tablet
     * at 1500 gets 1.5; a phone at 2500 gets 2.
     */
    public static float scaleFactor() {
        if (sScaleFactor != -1) {
            return sScaleFactor;
        }

        DisplayMetrics metrics = getMetrics();
        // The larger side in pixels is multiplied by density once more. For example, 1080x1920 at
        // density 3 gives 5760, which is above 3200, so a phone gets 3.
        int dim = Math.round(Math.max(metrics.heightPixels, metrics.widthPixels) * getDensity());

        if (isTablet()) {
            Log.i("451", "IS TABLET DIM = " + dim);

            if (dim > 1920) {
                sScaleFactor = 2;
            } else if (dim > 960) {
                sScaleFactor = 1.5f;
            } else {
                sScaleFactor = 1;
            }
        } else {
            Log.i("451", "IS PHONE DIM = " + dim);

            if (dim > 3200) {
                sScaleFactor = 3;
            } else if (dim > 2000) {
                sScaleFactor = 2;
            } else if (dim > 1200) {
                sScaleFactor = 1.5f;
            } else {
                sScaleFactor = 1;
            }
        }

        return sScaleFactor;
    }


    public static boolean isPhone() {
        return !isTablet();
    }


    public static boolean isTablet() {
        boolean res = false;

        if (sDeviceFamily != IS_UNDEFINED) {
            res = (sDeviceFamily == IS_TABLET) ? true : false;
        } else {
            DisplayMetrics dm = getMetrics();
            // Without an activity the answer is false, but the family stays undefined, so the next
            // call tries again.
            if (dm == null) {
                res = false;
            } else {
                // Pixel counts divided by physical dpi, times 160, give each side from the real
                // dpi rather than the density bucket. A 1280-pixel side at 160 dpi gives 1280,
                // which reaches 800, so the device counts as a tablet.
                final float deviceWidth = dm.widthPixels * 160f / dm.xdpi;
                final float deviceHeight = dm.heightPixels * 160f / dm.ydpi;

                if (deviceWidth >= 800 || deviceHeight >= 800) {
                    res = true;
                    sDeviceFamily = IS_TABLET;
                } else {
                    res = false;
                    sDeviceFamily = IS_PHONE;
                }
            }
        }
        return res;
    }

    public static boolean isRetina() {
        return (DeviceInfo.getDensity() * Units.scaleFactor()) >= 1.25;
    }


    public static int getWidthDp() {
        DisplayMetrics metrics = getMetrics();
        // Rounded pixels divided by density: 1080 pixels at density 3 gives 360.
        return Math.round((float) metrics.widthPixels / getDensity());
    }


    public static int getHeightDp() {
        DisplayMetrics metrics = getMetrics();
        return Math.round((float) metrics.heightPixels / getDensity());
    }


    public static int getWidthPixels() {
        DisplayMetrics metrics = getMetrics();
        return metrics.widthPixels;
    }

    public static int getHeightPixels() {
        DisplayMetrics metrics = getMetrics();
        return metrics.heightPixels;
    }

    /**
     * The absolute density of the display denoting the logical density of the screen.
     * This value is used by dp and convenience methods for converting between dp and px, sp and px.
     */
    public static float getDensity() {
        if (sDensity != -1) {
            return sDensity;
        } else {
            // Converting 1000 dp to pixels and dividing by 1000 yields pixels per dp. The metrics
            // come from the activity's resources rather than from getMetrics.
            sDensity = (1 * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1000, ML451Activity.getCurrent().getResources().getDisplayMetrics())) / 1000;
            return sDensity;
        }
    }

    /**
     * The physical density of the display
     */
    public static float getPhysicalDensity() {
        if (sPhysicalDensity != -1) {
            return sPhysicalDensity;
        } else {
            DisplayMetrics dm = getMetrics();
            // The lower of the two axis dpi values divided by 160; for example, 320 dpi gives 2.
            sPhysicalDensity = Math.min(dm.xdpi, dm.ydpi) / 160f;
            return sPhysicalDensity;
        }
    }


    public static DisplayMetrics getMetrics() {
        // A new DisplayMetrics is filled from the default display on every call; nothing here is
        // cached.
        DisplayMetrics metrics = new DisplayMetrics();
        final Activity activity = ML451Activity.getCurrent();
        if (null != activity) {
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        } else {
            metrics = null;
        }
        return metrics;
    }


    public static boolean isPortrait() {
        return ML451Activity.getCurrent().isPortrait();
    }


    public static boolean isLandscape() {
        return !isPortrait();
    }


    public static String getUserAgent() {
        // System.getProperty returns null when the property is unset.
        return System.getProperty("http.agent");
    }


    public static String getUniqueIdentifier() {
        // Reads the global "DeviceID" entry through UserDefaults and casts it, so a non-String
        // value there would throw ClassCastException.
        return (String) UserDefaults.loadGlobal(ML451Activity.getCurrent(), "DeviceID");
    }
}
