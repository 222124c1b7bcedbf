/*
 * Checks the restart question that follows some changes. A click, or a direct
 * AutoSet$Utils.needRebootDialog call, shows the dialog. confirm checks its title and message,
 * presses OK, checks the progress dialog and advances the main looper 1.5 s so the delayed restart
 * runs. A reboot or soft reboot shows up as a command line in the device log. A process restart is
 * checked on a real child process that TestScreen.process starts under the target's name, which
 * must end by SIGINT.
 */
package syrabex.autoset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static syrabex.autoset.TestScreen.click;
import static syrabex.autoset.TestScreen.pref;
import static syrabex.autoset.TestScreen.waitForDeviceLog;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/** needreboot: the dialog with its texts, then on OK the progress dialog and, 1.5 s later, RebootTask. */
@RunWith(RobolectricTestRunner.class)
public class RebootTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private AutoSet autoSet;

	@Before
	public void setUp () throws Exception {
		Files.deleteIfExists(TestScreen.deviceLog());
		TestScreen.bootScriptsPath(folder.getRoot());
		autoSet = TestScreen.start();
	}

	/** Checks the dialog that asks for the restart, presses OK, checks the progress shown and lets 1.5 s pass. */
	private static void confirm (String restart, String progress) {
		// Takes the most recent alert dialog, so it must run right after the step that shows it.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Restart needed", shadowOf(dialog).getTitle());
		assertEquals("This change takes effect after " + restart + ". Restart now?", shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		ProgressDialog progressDialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progressDialog.isShowing());
		assertEquals("Restart", shadowOf(progressDialog).getTitle());
		assertEquals(progress, shadowOf(progressDialog).getMessage());
		// Advancing the looper clock by 1.5 s runs the task that OK posted with that delay.
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
	}

	@Test
	public void checkboxAsksForARebootAndRebootsOnOk () throws Exception {
		click(autoSet, pref(autoSet, "dev_checkbox"));
		confirm("a reboot", "Rebooting, please wait…");
		// The leading newline anchors the match to a command at the start of a line.
		assertTrue(waitForDeviceLog("\nreboot ").contains("\nreboot "));
	}

	@Test
	public void switchAsksForASoftRebootThatRestartsZygote () throws Exception {
		click(autoSet, pref(autoSet, "dev_switch"));
		confirm("a soft reboot", "Soft rebooting, please wait…");
		assertTrue(waitForDeviceLog("\nsetprop ctl.restart zygote").contains("\nsetprop ctl.restart zygote"));
	}

	@Test
	public void uiHomeAndAppRestartsInterruptTheProcessOfThatName () throws Exception {
		// Registers a home activity (MAIN with HOME and DEFAULT) and an installed app labelled
		// Example, so the home and app targets resolve to these packages.
		ShadowPackageManager packages = shadowOf(autoSet.getPackageManager());
		ComponentName home = new ComponentName("com.example.home", "com.example.home.Home");
		packages.addActivityIfNotPresent(home);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_HOME);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		packages.addIntentFilterForActivity(home, filter);
		PackageInfo app = new PackageInfo();
		app.packageName = "com.example.app";
		app.applicationInfo = new ApplicationInfo();
		app.applicationInfo.packageName = app.packageName;
		app.applicationInfo.nonLocalizedLabel = "Example";
		packages.installPackage(app);

		// Each case lists the target string, the process name it interrupts, the restart text in
		// the question and the progress message. An app restart names the app by its label.
		String[][] cases = {
				{"ui", "com.android.systemui", "a restart of the system UI", "Restarting the system UI, please wait…"},
				{"home", "com.example.home", "a restart of the home screen", "Restarting the home screen, please wait…"},
				{"app:com.example.app", "com.example.app", "a restart of Example", "Restarting Example; its unsaved work is lost…"}};
		for (String[] c : cases) {
			// The process is started before the dialog so that the restart has something to
			// interrupt.
			Process process = TestScreen.process(c[1]);
			AutoSet$Utils.needRebootDialog(autoSet, c[0]);
			confirm(c[2], c[3]);
			assertTrue(c[0], process.waitFor(10, TimeUnit.SECONDS));
			// A process ended by signal 2 (SIGINT) reports 128 + 2 = 130 from Process.exitValue.
			assertEquals("SIGINT", 128 + 2, process.exitValue());
		}

		// An app that is not installed asks nothing
		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		AutoSet$Utils.needRebootDialog(autoSet, "app:com.example.none");
		// The same dialog object as before means no new question was shown.
		assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
	}
}
