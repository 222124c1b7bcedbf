/*
 * Tests the theme AutoSet starts with and how it reacts to two broadcasts. The number stored under
 * FFautosetthemekey picks the style. The theme broadcast restarts AutoSet only when that number
 * has changed. The boot scripts path broadcast rewrites the stored path before restarting.
 * broadcastRestarts is shared by these tests: it sends the broadcast, runs the main looper, and
 * requires AutoSet to be finishing and a fresh AutoSet to have been started.
 */
package syrabex.autoset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AutoSetTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Resolves a style name in the app's package so it can be compared with getThemeResId.
	 */
	private static int style (AutoSet autoSet, String name) {
		return autoSet.getResources().getIdentifier(name, "style", autoSet.getPackageName());
	}

	/** Sends the broadcast AutoSet listens to and returns the AutoSet it restarts with. */
	private static Intent broadcastRestarts (AutoSet autoSet, String action) {
		autoSet.sendBroadcast(new Intent(action));
		// The receiver runs on the main looper, so the looper is idled before checking that
		// AutoSet is finishing.
		ShadowLooper.idleMainLooper();
		assertTrue(autoSet.isFinishing());
		Intent restart = shadowOf(autoSet).getNextStartedActivity();
		assertEquals(AutoSet.class.getName(), restart.getComponent().getClassName());
		return restart;
	}

	@Test
	public void startsOnTheShippedScreenWithTheDefaultTheme () {
		AutoSet autoSet = TestScreen.start();
		assertTrue(autoSet.getPreferenceScreen().getPreferenceCount() > 0);
		assertEquals(style(autoSet, "AutoSetTheme.White"), autoSet.getThemeResId());
	}

	@Test
	public void themeSettingPicksTheThemeAndItsBroadcastRestarts () {
		// The first start only supplies a resolver; the setting is written before the second
		// start, and there the value 27 must give BlueGrey.Dark.
		ContentResolver resolver = TestScreen.start().getContentResolver();
		Settings.System.putInt(resolver, "FFautosetthemekey", 27);
		AutoSet autoSet = TestScreen.start();
		assertEquals(style(autoSet, "AutoSetTheme.BlueGrey.Dark"), autoSet.getThemeResId());

		Settings.System.putInt(resolver, "FFautosetthemekey", 4);
		Intent restart = broadcastRestarts(autoSet, "ffx.intent.action.CHANGE_AUTOSET_THEME");
		// The restart intent is run as a new activity to check that it takes up the new value 4 as
		// Pink.Light.
		AutoSet restarted = Robolectric.buildActivity(AutoSet.class, restart).setup().get();
		assertEquals(style(restarted, "AutoSetTheme.Pink.Light"), restarted.getThemeResId());
	}

	@Test
	public void themeBroadcastKeepsAutoSetWhenTheThemeIsUnchanged () {
		AutoSet autoSet = TestScreen.start();
		// No setting changed since the start, so the same broadcast must leave AutoSet running.
		autoSet.sendBroadcast(new Intent("ffx.intent.action.CHANGE_AUTOSET_THEME"));
		ShadowLooper.idleMainLooper();
		assertFalse(autoSet.isFinishing());
	}

	@Test
	public void bootScriptsPathBroadcastNormalisesTheSettingAndRestarts () {
		AutoSet autoSet = TestScreen.start();
		ContentResolver resolver = autoSet.getContentResolver();
		String path = folder.getRoot().getAbsolutePath();
		// An absolute path comes back with a trailing slash, both in the setting and in the static
		// sBootScriptsPath.
		Settings.System.putString(resolver, "autoset_boot_scripts_path", path);
		broadcastRestarts(autoSet, "ffx.intent.action.LOCAL_BOOT_SCRIPTS_PATH");
		assertEquals(path + "/", Settings.System.getString(resolver, "autoset_boot_scripts_path"));
		assertEquals(path + "/", AutoSet$Utils.sBootScriptsPath);

		autoSet = TestScreen.start();
		// A bare name such as scripts is placed under /system/vendor/ and also gets a trailing
		// slash.
		Settings.System.putString(resolver, "autoset_boot_scripts_path", "scripts");
		broadcastRestarts(autoSet, "ffx.intent.action.LOCAL_BOOT_SCRIPTS_PATH");
		assertEquals("/system/vendor/scripts/", Settings.System.getString(resolver, "autoset_boot_scripts_path"));
	}
}
