/*
 * Checkbox preference that keeps its state as an int, 1 or 0, read and written through
 * AutoSet$Utils under its key. A click writes the new state and asks, using the depend-out value,
 * whether dependents are disabled. It then posts the broadcast and script names from XML to
 * AutoSet$PostRun and may prompt for a reboot. Depend-in values hand dependency changes to
 * AutoSet$Utils, and a missing stored value is filled from the XML default when one is known.
 */
package syrabex.autoset;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Checkbox whose state is stored through AutoSet$Utils as an int, 1 for checked and 0 for
 * unchecked, under the preference key. Dependency, broadcast and script behaviour come from XML
 * attributes.
 */
@SuppressWarnings({"deprecation", "unused"})
public class AutoCheckBoxPreference extends CheckBoxPreference {
  public Class mTypeSet;
  private String[] mDependInValues;
  private String mDependOutValue;
  private String mNeedReboot;
  private String mBroadcast;
  private String mBroadcastOn;
  private String mBroadcastOff;
  private boolean mNotifyBroadcast;
  private String mRunScript;
  private String mRunScriptOn;
  private String mRunScriptOff;
  private boolean mNotifyScript;
  private Boolean mDefaultValue;
  private int mMaxLines;
  private CharSequence mSummaryOn;
  private CharSequence mSummaryOff;
  
