// Stand-in for the ad service, which is not rebuilt here: it shows no ad.
package com.dalveto.ringtonesmlhero;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    /** Would fill the container with an ad; the stand-in leaves it empty. */
    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    /** Would reload the ads after the screen comes back; the stand-in has none. */
    public static void reloadAds() {
    }
}
