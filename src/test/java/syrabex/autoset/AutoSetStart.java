/*
 * Starts AutoSet and prints the name of its theme and then its whole preference tree, one line per
 * preference with title and summary. Nested groups are indented two more spaces per level. Nothing
 * is asserted, so the output is there to be read.
 */
package syrabex.autoset;

import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.TwoStatePreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * AutoSet's start in its host, Robolectric (see README): launches AutoSet on the shipped screen and
 * prints each preference's title and summary.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoSetStart {

	@Test
	public void start () {
		AutoSet autoSet = TestScreen.start();
		System.out.println("AutoSet started: " + autoSet.getResources().getResourceEntryName(autoSet.getThemeResId()));
		print(autoSet.getPreferenceScreen(), "");
	}

	/**
	 * Recurses into groups after printing the group's own line. A two-state preference with no
	 * summary of its own prints summaryOn or summaryOff according to its checked state.
	 */
	private static void print (PreferenceGroup group, String indent) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference preference = group.getPreference(i);
			CharSequence summary = preference.getSummary();
			if (summary == null && preference instanceof TwoStatePreference) {
				TwoStatePreference twoState = (TwoStatePreference) preference;
				summary = twoState.isChecked() ? twoState.getSummaryOn() : twoState.getSummaryOff();
			}
			System.out.println(indent + preference.getTitle() + " | " + summary);
			if (preference instanceof PreferenceGroup) {
				print((PreferenceGroup) preference, indent + "  ");
			}
		}
	}
}
