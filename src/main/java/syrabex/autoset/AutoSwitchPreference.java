package syrabex.autoset;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;


import static syrabex.autoset.AutoSet$Utils.checkDataCleared;
import static syrabex.autoset.AutoSet$Utils.clearKey;
import static syrabex.autoset.AutoSet$Utils.getIDandroidId;
import static syrabex.autoset.AutoSet$Utils.getInt;
import static syrabex.autoset.AutoSet$Utils.handleInDependents;
import static syrabex.autoset.AutoSet$Utils.handleOutDependents;
import static syrabex.autoset.AutoSet$Utils.needRebootDialog;
import static syrabex.autoset.AutoSet$Utils.putInt;
import static syrabex.autoset.AutoSet$Utils.setTypeSet;

/**
 * A SwitchPreference that stores 1 or 0 through putInt under its key and listens to its own switch
 * widget.
 */
public class AutoSwitchPreference extends SwitchPreference implements CompoundButton.OnCheckedChangeListener {
	
	private String mBroadcast;
	private String mBroadcastOff;
	private String mBroadcastOn;
	private Boolean mDefaultValue;
	private String[] mDependInValues;
	/**
	 * Holds only the first depend-out value.
	 */
	private String mDependOutValue;
	private int mMaxLines;
	private String mNeedReboot;
	private boolean mNotifyBroadcast;
	private boolean mNotifyScript;
	private String mRunScript;
	private String mRunScriptOff;
	private String mRunScriptOn;
	private CharSequence mSummaryOff;
	private CharSequence mSummaryOn;
	private Switch mSwitch;
	public Class mTypeSet;
	
	/**
	 * mDefaultValue may already be set when initASet runs, because the Preference constructor
	 * calls onGetDefaultValue first and the field has no initializer to reset it.
	 */
	public AutoSwitchPreference(Context context, AttributeSet aset) {
		
		super(context, aset);
		initASet(context, aset);
		
	}
	
	public AutoSwitchPreference(Context context, AttributeSet aset, int defStyle) {
		
		super(context, aset, defStyle);
		initASet(context, aset);
		
	}
	
	/**
	 * Any nonzero stored int counts as checked, so 2 shows as on. For a missing setting the XML
	 * default is stored when known; otherwise the switch is left as it is.
	 */
	private void getASet() {
		
		String key = getKey();
		if(key != null) {
			boolean check;
			try {
				if(getInt(this, key) != 0) {
					check = true;
				} else {
					check = false;
				}
			} catch (Settings.SettingNotFoundException snfe) {
				if(mDefaultValue != null) setASet(mDefaultValue);
				return;
			}
			setChecked(check);
		}
		
	}
	
	private void initASet(Context context, AttributeSet aset) {
		
		if(aset != null) {
			
			/*
			 * Apply the class named by the typeset attribute.
			 */
			setTypeSet(this, aset.getAttributeValue(null, "typeset"));
			
			/*
			 * Get the value of the maxlines attribute.
			 */
			mMaxLines = aset.getAttributeIntValue(null, "maxlines", 0);
			
			/*
			 * Get the values of the depend-in attribute, split by ";".
			 */
			mDependInValues = getDependInOutValues(aset.getAttributeValue(null,
			"depend-in"));
			
			/*
			 * Get the first value of the depend-out attribute.
			 */
			String dependOut = aset.getAttributeValue(null, "depend-out");
			// Only the first part is kept, e.g. "1;0" keeps "1".
			if(dependOut != null) mDependOutValue = getDependInOutValues(dependOut)[0];
			
			/*
			 * Get the value of the needreboot attribute.
			 */
			mNeedReboot = aset.getAttributeValue(null,
			"needreboot");
			
			/*
			 * Get the value of the broadcast attribute.
			 */
			mBroadcast = aset.getAttributeValue(null,
			"broadcast");
			
			/*
			 * Get the value of the broadcast-off attribute.
			 */
			mBroadcastOff = aset.getAttributeValue(null,
			"broadcast-off");
			
			/*
			 * Get the value of the broadcast-on attribute.
			 */
			mBroadcastOn = aset.getAttributeValue(null,
			"broadcast-on");
			
			/*
			 * Get the value of the notify-broadcast attribute.
			 */
			mNotifyBroadcast = aset.getAttributeBooleanValue(null,
			"notify-broadcast", false);
			
			/*
			 * Get the value of the runscript attribute.
			 */
			mRunScript = aset.getAttributeValue(null,
			"runscript");
			
			/*
			 * Get the value of the runscript-off attribute.
			 */
			mRunScriptOff = aset.getAttributeValue(null,
			"runscript-off");
			
			/*
			 * Get the value of the runscript-on attribute.
			 */
			mRunScriptOn = aset.getAttributeValue(null,
			"runscript-on");
			
			/*
			 * Get the value of the notify-script attribute.
			 */
			mNotifyScript = aset.getAttributeBooleanValue(null,
			"notify-script", false);
			
			// The summaries are kept from construction, so each swap below starts from the XML
			// pair and repeating it gives the same result.
			mSummaryOff = getSummaryOff();
			mSummaryOn = getSummaryOn();
			
			/*
			 * Without a default value from onGetDefaultValue, load the
			 * stored value now.
			 */
			if(mDefaultValue == null) getASet();
			
		}
		
	}
	
