/*
 * Static helpers over the app's top-level screens, listed by full class name in
 * R.array.activity_000_classes. They map a class name to its index and an index to a display
 * label. They also read the theme's primary colour and the app's label. Every call reads the
 * resources again, so nothing is cached between calls.
 */
package com.zalvolor.ad3yarsaadgamidimp3;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;

import java.util.Arrays;

/**
 * The app's top-level screens (R.array.activity_000_classes) and its names and colours.
 */
final class ActivityUtils {
  private ActivityUtils() {
  }

  /**
   * Index of a screen's class name in R.array.activity_000_classes, -1 if it is not there.
   */
  static int getActivityIndex(Context context, String className) {
    // Matching uses equals on the full class name, so a screen that is not listed gives -1;
    // AndromoActivity uses the result to highlight the current screen's row in the drawer.
    return Arrays.asList(context.getResources().getStringArray(R.array.activity_000_classes)).indexOf(className);
  }

  /**
   * The label of the screen at that index (its manifest label), or its simple class name.
   */
  static String getActivityName(Context context, int index) {
    final String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
    // An out-of-range index, including the -1 that getActivityIndex returns, gives an empty label
    // instead of an exception.
    if (index < 0 || index >= classes.length) {
      return "";
    }
    try {
      final PackageManager pm = context.getPackageManager();
      final ActivityInfo info = pm.getActivityInfo(new ComponentName(context, classes[index]), 0);
      // Only a label declared on the activity itself is used; checking labelRes and
      // nonLocalizedLabel first stops loadLabel from returning the application's label for an
      // activity that has none.
      if (info.labelRes != 0 || info.nonLocalizedLabel != null) {
        return info.loadLabel(pm).toString();
      }
    } catch (PackageManager.NameNotFoundException e) {
      // Not declared: the class name is shown.
    }
    // The text after the last dot: "com.example.Player" gives "Player"; a name with no dot gives
    // lastIndexOf -1, so the substring starts at 0 and is the whole name.
    return classes[index].substring(classes[index].lastIndexOf('.') + 1);
  }

  /**
   * The theme's primary colour.
   */
  static int getThemeColor(Context context) {
    final TypedArray a = context.obtainStyledAttributes(new int[] {R.attr.colorPrimary});
    // -1 is returned when the theme leaves colorPrimary unset; the array is recycled straight away
    // because TypedArray instances are pooled and must not be used after recycle.
    final int color = a.getColor(0, -1);
    a.recycle();
    return color;
  }

  /**
   * The app's name, used when there is nothing else to share. The colour is not part of it.
   */
  static String getThemeName(Context context, int themeColor) {
    return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
  }
}
