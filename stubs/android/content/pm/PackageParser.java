/*
 * Compile-only declaration: the members of the framework's PackageParser that AutoSet calls,
 * among them the SDK 19 ones that android-all 15 lacks. javac reads it (-implicit:none) and
 * writes no class; at run time the host's own PackageParser is used.
 */
package android.content.pm;

import android.content.IntentFilter;
import android.util.DisplayMetrics;

import java.io.File;
import java.util.ArrayList;

public class PackageParser {

	public PackageParser () {}

	public PackageParser (String archiveSourcePath) {}

	public void setSeparateProcesses (String[] procs) {}

	public void setDisplayMetrics (DisplayMetrics metrics) {}

	public Package parsePackage (File packageFile, int flags) throws Exception { return null; }

	public Package parsePackage (File sourceFile, String destCodePath, DisplayMetrics metrics, int flags) { return null; }

	public static class Package {
		public ApplicationInfo applicationInfo;
		public String mOverlayTarget;
		public final ArrayList<Activity> activities = null;
		public final ArrayList<Activity> receivers = null;
		public final ArrayList<Service> services = null;
	}

	public static class Component<II extends IntentFilter> {
		public ArrayList<II> intents;
	}

	public static class Activity extends Component<IntentFilter> {
		public ActivityInfo info;
	}

	public static class Service extends Component<IntentFilter> {
		public ServiceInfo info;
	}
}
