package syrabex.autoset;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;


import static syrabex.autoset.AutoSet$Utils.checkDataCleared;
import static syrabex.autoset.AutoSet$Utils.clearKey;
import static syrabex.autoset.AutoSet$Utils.convertToColorInt;
import static syrabex.autoset.AutoSet$Utils.getIDandroidId;
import static syrabex.autoset.AutoSet$Utils.getIDandroidStyle;
import static syrabex.autoset.AutoSet$Utils.getString;
import static syrabex.autoset.AutoSet$Utils.handleInDependents;
import static syrabex.autoset.AutoSet$Utils.handleOutDependents;
import static syrabex.autoset.AutoSet$Utils.needRebootDialog;
import static syrabex.autoset.AutoSet$Utils.putString;
import static syrabex.autoset.AutoSet$Utils.resolveIdentifier;
import static syrabex.autoset.AutoSet$Utils.setTypeSet;

/**
 * An EditTextPreference that stores its text through putString under its key and reads extra
 * unprefixed XML attributes: typeset, maxlines, depend-in/out, summaries, color, needreboot,
 * broadcasts and scripts.
 */
public class AutoEditTextPreference extends EditTextPreference {
	
	private String mBroadcast;
	private String mBroadcastOff;
	private String mBroadcastOn;
	private int mColor;
	private boolean mColorTriggered;
	private String mDefaultValue;
	private String[] mDependInValues;
	private String[] mDependOutValues;
	private String mLastText;
	private int mMaxLines;
	private String mNeedReboot;
	private boolean mNotifyBroadcast;
	private boolean mNotifyScript;
	private String mRunScript;
	private String mRunScriptOff;
	private String mRunScriptOn;
	private String mSummary;
	private String mSummaryOff;
	private String mSummaryOn;
	public Class mTypeSet;
	
	/**
	 * mDefaultValue may already be set when initASet runs, because the Preference constructor
	 * calls onGetDefaultValue for an XML default, and the field has no initializer to reset it
	 * after super returns.
	 */
	public AutoEditTextPreference(Context context, AttributeSet aset) {
		
		super(context, aset);
		initASet(context, aset);
		
	}
	
	public AutoEditTextPreference(Context context, AttributeSet aset, int defStyle) {
		
		super(context, aset, defStyle);
		initASet(context, aset);
		
	}
	
	/**
	 * Loads the stored string into the text and summary. If nothing is stored but an XML default
	 * exists, the default is written through setASet, which also notifies dependents. With no key
	 * nothing happens.
	 */
	private void getASet() {
		
		String key = getKey();
		if(key != null) {
			String str = getString(this, key);
			if(str != null) {
				setText(str);
				setSummary(getSummary(handleOutDependents(str, mDependOutValues, true), str));
			} else if (mDefaultValue != null) {
				setASet(mDefaultValue);
			}
		}
		
	}
	
	/**
	 * summary wins over summary-on/off; otherwise summary-on is used when not disabled and
	 * summary-off when disabled. A template gets the value as its only format argument, so "Size:
	 * %s" with "12" gives "Size: 12". Without a template the raw value is shown. With a null value
	 * the template is returned unformatted.
	 */
	private String getSummary(boolean disabled, String value) {
		
		String summary = mSummary;
		if(summary != null) {
			if(value == null) {
				return summary;
			} else {
				return String.format(summary, value);
			}
		} else if(!disabled) {
			summary = mSummaryOn;
			if(summary == null) {
				return value;
			} else if(value == null) {
				return summary;
			}
		} else {
			summary = mSummaryOff;
			if(summary == null) {
				return value;
			} else if(value == null) {
				return summary;
			}
		}
		
		return String.format(summary, value);
		
	}
	
	/**
	 * Attributes are read with a null namespace, so they match by bare name.
	 */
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
			 * Get the values of the depend-out attribute, split by ";".
			 */
			mDependOutValues = getDependInOutValues(aset.getAttributeValue(null,
			"depend-out"));
			
			/*
			 * Get the summary attribute, resolving string resources.
			 */
			mSummary = resolveSummary(aset.getAttributeValue(null,
			"summary"));
			
			/*
			 * Get the summary-off attribute, resolving string resources.
			 */
			mSummaryOff = resolveSummary(aset.getAttributeValue(null,
			"summary-off"));
			
			/*
			 * Get the summary-on attribute, resolving string resources.
			 */
			mSummaryOn = resolveSummary(aset.getAttributeValue(null,
			"summary-on"));
			
			/*
			 * Get the color attribute as a color resource or a color value.
			 */
			setColor(aset.getAttributeValue(null,
			"color"));
			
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
			
