/*
 * Compile-only declaration: the members of the framework's PreferenceManager that AutoSet calls,
 * among them the ones that android-all 15 keeps package-private. javac reads it (-implicit:none)
 * and writes no class; at run time the host's own PreferenceManager is used.
 */
package android.preference;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class PreferenceManager {

	public interface OnActivityResultListener {
		boolean onActivityResult (int requestCode, int resultCode, Intent data);
	}

	public static void setDefaultValues (Context context, int resId, boolean readAgain) {}

	public SharedPreferences getSharedPreferences () { return null; }

	public Activity getActivity () { return null; }

	public PreferenceFragment getFragment () { return null; }

	public void registerOnActivityResultListener (OnActivityResultListener listener) {}

	public void unregisterOnActivityResultListener (OnActivityResultListener listener) {}
}
