package syrabex.autoset;

import android.preference.Preference;
import android.provider.Settings;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** Shared by the tests: starts AutoSet as the launcher does and reads what the device stand-ins recorded. */
final class TestScreen {

	private TestScreen () {}

	static ActivityController<AutoSet> launch () {
		return Robolectric.buildActivity(AutoSet.class).setup();
	}

	static AutoSet start () {
		return launch().get();
	}

	@SuppressWarnings("unchecked")
	static <T extends Preference> T pref (AutoSet autoSet, String key) {
		return (T) autoSet.findPreference(key);
	}

	/** The file that stubs/bin's su, reboot and setprop write to (AUTOSET_STUB_LOG). */
	static Path deviceLog () {
		return Paths.get(System.getenv("AUTOSET_STUB_LOG"));
	}

	/** What the stand-ins recorded, waiting up to five seconds for a line that contains expected. */
	static String waitForDeviceLog (String expected) throws IOException, InterruptedException {
		String text = "";
		for (int i = 0; i < 50; i++) {
			if (Files.exists(deviceLog())) {
				text = new String(Files.readAllBytes(deviceLog()), StandardCharsets.UTF_8);
				if (text.contains(expected)) {
					break;
				}
			}
			Thread.sleep(100);
		}
		return text;
	}

	/** Taps the preference's row in AutoSet's list, then runs what the tap posted. */
	static void click (AutoSet autoSet, Preference preference) {
		ListView list = autoSet.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) == preference) {
				list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
			}
		}
		ShadowLooper.idleMainLooper();
	}

	/** A running process whose /proc/<pid>/cmdline is name alone, as an app's process on a device. */
	static Process process (String name) throws IOException, InterruptedException {
		Process process = new ProcessBuilder("bash", "-c", "exec -a " + name + " cat").start();
		Path cmdline = Paths.get("/proc/" + process.pid() + "/cmdline");
		while (!new String(Files.readAllBytes(cmdline), StandardCharsets.UTF_8).startsWith(name)) {
			Thread.sleep(10);
		}
		return process;
	}

	/** Points the boot scripts folder (setting autoset_boot_scripts_path) at folder, so that nothing reaches /system. */
	static void bootScriptsPath (File folder) {
		Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), "autoset_boot_scripts_path", folder.getPath() + "/");
	}
}
