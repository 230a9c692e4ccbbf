/*
 * Draws ScrimInsetsFrameLayout into a 100×100 bitmap with native graphics and reads single pixels
 * to see where the insetForeground color is painted, before and after system-window insets are
 * applied.
 */
package com.zalvolor.ad3yarsaadgamidimp3;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrimInsetsFrameLayoutTest {
  /**
   * Without this exact measure and layout the view would have zero size and draw nothing into the
   * bitmap.
   */
  private Bitmap draw(ScrimInsetsFrameLayout layout) {
    layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
    layout.layout(0, 0, 100, 100);
    Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
    layout.draw(new Canvas(bitmap));
    return bitmap;
  }

  @Test
  public void scrimCoversOnlyTheInsetStrips() {
    AttributeSet attrs = Robolectric.buildAttributeSet()
        .addAttribute(R.attr.insetForeground, "#ffff0000").build();
    ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(RuntimeEnvironment.getApplication(), attrs);
    // With no insets applied nothing is painted, not even in the top strip.
    assertEquals(Color.TRANSPARENT, draw(layout).getPixel(50, 5));

    // The insets are left 10, top 20, right 0 and bottom 30. That gives red strips at y 0–19, y
    // 70–99 and x 0–9, which hold the samples at y 5, y 90 and x 5. The centre, and x 95 where the
    // right inset is zero, stay transparent.
    layout.fitSystemWindows(new Rect(10, 20, 0, 30));
    Bitmap bitmap = draw(layout);
    assertEquals(Color.RED, bitmap.getPixel(50, 5));
    assertEquals(Color.RED, bitmap.getPixel(50, 90));
    assertEquals(Color.RED, bitmap.getPixel(5, 50));
    assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 50));
    assertEquals(Color.TRANSPARENT, bitmap.getPixel(95, 50));
  }
}
