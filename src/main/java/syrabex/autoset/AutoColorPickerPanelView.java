/*
 * Draws a color swatch: setColor keeps the int and requests a redraw, and onDraw paints the whole
 * view grey, then paints the kept color over it, inset on each side.
 */
package syrabex.autoset;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A rectangle filled with one color inside a grey border.
 */
public class AutoColorPickerPanelView extends View {

  private int mColor;
  private final Paint mPaint = new Paint();

  public AutoColorPickerPanelView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setColor(int color) {
    mColor = color;
    invalidate();
  }

  public int getColor() {
    return mColor;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // One dp in pixels, so at density 2 the frame is 2 px wide; a translucent color lets the grey
    // show through.
    float border = getResources().getDisplayMetrics().density;
    mPaint.setColor(0xff808080);
    canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
    mPaint.setColor(mColor);
    canvas.drawRect(border, border, getWidth() - border, getHeight() - border, mPaint);
  }
}
