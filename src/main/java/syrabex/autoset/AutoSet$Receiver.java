/*
 * Handles broadcasts for the settings screen, chiefly boot completion. On boot it refreshes the
 * boot-scripts path and lists that directory. It keeps files that carry a shell marker and then
 * runs all of them in one root shell, each with the arguments stored for its file name in the
 * autoset_boot_scripts_parameters setting. The theme and path actions reach the AutoSet activity
 * only when the receiver was built with one. The no-argument constructor leaves autoSet null, so
 * those two actions then only refresh the path.
 */
package syrabex.autoset;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import libcore.io.IoUtils;

public class AutoSet$Receiver extends BroadcastReceiver {

	final AutoSet autoSet;
	
	public AutoSet$Receiver () {
		autoSet = null;
	}
	
	public AutoSet$Receiver (AutoSet setActivity) {
		autoSet = setActivity;
	}
	
	/**
	 * Accepts only files of at most 10240 bytes whose text contains "#!/system/bin/sh" or
	 * "#script" anywhere, not just on the first line. A read failure yields false.
	 */
	private boolean checkScript (File file) {
		boolean result = false;
		
		String content = null;
		
		try {
			int len = (int)file.length();
			
			if (len > 10240) {
				return false;
			}
			
			content = IoUtils.readFileAsString(file.getAbsolutePath());
		}
		catch (IOException e) {
			content = null;
		}
		
		if (content != null) {
			int start = -1;
			start = content.indexOf("#!/system/bin/sh");
			
			if (start >= 0) {
				result = true;
			}
			else {
				start = content.indexOf("#script");
				if (start >= 0) {
					result = true;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * The setting holds ";"-separated entries of the form name###arg1###arg2. Only the first entry
	 * whose name matches exactly is used. Each argument is escaped and double-quoted, so
	 * "a.sh###x###y$z" yields  "x" "y\$z" for a.sh. The result is null when nothing matches or the
	 * entry has no arguments.
	 */
	private String getScriptParameters (Context context, String scriptname) {
		String result = null;
		String value = Settings.System.getString(context.getContentResolver(), "autoset_boot_scripts_parameters");
		
		if (value != null && !value.isEmpty()) {
			StringBuffer buffer = new StringBuffer();
			String[] params = value.split(";");
			for (String string : params) {
				String[] elements = string.split("###");
				value = elements[0];
				if (value.equals(scriptname)) {
					int len = elements.length;
					for (int i=1;i<len;i++) {
						buffer.append(" \"");
						buffer.append(AutoSet$Utils.formatSpecialSymbol(elements[i]));
						buffer.append("\"");
				    }
					break;
				}
			}

			if (buffer.length() != 0) {
				result = buffer.toString();
			}
		}
		
		return result;
	}

	/**
	 * Returns an empty list when the path is unset, missing or not a directory, or when the
	 * listing fails. Otherwise it returns every directory entry in listing order.
	 */
	private ArrayList loadAutoScripts () {
		ArrayList result = new ArrayList();
		
		String path = AutoSet$Utils.sBootScriptsPath;
		
		if (path == null) {
			return result;
		}
		
		File dir = new File(path);
		if (!dir.exists() || !dir.isDirectory()) {
			return result;
		}
		
		File[] files = dir.listFiles();
		if (files == null) {
			return result;
		}
		
		result.addAll(Arrays.asList(files));
		
		return result;
	}
	
	/**
	 * Each command must already end in a newline. The shell is not waited for, so the call returns
	 * before the scripts finish. An empty array still starts a shell that only runs su and exit.
	 */
	private void runSH (String[] paramList) {
		if (paramList != null) {
			try {
				Process p = Runtime.getRuntime().exec("sh");
			
				DataOutputStream os = new DataOutputStream(p.getOutputStream());

				os.writeBytes("su\n");
				
				for (String command : paramList) {
					os.writeBytes(command);
				}
				
				os.writeBytes("exit\n");
				os.flush();
				os.close();
			}
			catch (Exception e) { 
				Log.e("FF RUNSH BOOT SCRIPT LOG ERROR: ", e.getMessage());
			}
		}
	}

	@Override
	public void onReceive (Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			// Re-reads and normalises the stored path first, because loadAutoScripts reads the
			// static AutoSet$Utils.sBootScriptsPath.
			AutoSet$Utils.setBootScriptsPath (context);
			ArrayList commands = new ArrayList();
			for (Object object : loadAutoScripts()) {
				File file = (File)object;
				if (checkScript(file)) {
					String parameters = getScriptParameters(context, file.getName());
					// The script path is single-quoted for the shell and its stored arguments
					// follow it. For example: sh '/system/vendor/scripts/a.sh' "1".
					commands.add("sh " + AutoSet$Utils.quoteShellArg(file.getPath()) + (parameters != null ? parameters : "") + "\n");
				}
			}
			runSH((String[])commands.toArray(new String[0]));
		}
		else {
			if (action.equals("ffx.intent.action.CHANGE_AUTOSET_THEME")) {
				if (autoSet != null) {
					autoSet.changeAutoSetTheme ();
				}
			}
			else {
				if (action.equals("ffx.intent.action.LOCAL_BOOT_SCRIPTS_PATH")) {				
					AutoSet$Utils.setBootScriptsPath (context);
					if (autoSet != null) {
						autoSet.restartAutoSet();
					}
				}
			}
		}
	}
}
