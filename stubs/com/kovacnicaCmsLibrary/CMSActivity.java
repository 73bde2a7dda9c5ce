/*
 * Stand-in for the ad and cross-promotion service's base activity (the service can't be had here).
 * It shows no ads: its callbacks do nothing and are never raised by the stand-in CMSMain.
 */
package com.kovacnicaCmsLibrary;

import android.app.Activity;

public class CMSActivity extends Activity {

    public void bannerAvaiableForActionID(String actionID) {
    }

    public void onCMSReady(boolean success) {
    }

    public void stickeeAvaiableForActionID(String actionID) {
    }

    public void fullScreenADclosedForActionID(String actionID) {
    }

    public void startInterstitialAvaiableForActionID(String actionID) {
    }
}
