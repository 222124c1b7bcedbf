/*
 * Tests the colour preferences through their dialogs. open taps a row and keeps the latest dialog,
 * view finds a view in that dialog by resource name, touch sends one down and up pair, and
 * tapPanel clicks a panel and expects the dialog to close. The classic picker stores only the new
 * panel's colour. The wheel picker mixes the hue from a ring with the lightness and alpha sliders
 * and stores the result in Settings.Secure. The last test checks that the stored colour drives the
 * summary, the row's panel, whether the wheel is enabled, and the AUTOSET_COLOR broadcast.
 */
package syrabex.autoset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static syrabex.autoset.TestScreen.click;
import static syrabex.autoset.TestScreen.pref;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.Preference;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/** The colour preferences of the shipped screen: classic picker, colour wheel, summary, dependents, broadcast. */
@RunWith(RobolectricTestRunner.class)
public class ColorTest {

	private AutoSet autoSet;
	private ContentResolver resolver;
	private Dialog dialog;

	@Before
	public void setUp () {
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
		autoSet = TestScreen.start();
	}

	/** Taps the preference's row and lays out the colour dialog it opens. */
	private void open (String key) {
		click(autoSet, pref(autoSet, key));
		dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Idling lets the dialog lay out, so its views have the sizes that the touch coordinates
		// are computed from.
		ShadowLooper.idleMainLooper();
	}

	@SuppressWarnings("unchecked")
	private <T extends View> T view (String id) {
		return (T) dialog.findViewById(autoSet.getResources().getIdentifier(id, "id", autoSet.getPackageName()));
	}

