/*
 * Clicks the checkbox, switch and text preferences through TestScreen and checks what each change
 * leaves behind. setUp clears the device log and writes five shell scripts into SCRIPTS, each
 * appending its name and arguments to the file named by $AUTOSET_STUB_LOG. It also points the
 * boot-scripts path at a temp folder. A script that runs therefore shows as a log line, and an
 * installed one as a file in that folder. Installing and removing happen in the background, so
 * waitFor polls for the file and assertLogged waits for the line. parameters reads the setting
 * that holds installed scripts' arguments as name###value.
 */
package syrabex.autoset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static syrabex.autoset.TestScreen.click;
import static syrabex.autoset.TestScreen.pref;
import static syrabex.autoset.TestScreen.waitForDeviceLog;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/** Checkbox, switch and text preferences of the shipped screen: Settings, dependents, summaries, broadcasts, scripts. */
@RunWith(RobolectricTestRunner.class)
public class PreferenceTest {

	/** Where the shipped screen's runscript attributes name their scripts. */
	private static final String SCRIPTS = "/tmp/autoset-device/";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File boot;
	private AutoSet autoSet;
	private ContentResolver resolver;

	@Before
	public void setUp () throws Exception {
		// Deleting the log means waits for a line see only this test's runs.
		Files.deleteIfExists(TestScreen.deviceLog());
		Files.createDirectories(Paths.get(SCRIPTS));
		// Each script records its name and arguments where the device stand-ins record theirs.
		for (String name : new String[] {"dev_tweaks_on", "dev_tweaks_off", "dev_extras", "Dev_Clock_A", "dev_clock_b"}) {
			// $* expands to the script's arguments, so running dev_tweaks_on.sh with 1 logs
			// "dev_tweaks_on.sh 1".
			Files.write(Paths.get(SCRIPTS + name + ".sh"), ("echo \"" + name + ".sh $*\" >> \"$AUTOSET_STUB_LOG\"\n").getBytes());
		}
		boot = folder.getRoot();
		TestScreen.bootScriptsPath(boot);
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
		autoSet = TestScreen.start();
	}

	/** The summary that the preference's row shows. */
	private CharSequence shown (Preference preference) {
		// getView with no view to reuse builds the row afresh, so the summary reflects the current
		// state.
		return ((TextView) preference.getView(null, autoSet.getListView()).findViewById(android.R.id.summary)).getText();
	}

	private void assertBroadcast (String action, String value) {
		List<Intent> intents = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// Only the latest broadcast is checked. Its extras carry the sending package and the value
		// as a string.
		Intent intent = intents.get(intents.size() - 1);
		assertEquals(action, intent.getAction());
		assertEquals("syrabex.autoset", intent.getStringExtra("autoset_pkg_sendbroadcast"));
		assertEquals(value, intent.getStringExtra("autoset_value_sendbroadcast"));
	}

	private void assertLogged (String line) throws Exception {
		assertTrue(line, waitForDeviceLog(line).contains(line));
	}

	private void waitFor (File file, boolean exists) throws Exception {
		// Polls up to 50 times, 100 ms apart, then asserts and names the file if it fails.
		for (int i = 0; i < 50 && file.exists() != exists; i++) {
			Thread.sleep(100);
		}
		assertEquals(file.getName(), exists, file.exists());
	}

	private String parameters () {
		return Settings.System.getString(resolver, "autoset_boot_scripts_parameters");
	}

	@Test
	public void checkboxStoresItsStateSwapsSummariesAndRunsOrInstallsItsOnOffScripts () throws Exception {
		Preference box = pref(autoSet, "dev_checkbox");
		Preference stock = pref(autoSet, "dev_checkbox_stock");
		File off = new File(boot, "dev_tweaks_off.sh");

		click(autoSet, box);
		// The checkbox is stored in Settings.Secure as 1 or 0.
		assertEquals(1, Settings.Secure.getInt(resolver, "dev_checkbox"));
		// dev_checkbox_stock is disabled while the checkbox is on.
		assertFalse(stock.isEnabled());
		assertEquals("Tweaks are on", shown(box));
		assertBroadcast("ffx.intent.action.DEV_TWEAKS_ON", "1");
		// The toast names the full path of the script that ran.
		assertEquals("Script run:\n" + SCRIPTS + "dev_tweaks_on.sh", ShadowToast.getTextOfLatestToast());
		assertLogged("dev_tweaks_on.sh 1");
		// o: runs the script without installing it
		assertFalse(new File(boot, "dev_tweaks_on.sh").exists());

		click(autoSet, box);
		assertEquals(0, Settings.Secure.getInt(resolver, "dev_checkbox"));
		assertTrue(stock.isEnabled());
		assertEquals("Tweaks are off", shown(box));
		assertBroadcast("ffx.intent.action.DEV_TWEAKS_OFF", "0");
		// b: installs the script and its parameters without running it
		waitFor(off, true);
		assertEquals("dev_tweaks_off.sh###0", parameters());
		assertFalse(waitForDeviceLog("").contains("dev_tweaks_off.sh 0"));

		// A third click turns the checkbox on again, which removes the installed off script and
		// clears its parameters.
		click(autoSet, box);
		waitFor(off, false);
		assertNull(parameters());
	}

