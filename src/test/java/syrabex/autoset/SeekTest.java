/*
 * Checks the seek preferences by laying out their rows 480 px wide and sending touch events at
 * computed points. The events go to the SeekBar or AutoSeekArcView found by resource name through
 * AutoSet$Utils.getIDinternalId. Values are stored in Settings.System, Secure or Global, depending
 * on the preference, and the tests read them back from there. Bar positions map to values as min +
 * position × step.
 */
package syrabex.autoset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static syrabex.autoset.TestScreen.click;
import static syrabex.autoset.TestScreen.pref;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Seek preferences of the shipped screen: a bar beside the title, a bar below it and an arc in a dialog. */
@RunWith(RobolectricTestRunner.class)
public class SeekTest {

	/**
	 * JUnit creates a new instance for each test, so each test starts its own screen.
	 */
	private AutoSet autoSet = TestScreen.start();
	private ContentResolver resolver = autoSet.getContentResolver();

	/** The preference's row as AutoSet's list shows it, laid out 480 px wide. */
	private View row (Preference preference) {
		View row = preference.getView(null, autoSet.getListView());
		// Measuring and laying out gives the bar a real width, which touchBar needs to compute
		// points.
		row.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());
		return row;
	}

	private static String text (View view, String name) {
		return ((TextView) view.findViewById(AutoSet$Utils.getIDinternalId(view.getContext(), name))).getText().toString();
	}

	private static <T extends View> T find (View view, String name) {
		return view.findViewById(AutoSet$Utils.getIDinternalId(view.getContext(), name));
	}

	private static void touch (View view, int action, float x, float y) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/** Touches the row's bar at position, and lets go there unless release is false. */
	private static void touchBar (View row, int position, boolean release) {
		SeekBar bar = find(row, "zff_autoset_seekbar");
		int left = bar.getPaddingLeft();
		// x lies inside the bar's padding at position/max of the usable width. Dividing by a float
		// keeps the fraction. For example, position 3 on a max of 10 falls 30% across.
		float x = left + (bar.getWidth() - left - bar.getPaddingRight()) * position / (float) bar.getMax();
		// Both events land on the bar's vertical centre.
		touch(bar, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f);
		if (release) {
			touch(bar, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f);
			ShadowLooper.idleMainLooper();
		}
	}

	@Test
	public void barBesideTheTitleStoresMinPlusPositionTimesStepWhenTheTouchEnds () throws Exception {
		Preference timeout = pref(autoSet, "seek_timeout");
		View row = row(timeout);
		assertEquals("10", text(row, "zff_autoset_minValueText"));
		assertEquals("60", text(row, "zff_autoset_maxValueText"));

		// While the finger is down the setting still reads 30, so nothing is stored before the
		// touch ends.
		touchBar(row, 3, false);
		assertEquals(30, Settings.System.getInt(resolver, "seek_timeout"));
		touchBar(row, 3, true);
		// Released at position 3 on the 10..60 bar with step 5, the stored value is 10 + 3 × 5 =
		// 25.
		assertEquals(25, Settings.System.getInt(resolver, "seek_timeout"));
		assertEquals("Turns off after 25 seconds", timeout.getSummary().toString());
		// A freshly built row shows the progress with its unit.
		assertEquals("25 s", text(row(timeout), "zff_autoset_seek_progress"));
	}

	@Test
	public void arcInADialogStoresOnlyOnOk () throws Exception {
		DialogPreference brightness = pref(autoSet, "seek_brightness");
		Settings.Secure.putInt(resolver, "seek_brightness", 60);

		// Top of the arc: half of the 16 positions of 15..255 in steps of 15.
		AutoSeekArcView arc = openArc(brightness);
		// The stored 60 opens at position (60 − 15) / 15 = 3.
		assertEquals(3, arc.getProgress());
		touchArc(arc, arc.getWidth() / 2f, 0);
		// The top centre gives position 8, and the value is 15 + 8 × 15 = 135.
		assertEquals(8, arc.getProgress());
		assertEquals("135", text(brightness.getDialog().getWindow().getDecorView(), "zff_autoset_seek_progress"));
		// Nothing is stored while the dialog is open.
		assertEquals(60, Settings.Secure.getInt(resolver, "seek_brightness"));
		press(brightness, DialogInterface.BUTTON_POSITIVE);
		assertEquals(135, Settings.Secure.getInt(resolver, "seek_brightness"));
		assertEquals("135 of 255", brightness.getSummary().toString());

		// Right of the arc, then Cancel: the stored value stays and the next dialog shows it.
		arc = openArc(brightness);
		touchArc(arc, arc.getWidth(), arc.getHeight() / 2f);
		// The right edge gives position 13, a value of 210, which Cancel discards.
		assertEquals(13, arc.getProgress());
		press(brightness, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(135, Settings.Secure.getInt(resolver, "seek_brightness"));
		assertEquals("135 of 255", brightness.getSummary().toString());
		// Reopening starts from the stored 135, which is position 8, and not from the cancelled
		// 13.
		assertEquals(8, openArc(brightness).getProgress());
	}

	/** Shows the row (which sets the dialog's layout, as on screen) and taps it. */
	private AutoSeekArcView openArc (DialogPreference preference) {
		row(preference);
		click(autoSet, preference);
		// The arc sits in the dialog's window, so it is found from the decor view.
		return find(preference.getDialog().getWindow().getDecorView(), "zff_autoset_seekarc");
	}

	private static void touchArc (AutoSeekArcView arc, float x, float y) {
		touch(arc, MotionEvent.ACTION_DOWN, x, y);
		touch(arc, MotionEvent.ACTION_UP, x, y);
	}

	private static void press (DialogPreference preference, int button) {
		((AlertDialog) preference.getDialog()).getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void summaryAndDependentsFollowTheStoredValue () throws Exception {
		Preference volume = pref(autoSet, "seek_volume");
		// The test relies on 40 being stored before any touch.
		assertEquals(40, Settings.Global.getInt(resolver, "seek_volume"));
		assertEquals("Level 40", volume.getSummary().toString());
		assertTrue(pref(autoSet, "seek_volume_boost").isEnabled());

		// Position 0 stores 0, so the summary switches to Muted and the boost dependent is
		// disabled.
		touchBar(row(volume), 0, true);
		assertEquals(0, Settings.Global.getInt(resolver, "seek_volume"));
		assertEquals("Muted", volume.getSummary().toString());
		assertFalse(pref(autoSet, "seek_volume_boost").isEnabled());

		// A second screen reads the stored 0 back, so its summary and dependents follow the stored
		// value from the start.
		AutoSet again = TestScreen.start();
		assertEquals("Muted", pref(again, "seek_volume").getSummary().toString());
		assertFalse(pref(again, "seek_volume_boost").isEnabled());
		// Position 5 gives 50, which implies a minimum of 0 and a step of 10.
		touchBar(row(pref(again, "seek_volume")), 5, true);
		assertEquals("Level 50", pref(again, "seek_volume").getSummary().toString());
		assertTrue(pref(again, "seek_volume_boost").isEnabled());
	}
}