  public AutoCheckBoxPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    initASet(context, attrs);
  }
  
  public AutoCheckBoxPreference(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initASet(context, attrs);
  }
  
  // Checks the box for any non-zero stored int and does nothing without a key. When the setting is
  // missing, the known default is written through setASet instead; with no default the box is left
  // as is.
  private void getASet() {
    String key = getKey();
    if (key != null) {
      boolean checked;
      try {
        int value = AutoSet$Utils.getInt(this, key);
        checked = (value != 0);
      } catch (Settings.SettingNotFoundException e) {
        if (mDefaultValue != null) setASet(mDefaultValue);
        return;
      }
      setChecked(checked);
    }
  }
  
  private void initASet(Context context, AttributeSet attrs) {
    if (attrs != null) {
      AutoSet$Utils.setTypeSet(this, attrs.getAttributeValue(null, "typeset"));
      mMaxLines = attrs.getAttributeIntValue(null, "maxlines", 0);
      setDependInValues(attrs.getAttributeValue(null, "depend-in"));
      setDependOutValues(attrs.getAttributeValue(null, "depend-out"));
      mNeedReboot = attrs.getAttributeValue(null, "needreboot");
      mBroadcast = attrs.getAttributeValue(null, "broadcast");
      mBroadcastOff = attrs.getAttributeValue(null, "broadcast-off");
      mBroadcastOn = attrs.getAttributeValue(null, "broadcast-on");
      mNotifyBroadcast = attrs.getAttributeBooleanValue(null, "notify-broadcast", false);
      mRunScript = attrs.getAttributeValue(null, "runscript");
      mRunScriptOff = attrs.getAttributeValue(null, "runscript-off");
      mRunScriptOn = attrs.getAttributeValue(null, "runscript-on");
      mNotifyScript = attrs.getAttributeBooleanValue(null, "notify-script", false);
      mSummaryOff = getSummaryOff();
      mSummaryOn = getSummaryOn();
      // mDefaultValue is non-null only once onGetDefaultValue has run, so the stored value is read
      // here only when no XML default has been captured.
      if (mDefaultValue == null) getASet();
    }
  }
  
  // The six broadcast and script fields go in by fixed position, unset ones as null. Posting on a
  // new Handler queues the work on the current thread's looper, so it runs after the click handler
  // returns.
  private void postASet(boolean checked, boolean disabled) {
    String value = checked ? "1" : "0";
    List<String> postList = new ArrayList<String>();
    postList.add(mBroadcast);
    postList.add(mBroadcastOn);
    postList.add(mBroadcastOff);
    postList.add(mRunScript);
    postList.add(mRunScriptOn);
    postList.add(mRunScriptOff);
    Runnable runPost = new AutoSet$PostRun(this, null, value, disabled, postList, mNotifyBroadcast,
        mNotifyScript, false);
    Handler handler = new Handler();
    handler.post(runPost);
  }
  
  // Writes 1 or 0, updates the box and asks AutoSet$Utils whether dependents are disabled for that
  // value. When the new state equals that answer (checked and disabled, or unchecked and enabled),
  // the summaries captured at init go on the opposite states. Returns false without a key.
  private boolean setASet(boolean newValue) {
    boolean disableDependents = false;
    int value = newValue ? 1 : 0;
    String key = getKey();
    if (key != null) {
      AutoSet$Utils.putInt(this, key, value);
      setChecked(newValue);
      disableDependents = AutoSet$Utils.handleOutDependents(value, mDependOutValue);
      if (newValue == disableDependents) {
        setSummaryOn(mSummaryOff);
        setSummaryOff(mSummaryOn);
      }
      super.notifyDependencyChange(disableDependents);
    }
    return disableDependents;
  }
  
  private void setDependInValues(String values) {
    if (values != null) mDependInValues = values.split(";");
  }
  
  private void setDependOutValues(String values) {
    // Only the first ';' field is kept, so "1;0" gives "1"; depend-in keeps every field.
    if (values != null) mDependOutValue = values.split(";")[0];
  }
  
  @Override
  public void onBindView(View view) {
    super.onBindView(view);
    // A maxlines of 0, the default, leaves the title laid out by the framework.
    if (mMaxLines != 0) {
      TextView title = (TextView) view.findViewById(AutoSet$Utils.getIDandroidId(getContext(), "title"));
      title.setSingleLine(false);
      title.setMaxLines(mMaxLines);
    }
  }
  
  @Override
  protected void onClick() {
    super.onClick();
    boolean isChecked = super.isChecked();
    boolean disableDependents = setASet(isChecked);
    postASet(isChecked, disableDependents);
    if (mNeedReboot != null) AutoSet$Utils.needRebootDialog(getContext(), mNeedReboot);
  }
  
  @Override
  public void onDependencyChanged(Preference dependency, boolean disableDependent) {
    // With depend-in values the framework's enable/disable step is skipped and AutoSet$Utils
    // decides from those values.
    if (mDependInValues == null) super.onDependencyChanged(dependency, disableDependent);
    if (mDependInValues != null) AutoSet$Utils.handleInDependents(this, mDependInValues);
  }
  
  @Override
  protected Object onGetDefaultValue(TypedArray a, int index) {
    super.onGetDefaultValue(a, index);
    mDefaultValue = a.getBoolean(index, false);
    return mDefaultValue;
  }
  
  @Override
  protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
    try {
      super.onSetInitialValue(restorePersistedValue, defaultValue);
    } catch (ClassCastException e) {
      AutoSet$Utils.clearKey(this);
      return;
    }
    // The stored value is read back unless this is a fresh start after cleared data. In that case
    // a Boolean default is written through setASet so the store and dependents match it.
    if (restorePersistedValue || !AutoSet$Utils.checkDataCleared(this)) {
      getASet();
    } else {
      if (defaultValue instanceof Boolean) {
        setASet((Boolean) defaultValue);
      }
    }
  }
  
  @Override
  public boolean shouldDisableDependents() {
    boolean result = false;
    String key = getKey();
    if (key != null) {
      // With a key but no stored setting the result stays true, so dependents start disabled;
      // without a key it is false.
      result = true;
      int value;
      try {
        value = AutoSet$Utils.getInt(this, key);
      } catch (Settings.SettingNotFoundException e) {
        return result;
      }
      result = AutoSet$Utils.handleOutDependents(value, mDependOutValue);
      if (value == (result ? 1 : 0)) {
        setSummaryOn(mSummaryOff);
        setSummaryOff(mSummaryOn);
      }
    }
    return result;
  }
}
