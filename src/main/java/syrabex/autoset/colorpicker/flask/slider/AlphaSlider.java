package syrabex.autoset.colorpicker.flask.slider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * A bar from the transparent color on the left to the opaque color on the right, over grey, with
 * a black and white mark at the color's alpha. The color wheel listens to its touches.
 */
public class AlphaSlider extends View {

  private int mColor;
  private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

  public AlphaSlider(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setColor(int color) {
    mColor = color;
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    canvas.drawColor(Color.GRAY);
    mPaint.setShader(new LinearGradient(0, 0, getWidth(), 0, mColor & 0xffffff, mColor | 0xff000000,
        Shader.TileMode.CLAMP));
    canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
    mPaint.setShader(null);
    float x = Color.alpha(mColor) / 255f * getWidth();
    mPaint.setColor(Color.BLACK);
    canvas.drawRect(x - 4, 0, x + 4, getHeight(), mPaint);
    mPaint.setColor(Color.WHITE);
    canvas.drawRect(x - 2, 0, x + 2, getHeight(), mPaint);
  }
}
