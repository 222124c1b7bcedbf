/*
 * Tests that a boot-completed broadcast runs the installed boot scripts through su. The boot
 * folder setting points at a temporary folder, and handleScript installs a.sh there with recorded
 * parameters. The broadcast must then run a.sh with those parameters and b.sh with none, and leave
 * c.txt alone. Each script body appends its path, argument count and arguments to the file named
 * by AUTOSET_STUB_LOG, which the device-log waits read.
 */
package syrabex.autoset;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BootTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void bootCompletedRunsTheInstalledScriptsWithTheirParameters () throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File boot = folder.newFolder("boot"), source = folder.newFolder("source");
		Settings.System.putString(context.getContentResolver(), "autoset_boot_scripts_path", boot + "/");
		// $0 is the script path, $# the count and $* the arguments, so a.sh run with x y and it`s
		// logs 2: x y it`s.
		String body = "echo \"ran $0 $#: $*\" >> \"$AUTOSET_STUB_LOG\"\n";
		Files.write(new File(source, "a.sh").toPath(), ("#!/system/bin/sh\n" + body).getBytes());
		// b.sh begins with #script instead of a shebang and is still run; c.txt begins with
		// neither.
		Files.write(new File(boot, "b.sh").toPath(), ("#script\n" + body).getBytes());
		Files.write(new File(boot, "c.txt").toPath(), body.getBytes());
		// a b: install copies a.sh into the boot scripts folder and records its parameters
		AutoSet$Utils.handleScript(context, "b:" + source + "/a.sh", null, "x y;it`s", false);
		// The chmod line shows that the install has finished, so the broadcast only starts after
		// a.sh is in the boot folder.
		TestScreen.waitForDeviceLog("su: chmod 644 '" + boot + "/a.sh'");

		// as the system does: to the receiver that the manifest registers
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		String log = TestScreen.waitForDeviceLog("ran " + boot + "/a.sh 2: x y it`s");
		// The semicolon split the parameters; x y stays one quoted argument, and the backtick is
		// escaped for the shell.
		assertTrue(log.contains("su: sh '" + boot + "/a.sh' \"x y\" \"it\\`s\"\n"));
		log = TestScreen.waitForDeviceLog("ran " + boot + "/b.sh 0: \n");
		assertTrue(log.contains("su: sh '" + boot + "/b.sh'\n"));
		// c.txt must not show up in the log at all.
		assertFalse(TestScreen.waitForDeviceLog(boot + "/c.txt").contains(boot + "/c.txt"));
	}
}
