/*
 * Tests AutoPreference's static helpers against Robolectric's package and activity managers.
 * Before each test the temporary folder becomes the boot scripts folder and AutoSet is started,
 * and then the shadow package manager receives fake packages. One test compiles a real APK with
 * aapt so that the helpers can take each component's action from its manifest. Another registers
 * launcher and default main activities. The last pairs real child processes with fake
 * running-process records and expects stopPackage to interrupt the matching process.
 */
package syrabex.autoset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** AutoPreference's helpers, started from AutoSet: components by the first action in their APK, packages, processes. */
@RunWith(RobolectricTestRunner.class)
public class AutoPreferenceTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private AutoSet autoSet;
	private ShadowPackageManager packages;

	@Before
	public void setUp () {
		// The boot scripts folder is set before AutoSet starts, so the started screen already sees
		// the temporary folder.
		TestScreen.bootScriptsPath(folder.getRoot());
		autoSet = TestScreen.start();
		packages = shadowOf(autoSet.getPackageManager());
	}

	/** Installs com.example.device from an APK that aapt builds: activity .Main and service .Work, each with one action. */
	private void installApk () throws Exception {
		// The manifest is plain text compiled by aapt against the framework resources at that
		// fixed path, so aapt must be on the PATH and that file must exist; a nonzero exit fails
		// the test.
		File manifest = folder.newFile("AndroidManifest.xml");
		Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
				+ " package=\"com.example.device\"><application>"
				+ "<activity android:name=\".Main\"><intent-filter><action android:name=\"com.example.device.OPEN\"/></intent-filter></activity>"
				+ "<service android:name=\".Work\"><intent-filter><action android:name=\"com.example.device.WORK\"/></intent-filter></service>"
				+ "</application></manifest>").getBytes());
		File apk = new File(folder.getRoot(), "device.apk");
		assertEquals(0, new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
				"/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start().waitFor());
		// The package is registered by hand, and publicSourceDir points at the built APK, the file
		// from which the helpers read each component's action.
		PackageInfo info = new PackageInfo();
		info.packageName = "com.example.device";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		info.applicationInfo.publicSourceDir = apk.getPath();
		ActivityInfo activity = new ActivityInfo();
		ServiceInfo service = new ServiceInfo();
		// Component names are full class names here, while the helpers are called with the short
		// package/.Class form.
		activity.packageName = service.packageName = info.packageName;
		activity.applicationInfo = service.applicationInfo = info.applicationInfo;
		activity.name = "com.example.device.Main";
		service.name = "com.example.device.Work";
		info.activities = new ActivityInfo[] {activity};
		info.services = new ServiceInfo[] {service};
		packages.installPackage(info);
	}

	@Test
	public void startsAndStopsComponentsWithTheFirstActionInTheirApk () throws Exception {
		installApk();
		int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;
		// The short name com.example.device/.Main must come out as the full class name, with the
		// OPEN action taken from the APK and the given flags kept unchanged.
		AutoPreference.startActivity(autoSet, "com.example.device/.Main", flags);
		Intent intent = shadowOf(autoSet).getNextStartedActivity();
		assertEquals("com.example.device.OPEN", intent.getAction());
		assertEquals("com.example.device.Main", intent.getComponent().getClassName());
		assertEquals(flags, intent.getFlags());

		AutoPreference.startService(autoSet, "com.example.device/.Work", Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		intent = shadowOf(autoSet).getNextStartedService();
		assertEquals("com.example.device.WORK", intent.getAction());
		assertEquals("com.example.device.Work", intent.getComponent().getClassName());
		assertEquals(Intent.FLAG_INCLUDE_STOPPED_PACKAGES, intent.getFlags());

		// Stopping builds the same shape of intent as starting: the component and the WORK action
		// from the APK.
		AutoPreference.stopService(autoSet, "com.example.device/.Work");
		intent = shadowOf(autoSet).getNextStoppedService();
		assertEquals("com.example.device.WORK", intent.getAction());
		assertEquals("com.example.device.Work", intent.getComponent().getClassName());
	}

	/**
	 * Gives the activity a MAIN filter in the given category, so only the CATEGORY_LAUNCHER one
	 * yields a launch intent for its package.
	 */
	private void addActivity (ComponentName component, String category) {
		packages.addActivityIfNotPresent(component);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(category);
		packages.addIntentFilterForActivity(component, filter);
	}

	@Test
	public void startPackageStartsTheLaunchIntentOrElseTheMainActivity () {
		ComponentName launcher = new ComponentName("com.example.launcher", "com.example.launcher.Start");
		ComponentName main = new ComponentName("com.example.main", "com.example.main.Main");
		addActivity(launcher, Intent.CATEGORY_LAUNCHER);
		addActivity(main, Intent.CATEGORY_DEFAULT);

		AutoPreference.startPackage(autoSet, "com.example.launcher");
		assertEquals(launcher, shadowOf(autoSet).getNextStartedActivity().getComponent());

		// This package has no launcher activity, so startPackage must fall back to its MAIN
		// activity and add NEW_TASK and CLEAR_TOP.
		AutoPreference.startPackage(autoSet, "com.example.main");
		Intent intent = shadowOf(autoSet).getNextStartedActivity();
		assertEquals(main, intent.getComponent());
		assertEquals(Intent.ACTION_MAIN, intent.getAction());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, intent.getFlags());
	}

	/**
	 * Waits up to ten seconds; 130 is 128 plus signal 2, the exit status of a process ended by
	 * SIGINT.
	 */
	private static void assertInterrupted (Process process) throws InterruptedException {
		assertTrue(process.waitFor(10, TimeUnit.SECONDS));
		assertEquals("SIGINT", 128 + 2, process.exitValue());
	}

	@Test
	public void stopPackageInterruptsTheFirstProcessOfThePackageOrTheProcessOfThatName () throws Exception {
		Process first = TestScreen.process("com.example.first");
		Process second = TestScreen.process("com.example.second");
		// Both records list com.example.run, so stopPackage by package interrupts only the first
		// matching process and leaves the second alive.
		shadowOf((ActivityManager) autoSet.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(
				new ActivityManager.RunningAppProcessInfo("com.example.first", (int) first.pid(), new String[] {"com.example.run"}),
				new ActivityManager.RunningAppProcessInfo("com.example.second", (int) second.pid(), new String[] {"com.example.run"})));

		assertTrue(AutoPreference.stopPackage(autoSet, "com.example.run"));
		assertInterrupted(first);
		assertTrue(second.isAlive());
		// The result is false when no record lists the package.
		assertFalse(AutoPreference.stopPackage(autoSet, "com.example.none"));

		// The overload without a context matches a process by its name, here the second process.
		assertTrue(AutoPreference.stopPackage("com.example.second"));
		assertInterrupted(second);
	}
}
