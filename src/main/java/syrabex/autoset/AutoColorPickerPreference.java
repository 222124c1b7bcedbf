package syrabex.autoset;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.preference.Preference;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import syrabex.autoset.colorpicker.flask.ColorPickerView;

/**
 * A color stored as an int through AutoSet$Utils under the preference key and shown in its row. A
 * click opens AutoColorPickerDialog: a negative pickertype gives the classic picker, any other the
 * color wheel (wheeltype flower or circle, with density rings). alphaslider, lightnessslider and
 * hexedit show the dialog's optional parts. typeset, depend-in/out, summaries, needreboot,
 * broadcasts and scripts work as in the other Auto preferences.
 */
public class AutoColorPickerPreference extends Preference
    implements AutoColorPickerDialog.OnColorChangedListener {
  public Class mTypeSet;
  public String mNeedReboot;
  private String[] mDependInValues;
  private String[] mDependOutValues;
  private String mBroadcast;
  private String mBroadcastOn;
  private String mBroadcastOff;
  private boolean mNotifyBroadcast;
  private String mRunScript;
  private String mRunScriptOn;
  private String mRunScriptOff;
  private boolean mNotifyScript;
  private String mSummary;
  private String mSummaryOn;
  private String mSummaryOff;
  private int mMaxLines;
  private Integer mDefaultValue;
  private int mColor;
  private int mPickerType;
  private boolean mAlphaSlider;
  private boolean mLightnessSlider;
  private boolean mHexEdit;
  private ColorPickerView.WHEEL_TYPE mWheelType;
  private int mDensity;

  public AutoColorPickerPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    initASet(context, attrs);
  }

  public AutoColorPickerPreference(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initASet(context, attrs);
  }

  // 0xff0080ff gives "#FF0080FF".
  public static String convertToARGB(int color) {
    return String.format("#%08X", color);
  }

  // Loads the stored color. If nothing is stored, the XML default is stored when there is one.
  private void getASet() {
    String key = getKey();
    if (key != null) {
      int color;
      try {
        color = AutoSet$Utils.getInt(this, key);
      } catch (Settings.SettingNotFoundException e) {
        if (mDefaultValue != null) setASet(mDefaultValue);
        return;
      }
      mColor = color;
      setSummary(getSummary(AutoSet$Utils.handleOutDependents(color, mDependOutValues, true), color));
    }
  }

  // summary wins; otherwise summary-off while dependents are disabled and summary-on while they are
  // enabled. A template gets "#AARRGGBB" as its argument; without one that text is shown.
  private String getSummary(boolean disabled, int color) {
    String value = convertToARGB(color);
    String summary = mSummary;
    if (summary == null) {
      summary = disabled ? mSummaryOff : mSummaryOn;
      if (summary == null) return value;
    }
    return String.format(summary, value);
  }

  private static String[] split(String values) {
    return values == null ? null : values.split(";");
  }

  private void initASet(Context context, AttributeSet attrs) {
    if (attrs != null) {
      AutoSet$Utils.setTypeSet(this, attrs.getAttributeValue(null, "typeset"));
      mMaxLines = attrs.getAttributeIntValue(null, "maxlines", 0);
      mDependInValues = split(attrs.getAttributeValue(null, "depend-in"));
      mDependOutValues = split(attrs.getAttributeValue(null, "depend-out"));
      mSummary = AutoSet$Utils.makeString(this, attrs.getAttributeValue(null, "summary"));
      mSummaryOn = AutoSet$Utils.makeString(this, attrs.getAttributeValue(null, "summary-on"));
      mSummaryOff = AutoSet$Utils.makeString(this, attrs.getAttributeValue(null, "summary-off"));
      mNeedReboot = attrs.getAttributeValue(null, "needreboot");
      mBroadcast = attrs.getAttributeValue(null, "broadcast");
      mBroadcastOn = attrs.getAttributeValue(null, "broadcast-on");
      mBroadcastOff = attrs.getAttributeValue(null, "broadcast-off");
      mNotifyBroadcast = attrs.getAttributeBooleanValue(null, "notify-broadcast", false);
      mRunScript = attrs.getAttributeValue(null, "runscript");
      mRunScriptOn = attrs.getAttributeValue(null, "runscript-on");
      mRunScriptOff = attrs.getAttributeValue(null, "runscript-off");
      mNotifyScript = attrs.getAttributeBooleanValue(null, "notify-script", false);
      mPickerType = attrs.getAttributeIntValue(null, "pickertype", -1);
      mAlphaSlider = attrs.getAttributeBooleanValue(null, "alphaslider", false);
      mLightnessSlider = attrs.getAttributeBooleanValue(null, "lightnessslider", false);
      mHexEdit = attrs.getAttributeBooleanValue(null, "hexedit", false);
      mWheelType = "circle".equals(attrs.getAttributeValue(null, "wheeltype"))
          ? ColorPickerView.WHEEL_TYPE.CIRCLE : ColorPickerView.WHEEL_TYPE.FLOWER;
      mDensity = attrs.getAttributeIntValue(null, "density", 10);
      if (mDefaultValue == null) getASet();
    }
  }

  // Posts the broadcasts and scripts with the stored color as an int string.
  public void postASet(boolean disabled) {
    List<String> actions = new ArrayList<String>();
    actions.add(mBroadcast);
    actions.add(mBroadcastOn);
    actions.add(mBroadcastOff);
    actions.add(mRunScript);
    actions.add(mRunScriptOn);
    actions.add(mRunScriptOff);
    new Handler().post(new AutoSet$PostRun(this, null, Integer.toString(mColor), disabled, actions,
        mNotifyBroadcast, mNotifyScript, false));
  }

  // Stores the color, updates summary and row and tells the dependents. Returns whether depend-out
  // disables them. With no key nothing is stored and false is returned.
  public boolean setASet(int color) {
    String key = getKey();
    if (key != null) {
      AutoSet$Utils.putInt(this, key, color);
      mColor = color;
      boolean disabled = AutoSet$Utils.handleOutDependents(color, mDependOutValues, true);
      setSummary(getSummary(disabled, color));
      notifyChanged();
      notifyDependencyChange(disabled);
      return disabled;
    }
    return false;
  }

  // Shows the color in the widget frame at the end of the row.
  @Override
  protected void onBindView(View view) {
    super.onBindView(view);
    Context context = getContext();
    if (mMaxLines != 0) {
      TextView title = (TextView) view.findViewById(AutoSet$Utils.getIDandroidId(context, "title"));
      title.setSingleLine(false);
      title.setMaxLines(mMaxLines);
    }
    ViewGroup frame = (ViewGroup) view.findViewById(AutoSet$Utils.getIDandroidId(context, "widget_frame"));
    if (frame != null) {
      frame.removeAllViews();
      AutoColorPickerPanelView panel = new AutoColorPickerPanelView(context, null);
      panel.setColor(mColor);
      int size = (int) (32 * context.getResources().getDisplayMetrics().density);
      frame.addView(panel, size, size);
      frame.setVisibility(View.VISIBLE);
    }
  }

  @Override
  protected void onClick() {
    getASet();
    AutoColorPickerDialog dialog = new AutoColorPickerDialog(getContext(), mColor, mPickerType);
    dialog.setColorPickerPreference(this);
    dialog.setOnColorChangedListener(this);
    dialog.setEnabledAlphaSlider(mAlphaSlider);
    dialog.setEnabledLightnessSlider(mLightnessSlider);
    dialog.setEnabledColorEditText(mHexEdit);
    if (mPickerType >= 0) {
      dialog.wheelType(mWheelType);
      dialog.density(mDensity);
      dialog.initialColor(mColor);
      dialog.buildFlowCircle(mColor);
    }
    dialog.show();
  }

  // Called by the dialog before it stores the new color.
  public void onColorChanged(int color) {
    callChangeListener(color);
  }

  @Override
  public void onDependencyChanged(Preference dependency, boolean disableDependent) {
    // When depend-in values are given, they replace the default enable and disable handling.
    if (mDependInValues == null) super.onDependencyChanged(dependency, disableDependent);
    if (mDependInValues != null) AutoSet$Utils.handleInDependents(this, mDependInValues);
  }

  // The XML default is "#AARRGGBB", "#RRGGBB", "0x..." or a negative int, as convertToColorInt reads.
  @Override
  protected Object onGetDefaultValue(TypedArray a, int index) {
    super.onGetDefaultValue(a, index);
    mDefaultValue = AutoSet$Utils.convertToColorInt(a.getString(index));
    return mDefaultValue;
  }

  // The default is stored on a start after cleared data; otherwise the stored color is loaded.
  @Override
  protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
    if (!restorePersistedValue && AutoSet$Utils.checkDataCleared(this)) {
      if (defaultValue instanceof Integer) setASet((Integer) defaultValue);
      return;
    }
    getASet();
  }

  // Decides from the stored color.
  @Override
  public boolean shouldDisableDependents() {
    String key = getKey();
    if (key != null) {
      try {
        return AutoSet$Utils.handleOutDependents(AutoSet$Utils.getInt(this, key), mDependOutValues, true);
      } catch (Settings.SettingNotFoundException e) {
        return false;
      }
    }
    return false;
  }
}
