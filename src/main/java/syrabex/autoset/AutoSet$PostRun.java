/*
 * Runs the follow-up actions after an automatic preference changes value, taking the same steps as
 * AutoSet$Utils.postASet but with the arguments stored at construction so it can be passed around
 * as a Runnable. It first marks the package's data as not cleared. Next it handles actions carried
 * by the new value itself: list types 16 and 18 run the value as scripts, type 32 can toast the
 * patch paths, and an edit-text value may start with "broadcasts:" or "scripts:". Then it sends
 * the configured broadcasts and runs the configured scripts from postList. Those last two steps
 * stop early when an earlier step already covered them.
 */
package syrabex.autoset;

import android.content.Context;
import android.preference.Preference;

import java.util.List;

public class AutoSet$PostRun implements Runnable {
	private Preference pref;
	private String lastValue;
	private String value;
	private boolean state;
	/**
	 * Positional configuration. Index 0 is a broadcast for any value, 1 is sent when state is
	 * false, and 2 when state is true. Index 3 is a script for any value, and indexes 4 and 5 are
	 * a run/delete script pair whose roles swap with state. The list must have at least six
	 * entries whenever the script branch is reached.
	 */
	private List postList;
	private boolean notifyBroadcast;
	private boolean notifyScript;
	private boolean notifyPatch;
	
	public AutoSet$PostRun (
			Preference pref,
			String lastValue,
			String value,
			boolean state,
			List postList,
			boolean notifyBroadcast,
			boolean notifyScript,
			boolean notifyPatch) {
		this.pref = pref;
		this.lastValue = lastValue;
		this.value = value;
		this.state = state;
		this.postList = postList;
		this.notifyBroadcast = notifyBroadcast;
		this.notifyScript = notifyScript;
		this.notifyPatch = notifyPatch;
	}
	
	@Override
	public void run () {
		// Sets the autoset_data_cleared_<package> system setting to 0 on Android N and later, so
		// AutoSet$Utils.checkDataCleared returns false afterwards.
		AutoSet$Utils.clearKeyCheckDataCleared(pref);
		
		Context context = pref.getContext();
		
		boolean runEndBroadcast = true;
		
		// Set when the edited value itself names scripts; the configured scripts are then skipped
		boolean scriptsValue = false;
		
		if (pref instanceof AutoListPreference) {
			AutoListPreference autolist = (AutoListPreference)pref;
			int type = autolist.mListType;
			// These list types treat their selected value as a ";"-separated list of script paths
			// and run it at once. The configured scripts are skipped further down for these types.
			if (type == 16 || type == 18) {
				AutoSet$Utils.runScript (context, value, notifyScript);
			}
			
			if (notifyPatch) {
				if (type == 32) {
					AutoSet$Utils.notifyRunPatch(context, value);
				}
			}
		}
			
		if (!(pref instanceof AutoListPreference)) {
			if (pref instanceof AutoEditTextPreference) {
				if (value != null) {
					String lowerValue = value.toLowerCase();
					// The prefix match ignores case, but the prefix length is cut from the
					// original value. "Broadcasts:a.b" sends the action "a.b" with a null value
					// extra.
					boolean resultOkBroadcast = lowerValue.startsWith("broadcasts:");
					if (resultOkBroadcast) {
						AutoSet$Utils.sendBroadcast (context, value.substring("broadcasts:".length()), null, notifyBroadcast);
					}
					
					if (resultOkBroadcast) {
						// A value that names its own broadcasts replaces the configured ones, so
						// postList indexes 0 to 2 are not sent.
						runEndBroadcast = false;
					}
					else {
						String runscript = null;
						String deletescript = null;
						
						scriptsValue = lowerValue.startsWith("scripts:");
						if (scriptsValue) {
							runscript = value.substring("scripts:".length());
						}
						
						// The scripts named by the previous value are removed from the
						// boot-scripts directory. For example, changing from
						// "scripts:/sdcard/old.sh" to "scripts:/sdcard/new.sh" calls
						// handleScript("/sdcard/new.sh", "/sdcard/old.sh").
						if (lastValue != null) {
							if (lastValue.toLowerCase().startsWith("scripts:")) {
								deletescript = lastValue.substring("scripts:".length());
							}
						}
						
						if (deletescript != null || scriptsValue) {
							// The value is passed as null, so the scripts get no arguments and no
							// boot parameters are recorded for them.
							AutoSet$Utils.handleScript (context, runscript, deletescript, null, notifyScript);
						}
					}
				}
			}
		}
		
		if (runEndBroadcast) {
			Object objectBroadcast = postList.get(0);
			if (objectBroadcast != null) {
				String broadcast = (String)objectBroadcast;
				AutoSet$Utils.sendBroadcast (context, broadcast, value, notifyBroadcast);
				// A non-null entry at index 0 always ends the broadcast step, so the
				// state-specific entries only apply when index 0 is null.
				if (broadcast != null) {
					runEndBroadcast = false;
				}
			}
			
			if (runEndBroadcast) {
				if (!state) {
					objectBroadcast = postList.get(1);
					if (objectBroadcast != null) {
						AutoSet$Utils.sendBroadcast (context, (String)objectBroadcast, value, notifyBroadcast);
					}
					else {
						// A null state-false entry also clears the flag. That only matters for the
						// block below, and that block needs state to be true.
						runEndBroadcast = false;
					}
				}
				
				if (runEndBroadcast) {
					if (state) {
						objectBroadcast = postList.get(2);
						if (objectBroadcast != null) {
							AutoSet$Utils.sendBroadcast (context, (String)objectBroadcast, value, notifyBroadcast);
						}
					}
				}
			}
		}
		
		// Boot scripts
		boolean runEndScript = !scriptsValue;
		
		// List types that run their value as scripts skip the configured scripts
		if (runEndScript) {
			if (pref instanceof AutoListPreference) {
				AutoListPreference listPref = (AutoListPreference)pref;
				int type = listPref.mListType;
				if (type == 16 || type == 17 || type == 18) {
					runEndScript = false;
				}
			}
		}
		
		// A non-null general script at index 3 takes precedence over the state pair at indexes 4
		// and 5.
		if (runEndScript) {
			Object objectScript = postList.get(3);
			if (objectScript != null) {
				String runscript = (String)objectScript;
				AutoSet$Utils.handleScript (context, runscript, null, value, notifyScript);
				if (runscript != null) {
					runEndScript = false;
				}
			}
		}
		
		if (runEndScript) {
			String runscript = (String)postList.get(4);
			
			String deletescript = (String)postList.get(5);
			
			if (!state) {
				AutoSet$Utils.handleScript (context, runscript, deletescript, value, notifyScript);
			}
			
			if (state) {
				// When state is true the pair is swapped, so index 5 is run and installed and
				// index 4 is removed from the boot directory.
				AutoSet$Utils.handleScript (context, deletescript, runscript, value, notifyScript);
			}
		}
	}
}
