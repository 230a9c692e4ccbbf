/*
 * Pairs an intent with the context that will start it, so whoever holds the wrapper can run the
 * start later.
 */
package com.zalvolor.ad3yarsaadgamidimp3;

import android.content.Context;
import android.content.Intent;

/**
 * An activity intent together with the context that starts it, handed to AdLoader so the start can
 * wait behind an interstitial.
 */
public class IntentWrapper {
  private final Context context;
  private final Intent intent;

  public IntentWrapper(Context context, Intent intent) {
    this.context = context;
    this.intent = intent;
  }

  public void startActivity() {
    context.startActivity(intent);
  }
}
