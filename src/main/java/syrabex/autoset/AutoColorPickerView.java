/*
 * Lets the user pick an ARGB color by touch: place() lays out the square, the hue bar and the
 * optional alpha bar from the view size, onDraw paints them with markers at the current values,
 * and onTouchEvent maps a touch on the part it began on back to HSV or alpha. mHsv and mColor are
 * kept in step: setColor and typed text rebuild mHsv from the int, and touches rebuild the int
 * from mHsv. Every color change goes through changed(), which tells the listener, refreshes the
 * hex field and redraws.
 */
package syrabex.autoset;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

/**
 * The classic picker: a saturation/value square, a hue bar beside it (red at both ends) and, when
 * visible, an alpha bar below. Touching a part changes the color, tells the listener and rewrites
 * the hex field. A valid "#RRGGBB" or "#AARRGGBB" typed into the field moves the picker.
 */
public class AutoColorPickerView extends View implements TextWatcher {

  public interface OnColorChangedListener {
    public void onColorChanged(int color);
  }

  private OnColorChangedListener mListener;
  private EditText mEdit;
  // Set while the view writes the hex field itself, so the write is not read back.
  private boolean mEditing;
  private boolean mAlphaVisible;
  private int mColor;
  private final float[] mHsv = new float[3];
  // The part a touch started on: 0 none, 1 square, 2 hue bar, 3 alpha bar.
  private int mTracking;
  private final float mBar;
  /**
   * The gap also sizes the markers: the square's ring has radius mGap and the bar markers are mGap
   * / 2 thick.
   */
  private final float mGap;
  private final RectF mSquare = new RectF();
  private final RectF mHue = new RectF();
  private final RectF mAlpha = new RectF();
  private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

  public AutoColorPickerView(Context context, AttributeSet attrs) {
    super(context, attrs);
    float density = getResources().getDisplayMetrics().density;
    mBar = 24 * density;
    mGap = 8 * density;
  }

  public void setOnColorChangedListener(OnColorChangedListener listener) {
    mListener = listener;
  }

  /**
   * With notify false a caller can set a start color without a listener callback; with updateEdit
   * false the field keeps the text as it is.
   */
  public void setColor(int color, boolean notify, boolean updateEdit) {
    mColor = color;
    Color.colorToHSV(color, mHsv);
    changed(notify, updateEdit);
  }

  public void setColorEdit(EditText edit) {
    mEdit = edit;
    edit.addTextChangedListener(this);
  }

  public void setAlphaSliderVisible(boolean visible) {
    mAlphaVisible = visible;
    // The measured height and the square's side both depend on the alpha bar, so layout is redone,
    // not just the drawing.
    requestLayout();
    invalidate();
  }

  private void changed(boolean notify, boolean updateEdit) {
    if (notify && null != mListener) {
      mListener.onColorChanged(mColor);
    }
    if (null != mEdit) {
      if (updateEdit) {
        mEditing = true;
        mEdit.setText(AutoColorPickerPreference.convertToARGB(mColor));
        mEditing = false;
      }
      // The field's background and text color follow the color even when its text is left alone.
      mEdit.setBackground(new ColorDrawable(mColor));
      mEdit.setTextColor(AutoSet$Utils.inverseColor(mColor));
    }
    invalidate();
  }

  private void place() {
    // Example at density 1, 280 x 248 px without the alpha bar: side min(248, 248) = 248 and the
    // hue bar runs from x 256 to 280. With the alpha bar and a 280 px height, that bar spans y 256
    // to 280.
    float side = Math.min(getWidth() - mBar - mGap, getHeight() - (mAlphaVisible ? mBar + mGap : 0));
    mSquare.set(0, 0, side, side);
    mHue.set(side + mGap, 0, side + mGap + mBar, side);
    mAlpha.set(0, side + mGap, side + mGap + mBar, side + mGap + mBar);
  }

  /**
   * Gives where position falls along a span as 0 to 1, clamped, so a drag past a part's edge holds
   * the end value.
   */
  private static float fraction(float position, float start, float length) {
    return Math.max(0, Math.min(1, (position - start) / length));
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    float density = getResources().getDisplayMetrics().density;
    // Width defaults to 280 dp. Height is the square's side plus the alpha bar when shown, so with
    // the alpha bar the view is as tall as it is wide.
    int width = resolveSize((int) (280 * density), widthMeasureSpec);
    int height = (int) (width - mBar - mGap + (mAlphaVisible ? mBar + mGap : 0));
    setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
  }

