/*
 * Stand-in for the ad and cross-promotion service (the service can't be had here).
 * It shows no ads: no banner, no ad ready, nothing shown, Back not handled.
 */
package com.kovacnicaCmsLibrary;

import android.app.Activity;
import android.view.ViewGroup;

public class CMSMain {

    public static void startCMS(boolean fromServer) {
    }

    /** No banner: null. */
    public static ViewGroup bannerViewForActionID(Activity activity, String actionID) {
        return null;
    }

    /** Back is never handled by the service. */
    public static boolean onBackPressed() {
        return false;
    }

    /** Nothing is shown. */
    public static boolean showInterstitialForActionID(Activity activity, String actionID) {
        return false;
    }

    public static void showStartInterstitialForActionID(Activity activity, String actionID) {
    }

    /** No ad is ever ready. */
    public static boolean isADreadyForActionID(Activity activity, String actionID) {
        return false;
    }

    public static void showStickeeForActionID(Activity activity, String actionID) {
    }
}