			/*
			 * Without a default value from onGetDefaultValue, load the
			 * stored value now.
			 */
			if(mDefaultValue == null) getASet();
			
		}
		
	}
	
	/**
	 * PostRun gets the text from before editing, the new text, the disabled flag and six names in
	 * fixed order: broadcast, on, off, runscript, on, off. Any of the six may be null. new
	 * Handler() needs a Looper on the calling thread, so the post runs after the current callback
	 * returns.
	 */
	private void postASet(boolean disabled) {
		
		/*
		 * Post the broadcast and script handling to the current thread.
		 */
		Handler handler = new Handler();
		handler.post(new AutoSet$PostRun(
		this, mLastText, getText(), disabled,
		new ArrayList<String>(Arrays.asList(mBroadcast, mBroadcastOn,
		mBroadcastOff, mRunScript, mRunScriptOn, mRunScriptOff)),
		mNotifyBroadcast, mNotifyScript, false));
		
	}
	
	/**
	 * Stores the value, then updates text, dependents and summary. Returns whether depend-out
	 * disables the dependents. With no key nothing is stored and it returns false.
	 */
	private boolean setASet(String value) {
		
		String key = getKey();
		if(key != null) {
			putString(this, key, value);
			setText(value);
			boolean disabled = handleOutDependents(value, mDependOutValues, true);
			super.notifyDependencyChange(disabled);
			setSummary(getSummary(disabled, value));
			return disabled;
		}
		
		return false;
		
	}
	
	/**
	 * The color is tried first as a color resource name, then as a literal color. A value that
	 * parses as neither leaves mColorTriggered false, so the dialog panels keep their own colors.
	 */
	private void setColor(String resource) {
		
		if(resource != null) {
			Context context = getContext();
			int color;
			int id = resolveIdentifier(context, resource, "color");
			if(id != 0) {
				color = context.getResources().getColor(id);
			} else {
				try {
					color = convertToColorInt(resource);
				} catch(NumberFormatException nfex) {
					return;
				}
			}
			mColor = color;
			mColorTriggered = true;
		}
		
	}
	
	/**
	 * "a;b" gives ["a","b"]. Trailing empty parts are dropped, so "a;" gives ["a"]. A missing
	 * attribute gives null, which callers treat as no depend handling.
	 */
	private String[] getDependInOutValues(String values) {
		
		if(values != null) return values.split(";");
		
		return null;
		
	}
	
	/**
	 * Only resolves the text; the preference's summary is not changed here. A string that is not a
	 * string resource name (id 0) is returned as it stands.
	 */
	private String resolveSummary(String resource) {
		
		if(resource != null) {
			Context context = getContext();
			int id = resolveIdentifier(context, resource, "string");
			if(id != 0) resource = context.getResources().getString(id);
			return resource;
		}
		
		return null;
		
	}
	
	@Override
	public void onBindView(View view) {
		
		super.onBindView(view);
		
		/*
		 * Allow a multi-line title when maxlines is set.
		 */
		if(mMaxLines != 0) {
			TextView textview = (TextView) view.findViewById(
			getIDandroidId(getContext(), "title"));
			textview.setSingleLine(false);
			textview.setMaxLines(mMaxLines);
		}
		
	}
	
	/**
	 * mLastText keeps the stored value from before editing, so PostRun can compare it with the new
	 * text.
	 */
	@Override
	protected void onClick() {
		
		super.onClick();
		
		/*
		 * Reload the stored value into the preference.
		 */
		getASet();
		
		/*
		 * Remember the text before editing.
		 */
		mLastText = getText();
		
	}
	
	/**
	 * When depend-in is set, the framework's own enable/disable from the dependency is skipped and
	 * handleInDependents decides instead.
	 */
	@Override
	public void onDependencyChanged(Preference dependency, boolean disableDependent) {
		
		if(mDependInValues == null) super.onDependencyChanged(dependency, disableDependent);
		
		if(mDependInValues != null) handleInDependents(this, mDependInValues);
		
	}
	
	/**
	 * Only a positive close with non-null text stores the value, posts and may ask for a reboot; a
	 * cancel changes nothing. The reboot dialog appears even if the text is unchanged.
	 */
	@Override
	protected void onDialogClosed(boolean set) {
		
		super.onDialogClosed(set);
		
		String text = getText();
		if(set && text != null) {
			/*
			 * Set our preference and get switch result from dependents.
			 */
			boolean disabled = setASet(text);
			
			/*
			 * Post our script and broadcast.
			 */
			postASet(disabled);
			
			if(mNeedReboot != null) needRebootDialog(getContext(), mNeedReboot);
		}
		
	}
	
	/**
	 * Only called when the XML has a default value. The returned string reaches onSetInitialValue
	 * as defaultValue.
	 */
	@Override
	protected Object onGetDefaultValue(TypedArray array, int index) {
		
		super.onGetDefaultValue(array, index);
		
		/*
		 * Keep the default value from XML.
		 */
		mDefaultValue = array.getString(index);
		
		return mDefaultValue;
		
	}
	
	/**
	 * The stored value is loaded here only when mDefaultValue is set, since initASet already
	 * loaded it otherwise. After cleared data with restoreValue false, a String default is stored.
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
			if(mDefaultValue != null) getASet();
		} else {
			if(defaultValue instanceof String) setASet((String) defaultValue);
		}
		
	}
	
	/**
	 * Decides from the stored string, not from the current text.
	 */
	@Override
	public boolean shouldDisableDependents() {
		
		String key = getKey();
		if(key != null) {
			return handleOutDependents(getString(this, key), mDependOutValues, true);
		}
		
		return false;
		
	}
	
	@Override
	protected void showDialog(Bundle state) {
		
		super.showDialog(state);
		
		Dialog dialog = getDialog();
		Context context = getContext();
		
		/*
		 * Allow a multi-line dialog title when maxlines is set.
		 */
		if(mMaxLines != 0) {
			int id = getIDandroidId(context, "alertTitle");
			TextView textview = (TextView) ((AlertDialog) dialog).findViewById(id);
			if(textview != null) {
				textview.setSingleLine(false);
				textview.setMaxLines(mMaxLines);
				textview.setTextAppearance(context, getIDandroidStyle(
				context, "TextAppearance.Medium"));
			}
		}
		
		// All three panels get the same color.
		if(mColorTriggered) {
			int color = mColor;
			dialog.findViewById(getIDandroidId(context, "topPanel"))
			.setBackgroundColor(color);
			dialog.findViewById(getIDandroidId(context, "customPanel"))
			.setBackgroundColor(color);
			dialog.findViewById(getIDandroidId(context, "buttonPanel"))
			.setBackgroundColor(color);
		}
		
	}
	
}