	/**
	 * The state is sent as "1" or "0", with no previous value.
	 */
	private void postASet(boolean state, boolean disabled) {
		
		/*
		 * Post the broadcast and script handling to the current thread.
		 */
		Handler handler = new Handler();
		handler.post(new AutoSet$PostRun(
		this, null, (state ? "1" : "0"), disabled,
		new ArrayList<String>(Arrays.asList(mBroadcast, mBroadcastOn,
		mBroadcastOff, mRunScript, mRunScriptOn, mRunScriptOff)),
		mNotifyBroadcast, mNotifyScript, false));
		
	}
	
	/**
	 * Stores 1 or 0. When the value equals the disabled result, the on and off summaries are
	 * swapped, so with value true and disabled true the summary-off text shows while checked.
	 */
	private boolean setASet(boolean value) {
		
		String key = getKey();
		if(key != null) {
			int val = value ? 1 : 0;
			putInt(this, key, val);
			setChecked(value);
			boolean disabled = handleOutDependents(val, mDependOutValue);
			if(value == disabled) {
				setSummaryOn(mSummaryOff);
				setSummaryOff(mSummaryOn);
			}
			super.notifyDependencyChange(disabled);
			return disabled;
		}
		
		return false;
		
	}
	
	private String[] getDependInOutValues(String values) {
		
		if(values != null) return values.split(";");
		
		return null;
		
	}
	
	/**
	 * The switch id differs between platform versions, so both names are tried. Attaching the
	 * listener is what lets a user toggle reach onCheckedChanged.
	 */
	@Override
	public void onBindView(View view) {
		
		super.onBindView(view);
		Context context = getContext();
		
		View widget = view.findViewById(getIDandroidId(context, "switchWidget"));
		if(widget == null) {
			widget = view.findViewById(getIDandroidId(
			context, "switch_widget"));
		}
		if(widget != null && widget instanceof Switch) {
			mSwitch = (Switch) widget;
			mSwitch.setOnCheckedChangeListener(this);
		}
		
		/*
		 * Allow a multi-line title when maxlines is set.
		 */
		if(mMaxLines != 0) {
			TextView textview = (TextView) view.findViewById(
			getIDandroidId(context, "title"));
			textview.setSingleLine(false);
			textview.setMaxLines(mMaxLines);
		}
		
	}
	
	/**
	 * Every change of the bound switch stores the value, posts, and may show the reboot dialog.
	 */
	@Override
	public void onCheckedChanged(CompoundButton button, boolean state) {
		
		/*
		 * Set our preference and get switch result from dependents.
		 */
		boolean disabled = setASet(state);
		
		/*
		 * Post our script and broadcast.
		 */
		postASet(state, disabled);
		
		if(mNeedReboot != null) needRebootDialog(getContext(), mNeedReboot);
		
	}
	
	/**
	 * Toggling the bound widget fires onCheckedChanged, which stores the value. Before a switch is
	 * bound, a click does not reach setASet.
	 */
	@Override
	protected void onClick() {
		
		super.onClick();
		
		if(mSwitch != null) mSwitch.toggle();
		
	}
	
	/**
	 * The attribute is read as a boolean, with false when it cannot be read.
	 */
	@Override
	protected Object onGetDefaultValue(TypedArray array, int index) {
		
		super.onGetDefaultValue(array, index);
		
		/*
		 * Keep the default value from XML.
		 */
		mDefaultValue = array.getBoolean(index, false);
		
		return mDefaultValue;
		
	}
	
	@Override
	public void onDependencyChanged(Preference dependency, boolean disableDependent) {
		
		if(mDependInValues == null) super.onDependencyChanged(dependency, disableDependent);
		
		if(mDependInValues != null) handleInDependents(this, mDependInValues);
		
	}
	
	/**
	 * Unlike the text preference, the stored value is always loaded when restoring. After cleared
	 * data with restoreValue false, a Boolean default is stored.
	 */
	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		
		try {
			
			/*
			 * A stored value of another type throws; clear it then.
			 */
			super.onSetInitialValue(restoreValue, defaultValue);
			
		} catch (ClassCastException e) {
			clearKey(this);
			return;
		}
		
		/*
		 * Load the stored value unless the data was cleared, in which
		 * case the default value is stored.
		 */
		if(restoreValue || !checkDataCleared(this)) {
			getASet();
		} else {
			if(defaultValue instanceof Boolean) setASet((Boolean) defaultValue);
		}
		
	}
	
	/**
	 * Returns true for a missing setting. As a side effect it swaps the summaries when the value
	 * is 1 and dependents are disabled, or 0 and they are not.
	 */
	@Override
	public boolean shouldDisableDependents() {
		
		boolean disabled = false;
		
		String key = getKey();
		if(key != null) {
			// A missing setting disables the dependents
			disabled = true;
			int value;
			try {
				value = getInt(this, key);
			} catch (Settings.SettingNotFoundException snfe) {
				return disabled;
			}
			disabled = handleOutDependents(value, mDependOutValue);
			boolean swap = false;
			// Swap the on/off summaries when the value matches the dependents state.
			if(value == (disabled ? 1 : 0)) swap = true;
			if(swap) {
				setSummaryOn(mSummaryOff);
				setSummaryOff(mSummaryOn);
			}
		}
		
		return disabled;
		
	}
	
}
