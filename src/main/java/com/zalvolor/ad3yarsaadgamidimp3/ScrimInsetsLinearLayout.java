/*
 * A LinearLayout that paints a scrim drawable across the inset bands around its edges, behaving
 * like ScrimInsetsFrameLayout. It reads the drawable from the insetForeground attribute;
 * fitSystemWindows saves the insets, enables drawing only when a scrim exists and schedules a
 * redraw on the next animation frame. draw paints the children and then the four bands over them.
 */
package com.zalvolor.ad3yarsaadgamidimp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
  /**
   * Null until the first fitSystemWindows call; while null, draw adds no bands.
   */
  private Rect insets;
  /**
   * Single scratch Rect, reset for each band instead of allocating inside draw.
   */
  private Rect scrimBounds = new Rect();
  private Drawable scrim;

  private InsetsCallback insetsCallback;

  public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    readAttributes(context, attrs, 0);
  }

  public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    readAttributes(context, attrs, defStyle);
  }

  private void readAttributes(final Context context, final AttributeSet attrs, final int defaultStyle) {
    // Reads the same styleable as ScrimInsetsFrameLayout, so both layouts accept the same
    // insetForeground attribute.
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout,
        defaultStyle, 0);

    if (a == null) {return;}

    scrim = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
    a.recycle();

    // Keeps drawing off at construction; fitSystemWindows later enables it only if a scrim was
    // found.
    setWillNotDraw(true);
  }

  @Override
  public void draw(Canvas canvas) {
    super.draw(canvas);

    final int width = getWidth();
    final int height = getHeight();

    if (insets != null && scrim != null) {
      final int saved = canvas.save();

      // Offsetting by the scroll position keeps the bands on the visible edges of a scrolled view;
      // restoreToCount undoes the shift before draw returns.
      canvas.translate(getScrollX(), getScrollY());
      scrimBounds.set(0, 0, width, insets.top);
      scrim.setBounds(scrimBounds);
      scrim.draw(canvas);

      scrimBounds.set(0, height-insets.bottom, width, height);
      scrim.setBounds(scrimBounds);
      scrim.draw(canvas);

      // Worked case: with width 720, height 1280 and insets left 48, top 24, right 0, bottom 0,
      // the left band spans x 0..48 and y 24..1280, the right band has zero width and the bottom
      // band is empty.
      scrimBounds.set(0, insets.top, insets.left, height-insets.bottom);
      scrim.setBounds(scrimBounds);
      scrim.draw(canvas);

      scrimBounds.set(width-insets.right, insets.top, width, height-insets.bottom);
      scrim.setBounds(scrimBounds);
      scrim.draw(canvas);

      canvas.restoreToCount(saved);
    }
  }

  @Override
  protected boolean fitSystemWindows(final Rect insets) {
    this.insets = new Rect(insets);
    // A layout without a scrim keeps skipping its own drawing even after insets arrive.
    setWillNotDraw(scrim == null);

    android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

    // True consumes the insets, so children do not receive them.
    return true;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Lets the scrim drawable ask this view to redraw while attached; the link is removed on
    // detach.
    if (scrim != null) {scrim.setCallback(this);}
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (scrim != null) {scrim.setCallback(null);}
  }

  public void setOnInsetsCallback(final InsetsCallback insetsCallback) {this.insetsCallback = insetsCallback;}

  public interface InsetsCallback {
  }
}
