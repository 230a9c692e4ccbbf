/*
 * Static helpers that read values from the current theme and pick readable text colours. The class
 * cannot be instantiated.
 */
package com.zalvolor.ad3yarsaadgamidimp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours taken from the app's theme.
 */
final class ThemeHelper {
  private ThemeHelper() {
  }

  /**
   * The resource a theme attribute points to, such as the toolbar theme. 0 when it is not set.
   */
  static int getThemeResourceId(Context context, int attr) {
    final TypedValue value = new TypedValue();
    // The third argument of resolveAttribute resolves references, so an attribute that points at
    // another resource yields that final resource id.
    return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
  }

  /**
   * The primary colour of the given theme laid over the context's theme.
   */
  static int getThemeColor(Context context, int themeResId) {
    // Wrapping the context applies themeResId on top of the context's theme, and only colorPrimary
    // is asked for.
    final TypedArray a = new ContextThemeWrapper(context, themeResId).obtainStyledAttributes(new int[] {R.attr.colorPrimary});
    // Falls back to black when the theme has no colorPrimary.
    final int color = a.getColor(0, Color.BLACK);
    // The TypedArray is recycled once the value is read, since it is a pooled object that must be
    // handed back.
    a.recycle();
    return color;
  }

  /**
   * Black on light colours, white on dark ones.
   */
  static int getContrastColor(int color) {
    // Luminance runs from 0 to 1. White (1.0) gets black text, and mid grey 0x808080 (about 0.22)
    // gets white text.
    return ColorUtils.calculateLuminance(color) > 0.5 ? Color.BLACK : Color.WHITE;
  }
}
