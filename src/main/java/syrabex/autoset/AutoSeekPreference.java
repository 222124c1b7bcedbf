/*
 * An Android preference that edits an integer with either a straight SeekBar or an
 * AutoSeekArcView, shown inline in the row, in the row's widget frame, or in a dialog. initASet
 * reads custom XML attributes for range, step, shape, rotation, location, colors, summaries,
 * dependency values, broadcasts and scripts. When the user moves the control, syncProgress turns
 * the position into a value and setProgress stores it in mProgress. On touch release for inline
 * controls, or on OK for the dialog, setASet writes it through AutoSet$Utils, updates the summary
 * and dependents, and postASet queues the configured actions. onCreateView must run before
 * onBindView, because the right-side placement reuses the layout kept in mView.
 */
package syrabex.autoset;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AutoSeekPreference extends DialogPreference 
	implements SeekBar.OnSeekBarChangeListener, AutoSeekArcView.OnSeekArcChangeListener {
	
	/**
	 * Current value in value units, not bar positions; setProgress keeps it within mMin..mMax.
	 */
	private int mProgress;
	private int mMax;
	private int mMin;
	/**
	 * Stays null until onGetDefaultValue records an XML default; getASet falls back to it when
	 * nothing is stored.
	 */
	private Integer mDefaultValue;
	/**
	 * Value distance between adjacent bar positions; every value-to-position conversion divides by
	 * it.
	 */
	private int mStep;
	private TextView mSeekTextView;
	private String mUnit;
	/**
	 * True while a finger drags the control, so syncing waits for onStopTrackingTouch.
	 */
	private boolean mTrackingTouch;
	/**
	 * Display density used to turn mSize (dp) into pixels.
	 */
	private float mDensity;
	private String mNeedReboot;
	private String mBroadcast;
	private String mBroadcastOn;
	private String mBroadcastOff;
	private boolean mNotifyBroadcast;
	private String mRunScript;
	private String mRunScriptOn;
	private String mRunScriptOff;
	private boolean mNotifyScript;
	/**
	 * 0 selects the arc view and -1 the straight seek bar; code tests only the sign.
	 */
	private int mSeekType;
    private int mProgressWidth;
    private int mRemainWidth;
    /**
     * Degrees applied to the control, derived in setRotation and used by selectLayout to pick a
     * layout.
     */
    private int mRotation;
    private int mStartAngle;
    private int mSweepAngle;
    private boolean mClockwise;
    private boolean mTouchInside;
    private int mProgressColor;
    private int mRemainColor;
    /**
     * Control size in dp; -1 means each bind method chooses its own default.
     */
    private int mSize;
	private int mColor;
	private String mSummary;
	private String mSummaryOn;
	private String mSummaryOff;
	private int mMaxLines;
	private String[] mDependInValues;
	private String[] mDependOutValues;
	private boolean mEnableDependent;
	/**
	 * Set only when the color attribute resolves, so backgrounds are recolored only then.
	 */
	private boolean mColorTriggered;
	/**
	 * -1 puts the control in the widget frame at the right of the row, 0 inline under the row, 1
	 * in a dialog.
	 */
	private int mLocation;
	/**
	 * Layout inflated by onCreateView for locations 0 and -1; for -1 it is later moved into the
	 * widget frame.
	 */
	private View mView;

	public AutoSeekPreference(Context c, AttributeSet attrs) { 
		super(c, attrs);
		initASet(c, attrs);
	}
	
	public AutoSeekPreference(Context c, AttributeSet attrs, int defStyle) {
		super(c, attrs, defStyle);
		initASet(c, attrs);
	}
	
	public Class mTypeSet;
	
	/* XML attributes */

    private void setTypeSeek(String value) {
        // Any value other than "circle", including a missing attribute, gives the straight bar.
        if (value != null && value.equals("circle")) {
            this.mSeekType = 0;
        } else {
            this.mSeekType = -1;
        }
    }

    private void setLocation(String value) {
        // Unknown or missing values keep the inline placement 0.
        int loc = 0;
        if (value != null) {
        	if(value.equals("right")) {
                loc = -1;
            } else if (value.equals("dialog")) {
                loc = 1;
            }
        }
        this.mLocation = loc;
    }
	
    /**
     * Turns the rotation attribute (quarter turns) into degrees, starting from 180 for the arc and
     * 0 for the bar and adjusting for direction. Worked cases: bar, clockwise, rotation 1 gives
     * -90; bar, clockwise, rotation 2 gives 180; arc, clockwise, rotation 3 gives 270. It reads
     * mSeekType and mClockwise, so both must be set first.
     */
    private void setRotation(int rotation) {
        
        boolean cw = this.mClockwise;
        int val = this.mSeekType >= 0 ? 180 : 0;
        
        switch (rotation) {
            case 1:
                if (cw) {
                    val -= 90;
                } else {
                    val += 90;
                }
                
                this.mRotation = val;
                break;
            case 2:
                if (this.mSeekType < 0 && cw) {
                    val += 180;
                } else {
                    val = 0;
                }
                
                this.mRotation = val;
                break;
            case 3:
                if (cw) {
                    val += 90;
                } else {
                    val -= 90;
                }
                
                this.mRotation = val;
                break;
            default:
                if (this.mSeekType < 0 && !cw) {
                    val = 180;
                }
                
                this.mRotation = val;
        }
    }

    private void setMax(int max) {
        // Redraws only on a real change, so repeated calls with the same max cost nothing.
        if (max != this.mMax) {
            this.mMax = max;
            this.notifyChanged();
        }
    }
	
	private void setColor(String value) {
		if(value == null) { return; }
		
        int colorInt;
        Context ctx = this.getContext();
		// A color resource name is tried first; an id of 0 means none was found, and the text is
		// then parsed as a literal color.
		int id = AutoSet$Utils.resolveIdentifier(ctx, value, "color");
		
		if (id == 0) {
			try {
				colorInt = AutoSet$Utils.convertToColorInt(value);
			} catch (NumberFormatException e) {
				// An unparsable color leaves mColorTriggered false, so no background is changed.
				return;
			}
		} else {
			colorInt = ctx.getResources().getColor(id);
		}
		
		this.mColor = colorInt;
		this.mColorTriggered = true;
	}
	
	private void setDependInValues(String value) {
		if(value != null) {
			// Semicolon-separated list; a missing attribute keeps the field null, which
			// onDependencyChanged treats as "use the default dependency behavior".
			this.mDependInValues = value.split(";");
		}
	}
	
	private void setDependOutValues(String value) {
		if(value != null) {
			this.mDependOutValues = value.split(";");
		}
	}

    /* Progress methods */

    private void setProgress(int progress) {
        setProgress(progress, true);
    }
	
	/**
	 * Clamps, then persists and optionally redraws, only when the value really changes. Example:
	 * min 10, max 50, progress 60 stores 50.
	 */
	private void setProgress(int progress, boolean notifyChanged) {
		int max = this.mMax;
		int min = this.mMin;
		if (progress > max) {
			progress = max;
		}
		if (progress < min) {
			progress = min;
		}
		if (progress != this.mProgress) {
			this.mProgress = progress;
			try {
				this.persistInt(progress);
			} catch (ClassCastException e) {
				// A ClassCastException means the key holds a value of another type; the key is
				// cleared and the redraw skipped, while mProgress keeps the new value.
				AutoSet$Utils.clearKey(this);
				return;
			}
			/* Refresh the view if requested */
			if (notifyChanged) {
				this.notifyChanged();
			}
		}
	}
	/**
	 * Maps a bar position to a value: with step 5 and min 10, position 3 gives 25. If the change
	 * listener rejects the value, the bar is moved back to the position of the current mProgress;
	 * with mProgress 20 that is position 2.
	 */
	private void syncProgress(SeekBar seekBar) {
		int position = seekBar.getProgress();
		int progress = (position * this.mStep) + this.mMin;
		if (progress != this.mProgress) {
			if (this.callChangeListener(progress)) {
				this.setProgress(progress, false);
			} else {
				position = (this.mProgress - this.mMin);
				position = (position / this.mStep);
				seekBar.setProgress(position);
			}
		}
	}
	/**
	 * Same mapping and rollback as the SeekBar version, applied to the arc view.
	 */
	private void syncProgress(AutoSeekArcView seekArc) {
		int position = seekArc.getProgress();
		int progress = (position * this.mStep) + this.mMin;
		if (progress != this.mProgress) {
			if (this.callChangeListener(progress)) {
				this.setProgress(progress, false);
			} else {
				position = (this.mProgress - this.mMin);
				position = (position / this.mStep);
				seekArc.setProgress(position);
			}
		}
	}

	public void log(int value) {
		Log.w("AutoSeekPreference LOG:", "" + value);
	}

	/* Default value */
	
	@Override
	protected Object onGetDefaultValue(TypedArray ta, int index) {
		super.onGetDefaultValue(ta, index);
		// Missing or non-integer defaults read as 0; the value is also kept in mDefaultValue so
		// getASet can use it later.
		int defaultValue = ta.getInt(index, 0);
		this.mDefaultValue = defaultValue;
		return defaultValue;
	}
	
	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		super.onSetInitialValue(restoreValue, defaultValue);
		// When nothing is being restored and AutoSet$Utils reports the stored data as cleared, the
		// default is written out through setASet. A non-Integer default writes nothing. Every
		// other case reads the stored value.
		if(!restoreValue && AutoSet$Utils.checkDataCleared(this)) {
			if (defaultValue instanceof Integer) {
				setASet((Integer)defaultValue);
			}
			return;
		}
		/* Else try get from ASet */
		this.getASet();
	}
	
	/* Send intents and run scripts */
	
	private void postASet(boolean disableDependents) {
		// The six action strings go into the list in a fixed order (broadcast, on, off, script,
		// on, off), which AutoSet$PostRun receives unchanged.
		String procValue = String.valueOf(this.mProgress);
		List actionValue = new ArrayList();
		actionValue.add(this.mBroadcast);
		actionValue.add(this.mBroadcastOn);
		actionValue.add(this.mBroadcastOff);
		actionValue.add(this.mRunScript);
		actionValue.add(this.mRunScriptOn);
		actionValue.add(this.mRunScriptOff);
		boolean notifyBroadcastValue = this.mNotifyBroadcast;
		boolean runScriptValue = this.mNotifyScript;
		// A Handler made here posts to the calling thread's looper, so the actions run after the
		// current UI work finishes.
		Handler handler = new Handler();
		AutoSet$PostRun status = new AutoSet$PostRun(
            this, 
            null, 
            procValue, 
            disableDependents, 
            actionValue, 
            notifyBroadcastValue, 
            runScriptValue, 
            false
        );
		handler.post(status);
	}

	/* AutoSet methods */
	
	private String getSummary(boolean disableDependents, int presentValueInt) {
		String presentValue = Integer.toString(presentValueInt);
		String summary = this.mSummary;
		if(summary == null) {
			summary = disableDependents ? mSummaryOff : mSummaryOn;
			if(summary == null) { return presentValue; }
		}
		return String.format(summary, presentValue);
	}
	
	/**
	 * Writes progress under the key, updates mProgress, summary and dependents, and returns
	 * whether dependents are disabled. Without a key nothing is stored and false is returned.
	 */
	private boolean setASet(int progress) {
		String key = this.getKey();
		if (key != null) {
			AutoSet$Utils.putInt(this, key, progress);
			this.setProgress(progress);
			boolean disableDependents = AutoSet$Utils.handleOutDependents(progress, mDependOutValues, false);
			this.setSummary(getSummary(disableDependents, progress));
			this.notifyDependencyChange(disableDependents);
			return disableDependents;
		}
		return false;
	}
	
	/**
	 * Loads the stored value into mProgress and the summary. When no setting exists, the recorded
	 * default is written instead; with no default, nothing changes.
	 */
	private void getASet() {
		String key = this.getKey();
		if (key != null) {
			int progress = 0;
			try {
				progress = AutoSet$Utils.getInt(this, key);
			} catch (Settings.SettingNotFoundException e) {
				Integer defaultValue = this.mDefaultValue;
				if (defaultValue != null) {
					this.setASet(defaultValue);
				}
				return;
			}
			this.setProgress(progress);
			boolean disableDependents = AutoSet$Utils.handleOutDependents(progress, mDependOutValues, false);
			this.setSummary(getSummary(disableDependents, progress));
		}
	}

    private void initASet(Context context, AttributeSet attrs) {
        // Controls start enabled until a dependency says otherwise.
        this.mEnableDependent = true;
       
        if (attrs != null) {
            // The seek type must be known before setRotation runs below, because the rotation base
            // depends on it.
            this.setTypeSeek(attrs.getAttributeValue(null, "typeseek"));
            this.setLocation(attrs.getAttributeValue(null, "location"));
            
            this.mStep = attrs.getAttributeIntValue(null, "step", 1);
            this.mMin = attrs.getAttributeIntValue(null, "min", 0);
            this.mMax = attrs.getAttributeIntValue(null, "max", 100);
           
            int sz = attrs.getAttributeIntValue(null, "size", -1);
            // Any size below -1 is treated as the "use default" marker -1.
            if (sz < -1) {
                sz = -1;
            }
            this.mSize = sz;
            
            // Read before the rotation, which depends on the direction.
            this.mClockwise = attrs.getAttributeBooleanValue(null, "clockwise", true);
            this.setRotation(attrs.getAttributeIntValue(null, "rotation", 0));
            
            int sweepAngle = attrs.getAttributeIntValue(null, "sweepangle", 300);
            this.mSweepAngle = sweepAngle;
            // Centers the gap of the arc: a 300 degree sweep leaves 60 degrees, so the arc starts
            // at 30.
            this.mStartAngle = (360 - sweepAngle) / 2;
            this.mProgressWidth = 5;
            this.mRemainWidth = 3;
            this.mTouchInside = true;
            this.mProgressColor = 0xff2979ff;
            this.mRemainColor = 0xffd7d7d7;
            
			AutoSet$Utils.setTypeSet(this, attrs.getAttributeValue(null, "typeset"));
			this.mMaxLines = attrs.getAttributeIntValue(null, "maxlines", 0);
			this.setDependInValues(attrs.getAttributeValue(null, "depend-in"));
			this.setDependOutValues(attrs.getAttributeValue(null, "depend-out"));
			this.mSummary = AutoSet$Utils.makeString(this, attrs.getAttributeValue(null, "summary"));
			this.mSummaryOff = AutoSet$Utils.makeString(this, attrs.getAttributeValue(null, "summary-off"));
			this.mSummaryOn = AutoSet$Utils.makeString(this, attrs.getAttributeValue(null, "summary-on"));
			this.mUnit = AutoSet$Utils.makeString(this, attrs.getAttributeValue(null, "unit"));
			this.setColor(attrs.getAttributeValue(null, "color"));
			
			this.mNeedReboot = attrs.getAttributeValue(null, "needreboot");
			this.mBroadcast = attrs.getAttributeValue(null, "broadcast");
			this.mBroadcastOff = attrs.getAttributeValue(null, "broadcast-off");
			this.mBroadcastOn = attrs.getAttributeValue(null, "broadcast-on");
			this.mNotifyBroadcast = attrs.getAttributeBooleanValue(null, "notify-broadcast", false);
			this.mRunScript = attrs.getAttributeValue(null, "runscript");
			this.mRunScriptOff = attrs.getAttributeValue(null, "runscript-off");
			this.mRunScriptOn = attrs.getAttributeValue(null, "runscript-on");
			this.mNotifyScript = attrs.getAttributeBooleanValue(null, "notify-script", false);
            
			DisplayMetrics metrics = this.getContext().getResources().getDisplayMetrics();
            this.mDensity = metrics.density;
            
			// If onGetDefaultValue has not recorded a default, the stored value is read now, so
			// mProgress and the summary are correct before the first bind.
			if (this.mDefaultValue == null) {
				this.getASet();
			}
		}
	}

    /* Layout */
	
	private String selectLayout() {
        int seek = this.mSeekType;
        int rotation = this.mRotation;
		
		if (seek < 0) {
            switch (rotation) {
                case 0:
                    return "zff_autoset_seekbar_r0";
                case -90:
                    return "zff_autoset_seekbar_r1";
                case 180:
                    return "zff_autoset_seekbar_r2";
                default:
                    return "zff_autoset_seekbar_r3";
            }

        } else  {
            switch(rotation) {
                case 180:
                    return "zff_autoset_seekarc_r0";
                case 90:
                    if (this.mClockwise) {
						return "zff_autoset_seekarc_r1";
					}
                    return "zff_autoset_seekarc_r3";
                case 0:
                    return "zff_autoset_seekarc_r2";
                default:
                    if (this.mClockwise) {
                        return "zff_autoset_seekarc_r3";
                    }
                    return "zff_autoset_seekarc_r1";
            }
		}
	}
	
	/* ViewGroup and View methods */
	
	@Override
	protected View onCreateView(ViewGroup parent) {
        
        ViewGroup linear = (ViewGroup)super.onCreateView(parent);
		
        Context context = this.getContext();
		
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        int location = this.mLocation;
		
        // The same layout serves all placements; location decides whether it becomes the dialog
        // content or is inflated for the row.
        int id = AutoSet$Utils.getIDinternalLayout(context, selectLayout());
		
        // Dialog placement: the row stays as built and the layout is only registered for the
        // dialog.
        if (location > 0) {
			this.setDialogLayoutResource(id);
		}
        if (location <= 0) {
            View layout = inflater.inflate(id, null);
            this.mView = layout;
            
            // Inline placement puts the standard row at the top of the inflated layout and returns
            // the wrapper. Right placement returns the plain row and keeps the layout in mView for
            // bindSeekBarView and bindSeekArcView.
            if (location >= 0) {
                ((ViewGroup)layout).addView(linear, 0);
                linear = (ViewGroup)layout;
            }
        }
     
		return linear;
	}
	
	@Override
	public void onDependencyChanged(Preference dependency, boolean disableDependent) {
		/* When depend-in values are set, they decide the enabled state
		 * instead of disableDependent.
		 */
		String[] dependValues = this.mDependInValues;
		// Without depend-in values the inverse of the framework flag is stored, so
		// mEnableDependent true means enabled. With depend-in values, AutoSet$Utils decides from
		// them.
		if (dependValues == null) {
			super.onDependencyChanged(dependency, disableDependent);
			disableDependent = !(disableDependent);
		} else {
			disableDependent = AutoSet$Utils.handleInDependents(this, dependValues);
		}
		this.mEnableDependent = disableDependent;
	}
	

    /* Dialog */
	
	@Override
	protected void onBindDialogView(View view) {
		// Only the dialog placement binds here; the other placements are bound in onBindView.
		if (this.mLocation > 0) {
			super.onBindDialogView(view);
			
            if (this.mColorTriggered) {
				view.setBackgroundColor(this.mColor);
			}
		
            int seek = this.mSeekType;
			
            if (seek < 0) {
				this.bindSeekBarDialogView(view);	
			}
        
            if (seek >= 0) {
                this.bindSeekArcDialogView(view);
            }
			
           TextView seekText = view.findViewById(AutoSet$Utils.getIDinternalId(getContext(), "zff_autoset_seek_progress"));
            this.mSeekTextView = seekText;
            
           // Shows the value with an optional unit, for example "40 %" when the unit is "%".
           String progressText = String.valueOf(this.mProgress);
            String unit = this.mUnit;
            if(unit != null) {
                progressText = new StringBuffer(progressText).append(" ").append(unit).toString();
            }
            seekText.setText(progressText);
            
            TextView maxValText = view.findViewById(AutoSet$Utils.getIDinternalId(this.getContext(), "zff_autoset_maxValueText"));
            int maxval = this.mMax;
            // A counter-clockwise arc runs from max to min, so the two end labels are swapped:
            // with min 0 and max 100 the max label shows 0.
            if (this.mSeekType >= 0 && !this.mClockwise) {
                maxval = this.mMin;
            }
            maxValText.setText(String.valueOf(maxval));
            
           TextView minValText = view.findViewById(AutoSet$Utils.getIDinternalId(this.getContext(), "zff_autoset_minValueText"));
            int minval = this.mMin;
            if (this.mSeekType >= 0 && !this.mClockwise) {
                minval = this.mMax;
            }

            minValText.setText(String.valueOf(minval));
		}
	}
	
	private void bindSeekBarDialogView(View view) {
        SeekBar bar = view.findViewById(AutoSet$Utils.getIDinternalId(this.getContext(), "zff_autoset_seekbar"));
		bar.setOnSeekBarChangeListener(this);
		
		// Refreshes mProgress from storage before the bar position is computed.
		this.getASet();
        
        int position = (this.mMax - this.mMin);
        
        int step = this.mStep;
        // Number of bar positions: min 0, max 100, step 5 gives 20.
        int maxProgress = position / step;
        bar.setMax(maxProgress);
		
        position = (this.mProgress - this.mMin);
        position = position / step;

        bar.setProgress(position);
		bar.setEnabled(this.mEnableDependent);
		
        int rotation = this.mRotation;
        if (rotation != 0) {
			bar.setRotation(bar.getRotation() + rotation);
		}
		
        int size = this.mSize;
        // Unrotated or upside-down bars keep the layout width unless a size is given. Sideways
        // bars default to a 200 dp square box so they have room vertically; at density 2 that is
        // 400 px.
        if (size < 0) {
            if (this.mRotation == 0 || rotation == 180) {
                return;
            }
            size = 200;
		}
		
		size = (int)(size * this.mDensity);
        
		View lay = view.findViewById(AutoSet$Utils.getIDinternalId(this.getContext(), "zff_autoset_seekbar_layout"));
        ViewGroup.LayoutParams layParams = lay.getLayoutParams();
        layParams.width = size;
		
        if (this.mRotation != 0 && rotation != 180) {
            layParams.height = size;
        }

        lay.setLayoutParams(layParams);
	}
	
	private void bindSeekBarView(View view) {
		Context ctx;
		LinearLayout widgetsView;
		SeekBar bar;
		View lay;
		
        widgetsView = null;
        ctx = this.getContext();
		
        boolean addView = false;
		View parentView = view;
		int location = this.mLocation;
		
        // For the right-side placement the widget frame is emptied, which drops anything from an
        // earlier bind, and then it receives the layout kept in mView.
        if (location != 0) {
			widgetsView = view.findViewById(AutoSet$Utils.getIDandroidId(ctx, "widget_frame"));
			if (widgetsView != null) {
                
				widgetsView.setVisibility(View.VISIBLE);
				
                int childCount = widgetsView.getChildCount();
                if (childCount > 0) {
					widgetsView.removeViews(0, childCount);
				}
                
				addView = true;
				// The bar and labels now live in mView, so lookups go there.
				parentView = mView;
			}
		}
		
        // Looking up the bar before the layout is added lets the right placement find it in mView
        // directly.
        bar = parentView.findViewById(AutoSet$Utils.getIDinternalId(ctx, "zff_autoset_seekbar"));
       
        bar.setOnSeekBarChangeListener(this);
        if (addView) {
			widgetsView.addView(parentView);
            ViewGroup.LayoutParams layParams = widgetsView.getLayoutParams();
            // The frame grows to fit the seek.
            layParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			widgetsView.setLayoutParams(layParams);
		}
	
        int position = this.mMax - this.mMin;
        position = position / this.mStep;
        bar.setMax(position);
		
        position = (this.mProgress - this.mMin);
        position = position / this.mStep;
		bar.setProgress(position);
		bar.setEnabled(this.mEnableDependent);
		
        int rotation = this.mRotation;
        if (rotation != 0) {
			bar.setRotation(bar.getRotation() + rotation);
		}
		
        int size = this.mSize;
        // The right placement defaults to 150 dp even when unrotated. The inline placement follows
        // the dialog rule: no change when horizontal, otherwise 200 dp.
        if (size < 0) {
            size = 150;
            if (location >= 0) {
                if (this.mRotation == 0 || rotation == 180) {
                    return;
                }
                size = 200;
            }
		}
		
		size = (int) (size * this.mDensity);
        int viewId = AutoSet$Utils.getIDinternalId(this.getContext(), "zff_autoset_seekbar_layout");
		// This lookup through the row also reaches mView for the right placement, because mView
		// was added to the row's widget frame above.
		lay = view.findViewById(viewId);
		ViewGroup.LayoutParams layParams = lay.getLayoutParams();
        layParams.width = size;

		if (this.mRotation != 0 && rotation != 180) {
            layParams.height = size;
        }

        lay.setLayoutParams(layParams);
	}
	
	private void bindSeekArcDialogView(View view) {
        
		AutoSeekArcView seekArc = view.findViewById(AutoSet$Utils.getIDinternalId(this.getContext(), "zff_autoset_seekarc"));
		seekArc.setOnSeekArcChangeListener(this);
		
		// Reloads the stored value before the arc's range and position are set.
		this.getASet();
		seekArc.setMax((this.mMax - this.mMin) / this.mStep);
		
        seekArc.setProgressWidth(this.mProgressWidth);
		seekArc.setArcWidth(this.mRemainWidth);
		seekArc.setStartAngle(this.mStartAngle);
		seekArc.setSweepAngle(this.mSweepAngle);
		seekArc.setArcRotation(this.mRotation);
        seekArc.setTouchInSide(this.mTouchInside);
        seekArc.setClockwise(this.mClockwise);
		seekArc.setProgressColor(this.mProgressColor);
		seekArc.setArcColor(this.mRemainColor);
        
		seekArc.setProgress((this.mProgress - this.mMin) / this.mStep);
		
        int size = this.mSize;
        if (size < 0) {
			// The arc is always given a square box, 200 dp by default.
			size = 200;
		}

		int sz = (int)(size * this.mDensity);
		View lay = view.findViewById(AutoSet$Utils.getIDinternalId(this.getContext(), "zff_autoset_seekarc_layout"));
        ViewGroup.LayoutParams layParams = lay.getLayoutParams();
	   layParams.width = sz;
		layParams.height = sz;
		lay.setLayoutParams(layParams);
        seekArc.setEnabled(this.mEnableDependent);
	}
	
	private void bindSeekArcView(View view) {
		
        LinearLayout widgetsView = null;
		Context ctx = this.getContext();
		
        boolean addView = false;
		View parentView = view;
		int location = this.mLocation;
		
        // Same widget-frame handling as bindSeekBarView, for the arc layout.
        if (location != 0) {
			widgetsView = view.findViewById(AutoSet$Utils.getIDandroidId(ctx, "widget_frame"));
			if (widgetsView != null) {
				
                widgetsView.setVisibility(View.VISIBLE);
				
                int childCount = widgetsView.getChildCount();
                if (childCount > 0) {
					widgetsView.removeViews(0, childCount);
				}
				
				addView = true;
				parentView = mView;
			}
		}
		
        AutoSeekArcView seekArc = parentView.findViewById(AutoSet$Utils.getIDinternalId(ctx, "zff_autoset_seekarc"));
		seekArc.setOnSeekArcChangeListener(this);
		
        if (addView) {
			widgetsView.addView(parentView);
            ViewGroup.LayoutParams layParams = widgetsView.getLayoutParams();
            layParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			widgetsView.setLayoutParams(layParams);
		}
		
		seekArc.setMax((this.mMax - this.mMin)  / this.mStep);

        seekArc.setProgressWidth(this.mProgressWidth);
		seekArc.setArcWidth(this.mRemainWidth);
		seekArc.setStartAngle(this.mStartAngle);
		seekArc.setSweepAngle(this.mSweepAngle);
		seekArc.setArcRotation(this.mRotation);
        seekArc.setTouchInSide(this.mTouchInside);
        seekArc.setClockwise(this.mClockwise);

		// A disabled arc draws its progress in the remaining-track color, so the whole arc looks
		// inactive.
		seekArc.setProgressColor(this.mEnableDependent ? this.mProgressColor : this.mRemainColor);
		seekArc.setArcColor(this.mRemainColor);
		
		seekArc.setProgress((this.mProgress - this.mMin) / this.mStep);
        
		int sz = this.mSize;
        if (sz < 0) {
			// 150 dp for the right-side placement, 200 dp inline, unless a size is set.
			sz = 150;
			if (location >= 0) {
				sz = 200;
			}
		}
		sz = (int)(sz * this.mDensity);
		
        View lay = view.findViewById(AutoSet$Utils.getIDinternalId(this.getContext(), "zff_autoset_seekarc_layout"));
        ViewGroup.LayoutParams layParams = lay.getLayoutParams();
        layParams.width = sz;
		layParams.height = sz;
		lay.setLayoutParams(layParams);
		seekArc.setEnabled(this.mEnableDependent);
	}
	
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		
        Context ctx = this.getContext();
		
        int lines = this.mMaxLines;
		// A nonzero maxlines lets long titles wrap up to that many lines.
		if (lines != 0) {
            int id = AutoSet$Utils.getIDandroidId(ctx, "title");
			
            TextView titleView = view.findViewById(id);
			titleView.setSingleLine(false);
			titleView.setMaxLines(lines);
		}
		
        int location = this.mLocation;
		
        if (location <= 0) {
			int seek = this.mSeekType;
			
            if (seek < 0) {
				this.bindSeekBarView(view);
			}
			
            if (seek >= 0) {
				this.bindSeekArcView(view);
			}
			
            // For the right-side placement the value and end labels are inside mView, not the row.
            View parentView = view;
			if (location != 0) {
				parentView = this.mView;
			}
			
            int id = AutoSet$Utils.getIDinternalId(ctx, "zff_autoset_seek_progress");
			TextView seekText = parentView.findViewById(id);
            this.mSeekTextView = seekText;
            
           String progressText = String.valueOf(this.mProgress);
            String unit = this.mUnit;
            if(unit != null) {
				progressText = new StringBuffer(progressText).append(" ").append(unit).toString();
			}
			seekText.setText(progressText);

			TextView maxValText = parentView.findViewById(AutoSet$Utils.getIDinternalId(this.getContext(), "zff_autoset_maxValueText"));
            int maxVal = this.mMax;
            if (this.mSeekType >= 0 && !this.mClockwise) {
                maxVal = this.mMin;
            }
            maxValText.setText(String.valueOf(maxVal));
            
            TextView minValText = parentView.findViewById(AutoSet$Utils.getIDinternalId(this.getContext(), "zff_autoset_minValueText"));
            int minVal = this.mMin;
            if (this.mSeekType >= 0 && !this.mClockwise) {
                minVal = this.mMax;
            }
            minValText.setText(String.valueOf(minVal));
		}
	}

    @Override
	protected void showDialog(Bundle state) {
        Context ctx;
		// Inline and right-side placements never open the dialog; their control is already in the
		// row.
		if (this.mLocation <= 0) {
			return;
		}
		super.showDialog(state);
		
        Dialog dialog = this.getDialog();
		ctx = this.getContext();
		
        int lines = this.mMaxLines;
		if (lines != 0) {
			int titleId = AutoSet$Utils.getIDandroidId(ctx, "alertTitle");
			View titleView = dialog.findViewById(titleId);
            
            // The framework title view may be absent, so it is styled only when found.
            if (titleView != null) {
				TextView titleText = (TextView)titleView;
				titleText.setSingleLine(false);
				titleText.setMaxLines(lines);
				titleText.setTextAppearance(ctx, AutoSet$Utils.getIDandroidStyle(ctx, "TextAppearance.Medium"));
			}
		}
		
		// The dialog's panels are recolored to match the background set in onBindDialogView.
		if (this.mColorTriggered) {
            int colorInt = this.mColor;
			
            int parentPanelId = AutoSet$Utils.getIDandroidId(ctx, "parentPanel");
			dialog.findViewById(parentPanelId).setBackgroundColor(colorInt);
            
            int topPanelId = AutoSet$Utils.getIDandroidId(ctx, "topPanel");
			dialog.findViewById(topPanelId).setBackgroundColor(colorInt);
			
            int buttonPanelId = AutoSet$Utils.getIDandroidId(ctx, "buttonPanel");
			dialog.findViewById(buttonPanelId).setBackgroundColor(colorInt);
		}
	}

    /* OK Button Dialog */

    @Override
	protected void onDialogClosed(boolean positiveValue) {
		super.onDialogClosed(positiveValue);
		
		// OK commits mProgress, which already holds the value from dragging, then runs actions and
		// any reboot prompt. Cancel stores nothing further here.
		if (positiveValue) {
			int progress = this.mProgress;
			
            boolean disableDependents = this.setASet(progress);
			
            this.postASet(disableDependents);
			
			String needReboot = this.mNeedReboot;
			if (needReboot != null) {
                AutoSet$Utils.needRebootDialog(this.getContext(), needReboot);
			}	
		}
	}

    /* Touch tracking */
	
	@Override
	public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
		// Only user changes made outside a drag, such as key presses, sync at once; changes during
		// a drag wait for the touch release.
		if(fromUser && !mTrackingTouch) {
			this.syncProgress(seek);
		}
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seek) {
		this.mTrackingTouch = true;
	}
	@Override
	public void onStopTrackingTouch(SeekBar seek) {
		this.mTrackingTouch = false;
		
        // Value the bar now points to; if it equals mProgress, nothing is synced or committed.
        int progress = (seek.getProgress() * this.mStep) + this.mMin;
		
        if (progress == this.mProgress) {
			return;
		}
		
        this.syncProgress(seek);
		
        // Re-read because the change listener may have rejected the value and restored the old
        // one.
        progress = this.mProgress;
		
        // Inline and right-side controls commit on release. In the dialog only the value text
        // updates, and OK commits later.
        if (this.mLocation <= 0) {
			boolean disableDependents = this.setASet(progress);
			
            this.postASet(disableDependents);
			
            String needReboot = this.mNeedReboot;
			if (needReboot != null) {
				AutoSet$Utils.needRebootDialog(this.getContext(), needReboot);
			}
		} else {
			TextView seekText = this.mSeekTextView;
            
           String progressText = String.valueOf(progress);
            String unit = this.mUnit;
            if(unit != null) {
				progressText = new StringBuffer(progressText).append(" ").append(unit).toString();
			}
            seekText.setText(progressText);

		}
	}
	
	@Override
	public void onProgressChanged(AutoSeekArcView seekArc, int progress, boolean fromUser) {
		if(fromUser && !this.mTrackingTouch) {
			this.syncProgress(seekArc);
		}
	}
	@Override
	public void onStartTrackingTouch(AutoSeekArcView seekArc) {
		this.mTrackingTouch = true;
	}
	@Override
	public void onStopTrackingTouch(AutoSeekArcView seekArc) {
		this.mTrackingTouch = false;
		
        // Same flow as the SeekBar release handler, for the arc.
        int progress = (seekArc.getProgress() * this.mStep) + this.mMin;
		
        if (progress == this.mProgress) {
            return;
        }
		
        this.syncProgress(seekArc);
		
        progress = this.mProgress;
		
        if (this.mLocation <= 0) {
			boolean disableDependents = this.setASet(progress);
            this.postASet(disableDependents);
			
            String needReboot = this.mNeedReboot;
			if (needReboot != null) {
				AutoSet$Utils.needRebootDialog(this.getContext(), needReboot);
			}
		} else  {
			TextView seekText = this.mSeekTextView;
            
           String progressText = String.valueOf(progress);
            String unit = this.mUnit;
            if(unit != null) {
				progressText = new StringBuffer(progressText).append(" ").append(unit).toString();
			}
            seekText.setText(progressText);

		}
	}
		
	/* Dependents */
	
	@Override
	public boolean shouldDisableDependents() {
		// No key means dependents stay enabled. A key with no stored setting disables them.
		// Otherwise the stored value is checked against the depend-out values.
		boolean disableDependents = false;
		String key = this.getKey();
		if(key != null) {
			disableDependents = true;
			int progress;
			try {
				progress = AutoSet$Utils.getInt(this, key);
			} catch (Settings.SettingNotFoundException e) {
				return disableDependents;
			}
			disableDependents = AutoSet$Utils.handleOutDependents(progress, mDependOutValues, false);
		}
		return disableDependents;
	}
	
}
