/*
 * Drives the list preferences of the AutoSet screen under Robolectric. Each test opens a
 * preference's dialog by tapping its row in the activity's ListView and waits for rows that load
 * in the background. It then taps rows by label and checks the value written to Settings.System
 * and the summary. setUp points the boot-scripts path setting at a fresh temporary folder before
 * the screen starts. open must run before labels, tap or waitFor on a preference, because those
 * read the dialog's mListView and its adapter. Apps and components come from packages installed
 * into Robolectric's package manager, one of them backed by a real APK that aapt builds.
 */
package syrabex.autoset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.Preference;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListTest {

	/**
	 * Gives each test its own folder tree, which holds the scripts folder and any files a test
	 * writes.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The started screen; the helpers click through its ListView, and the app tests install
	 * packages into its package manager.
	 */
	private AutoSet autoSet;

	@Before
	public void setUp () throws Exception {
		// The path is written with a trailing separator and is already set when TestScreen.start
		// brings up the screen.
		Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				"autoset_boot_scripts_path", tmp.newFolder("scripts").getPath() + "/");
		autoSet = TestScreen.start();
	}

	@Test
	public void entryTapStoresItsValueAndSearchNarrowsTheRows () throws Exception {
		// open waits only for the adapter to exist, with any row count, so these three rows are
		// what the first load produced.
		AutoListPreference pref = open("list_entries");
		assertEquals(Arrays.asList("Red", "Green", "Blue"), labels(pref));
		assertEquals(View.VISIBLE, pref.mSearchText.getVisibility());
		// "rE" keeps Red and Green and drops Blue, so matching ignores case and finds the text
		// anywhere in the label. Filtering is asynchronous, so the test waits for exactly two
		// rows.
		pref.mSearchText.setText("rE");
		waitFor(pref, 2);
		assertEquals(Arrays.asList("Red", "Green"), labels(pref));

		// A single-choice tap stores the entry's value (lowercase "green") rather than its label,
		// and closes the dialog without an OK.
		tap(pref, "Green");
		assertEquals("green", setting("list_entries"));
		assertEquals("Green", pref.getSummary().toString());
		assertNull(pref.getDialog());
		assertNotNull(pref.mIconView.getDrawable());
		// the dialog's progress timer stops with it
		assertEquals(Duration.ZERO, ShadowLooper.shadowMainLooper().getNextScheduledTaskTime());
	}

	@Test
	public void multiChoiceStoresTheCheckedValuesOnOk () throws Exception {
		// The labels are the multi-choice entries that remain after the preference's filter.
		AutoListPreference pref = open("list_multi");
		// filterlist keeps the values holding wifi, bt or gps
		assertEquals(Arrays.asList("Wi-Fi", "Bluetooth", "Location"), labels(pref));
		// Each tap toggles a check. Bluetooth is tapped twice and ends unchecked, and the null
		// below shows that nothing is stored before OK.
		tap(pref, "Wi-Fi");
		tap(pref, "Location");
		tap(pref, "Bluetooth");
		tap(pref, "Bluetooth");
		assertNull(setting("list_multi"));
		((AlertDialog) pref.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Running the main looper lets work posted by the OK click finish before the setting is
		// read.
		ShadowLooper.idleMainLooper();
		// Checked values are joined by a semicolon and their labels by " / ".
		assertEquals("wifi;gps", setting("list_multi"));
		assertEquals("Wi-Fi / Location", pref.getSummary().toString());
	}

	@Test
	public void appListsShowInstalledAppsByLabelAndStoreThePackage () throws Exception {
		// pkg gives these apps a label and no APK path.
		install(pkg("org.example.notes", "Notes", null));
		install(pkg("org.example.clock", "Clock", null));
		ComponentName clockMain = new ComponentName("org.example.clock", "org.example.clock.Main");
		// Only Clock gets a MAIN/LAUNCHER activity, which separates the launchable list from the
		// full one.
		shadowOf(autoSet.getPackageManager()).addActivityIfNotPresent(clockMain);
		shadowOf(autoSet.getPackageManager()).addIntentFilterForActivity(clockMain,
				filter(Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER));

		AutoListPreference app = open("list_app");
		// containsAll checks neither order nor extra packages. AutoSet itself is listed too, and
		// "" is the null item that labels turns into the empty row.
		assertTrue(labels(app).containsAll(Arrays.asList("", "Notes", "Clock", "AutoSet")));
		tap(app, "Notes");
		// The package name is stored, and the label is shown as the summary.
		assertEquals("org.example.notes", setting("list_app"));
		assertEquals("Notes", app.getSummary().toString());

		// list_app_l keeps launchable packages, so Clock is in it and Notes, which has no launcher
		// activity, is not.
		List<String> launchable = labels(open("list_app_l"));
		assertTrue(launchable.containsAll(Arrays.asList("Clock", "AutoSet")));
		assertFalse(launchable.contains("Notes"));
	}

	@Test
	public void componentListsComeFromEachAppsApkNarrowedByTheFilter () throws Exception {
		// Component lists are read from each app's APK, so a real manifest is compiled. aapt
		// packages it against the framework resources into tools.apk, and the test fails unless
		// aapt exits with 0.
		File manifest = tmp.newFile("AndroidManifest.xml");
		File apk = new File(tmp.getRoot(), "tools.apk");
		// Each component gets one intent filter. Share lacks MAIN, Prefs lacks LAUNCHER and Alarm
		// has another action, so these three are the ones the filters must drop.
		Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
				+ " package=\"org.example.tools\"><application>"
				+ activity("activity", "Main", "android.intent.action.MAIN", "android.intent.category.LAUNCHER")
				+ activity("activity", "Share", "android.intent.action.SEND", "android.intent.category.LAUNCHER")
				+ activity("activity", "Prefs", "android.intent.action.MAIN", "android.intent.category.DEFAULT")
				+ activity("service", "Sync", "org.example.SYNC", null)
				+ activity("receiver", "Boot", "android.intent.action.BOOT_COMPLETED", null)
				+ activity("receiver", "Alarm", "org.example.ALARM", null)
				+ "</application></manifest>").getBytes(StandardCharsets.UTF_8));
		Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(),
				"-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath())
				.inheritIO().start();
		assertEquals(0, aapt.waitFor());
		// The installed PackageInfo points at the built APK and repeats the components with the
		// labels that the rows show.
		PackageInfo tools = pkg("org.example.tools", "Tools", apk.getPath());
		tools.activities = new ActivityInfo[] {component(new ActivityInfo(), tools, ".Main", "Tools Main"),
				component(new ActivityInfo(), tools, ".Share", "Share"),
				component(new ActivityInfo(), tools, ".Prefs", "Prefs")};
		tools.services = new ServiceInfo[] {component(new ServiceInfo(), tools, ".Sync", "Sync")};
		tools.receivers = new ActivityInfo[] {component(new ActivityInfo(), tools, ".Boot", "Boot"),
				component(new ActivityInfo(), tools, ".Alarm", "Alarm")};
		install(tools);

		// filterlist "action=MAIN category=LAUNCHER"
		AutoListPreference activity = open("list_activity");
		List<String> activities = labels(activity);
		assertTrue(activities.contains("Tools Main"));
		assertFalse(activities.contains("Share") || activities.contains("Prefs"));
		// An activity is stored as package/class, the flattened ComponentName form with the full
		// class name.
		tap(activity, "Tools Main");
		assertEquals("org.example.tools/org.example.tools.Main", setting("list_activity"));
		assertEquals("Tools Main", activity.getSummary().toString());

		// The service list has no filter here, so Sync shows.
		assertTrue(labels(open("list_service")).contains("Sync"));
		// filterlist "action=BOOT_COMPLETED"
		List<String> receivers = labels(open("list_receiver"));
		assertTrue(receivers.contains("Boot"));
		assertFalse(receivers.contains("Alarm"));
	}

	@Test
	public void pickerStartsGetContentAndTakesTheResultsBack () throws Exception {
		// a.txt is placed in external storage to be reached through the external storage documents
		// URI, and b.txt through DataProvider's _data column.
		File storage = Environment.getExternalStorageDirectory();
		storage.mkdirs();
		File a = write(new File(storage, "a.txt"));
		File b = write(tmp.newFile("b.txt"));
		File c = write(tmp.newFile("c.txt"));
		// Registers DataProvider under the authority that uriB uses, so querying uriB yields b's
		// path.
		Robolectric.setupContentProvider(DataProvider.class, "syrabex.autoset.listtest");
		AutoListPreference pref = TestScreen.pref(autoSet, "list_files");

		// 153: several files, from the external storage documents and from a provider's _data
		click(pref);
		// The click starts GET_CONTENT for a result, and the request code picks how the result is
		// handled.
		IntentForResult started = shadowOf(autoSet).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());
		assertEquals(153, started.requestCode);
		assertTrue(started.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
		Uri uriA = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Aa.txt");
		// Uri.encode turns the whole path into one segment, which getLastPathSegment in
		// DataProvider returns decoded.
		Uri uriB = Uri.parse("content://syrabex.autoset.listtest/" + Uri.encode(b.getPath()));
		ClipData clip = ClipData.newRawUri("", uriA);
		clip.addItem(new ClipData.Item(uriB));
		Intent data = new Intent();
		data.setClipData(clip);
		// receiveResult answers the request that started this intent, here the multiple-file one.
		shadowOf(autoSet).receiveResult(started.intent, Activity.RESULT_OK, data);
		// The URIs are stored as given, in clip order, while the summary shows only each file's
		// name.
		assertEquals(uriA + ";" + uriB, setting("list_files"));
		assertEquals("a.txt / b.txt", pref.getSummary().toString());

		// 136: one file
		click(pref);
		// callOnActivityResult hands the result in under the request code that the test names. A
		// file URI is stored unchanged.
		shadowOf(autoSet).callOnActivityResult(136, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(c)));
		assertEquals(Uri.fromFile(c).toString(), setting("list_files"));
		assertEquals("c.txt", pref.getSummary().toString());

		// 119: the picked file's folder opens in the dialog
		click(pref);
		// For the folder request the dialog lists c's folder, the temp root. The rows are b.txt
		// and c.txt, without a.txt from external storage and without the scripts folder that sits
		// in the same root.
		shadowOf(autoSet).callOnActivityResult(119, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(c)));
		waitFor(pref, 2);
		assertTrue(pref.getDialog().isShowing());
		assertEquals(Arrays.asList("b.txt", "c.txt"), labels(pref));
	}

	@Test
	public void preparingTheScriptFoldersRemountsReadOnlyAfterwards () throws Exception {
		// the script and patch lists prepare their folders once per process: start afresh
		long mark = Files.exists(TestScreen.deviceLog()) ? Files.size(TestScreen.deviceLog()) : 0;
		// The static sPathListArray outlives a single start, and clearing it makes this start
		// prepare the folders again.
		AutoSet$Utils.sPathListArray.clear();
		TestScreen.start();
		// Only log text written after mark belongs to this start, because the device log is shared
		// with earlier starts.
		String log = "";
		// Polls up to 50 times, 100 ms apart (about 5 s), until at least one read-only remount is
		// logged and read-write and read-only remounts pair up. On timeout the asserts below fail
		// and print the log.
		for (int i = 0; i < 50 && (count(log, "ro,remount") == 0
				|| count(log, "rw,remount") != count(log, "ro,remount")); i++) {
			Thread.sleep(100);
			byte[] bytes = Files.readAllBytes(TestScreen.deviceLog());
			log = new String(bytes, (int) mark, bytes.length - (int) mark, StandardCharsets.UTF_8);
		}
		assertTrue(log, log.contains("chmod -R 755 '/system/vendor/overlay/'"));
		assertTrue(log, count(log, "ro,remount") > 0);
		assertEquals(log, count(log, "rw,remount"), count(log, "ro,remount"));
	}

	/** Answers the path in its URI as the _data column, as media providers do. */
	public static class DataProvider extends ContentProvider {
		@Override public boolean onCreate () { return true; }
		/**
		 * Ignores projection, selection and order, and returns one row whose single _data column
		 * is the URI's last decoded path segment.
		 */
		@Override public Cursor query (Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor cursor = new MatrixCursor(new String[] {"_data"});
			cursor.addRow(new Object[] {uri.getLastPathSegment()});
			return cursor;
		}
		@Override public String getType (Uri uri) { return null; }
		@Override public Uri insert (Uri uri, ContentValues v) { return null; }
		@Override public int delete (Uri uri, String s, String[] a) { return 0; }
		@Override public int update (Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	private String setting (String key) {
		return Settings.System.getString(autoSet.getContentResolver(), key);
	}

	/**
	 * Counts matches by splitting. The limit -1 keeps trailing empty strings, so a match at the
	 * end counts: "a,b," split on "," gives 3 parts, so the count is 2, and "" gives 0. part is
	 * read as a regular expression.
	 */
	private static int count (String text, String part) {
		return text.split(part, -1).length - 1;
	}

	private static File write (File file) throws Exception {
		Files.write(file.toPath(), "x".getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/**
	 * Builds one manifest component with a relative name such as ".Main" and an intent filter of
	 * one action, plus one category unless category is null.
	 */
	private static String activity (String tag, String name, String action, String category) {
		return "<" + tag + " android:name=\"." + name + "\"><intent-filter><action android:name=\"" + action + "\"/>"
				+ (category == null ? "" : "<category android:name=\"" + category + "\"/>")
				+ "</intent-filter></" + tag + ">";
	}

	private static IntentFilter filter (String action, String category) {
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(category);
		return filter;
	}

	private void install (PackageInfo info) {
		shadowOf(autoSet.getPackageManager()).installPackage(info);
	}

	/**
	 * Both source dirs are set to apk, which is null for apps without a file.
	 */
	private static PackageInfo pkg (String pkg, String label, String apk) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.sourceDir = apk;
		info.applicationInfo.publicSourceDir = apk;
		return info;
	}

	/**
	 * Fills in a component of pkg. It prefixes the package to a relative name, so ".Sync" becomes
	 * org.example.tools.Sync, and it shares pkg's ApplicationInfo.
	 */
	private static <T extends android.content.pm.ComponentInfo> T component (T info, PackageInfo pkg, String name,
			String label) {
		info.packageName = pkg.packageName;
		info.name = pkg.packageName + name;
		info.nonLocalizedLabel = label;
		info.applicationInfo = pkg.applicationInfo;
		return info;
	}

	/** Taps the preference's row on the AutoSet screen. */
	private void click (Preference pref) {
		// Scans list positions for this exact Preference object with no upper bound, so the
		// preference must be on the screen.
		ListView list = autoSet.getListView();
		int position = 0;
		while (list.getItemAtPosition(position) != pref) {
			position++;
		}
		tapRow(list, position);
	}

	private static void tapRow (ListView list, int position) {
		// The row is scrolled into view and laid out first, because getChildAt reaches only
		// visible rows, indexed from the first visible position.
		list.setSelection(position);
		ShadowLooper.idleMainLooper();
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
		// A second idle runs whatever the click posted, such as showing the dialog.
		ShadowLooper.idleMainLooper();
	}

	/** Opens the list's dialog and waits for its rows, which load in the background. */
	private AutoListPreference open (String key) throws InterruptedException {
		AutoListPreference pref = TestScreen.pref(autoSet, key);
		click(pref);
		waitFor(pref, -1);
		return pref;
	}

	/** Waits for the dialog's rows (count -1: any), which load or filter in the background. */
	private static void waitFor (AutoListPreference pref, int count) throws InterruptedException {
		// Up to 500 rounds, 10 ms apart (about 5 s), each idling the main looper so that results
		// posted from the background load are delivered. On timeout it returns quietly and leaves
		// the caller's asserts to fail.
		for (int i = 0; i < 500; i++) {
			ShadowLooper.idleMainLooper();
			if (pref.mListView != null && pref.mListView.getAdapter() != null
					&& (count < 0 || pref.mListView.getAdapter().getCount() == count)) {
				return;
			}
			Thread.sleep(10);
		}
	}

	/** The labels of the dialog's rows, "" for the empty row. */
	private static List<String> labels (AutoListPreference pref) {
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < pref.mListView.getAdapter().getCount(); i++) {
			Object row = pref.mListView.getAdapter().getItem(i);
			// Any non-null row is an AutoListPreference$Object, whose entrie is its label.
			labels.add(row == null ? "" : ((AutoListPreference$Object) row).entrie.toString());
		}
		return labels;
	}

	private static void tap (AutoListPreference pref, String label) {
		// The index among the current, possibly filtered, rows is the adapter position that gets
		// tapped.
		tapRow(pref.mListView, labels(pref).indexOf(label));
	}
}
