/*
 * Base touch listener that passes touches landing on a TextView's right compound drawable to
 * onDrawableTouch. The hit area is widened by a fixed tolerance on every side.
 */
package no.talrimex.faktura.ui.view;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Extending this class lets you make use of the "clickable" area of a TextView's right drawable
 *
 */
public abstract class RightDrawableOnTouchListener implements View.OnTouchListener {
  /**
   * Extra pixels added on each side of the drawable's hit box.
   */
  final private int fuzz = 10;

  private Drawable drawable;

  public RightDrawableOnTouchListener(TextView view) {
    final Drawable[] drawables = view.getCompoundDrawables();
    if (drawables != null && drawables.length == 4) {
      // Compound drawables come as left, top, right, bottom, so index 2 is the right one; it is
      // captured once, here.
      drawable = drawables[2];
    }
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {

    if (event.getAction() == MotionEvent.ACTION_DOWN && drawable != null) {
      final int x = (int) event.getX();
      final int y = (int) event.getY();
      final Rect bounds = drawable.getBounds();
      // Example: width 300, right padding 20 and a drawable 40 wide give x from 230 to 290; y
      // spans the padded height plus the tolerance. Only ACTION_DOWN is tested, and a miss returns
      // false so the view's normal handling goes on.
      if (x >= (v.getWidth() - v.getPaddingRight() - bounds.width() - fuzz) && x <= (v.getWidth() - v.getPaddingRight() + fuzz)
          && y >= (v.getPaddingTop() - fuzz) && y <= (v.getHeight() - v.getPaddingBottom() + fuzz)) {
        return onDrawableTouch(event);
      }
    }

    return false;
  }

  public abstract boolean onDrawableTouch(MotionEvent event);
}
