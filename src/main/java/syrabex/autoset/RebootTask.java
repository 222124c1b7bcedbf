/*
 * Performs the reboot action chosen in the confirmation dialog after its delay. "normal" runs
 * reboot and "soft" restarts zygote, both through a root shell. "ui", "home" and "app:<package>"
 * send signal 2 to every process whose command line equals the target package name. Only the
 * package-stopping paths dismiss the progress dialog, and any other type does nothing.
 */
package syrabex.autoset;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import java.io.DataOutputStream;

public class RebootTask implements Runnable {
	private Context mContext;
	private String mTypeReboot;
	private ProgressDialog mProgressDialog;
	
	public RebootTask (Context context, String typeReboot, ProgressDialog progressDialog) {
		mContext = context;
		mTypeReboot = typeReboot;
		mProgressDialog = progressDialog;
	}
	
	/**
	 * Resolves the activity that handles the home intent and returns its package. It returns null
	 * when nothing resolves.
	 */
	private String getPackageNameHome () {
		String packageName = null;
		PackageManager pm = mContext.getPackageManager();
		Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
		try {
			ActivityInfo ai = i.resolveActivityInfo(pm, 0);
			packageName = ai.packageName;
		}
		catch (Exception e) {
			packageName = null;
		}
		
		return packageName;
	}
	
	private void rebootNormal () {
		try {
			Process p = Runtime.getRuntime().exec("sh");

			DataOutputStream os = new DataOutputStream(p.getOutputStream());

			os.writeBytes("su\n");
			os.writeBytes("reboot\n");
			os.writeBytes("exit\n");

			os.flush();
			os.close();
		}
		catch (Exception ex) { }
	}
	
	private void rebootSoft () {
		try {
			Process p = Runtime.getRuntime().exec("sh");

			DataOutputStream os = new DataOutputStream(p.getOutputStream());

			os.writeBytes("su\n");
			os.writeBytes("setprop ctl.restart zygote\n");
			os.writeBytes("exit\n");

			os.flush();
			os.close();
		}
		catch (Exception ex) { }
	}
	
	private void stopPackage (String packageName) {
		mProgressDialog.dismiss();
		try {
			Process p = Runtime.getRuntime().exec("sh");
			DataOutputStream os = new DataOutputStream(p.getOutputStream());
			os.writeBytes("su\n");
			// The shell loop reads each /proc/<pid>/cmdline and compares it with the package name.
			// For each match it sends SIGINT to the pid taken from the path's last component.
			os.writeBytes("for p in /proc/[0-9]*; do [[ $(<$p/cmdline) = ");
			os.writeBytes(packageName);
			os.writeBytes(" ]] && kill -2 ${p##*/}; done\n");
			os.writeBytes("exit\n");
			os.flush();
			os.close();
		}
		catch (Exception ex) { }
	}
	
	public void run () {
	
		switch (mTypeReboot) {
		case "normal":
			rebootNormal();
			break;
		case "soft":
			rebootSoft();
			break;
		case "ui":
			stopPackage ("com.android.systemui");
			break;
		case "home":
			String packageName = getPackageNameHome();
			if (packageName != null) {
				stopPackage (packageName);
			}
			break;
		default:
			if (mTypeReboot.startsWith("app:")) {
				stopPackage(mTypeReboot.replace("app:", ""));
			}
			break;
		}
	}
}
