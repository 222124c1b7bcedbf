/*
 * Tests the list preferences that pick scripts, patches, images, audio and files from a folder.
 * Before each test the boot scripts folder is a temporary boot folder. open clicks a list; when no
 * folder is stored yet it answers request 119 with a file in the wanted folder, then polls until
 * the dialog's list has an adapter. choose clicks a row by its trimmed title, ok presses the
 * positive button, and logged waits for a device-log line. Each test checks the value stored in
 * Settings.System, the summary and, for scripts and patches, the su commands and the files in the
 * boot folder.
 */
package syrabex.autoset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The lists of scripts, patches, images, audio and files (typelist script*, patch, image, audio, file). */
@RunWith(RobolectricTestRunner.class)
public class ListMediaTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File boot;
	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	@Before
	public void pointTheBootScriptsFolderAtATemporaryOne () throws IOException {
		boot = folder.newFolder("boot");
		TestScreen.bootScriptsPath(boot);
	}

	private static File write (File file, String text) throws IOException {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/**
	 * alpha.sh gets its title from a *** Alpha *** comment after the shebang, and beta.sh from the
	 * same marks on its #script line; notes.txt has neither and must not be listed.
	 */
	private File scripts () throws IOException {
		File dir = folder.newFolder("scripts");
		write(new File(dir, "alpha.sh"), "#!/system/bin/sh\n# *** Alpha ***\necho alpha\n");
		write(new File(dir, "beta.sh"), "#script *** Beta ***\necho beta\n");
		write(new File(dir, "notes.txt"), "no script\n");
		return dir;
	}

	/**
	 * Each file holds its own name as text, so only the extension sets which list shows it; the
	 * image test later overwrites a.png with a real bitmap.
	 */
	private File media () throws IOException {
		File dir = folder.newFolder("media");
		for (String name : new String[] { "a.png", "b.mp3", "c.txt" }) {
			write(new File(dir, name), name);
		}
		return dir;
	}

	/** Clicks the list; with no folder known yet it asks for one (119), answered with a file in it. */
	private static ListView open (AutoSet autoSet, String key, File inFolder) throws InterruptedException {
		AutoListPreference pref = TestScreen.pref(autoSet, key);
		TestScreen.click(autoSet, pref);
		// The answer is any file in the folder; the list is built from the folder that holds it.
		if (inFolder != null) {
			IntentForResult request = shadowOf(autoSet).getNextStartedActivityForResult();
			assertEquals(119, request.requestCode);
			shadowOf(autoSet).receiveResult(request.intent, Activity.RESULT_OK,
					new Intent().setData(Uri.fromFile(inFolder)));
		}
		ListView list = pref.getDialog().findViewById(
				AutoSet$Utils.getIDinternalId(autoSet, "zff_autoset_listDialog"));
		// Up to 100 rounds of 50 ms, about five seconds, idling the main looper each time until
		// the list gets its adapter.
		for (int i = 0; i < 100 && list.getAdapter() == null; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		return list;
	}

	private static List<String> titles (ListView list) {
		List<String> titles = new ArrayList<>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object row = adapter.getItem(i);
			if (row != null) {
				titles.add(((AutoListPreference$Object) row).entrie.toString().trim());
			}
		}
		return titles;
	}

	private static void choose (ListView list, String title) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object row = adapter.getItem(i);
			if (row != null && ((AutoListPreference$Object) row).entrie.toString().trim().equals(title)) {
				// The click uses a view from the adapter, since the row need not be a laid-out
				// child of the list.
				list.performItemClick(adapter.getView(i, null, list), i, 0);
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		// The failure message lists every title found, to show which rows were there.
		fail("no row " + title + " in " + titles(list));
	}

	private static void ok (AutoSet autoSet, String key) {
		AlertDialog dialog = (AlertDialog) TestScreen.<AutoListPreference>pref(autoSet, key).getDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static String logged (String line) throws Exception {
		String log = TestScreen.waitForDeviceLog(line);
		assertTrue("device log lacks: " + line, log.contains(line));
		return log;
	}

	/**
	 * Polls up to 50 times at 100 ms, about five seconds, and reports whether the file is gone by
	 * then.
	 */
	private static boolean waitGone (File file) throws InterruptedException {
		for (int i = 0; i < 50 && file.exists(); i++) {
			Thread.sleep(100);
		}
		return !file.exists();
	}

	private static String summary (AutoSet autoSet, String key) {
		return TestScreen.pref(autoSet, key).getSummary().toString().trim();
	}

	@Test
	public void scriptIsListedByTitleInstalledAndRunAndReplacesThePreviousChoice () throws Exception {
		File dir = scripts();
		AutoSet autoSet = TestScreen.start();
		// Choosing in media_script runs the script from its own folder, installs a copy with mode
		// 755, stores the source path and shows the title as the summary.
		ListView list = open(autoSet, "media_script", new File(dir, "notes.txt"));
		assertEquals(Arrays.asList("Alpha", "Beta"), titles(list));

		choose(list, "Alpha");
		String alpha = new File(dir, "alpha.sh").getPath();
		logged("su: sh '" + alpha + "'");
		logged("su: chmod 755 '" + boot + "/alpha.sh'");
		assertTrue(new File(boot, "alpha.sh").isFile());
		assertEquals(alpha, Settings.System.getString(resolver, "media_script"));
		assertEquals("Alpha", summary(autoSet, "media_script"));

		// the stored script's folder opens again; another choice takes the place of the installed one
		choose(open(autoSet, "media_script", null), "Beta");
		// The previous install is removed before the new choice is installed.
		logged("su: rm '" + boot + "/alpha.sh'");
		logged("su: chmod 755 '" + boot + "/beta.sh'");
		assertTrue(waitGone(new File(boot, "alpha.sh")));
		assertTrue(new File(boot, "beta.sh").isFile());
	}

	@Test
	public void bootScriptsInstallEveryCheckedScriptOnOkAndRemoveTheUncheckedWithoutRunning () throws Exception {
		File dir = scripts();
		AutoSet autoSet = TestScreen.start();
		// In media_script_b a choice only checks its row; nothing is installed until OK is
		// pressed.
		ListView list = open(autoSet, "media_script_b", new File(dir, "alpha.sh"));
		choose(list, "Alpha");
		choose(list, "Beta");
		assertFalse(new File(boot, "alpha.sh").exists());
		ok(autoSet, "media_script_b");
		logged("su: chmod 755 '" + boot + "/alpha.sh'");
		logged("su: chmod 755 '" + boot + "/beta.sh'");
		assertTrue(new File(boot, "alpha.sh").isFile());

		// Unchecking Alpha and pressing OK removes its copy, keeps beta.sh, stores the remaining
		// script's path, and never runs a script from the source folder.
		choose(open(autoSet, "media_script_b", null), "Alpha");
		ok(autoSet, "media_script_b");
		String log = logged("su: rm '" + boot + "/alpha.sh'");
		assertTrue(waitGone(new File(boot, "alpha.sh")));
		assertTrue(new File(boot, "beta.sh").isFile());
		assertEquals(new File(dir, "beta.sh").getPath(), Settings.System.getString(resolver, "media_script_b"));
		assertFalse(log.contains("su: sh '" + dir));
	}

	@Test
	public void runOnceScriptRunsWithoutInstallingAndAPlainScriptListOnlyStoresTheChoice () throws Exception {
		File dir = scripts();
		AutoSet autoSet = TestScreen.start();
		// media_script_n only stores the choice and shows its title; it runs and installs nothing.
		choose(open(autoSet, "media_script_n", new File(dir, "beta.sh")), "Beta");
		String beta = new File(dir, "beta.sh").getPath();
		assertEquals(beta, Settings.System.getString(resolver, "media_script_n"));
		assertEquals("Beta", summary(autoSet, "media_script_n"));

		// media_script_o runs the script from its folder without copying it, so the boot folder
		// stays empty.
		choose(open(autoSet, "media_script_o", new File(dir, "alpha.sh")), "Alpha");
		String alpha = new File(dir, "alpha.sh").getPath();
		String log = logged("su: sh '" + alpha + "'");
		assertFalse(log.contains("cp '" + alpha));
		assertFalse(log.contains(beta));
		assertEquals(0, boot.list().length);
	}

	@Test
	public void patchIsListedByItsOverlayLabelAndCopiedIntoTheOverlayFolder () throws Exception {
		File dir = folder.newFolder("patches");
		// Builds an overlay APK targeting android whose application label, Dark Bars, becomes its
		// row title.
		File manifest = write(folder.newFile("AndroidManifest.xml"),
				"<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
				+ " package=\"syrabex.autoset.test.darkbars\">"
				+ "<application android:label=\"Dark Bars\" android:hasCode=\"false\" />"
				+ "<overlay android:targetPackage=\"android\" /></manifest>");
		File apk = new File(dir, "darkbars.apk");
		Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(),
				"-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath())
				.inheritIO().start();
		assertEquals(0, aapt.waitFor());
		write(new File(dir, "notes.txt"), "no patch\n");
		AutoSet autoSet = TestScreen.start();
		ListView list = open(autoSet, "media_patch", apk);
		assertEquals(Arrays.asList("Dark Bars"), titles(list));

		choose(list, "Dark Bars");
		// The chosen APK is copied under its own file name into /system/vendor/overlay/.
		logged("su: cp '" + apk + "' '/system/vendor/overlay/darkbars.apk'");
		assertEquals(apk.getPath(), Settings.System.getString(resolver, "media_patch"));
		assertEquals("Dark Bars", summary(autoSet, "media_patch"));
	}

	@Test
	public void imageAndFileListsShowTheirKindOfFilesAndStoreTheChoice () throws Exception {
		File dir = media();
		// an image already 96 px wide keeps its own bitmap as the thumbnail
		try (FileOutputStream png = new FileOutputStream(new File(dir, "a.png"))) {
			Bitmap.createBitmap(96, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		AutoSet autoSet = TestScreen.start();
		ListView list = open(autoSet, "media_image", new File(dir, "c.txt"));
		assertEquals(Arrays.asList("a.png"), titles(list));
		Object row = list.getAdapter().getItem(list.getAdapter().getCount() - 1);
		assertFalse(((BitmapDrawable) ((AutoListPreference$Object) row).thumbnail).getBitmap().isRecycled());
		choose(list, "a.png");
		assertEquals(new File(dir, "a.png").getPath(), Settings.System.getString(resolver, "media_image"));
		assertEquals("a.png", summary(autoSet, "media_image"));

		// media_file has no folder stored yet either, so it asks again, and it lists every file
		// whatever its kind.
		list = open(autoSet, "media_file", new File(dir, "a.png"));
		assertEquals(Arrays.asList("a.png", "b.mp3", "c.txt"), titles(list));
	}

	@Test
	public void audioListsSoundsAndStoresTheChosenOneOnOk () throws Exception {
		File dir = media();
		AutoSet autoSet = TestScreen.start();
		ListView list = open(autoSet, "media_audio", new File(dir, "c.txt"));
		assertEquals(Arrays.asList("b.mp3"), titles(list));
		choose(list, "b.mp3");
		// Choosing alone stores nothing; the choice is only written on OK.
		assertNull(Settings.System.getString(resolver, "media_audio"));
		ok(autoSet, "media_audio");
		assertEquals(new File(dir, "b.mp3").getPath(), Settings.System.getString(resolver, "media_audio"));
		assertEquals("b.mp3", summary(autoSet, "media_audio"));
	}

	@Test
	public void uriListStoresThePickedUrisAndShowsTheirFiles () throws Exception {
		File dir = media();
		AutoSet autoSet = TestScreen.start();
		// media_files asks at once with request 153 for several documents, not for a folder.
		TestScreen.click(autoSet, TestScreen.pref(autoSet, "media_files"));
		IntentForResult request = shadowOf(autoSet).getNextStartedActivityForResult();
		assertEquals(153, request.requestCode);
		assertTrue(request.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

		Uri png = Uri.fromFile(new File(dir, "a.png"));
		Uri txt = Uri.fromFile(new File(dir, "c.txt"));
		// Two URIs are returned; they are stored in order joined by a semicolon, and the summary
		// joins their file names with a slash.
		ClipData clip = ClipData.newRawUri("", png);
		clip.addItem(new ClipData.Item(txt));
		Intent result = new Intent();
		result.setClipData(clip);
		shadowOf(autoSet).receiveResult(request.intent, Activity.RESULT_OK, result);
		ShadowLooper.idleMainLooper();
		assertEquals(png + ";" + txt, Settings.System.getString(resolver, "media_files"));
		assertEquals("a.png / c.txt", summary(autoSet, "media_files"));
		// A fresh AutoSet builds the same summary from the stored setting.
		assertEquals("a.png / c.txt", summary(TestScreen.start(), "media_files"));
	}
}
