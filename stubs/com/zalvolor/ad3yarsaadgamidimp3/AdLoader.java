package com.zalvolor.ad3yarsaadgamidimp3;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which this build does not include. It shows no ad: the ad layout
 * stays empty and activities behind an interstitial are started at once.
 */
public final class AdLoader {
  private AdLoader() {
  }

  public static void loadContentAd(Activity activity, LinearLayout adLayout) {
  }

  public static void showInterstitial(Activity activity, IntentWrapper intentWrapper) {
    intentWrapper.startActivity();
  }

  public static void resume() {
  }

  public static void onActivityStop(Activity activity) {
  }
}
