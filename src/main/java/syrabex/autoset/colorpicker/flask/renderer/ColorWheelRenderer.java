package syrabex.autoset.colorpicker.flask.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import syrabex.autoset.colorpicker.flask.ColorPickerView;

/**
 * Draws the wheel as density rings of dots around its centre. Ring i lies i spacings out (a spacing
 * is radius / density), holds 6 * i dots (one in the middle) and has saturation i / (density - 1);
 * a dot's hue is its angle, clockwise from the right. FLOWER dots grow outwards, CIRCLE dots keep
 * one size.
 */
public class ColorWheelRenderer {

  private final boolean mFlower;
  private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

  public ColorWheelRenderer(ColorPickerView.WHEEL_TYPE wheelType) {
    mFlower = wheelType == ColorPickerView.WHEEL_TYPE.FLOWER;
  }

  // Draws the dots at the lightness hsv[2] and a ring around the place of hsv's hue and saturation.
  public void draw(Canvas canvas, float cx, float cy, float radius, int density, float[] hsv) {
    float spacing = radius / density;
    int rings = Math.max(1, density - 1);
    float[] dot = new float[] { 0, 0, hsv[2] };
    mPaint.setStyle(Paint.Style.FILL);
    for (int i = 0; i < density; i++) {
      int count = Math.max(1, 6 * i);
      dot[1] = (float) i / rings;
      float size = spacing * (mFlower ? 0.3f + 0.5f * dot[1] : 0.4f);
      for (int j = 0; j < count; j++) {
        dot[0] = 360f * j / count;
        mPaint.setColor(Color.HSVToColor(dot));
        double angle = Math.toRadians(dot[0]);
        canvas.drawCircle(cx + (float) (i * spacing * Math.cos(angle)),
            cy + (float) (i * spacing * Math.sin(angle)), size, mPaint);
      }
    }
    mPaint.setStyle(Paint.Style.STROKE);
    mPaint.setStrokeWidth(spacing / 6);
    mPaint.setColor(hsv[2] > 0.5f ? Color.BLACK : Color.WHITE);
    double angle = Math.toRadians(hsv[0]);
    float distance = hsv[1] * rings * spacing;
    canvas.drawCircle(cx + (float) (distance * Math.cos(angle)),
        cy + (float) (distance * Math.sin(angle)), spacing / 2, mPaint);
  }

  // Returns the hue and saturation of the dot nearest to (dx, dy) from the centre.
  public float[] pick(float dx, float dy, float radius, int density) {
    int rings = Math.max(1, density - 1);
    int ring = Math.min(density - 1, Math.round((float) Math.hypot(dx, dy) * density / radius));
    int count = Math.max(1, 6 * ring);
    double angle = (Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360;
    int dot = (int) Math.round(angle * count / 360) % count;
    return new float[] { 360f * dot / count, (float) ring / rings };
  }
}