  @Override
  protected void onDraw(Canvas canvas) {
    place();
    // Full-saturation, full-value color of the current hue, which sits at the square's top right.
    int hue = Color.HSVToColor(new float[] { mHsv[0], 1, 1 });
    mPaint.setStyle(Paint.Style.FILL);
    mPaint.setShader(new LinearGradient(mSquare.left, 0, mSquare.right, 0, Color.WHITE, hue,
        Shader.TileMode.CLAMP));
    canvas.drawRect(mSquare, mPaint);
    // The second pass darkens downwards, so the square shows saturation along x and value along y
    // (top 1, bottom 0).
    mPaint.setShader(new LinearGradient(0, mSquare.top, 0, mSquare.bottom, Color.TRANSPARENT, Color.BLACK,
        Shader.TileMode.CLAMP));
    canvas.drawRect(mSquare, mPaint);
    int[] hues = new int[7];
    for (int i = 0; i < 7; i++) {
      // Hues run 360, 300, ..., 0 from top to bottom, matching the touch mapping in which the top
      // is hue 360.
      hues[i] = Color.HSVToColor(new float[] { 360 - 60 * i, 1, 1 });
    }
    mPaint.setShader(new LinearGradient(0, mHue.top, 0, mHue.bottom, hues, null,
        Shader.TileMode.CLAMP));
    canvas.drawRect(mHue, mPaint);
    if (mAlphaVisible) {
      // Runs from the color fully transparent to fully opaque, with the same RGB.
      mPaint.setShader(new LinearGradient(mAlpha.left, 0, mAlpha.right, 0, mColor & 0xffffff,
          mColor | 0xff000000, Shader.TileMode.CLAMP));
      canvas.drawRect(mAlpha, mPaint);
    }
    mPaint.setShader(null);
    mPaint.setStyle(Paint.Style.STROKE);
    mPaint.setStrokeWidth(mGap / 4);
    // Markers use the inverse of the color so they stand out against it.
    mPaint.setColor(AutoSet$Utils.inverseColor(mColor));
    canvas.drawCircle(mSquare.left + mHsv[1] * mSquare.width(),
        mSquare.top + (1 - mHsv[2]) * mSquare.height(), mGap, mPaint);
    // Example: hue 90 on a 248 px bar puts the marker 186 px from the top.
    float y = mHue.top + (1 - mHsv[0] / 360) * mHue.height();
    canvas.drawRect(mHue.left, y - mGap / 4, mHue.right, y + mGap / 4, mPaint);
    if (mAlphaVisible) {
      // Example: alpha 128 on a 248 px bar puts the marker about 124.5 px from the left.
      float x = mAlpha.left + Color.alpha(mColor) / 255f * mAlpha.width();
      canvas.drawRect(x - mGap / 4, mAlpha.top, x + mGap / 4, mAlpha.bottom, mPaint);
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    float x = event.getX();
    float y = event.getY();
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      // Rects are laid out again so that a touch before the first draw, or after a resize, hits
      // the right part.
      place();
      mTracking = mSquare.contains(x, y) ? 1 : mHue.contains(x, y) ? 2
          : (mAlphaVisible && mAlpha.contains(x, y)) ? 3 : 0;
    }
    // A down outside every part returns false, so this view gets no more events from that gesture.
    // Later moves keep updating the part the touch began on.
    if (mTracking == 0) {
      return false;
    }
    if (mTracking == 1) {
      mHsv[1] = fraction(x, mSquare.left, mSquare.width());
      mHsv[2] = 1 - fraction(y, mSquare.top, mSquare.height());
    } else if (mTracking == 2) {
      // Example: a touch halfway down the hue bar gives hue 180, combined with the current
      // saturation and value.
      mHsv[0] = 360 * (1 - fraction(y, mHue.top, mHue.height()));
    }
    if (mTracking == 3) {
      // Only alpha changes. For example, the bar's middle gives round(127.5) = 128, which is alpha
      // 0x80.
      mColor = (Math.round(255 * fraction(x, mAlpha.left, mAlpha.width())) << 24) | (mColor & 0xffffff);
    } else {
      // Keeps the current alpha while taking hue, saturation and value from mHsv.
      mColor = Color.HSVToColor(Color.alpha(mColor), mHsv);
    }
    changed(true, true);
    return true;
  }

  public void afterTextChanged(Editable s) {
    String text = s.toString();
    // Only complete six- or eight-digit forms are read, so partial typing such as "#FF00" changes
    // nothing. updateEdit false keeps the field's text as typed.
    if (!mEditing && text.matches("#([0-9a-fA-F]{6}|[0-9a-fA-F]{8})")) {
      setColor(AutoSet$Utils.convertToColorInt(text), true, false);
    }
  }

  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  public void onTextChanged(CharSequence s, int start, int before, int count) {
  }
}
