/*
 * Color picker dialog whose picker type chooses the layout. A negative type gets the classic
 * AutoColorPickerView with six preset swatches and a hex field; any other type gets a color wheel
 * ColorPickerView. Classic mode is ready after the constructor. Wheel mode is configured through
 * the setters and initialColor, then finished by buildFlowCircle, which wires the hex field,
 * optional sliders and preview panel. Tapping either preview panel closes the dialog, but only the
 * new-color panel, and only with a listener set, reports the color and stores it through the
 * attached AutoColorPickerPreference.
 */
package syrabex.autoset;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import syrabex.autoset.colorpicker.flask.ColorPickerView;
import syrabex.autoset.colorpicker.flask.Utils;
import syrabex.autoset.colorpicker.flask.builder.ColorWheelRendererBuilder;
import syrabex.autoset.colorpicker.flask.slider.AlphaSlider;
import syrabex.autoset.colorpicker.flask.slider.LightnessSlider;

public class AutoColorPickerDialog extends Dialog implements View.OnClickListener,
    AutoColorPickerView.OnColorChangedListener {

  public interface OnColorChangedListener {
    public void onColorChanged(int color);
  }
  private OnColorChangedListener mListener;

  private AutoColorPickerView mColorPicker;
  private AutoColorPickerPanelView mOldColor;
  public AutoColorPickerPanelView mNewColor;
  private EditText mHex;
  private AutoColorPickerPreference mColorPickerPreference;

  private TextView mTextCancel;
  private TextView mTextOk;

  private AutoColorPickerPanelView mWhite, mBlack, mBlue, mRed, mGreen, mYellow;

  public int mPickerType;
  private View mColorPickerContainer;
  private ColorPickerView mColorPickerFC;
  /**
   * Five slots, all null until initialColor fills slot 0; the first null ends the scan in
   * getStartOffset.
   */
  private Integer[] mInitialColor;
  private LightnessSlider mLightnessSlider;
  private AlphaSlider mAlphaSlider;
  private boolean mAlphaSliderEnabled;
  private boolean mLightnessSliderEnabled;
  private TextWatcher mTextChangedListener;
  private boolean mColorEditTextEnabled;

  public AutoColorPickerDialog(Context context, int initialColor, int pickerType) {
    super(context);
    init(initialColor, pickerType);
  }

  /**
   * Inflates the classic layout and finds each view by name through AutoSet$Utils; swatch panels
   * may be absent, since setColorAndClickAction skips nulls.
   */
  private void setUp(int color) {

    Context context = getContext();
    LayoutInflater inflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    int id = AutoSet$Utils.getIDinternalLayout(context, "zff_autoset_dialog_colorpicker");

    View layout = inflater.inflate(id, null);
    setContentView(layout);

    id = AutoSet$Utils.getIDinternalId(context, "zff_autoset_colorpicker_view");
    mColorPicker = (AutoColorPickerView) layout.findViewById(id);
    id = AutoSet$Utils.getIDinternalId(context, "zff_autoset_old_color_panel");
    mOldColor = (AutoColorPickerPanelView) layout.findViewById(id);
    id = AutoSet$Utils.getIDinternalId(context, "zff_autoset_new_color_panel");
    mNewColor = (AutoColorPickerPanelView) layout.findViewById(id);

    id = AutoSet$Utils.getIDinternalId(context, "zff_autoset_colorpicker_text_cancel");
    mTextCancel = (TextView) layout.findViewById(id);

    id = AutoSet$Utils.getIDinternalId(context, "zff_autoset_colorpicker_text_ok");
    mTextOk = (TextView) layout.findViewById(id);

    id = AutoSet$Utils.getIDinternalId(context, "zff_autoset_white_panel");
    mWhite = (AutoColorPickerPanelView) layout.findViewById(id);
    id = AutoSet$Utils.getIDinternalId(context, "zff_autoset_black_panel");
    mBlack = (AutoColorPickerPanelView) layout.findViewById(id);
    id = AutoSet$Utils.getIDinternalId(context, "zff_autoset_blue_panel");
    mBlue = (AutoColorPickerPanelView) layout.findViewById(id);
    id = AutoSet$Utils.getIDinternalId(context, "zff_autoset_red_panel");
    mRed = (AutoColorPickerPanelView) layout.findViewById(id);
    id = AutoSet$Utils.getIDinternalId(context, "zff_autoset_green_panel");
    mGreen = (AutoColorPickerPanelView) layout.findViewById(id);
    id = AutoSet$Utils.getIDinternalId(context, "zff_autoset_yellow_panel");
    mYellow = (AutoColorPickerPanelView) layout.findViewById(id);

    id = AutoSet$Utils.getIDinternalId(context, "zff_autoset_colorpicker_hex");
    mHex = (EditText) layout.findViewById(id);
    mHex.setSingleLine();
    InputFilter[] filterName = new InputFilter[1];
    filterName[0] = new InputFilter.LengthFilter(9);
    mHex.setFilters(filterName);

    id = AutoSet$Utils.getIDandroidString(context, "cancel");
    CharSequence label = context.getResources().getText(id);
    mTextCancel.setText(label);
    // Cancel text starts in the inverse of the initial color, while the OK text is recolored by
    // onColorChanged as the color changes.
    mTextCancel.setTextColor(AutoSet$Utils.inverseColor(color));
    id = AutoSet$Utils.getIDandroidString(context, "ok");
    label = context.getResources().getText(id);
    mTextOk.setText(label);

    mOldColor.setOnClickListener(this);
    mNewColor.setOnClickListener(this);
    // Registering before the initial setColor means a change reported from that call already
    // reaches onColorChanged.
    mColorPicker.setOnColorChangedListener(this);
    mOldColor.setColor(color);
    mColorPicker.setColor(color, true, true);

    setColorAndClickAction(mWhite, Color.WHITE);
    setColorAndClickAction(mBlack, Color.BLACK);
    setColorAndClickAction(mBlue, Color.BLUE);
    setColorAndClickAction(mRed, Color.RED);
    setColorAndClickAction(mGreen, Color.GREEN);
    setColorAndClickAction(mYellow, Color.YELLOW);

    if (null != mHex) {
      // The hex field starts with the initial color as uppercase text over that color and is
      // handed to the picker through setColorEdit.
      mHex.setText(AutoColorPickerPreference.convertToARGB(color).toUpperCase());
      mHex.setBackground(new ColorDrawable(color));
      mHex.setTextColor(AutoSet$Utils.inverseColor(color));
      mColorPicker.setColorEdit(mHex);
    }
  }

  /**
   * Paints a swatch and makes a tap push its fixed color into the classic picker. A null panel is
   * skipped, and any exception from setColor is dropped so it does not leave the click handler.
   */
  public void setColorAndClickAction(final AutoColorPickerPanelView previewRect, final int color) {
    if (null != previewRect) {
      previewRect.setColor(color);
      previewRect.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          try {
            mColorPicker.setColor(color, true, true);
          } catch (Exception e) {

          }
        }
      });
    }
  }

  public void setOnColorChangedListener(OnColorChangedListener listener) {
    mListener = listener;
  }

  /**
   * Keeps the old and new colors across state saving.
   */
  @Override
  public Bundle onSaveInstanceState() {
    Bundle state = super.onSaveInstanceState();
    state.putInt("old_color", mOldColor.getColor());
    state.putInt("new_color", mNewColor.getColor());
    return state;
  }

  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    // The old color goes straight to its panel, but the new one is pushed into the classic picker
    // rather than set on mNewColor directly.
    mOldColor.setColor(savedInstanceState.getInt("old_color"));
    mColorPicker.setColor(savedInstanceState.getInt("new_color"), true, true);
  }

  /**
   * Scans up to the first null and returns (i + 1) / 2 for the last non-null index i. One color
   * gives 0, two or three give 1, five give 2, and a leading null gives 0.
   */
  private Integer getStartOffset(Integer[] initialColor) {
    Integer result = 0;
    for (int i = 0; i < initialColor.length; i++) {
      if (initialColor[i] == null)
        break;
      result = (i + 1) / 2;
    }
    return result;
  }

  /**
   * Returns the entry at that offset; with only initialColor's color set, that is slot 0.
   */
  private int getStartColor(Integer[] initialColor) {
    Integer offset = getStartOffset(initialColor);
    if (offset == null)
      return Color.WHITE;
    return initialColor[offset];
  }

  /**
   * Converts dp to pixels with rounding: 3 dp at density 1.5 gives 4.5 + 0.5 = 5 px.
   */
  private static int getDimensionAsPx(Context context, int dimensionInDp) {
    return (int) (dimensionInDp * context.getResources().getDisplayMetrics().density + 0.5f);
  }

  private void init(int color, int pickerType) {

    // Both window settings precede setContentView in setUp or setUpFlowCircle, since
    // requestWindowFeature is refused once content is added.
    getWindow().setFormat(PixelFormat.RGBA_8888);
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    mPickerType = pickerType;

    // negative types use the classic picker, others the color wheel
    if (pickerType < 0) {
      setUp(color);
      if (pickerType < 0) {
        return;
      }
    }
    setUpFlowCircle(color);
  }

  // Color wheel picker layout
  private void setUpFlowCircle(int color) {

    // Prepares the wheel layout only; the picker's colors, hex field and sliders stay unwired
    // until buildFlowCircle. The array is created here, so initialColor works only in wheel mode
    // after construction.
    mInitialColor = new Integer[] { null, null, null, null, null };

    Context context = getContext();
    LayoutInflater inflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    int id = AutoSet$Utils.getIDinternalLayout(context, "zff_autoset_dialog_fc_colorpicker");

    mColorPickerContainer = inflater.inflate(id, null);
    setContentView(mColorPickerContainer);

    View layout = mColorPickerContainer;
    id = AutoSet$Utils.getIDinternalId(context, "zff_autoset_fc_colorpicker_view");
    mColorPickerFC = (ColorPickerView) layout.findViewById(id);

    id = AutoSet$Utils.getIDinternalId(context, "zff_autoset_old_color_panel");
    mOldColor = (AutoColorPickerPanelView) layout.findViewById(id);
    id = AutoSet$Utils.getIDinternalId(context, "zff_autoset_new_color_panel");
    mNewColor = (AutoColorPickerPanelView) layout.findViewById(id);

    id = AutoSet$Utils.getIDinternalId(context, "zff_autoset_colorpicker_text_cancel");
    mTextCancel = (TextView) layout.findViewById(id);

    id = AutoSet$Utils.getIDinternalId(context, "zff_autoset_colorpicker_text_ok");
    mTextOk = (TextView) layout.findViewById(id);

    // set strings
    id = AutoSet$Utils.getIDandroidString(context, "cancel");
    CharSequence label = context.getResources().getText(id);
    mTextCancel.setText(label);
    mTextCancel.setTextColor(AutoSet$Utils.inverseColor(color));
    label = context.getResources().getText(
        AutoSet$Utils.getIDandroidString(context, "ok"));
    mTextOk.setText(label);
    // Both panels start with the initial color and the OK text is colored here, because this
    // dialog sets no change listener on the wheel picker.
    mTextOk.setTextColor(AutoSet$Utils.inverseColor(color));

    mOldColor.setOnClickListener(this);
    mOldColor.setColor(color);

    mNewColor.setOnClickListener(this);
    mNewColor.setColor(color);
  }

  /**
   * Call after construction and after initialColor and the setEnabled flags, because
   * mInitialColor, mAlphaSliderEnabled and mLightnessSliderEnabled are read once here.
   */
  public void buildFlowCircle(int color) {

    View layout = mColorPickerContainer;
    Context context = getContext();

    mColorPickerFC.setInitialColors(mInitialColor, getStartOffset(mInitialColor));

    int id = AutoSet$Utils.getIDinternalId(context, "zff_autoset_colorpicker_hex");
    mHex = (EditText) layout.findViewById(id);

    mHex.setSingleLine();

    // Two more characters are allowed when alpha is on, matching the alpha flag passed to
    // getHexString: 9 with alpha, 7 without.
    int maxHexLength = !(mAlphaSliderEnabled) ? 7 : 9;
    mHex.setFilters(new InputFilter[] { new InputFilter.AllCaps(), new InputFilter.LengthFilter(maxHexLength) });
    mHex.setText(Utils.getHexString(color, mAlphaSliderEnabled));
    mHex.setBackground(new ColorDrawable(color));
    mHex.setTextColor(AutoSet$Utils.inverseColor(color));
    mColorPickerFC.setColorEdit(mHex);

    if (mColorEditTextEnabled) {
      mHex.setVisibility(View.VISIBLE);
    }

    if (mLightnessSliderEnabled) {
      id = AutoSet$Utils.getIDinternalId(context, "zff_autoset_fc_colorpicker_lightslider");
      mLightnessSlider = (LightnessSlider) layout.findViewById(id);
      mColorPickerFC.setLightnessSlider(mLightnessSlider);
      // Sliders start from getStartColor rather than the color argument, so they follow
      // initialColor.
      mLightnessSlider.setColor(getStartColor(mInitialColor));
      mLightnessSlider.setVisibility(View.VISIBLE);
    }

    if (mAlphaSliderEnabled) {
      id = AutoSet$Utils.getIDinternalId(context, "zff_autoset_fc_colorpicker_alphaslider");
      mAlphaSlider = (AlphaSlider) layout.findViewById(id);
      mColorPickerFC.setAlphaSlider(mAlphaSlider);
      mAlphaSlider.setColor(getStartColor(mInitialColor));
      mAlphaSlider.setVisibility(View.VISIBLE);
    }

    // The new-color panel and OK label are handed to the wheel picker here; in classic mode
    // onColorChanged updates them instead.
    mColorPickerFC.setColorPanel(mNewColor);
    mColorPickerFC.setTextOk(mTextOk);
  }

  /**
   * Wheel mode only, since mColorPickerFC is assigned only there.
   */
  public void density(int density) {
    mColorPickerFC.setDensity(density);
  }

  public void initialColor(int color) {
    // Only slot 0 is written, so getStartOffset returns 0 and this becomes the start color; it
    // must run before buildFlowCircle.
    mInitialColor[0] = color;
  }

  public void onClick(View v) {

    // The id is compared with a fresh lookup by name. If a preference is attached, the reported
    // color is stored with setASet and its result passed to postASet. A reboot prompt follows when
    // that preference asks for one.
    int id = v.getId();

    Context context = getContext();

    if ((id == AutoSet$Utils.getIDinternalId(context, "zff_autoset_new_color_panel")) && (null != mListener)) {
      mListener.onColorChanged(mNewColor.getColor());
      if (null != mColorPickerPreference) {
        mColorPickerPreference.postASet(mColorPickerPreference.setASet(mNewColor.getColor()));
        if (null != mColorPickerPreference.mNeedReboot) {
          AutoSet$Utils.needRebootDialog(context, mColorPickerPreference.mNeedReboot);
        }
      }
    }

    // Reached for both panels, so tapping the old color acts as cancel.
    dismiss();

  }

  /**
   * Called by the classic picker; keeps the new-color panel and the OK label's contrast in step
   * with the current color.
   */
  public void onColorChanged(int color) {
    mNewColor.setColor(color);
    mTextOk.setTextColor(AutoSet$Utils.inverseColor(color));
  }

  public void setColorPickerPreference(AutoColorPickerPreference colorpicker) {
    mColorPickerPreference = colorpicker;
  }

  public void setEnabledAlphaSlider(boolean enable) {
    // Classic mode toggles the slider at once, while wheel mode only reads the flag later in
    // buildFlowCircle.
    mAlphaSliderEnabled = enable;
    if (null != mColorPicker) {
      mColorPicker.setAlphaSliderVisible(mAlphaSliderEnabled);
    }
  }

  public void setEnabledColorEditText(boolean enable) {
    mColorEditTextEnabled = enable;
    // When mHex is not found yet (wheel mode before buildFlowCircle), that method checks the flag
    // again.
    if (mColorEditTextEnabled && null != mHex) {
      mHex.setVisibility(View.VISIBLE);
    }
  }

  public void setEnabledLightnessSlider(boolean enable) {
    mLightnessSliderEnabled = enable;
  }

  /**
   * Wheel mode only; swaps in the renderer ColorWheelRendererBuilder gives for the type.
   */
  public void wheelType(ColorPickerView.WHEEL_TYPE wheelType) {
    mColorPickerFC.setRenderer(ColorWheelRendererBuilder.getRenderer(wheelType));
  }

}
