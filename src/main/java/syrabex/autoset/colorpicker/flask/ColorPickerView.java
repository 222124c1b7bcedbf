package syrabex.autoset.colorpicker.flask;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import syrabex.autoset.AutoColorPickerPanelView;
import syrabex.autoset.AutoSet$Utils;
import syrabex.autoset.colorpicker.flask.builder.ColorWheelRendererBuilder;
import syrabex.autoset.colorpicker.flask.renderer.ColorWheelRenderer;
import syrabex.autoset.colorpicker.flask.slider.AlphaSlider;
import syrabex.autoset.colorpicker.flask.slider.LightnessSlider;

/**
 * The color wheel. Touching it picks the nearest dot (hue and saturation) at the lightness of the
 * lightness slider; the lightness and alpha sliders, which this view listens to, change the color
 * too. The color panel, the hex field, the OK label and the sliders follow the color, and a valid
 * "#RRGGBB" or "#AARRGGBB" typed into the hex field sets it.
 */
public class ColorPickerView extends View implements View.OnTouchListener, TextWatcher {

  public enum WHEEL_TYPE { FLOWER, CIRCLE }

  private ColorWheelRenderer mRenderer = ColorWheelRendererBuilder.getRenderer(WHEEL_TYPE.FLOWER);
  private int mDensity = 10;
  private int mColor;
  // Hue and saturation of the picked dot and the lightness.
  private final float[] mHsv = new float[3];
  private EditText mEdit;
  // Set while the view writes the hex field itself, so the write is not read back.
  private boolean mEditing;
  private LightnessSlider mLightnessSlider;
  private AlphaSlider mAlphaSlider;
  private AutoColorPickerPanelView mPanel;
  private TextView mTextOk;

  public ColorPickerView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setInitialColors(Integer[] colors, int selectedColor) {
    if (null != colors[selectedColor]) {
      mColor = colors[selectedColor];
      Color.colorToHSV(mColor, mHsv);
      changed(true);
    }
  }

  public void setColorEdit(EditText edit) {
    mEdit = edit;
    edit.addTextChangedListener(this);
  }

  public void setLightnessSlider(LightnessSlider slider) {
    mLightnessSlider = slider;
    slider.setOnTouchListener(this);
  }

  public void setAlphaSlider(AlphaSlider slider) {
    mAlphaSlider = slider;
    slider.setOnTouchListener(this);
  }

  public void setColorPanel(AutoColorPickerPanelView panel) {
    mPanel = panel;
  }

  public void setTextOk(TextView text) {
    mTextOk = text;
  }

  public void setDensity(int density) {
    mDensity = density;
    invalidate();
  }

  public void setRenderer(ColorWheelRenderer renderer) {
    mRenderer = renderer;
    invalidate();
  }

  private void changed(boolean updateEdit) {
    int color = mColor;
    if (null != mPanel) {
      mPanel.setColor(color);
    }
    if (null != mTextOk) {
      mTextOk.setTextColor(AutoSet$Utils.inverseColor(color));
    }
    if (null != mEdit) {
      if (updateEdit) {
        mEditing = true;
        mEdit.setText(Utils.getHexString(color, null != mAlphaSlider));
        mEditing = false;
      }
      mEdit.setBackground(new ColorDrawable(color));
      mEdit.setTextColor(AutoSet$Utils.inverseColor(color));
    }
    if (null != mLightnessSlider) {
      mLightnessSlider.setColor(color);
    }
    if (null != mAlphaSlider) {
      mAlphaSlider.setColor(color);
    }
    invalidate();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int size = resolveSize((int) (240 * getResources().getDisplayMetrics().density), widthMeasureSpec);
    setMeasuredDimension(size, resolveSize(size, heightMeasureSpec));
  }

  @Override
  protected void onDraw(Canvas canvas) {
    mRenderer.draw(canvas, getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f,
        mDensity, mHsv);
  }

  // Touching the wheel picks the dot nearest to the touch.
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    float[] picked = mRenderer.pick(event.getX() - getWidth() / 2f, event.getY() - getHeight() / 2f,
        Math.min(getWidth(), getHeight()) / 2f, mDensity);
    mHsv[0] = picked[0];
    mHsv[1] = picked[1];
    mColor = Color.HSVToColor(Color.alpha(mColor), mHsv);
    changed(true);
    return true;
  }

  // A touch on a slider sets lightness or alpha from its place along the slider, left 0, right 1.
  public boolean onTouch(View slider, MotionEvent event) {
    float value = Math.max(0, Math.min(1, event.getX() / slider.getWidth()));
    if (slider == mAlphaSlider) {
      mColor = (Math.round(255 * value) << 24) | (mColor & 0xffffff);
    } else {
      mHsv[2] = value;
      mColor = Color.HSVToColor(Color.alpha(mColor), mHsv);
    }
    changed(true);
    return true;
  }

  public void afterTextChanged(Editable s) {
    String text = s.toString();
    if (!mEditing && text.matches("#([0-9a-fA-F]{6}|[0-9a-fA-F]{8})")) {
      mColor = AutoSet$Utils.convertToColorInt(text);
      Color.colorToHSV(mColor, mHsv);
      changed(false);
    }
  }

  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  public void onTextChanged(CharSequence s, int start, int before, int count) {
  }
}