	/** A finger put down at (x0, y0) and lifted at (x1, y1). */
	private static void touch (View view, float x0, float y0, float x1, float y1) {
		// Both events share one time and no move comes between them, so each call is a single tap,
		// or a jump from the down point to the up point.
		long time = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x0, y0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	private void tapPanel (String id) {
		this.<View>view(id).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
	}

	private int colorOf (String id) {
		return this.<AutoColorPickerPanelView>view(id).getColor();
	}

	private String stored (String key) {
		return Settings.System.getString(resolver, key);
	}

	@Test
	public void classicStoresTheTappedOrTypedColourOnlyFromTheNewPanel () {
		// Colours are stored as the decimal string of the ARGB int.
		assertEquals(Integer.toString(0xFF2979FF), stored("color_classic"));
		open("color_classic");
		EditText hex = view("zff_autoset_colorpicker_hex");
		assertEquals(View.VISIBLE, hex.getVisibility());
		// Five hex digits are not accepted, so the new panel keeps the old colour; eight digits
		// set alpha as well.
		hex.setText("#12345");
		assertEquals(0xFF2979FF, colorOf("zff_autoset_new_color_panel"));
		hex.setText("#80112233");
		assertEquals(0x80112233, colorOf("zff_autoset_new_color_panel"));
		// Tapping the old panel closes the dialog and leaves the stored value as it was.
		tapPanel("zff_autoset_old_color_panel");
		assertEquals(Integer.toString(0xFF2979FF), stored("color_classic"));

		open("color_classic");
		View picker = view("zff_autoset_colorpicker_view");
		float density = autoSet.getResources().getDisplayMetrics().density;
		// The touches assume a saturation-value square of this side, with the hue bar 20 dp to its
		// right and the alpha bar 20 dp below it.
		float side = picker.getWidth() - 32 * density;
		assertTrue(side > 0);
		// The middle of the hue bar is cyan; the square's top right corner gives it at full
		// saturation and value; the middle of the alpha bar gives half alpha.
		touch(picker, side + 20 * density, side / 2, side + 20 * density, side / 2);
		// The finger is lifted at (2 * side, -side), outside the square, and the expected full
		// saturation and value show that the point is held to the top right corner.
		touch(picker, side / 2, side / 2, 2 * side, -side);
		touch(picker, picker.getWidth() / 2f, side + 20 * density, picker.getWidth() / 2f, side + 20 * density);
		assertEquals("#8000FFFF", this.<EditText>view("zff_autoset_colorpicker_hex").getText().toString());
		// Cyan 00FFFF with alpha 80 from the middle of the alpha bar gives 0x8000FFFF.
		assertEquals(0x8000FFFF, colorOf("zff_autoset_new_color_panel"));
		tapPanel("zff_autoset_new_color_panel");
		assertEquals(Integer.toString(0x8000FFFF), stored("color_classic"));
	}

	@Test
	public void wheelStoresThePickedColourWithLightnessAndAlpha () {
		open("color_wheel");
		View wheel = view("zff_autoset_fc_colorpicker_view");
		View lightness = view("zff_autoset_fc_colorpicker_lightslider");
		View alpha = view("zff_autoset_fc_colorpicker_alphaslider");
		assertEquals(View.VISIBLE, lightness.getVisibility());
		assertEquals(View.VISIBLE, alpha.getVisibility());
		// The radius is half of the smaller side, and 0.9 of it from the centre lands in the outer
		// ring.
		float radius = Math.min(wheel.getWidth(), wheel.getHeight()) / 2f;
		assertTrue(radius > 0);
		// The outer of the ten rings, right of the centre, is red at full saturation.
		float x = wheel.getWidth() / 2f + radius * 0.9f;
		touch(wheel, x, wheel.getHeight() / 2f + 2, x, wheel.getHeight() / 2f + 2);
		assertEquals(0xFFFF0000, colorOf("zff_autoset_new_color_panel"));
		// The sliders place their marks at lightness times width and alpha / 255 times width, so
		// half width gives lightness 0.5 and a quarter gives alpha 0x40; red FF0000 at half
		// lightness is 800000, hence 0x40800000.
		touch(lightness, lightness.getWidth() / 2f, 5, lightness.getWidth() / 2f, 5);
		touch(alpha, alpha.getWidth() / 4f, 5, alpha.getWidth() / 4f, 5);
		assertEquals(0x40800000, colorOf("zff_autoset_new_color_panel"));
		assertEquals("#40800000", this.<EditText>view("zff_autoset_colorpicker_hex").getText().toString());
		// The OK text must be drawn in the inverse of the picked colour.
		assertEquals(AutoSet$Utils.inverseColor(0x40800000),
				this.<TextView>view("zff_autoset_colorpicker_text_ok").getCurrentTextColor());
		tapPanel("zff_autoset_new_color_panel");
		// Unlike the classic colour, the wheel colour goes to Settings.Secure.
		assertEquals(Integer.toString(0x40800000), Settings.Secure.getString(resolver, "color_wheel"));
	}

	/**
	 * Checks one stored colour everywhere it shows: summary, setting, wheel enabled state, the
	 * panel in the row's widget frame, and the extra of the most recent broadcast.
	 */
	private void assertShown (String summary, int color, boolean wheelEnabled) {
		Preference classic = pref(autoSet, "color_classic");
		assertEquals(summary, classic.getSummary().toString());
		assertEquals(Integer.toString(color), stored("color_classic"));
		assertEquals(wheelEnabled, pref(autoSet, "color_wheel").isEnabled());
		// A row view is built without a recycled view; the first child of its widget frame is the
		// colour panel.
		ViewGroup frame = classic.getView(null, autoSet.getListView()).findViewById(android.R.id.widget_frame);
		assertEquals(color, ((AutoColorPickerPanelView) frame.getChildAt(0)).getColor());
		List<Intent> intents = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Intent intent = intents.get(intents.size() - 1);
		assertEquals("ffx.intent.action.AUTOSET_COLOR", intent.getAction());
		assertEquals(Integer.toString(color), intent.getStringExtra("autoset_value_sendbroadcast"));
	}

	@Test
	public void summaryDependentsAndBroadcastFollowTheStoredColour () {
		assertEquals("Colour #FF2979FF", pref(autoSet, "color_classic").getSummary().toString());
		assertTrue(pref(autoSet, "color_wheel").isEnabled());
		open("color_classic");
		// Black, unlike white, disables the wheel and adds a note to the summary; picking white
		// afterwards enables it again.
		this.<View>view("zff_autoset_black_panel").performClick();
		tapPanel("zff_autoset_new_color_panel");
		assertShown("Colour #FF000000, the wheel is off", 0xFF000000, false);
		open("color_classic");
		this.<View>view("zff_autoset_white_panel").performClick();
		tapPanel("zff_autoset_new_color_panel");
		assertShown("Colour #FFFFFFFF", 0xFFFFFFFF, true);
	}
}
