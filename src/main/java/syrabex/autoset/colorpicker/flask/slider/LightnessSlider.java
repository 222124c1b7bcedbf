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
 * A bar from black on the left to the color at full lightness on the right, with a mark at the
 * color's lightness. The color wheel listens to its touches.
 */
public class LightnessSlider extends View {

  private int mColor;
  private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

  public LightnessSlider(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setColor(int color) {
    mColor = color;
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    float[] hsv = new float[3];
    Color.colorToHSV(mColor, hsv);
    float lightness = hsv[2];
    hsv[2] = 1;
    mPaint.setShader(new LinearGradient(0, 0, getWidth(), 0, Color.BLACK, Color.HSVToColor(hsv),
        Shader.TileMode.CLAMP));
    canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
    mPaint.setShader(null);
    mPaint.setColor(lightness > 0.5f ? Color.BLACK : Color.WHITE);
    float x = lightness * getWidth();
    canvas.drawRect(x - 3, 0, x + 3, getHeight(), mPaint);
  }
}