	@Test
	public void switchStoresInGlobalFollowsDependOutAndRunsAndInstallsItsScript () throws Exception {
		Preference toggle = pref(autoSet, "dev_switch");
		Preference extras = pref(autoSet, "dev_switch_extras");

		click(autoSet, toggle);
		// The switch is stored in Settings.Global rather than Secure.
		assertEquals(1, Settings.Global.getInt(resolver, "dev_switch"));
		// depend-out="1": on disables the dependents, and summary-off shows
		assertFalse(extras.isEnabled());
		assertEquals("Extras hidden", shown(toggle));
		assertBroadcast("ffx.intent.action.DEV_EXTRAS", "1");
		assertLogged("dev_extras.sh 1");
		waitFor(new File(boot, "dev_extras.sh"), true);
		// Installing stores the script name and the new value, joined by ###.
		assertEquals("dev_extras.sh###1", parameters());

		click(autoSet, toggle);
		assertEquals(0, Settings.Global.getInt(resolver, "dev_switch"));
		assertTrue(extras.isEnabled());
		assertEquals("Extras shown", shown(toggle));
		assertBroadcast("ffx.intent.action.DEV_EXTRAS", "0");
		assertLogged("dev_extras.sh 0");
		assertEquals("dev_extras.sh###0", parameters());
	}

	/** Opens the text's dialog, types text and presses OK or Cancel. */
	private void enter (Preference text, String value, int button) {
		// The text goes into the dialog's EditText before the button is pressed, so OK stores it
		// and Cancel drops it.
		click(autoSet, text);
		AlertDialog dialog = (AlertDialog) ((AutoEditTextPreference) text).getDialog();
		((AutoEditTextPreference) text).getEditText().setText(value);
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void textStoresItsValueShowsItAndSendsOrInstallsWhatTheValueNames () throws Exception {
		Preference text = pref(autoSet, "dev_text");

		// A Broadcasts: value sends one broadcast per ;-separated action, in order, with no value
		// extra.
		enter(text, "Broadcasts:ffx.A;ffx.B", DialogInterface.BUTTON_POSITIVE);
		assertEquals("Broadcasts:ffx.A;ffx.B", Settings.System.getString(resolver, "dev_text"));
		// The shown summary puts the stored value after "Format: ".
		assertEquals("Format: Broadcasts:ffx.A;ffx.B", shown(text));
		List<Intent> intents = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertEquals("ffx.A", intents.get(intents.size() - 2).getAction());
		assertBroadcast("ffx.B", null);

		// the script's path keeps its case
		enter(text, "Scripts:" + SCRIPTS + "Dev_Clock_A.sh", DialogInterface.BUTTON_POSITIVE);
		// The line ends in a space because the script ran with no arguments.
		assertLogged("Dev_Clock_A.sh ");
		waitFor(new File(boot, "Dev_Clock_A.sh"), true);

		// The script that the previous value named is removed
		enter(text, "scripts:" + SCRIPTS + "dev_clock_b.sh", DialogInterface.BUTTON_POSITIVE);
		waitFor(new File(boot, "dev_clock_b.sh"), true);
		waitFor(new File(boot, "Dev_Clock_A.sh"), false);

		enter(text, "12:00", DialogInterface.BUTTON_NEGATIVE);
		// Cancel left the previous value stored, with its lowercase "scripts:" prefix.
		assertEquals("scripts:" + SCRIPTS + "dev_clock_b.sh", Settings.System.getString(resolver, "dev_text"));
	}
}
