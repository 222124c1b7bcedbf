/*
 * Static helpers shared by the automatic preferences, the settings activity and the boot receiver.
 * Settings are read and written by reflection on the android.provider.Settings subclass that
 * setTypeSet stores in each preference, and dependency checks, resource lookups and colour
 * handling build on that. postASet dispatches the work that follows a value change to
 * sendBroadcast and handleScript. handleScript writes commands to a root shell that remounts the
 * boot-scripts directory, runs scripts, copies or removes them there, and records their arguments
 * in autoset_boot_scripts_parameters, which the boot receiver reads later. Static fields carry the
 * boot-scripts path set by setBootScriptsPath and the live activity set by AutoSet.
 */
package syrabex.autoset;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageParser;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.internal.util.XmlUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AutoSet$Utils {
	public static final boolean DEBUG = false;
	/**
	 * Set only by setBootScriptsPath, where it always ends in "/". The boot receiver lists this
	 * directory.
	 */
	public static String sBootScriptsPath;
	public static ArrayList sPathListArray;
	public static Preference sPreferenceInstance;
	public static String sPreferenceKey;
	/**
	 * Set in AutoSet.onCreate and cleared in onDestroy, and used by
	 * AutoSet.startActivityForResultStatic.
	 */
	public static Activity sActivity;
	
	/**
	 * Starts a root shell that runs only ls, waits for it to exit, then polls every 100 ms until
	 * the process is gone, logging each step. Every exception is ignored.
	 */
	private static void blankSuRequest () {
		int exitCode;
		
		try {	
			Process p = Runtime.getRuntime().exec("sh");
			
			AutoSet$Utils.log(p.isAlive());
			
			DataOutputStream os = new DataOutputStream(p.getOutputStream());
			
			os.writeBytes("su\n");
			os.writeBytes("ls\n");
			os.writeBytes("exit\n");
			os.flush();
			os.close();
			
			exitCode = p.waitFor();
			AutoSet$Utils.log(exitCode);
			
			while (true) {
				boolean result = p.isAlive();
				if (!result) {
					break;
				}
				Thread.sleep(100);
				AutoSet$Utils.log(result);
			}
		}
		catch (Exception e) { }
	}
	
	/**
	 * Returns true below Android N. On N and later it returns false when the per-package setting
	 * is 0 or missing, and true for any other stored integer.
	 */
	public static boolean checkDataCleared (Preference preference) {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			Context context = preference.getContext();
			String packageName = context.getPackageName();
			StringBuffer buffer = new StringBuffer();
			buffer.append("autoset_data_cleared_");
			buffer.append(packageName);
			String key = buffer.toString();
			
			ContentResolver resolver = context.getContentResolver();
			try {
				int value = Settings.System.getInt(resolver, key);
				if (value == 0) {
					result = false;
				}
			}
			catch (Settings.SettingNotFoundException e) {
				result = false;
			}
		}

		return result;
	}
	
	public static void clearKey (Preference preference) {
		PreferenceManager preferenceManager = preference.getPreferenceManager();
		SharedPreferences preferences = preferenceManager.getSharedPreferences();
		SharedPreferences.Editor editor = preferences.edit();
		String key = preference.getKey();
		
		if (key != null) {
			// commit writes synchronously, so the key is gone before this method returns.
			editor.remove(key).commit();
		}
	}
	
	public static void clearKeyCheckDataCleared (Preference preference) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			Context context = preference.getContext();
			String packageName = context.getPackageName();
			StringBuffer buffer = new StringBuffer();
			buffer.append("autoset_data_cleared_");
			buffer.append(packageName);
			String key = buffer.toString();
			
			ContentResolver resolver = context.getContentResolver();
			Settings.System.putInt(resolver, key, 0);
		}
	}
	
	/**
	 * Accepts "#AARRGGBB", "0xAARRGGBB" or six-digit RRGGBB forms, where six digits get alpha 255.
	 * For example, "#80FF0000" gives a=128, r=255, g=0, b=0. A value with neither prefix that
	 * starts with "-" is parsed as a signed integer, falling back to -1. Bad hex digits throw
	 * NumberFormatException.
	 */
	public static int convertToColorInt (String argb) throws NumberFormatException {
		int ret = 0;
		
		boolean resultAction = false;
        if (argb.startsWith("#")) {
        	// replace removes every "#", not only the leading one.
        	argb = argb.replace("#", "");
            resultAction = true;
        }

        if (!resultAction) {
        	resultAction = argb.startsWith("0x");
            if (resultAction) {
            	argb = argb.replace("0x", "");
            }
        }

        if (!resultAction && argb.startsWith("-")) {
            ret = -1;
            try {
            	ret = XmlUtils.convertValueToInt(argb, -1);
            }
            catch (NumberFormatException ex) { }
        }
        else {
            int a = -1;
            int r = -1;
            int g = -1;
            int b = -1;

            if (argb.length() == 8) {
            	a = Integer.parseInt(argb.substring(0, 2), 16);
                r = Integer.parseInt(argb.substring(2, 4), 16);
                g = Integer.parseInt(argb.substring(4, 6), 16);
                b = Integer.parseInt(argb.substring(6, 8), 16);
            }
            else {
            	if (argb.length() == 6) {
            		a = 255;
                    r = Integer.parseInt(argb.substring(0, 2), 16);
                    g = Integer.parseInt(argb.substring(2, 4), 16);
                    b = Integer.parseInt(argb.substring(4, 6), 16);
                }
            }
            
            ret = Color.argb(a, r, g, b);
        }
        
		return ret;
	}
	
	/**
	 * For each script it records the file name in scriptnames, even when no copy is needed. If no
	 * file with that name is in the boot directory, it writes cp and chmod 644 commands. For
	 * example, "/sdcard/a.sh" with "/system/vendor/scripts/" yields cp '/sdcard/a.sh'
	 * '/system/vendor/scripts/a.sh'. The existence test runs in the app process, not in the root
	 * shell.
	 */
	private static void copyScript (
			DataOutputStream os,
			List scripts,
			List scriptnames,
			String bootscriptspath) throws IOException {
		if (scripts == null || bootscriptspath == null) {
			return;
		}
		
		int len = scripts.size();
		if (len == 0) {
			return;
		}
		
		for (int i=0;i<len;i++) {
			String script = (String)scripts.get(i);
			File scriptFile = new File(script);
			String name = scriptFile.getName();
			scriptnames.add(name);
			File destfile;
			StringBuffer buffer = new StringBuffer();
			buffer.append(bootscriptspath);
			if (!bootscriptspath.endsWith("/")) {
				buffer.append("/");
			}
			buffer.append(name);
			String dest = buffer.toString();
			destfile = new File(dest);
			if (destfile.exists() && destfile.isFile()) {
				continue;
			}
			os.writeBytes("cp ");
			os.writeBytes(quoteShellArg(script));
			os.writeBytes(" ");
			os.writeBytes(quoteShellArg(dest));
			os.writeBytes("\n");
			os.writeBytes("chmod 644 ");
			os.writeBytes(quoteShellArg(dest));
			os.writeBytes("\n");
		}
	}
	
	/**
	 * Appends each trimmed, non-empty ";"-separated path that exists as a regular file, in input
	 * order and keeping duplicates.
	 */
	private static void createScriptSequence (List targetList,
			String paths,
			boolean patchDetected) {
		if (paths != null) {
			String[] pathArray = paths.split(";");
			
			for (String path : pathArray) {
				if (path != null) {
					path = path.trim();
					if (!path.isEmpty()) {
						try {
							if (false) {
								throw new IOException();
							}
							File file = new File(path);
							if (file.exists() && file.isFile()) {
								if (!patchDetected) {
									patchDetected = path.startsWith("/system/");
									if (!patchDetected) {
										patchDetected = path.startsWith("/vendor/");
									}
								}
								targetList.add(path);
							}
							else {
								continue;
							}
						}
						catch (IOException e) { }
					}
				}
			}
		}
	}
	
	/**
	 * Removes from the boot directory each script that has a file of the same name there. Only
	 * those names are added to scriptnames, which setBootScriptsParameters later uses to drop
	 * their stored arguments.
	 */
	private static void deleteScript (
			DataOutputStream os,
			List scripts,
			List scriptnames,
			String bootscriptspath) throws IOException {
		if (scripts == null || bootscriptspath == null) {
			return;
		}
		
		int len = scripts.size();
		if (len == 0) {
			return;
		}
		
		for (int i=0;i<len;i++) {
			String script = (String)scripts.get(i);
			File scriptFile = new File(script);
			String name = scriptFile.getName();
			
			File destfile;
			StringBuffer buffer = new StringBuffer();
			buffer.append(bootscriptspath);
			if (!bootscriptspath.endsWith("/")) {
				buffer.append("/");
			}
			buffer.append(name);
			String dest = buffer.toString();
			
			destfile = new File(dest);
			if (destfile.exists() && destfile.isFile()) {
				scriptnames.add(destfile.getName());
				os.writeBytes("rm ");
				os.writeBytes(quoteShellArg(dest));
				os.writeBytes("\n");
			}
		}
	}
	
	/**
	 * Wraps the argument in single quotes and turns each embedded quote into '\'' (close the
	 * quote, add an escaped quote, reopen). For example, it's becomes 'it'\''s'.
	 */
	static String quoteShellArg (String arg) {
		return "'" + arg.replace("'", "'\\''") + "'";
	}
	
	/**
	 * Escapes ", $, \ and ` with a backslash so the text can sit inside double quotes in a shell
	 * command. For example, a"b becomes a\"b. A null or empty input is returned unchanged.
	 */
	public static String formatSpecialSymbol (String parameter) {
		String resultString = parameter;
		
		if (parameter != null) {
			char[] specialsymbols = new char[] {
					'"',
					'$',
					'\\',
					'`'
			};
			char[] chars = parameter.toCharArray();
			
			if (chars != null) {
				int len = chars.length;
				if (len != 0) {
					StringBuffer sb = new StringBuffer();
					for (int i=0;i<len;i++) {
						char ch = chars[i];
						for (int ii=0;ii<specialsymbols.length;ii++) {
							char symbol = specialsymbols[ii];
							if (ch == symbol) {
								sb.append('\\');
								if (ch == symbol) {
									break;
								}
							}
						}
						sb.append(ch);
						resultString = sb.toString();
					}
				}
			}
		}
		
		return resultString;
	}
	
	public static String getBootScriptsPath (Context context) {
		ContentResolver resolver = context.getContentResolver();
		return Settings.System.getString(resolver, "autoset_boot_scripts_path");
	}
	
	/**
	 * Returns false only for an AutoListPreference whose list type is 0 or more, and true for
	 * every other preference. Callers use it to choose between exact matching and substring
	 * matching.
	 */
	private static boolean getDependencyStrongCheck (Preference preference) {
		boolean result = true;
		if (preference instanceof AutoCheckBoxPreference
				|| preference instanceof AutoSwitchPreference
				|| preference instanceof AutoEditTextPreference
				|| preference instanceof AutoSeekPreference
				|| preference instanceof AutoColorPickerPreference) {}
		
		else {
			if (preference instanceof AutoListPreference) {
				if (((AutoListPreference)preference).mListType >= 0) {
					result = false;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Scans the components in order and returns the first action of the first IntentFilter that
	 * has any actions. It returns null when none is found.
	 */
	public static String getFirstAction (List info) {
		String action = null;
		
		if (info != null) {
			int size = info.size();
			for (int i=0;i<size;i++) {
				Object object = info.get(i);
				if (!(object instanceof PackageParser.Component)) {
					continue;
				}
			
				PackageParser.Component component = (PackageParser.Component)object;
			
				ArrayList intents = component.intents;
			
				if (intents != null) {
					int ciSize = intents.size();
					for (int ii=0;ii<ciSize;ii++) {
						object = intents.get(ii);
						if (!(object instanceof IntentFilter)) {
							continue;
						}
					
						IntentFilter filter = (IntentFilter)object;
						if (filter.countActions() > 0) {
							action = filter.getAction(0);
							if (action != null) {
								return action;
							}
						}
					}
				}
			}
		}
		
		return action;
	}
	
	public static int getIDandroidAttr (Context context, String key) {
		
		return context.getResources().getIdentifier(key, "attr", "android");
		
	}
	
	public static int getIDandroidId (Context context, String key) {
		return context.getResources().getIdentifier(key, "id", "android");
	}
	
	public static int getIDandroidString (Context context, String key) {
		return context.getResources().getIdentifier(key, "string", "android");
	}
	
	public static int getIDandroidStyle (Context context, String key) {
		return context.getResources().getIdentifier(key, "style", "android");
	}
	
	/**
	 * The getIDinternal* lookups use the app's own package when this class's name starts with it,
	 * for example syrabex.autoset with syrabex.autoset.AutoSet$Utils. Otherwise they use the
	 * "android" package. Each returns 0 when the resource is absent.
	 */
	public static int getIDinternalDrawable (Context context, String key) {
		String name = AutoSet$Utils.class.getName();
		String pkgname = context.getPackageName();
		
		if (!name.startsWith(pkgname)) {
			pkgname = "android";
		}
		return context.getResources().getIdentifier(key, "drawable", pkgname);
	}
	
	public static int getIDinternalId (Context context, String key) {
		String name = AutoSet$Utils.class.getName();
		String pkgname = context.getPackageName();
		
		if (!name.startsWith(pkgname)) {
			pkgname = "android";
		}
		return context.getResources().getIdentifier(key, "id", pkgname);
	}
	
	public static int getIDinternalLayout (Context context, String key) {
		String name = AutoSet$Utils.class.getName();
		String pkgname = context.getPackageName();
		
		if (!name.startsWith(pkgname)) {
			pkgname = "android";
		}
		return context.getResources().getIdentifier(key, "layout", pkgname);
	}
	
	public static int getIDinternalString (Context context, String key) {
		String name = AutoSet$Utils.class.getName();
		String pkgname = context.getPackageName();
		
		if (!name.startsWith(pkgname)) {
			pkgname = "android";
		}
		return context.getResources().getIdentifier(key, "string", pkgname);
	}
	
	public static int getIDinternalStyle (Context context, String key) {
		String name = AutoSet$Utils.class.getName();
		String pkgname = context.getPackageName();
		
		if (!name.startsWith(pkgname)) {
			pkgname = "android";
		}
		return context.getResources().getIdentifier(key, "style", pkgname);
	}
	
	public static int getIDinternalXml (Context context, String key) {
		String name = AutoSet$Utils.class.getName();
		String pkgname = context.getPackageName();
		
		if (!name.startsWith(pkgname)) {
			pkgname = "android";
		}
		return context.getResources().getIdentifier(key, "xml", pkgname);
	}
	
	/**
	 * A stored value that is missing or not a decimal integer surfaces as
	 * SettingNotFoundException, because Integer.parseInt(null) also throws NumberFormatException.
	 */
	public static int getInt (Preference preference, String key)
			throws Settings.SettingNotFoundException {
		String value = getString(preference, key);
		
		try {
			return Integer.parseInt(value);
		}
		catch (NumberFormatException e) {
			throw new Settings.SettingNotFoundException(key);
		}
	}
	
	/**
	 * Returns a shell remount command, rw or, when unmount is set, ro, only for paths under
	 * /system/ or /vendor/, and null otherwise. When /vendor canonicalises to itself it is treated
	 * as its own mount, so even a /system/ path remounts /vendor. Otherwise /system is remounted.
	 */
	public static String getMountPath (String path, boolean unmount) {
		String mount = null;
		if (path != null) {
			if (path.startsWith("/system/") || path.startsWith("/vendor/")) {
				boolean systemPath = true;
				try {
					File vendorFile = new File("/vendor");
					if ("/vendor".equals(vendorFile.getCanonicalPath())) {
						systemPath = false;
					}
				}
				catch (IOException e) {
					return mount;
				}
				
				if (systemPath) {
					mount = "mount -o rw,remount /system\n";
					if (unmount) {
						mount = "mount -o ro,remount /system\n";
					}
				}
				else {
					mount = "mount -o rw,remount /vendor\n";
					if (unmount) {
						mount = "mount -o ro,remount /vendor\n";
					}
				}
			}
		}
		
		return mount;
	}
	
	/**
	 * Calls the static getString(ContentResolver, String) of the Settings class stored on the
	 * preference. It returns null when no class is stored or the call fails.
	 * IllegalAccessException is rethrown unchecked.
	 */
	public static String getString (Preference preference, String key) {
		String value = null;
		
		Class[] paramTypes = new Class[] {
			ContentResolver.class,
			String.class
		};
		
		Class settingsClass = getTypeSet(preference);
		if (settingsClass == null) {
			return value;
		}
		
		Object result;
		try {
			Method method = settingsClass.getMethod ("getString", paramTypes);
			result = method.invoke (
					null,
					preference.getContext().getContentResolver(),
					key);
		} catch (InvocationTargetException | NoSuchMethodException e) {
			return value;
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		
		value = (String)result;
		
		return value;
	}
	
	/**
	 * Checks the preference types in a fixed order and reads mTypeSet from the first match. Any
	 * other preference type yields null.
	 */
	private static Class getTypeSet (Preference preference) {
		Class settingsClass = null;
		boolean found = false;
		if (preference instanceof AutoCheckBoxPreference) {
			AutoCheckBoxPreference auto = (AutoCheckBoxPreference)preference;
			found = true;
			settingsClass = auto.mTypeSet;
		}
		
		if (!found) {
			if (preference instanceof AutoSwitchPreference) {
				AutoSwitchPreference auto = (AutoSwitchPreference)preference;
				found = true;
				settingsClass = auto.mTypeSet;
			}
			
			if (!found) {
				if (preference instanceof AutoEditTextPreference) {
					AutoEditTextPreference auto = (AutoEditTextPreference)preference;
					found = true;
					settingsClass = auto.mTypeSet;
				}
				
				if (!found) {
					if (preference instanceof AutoSeekPreference) {
						AutoSeekPreference auto = (AutoSeekPreference)preference;
						found = true;
						settingsClass = auto.mTypeSet;
					}
					
					if (!found) {
						if (preference instanceof AutoColorPickerPreference) {
							AutoColorPickerPreference auto = (AutoColorPickerPreference)preference;
							found = true;
							settingsClass = auto.mTypeSet;
						}	
						
						if (!found) {
							if (preference instanceof AutoListPreference) {
								AutoListPreference auto = (AutoListPreference)preference;
								found = true;
								settingsClass = auto.mTypeSet;
							}	
						}
					}
				}
			}
		}
		
		return settingsClass;
	}
	
	/**
	 * Looks up the stored value of the preference's dependency key, splits it on ";", and enables
	 * the preference when any inDependents entry matches. With dependValue "13;2" and inDependents
	 * {"3"}, the strong check (exact match) gives false, while the weak check also accepts
	 * substrings and gives true. When the dependency or the array is null, the enabled state is
	 * left alone and false is returned.
	 */
	public static boolean handleInDependents (
			Preference preference,
			String[] inDependents) {
		boolean result = false;
		String dependValueKey = preference.getDependency();
		if (dependValueKey != null && inDependents != null) {
			boolean strongCheck = getDependencyStrongCheck(preference);
			List depList = new ArrayList();
			
			String dependValue = getString(preference, dependValueKey);
			if (dependValue == null) {
				dependValue = "";
			}
			
			String[] deps = dependValue.split(";");
			int len = deps.length;
		
			if (strongCheck) {
				depList.addAll(Arrays.asList(deps));
				for (String inDependent : inDependents) {
					if (depList.contains(inDependent)) {
						result = true;
						break;
					}
				}
			}
			else {
				int lenIn = inDependents.length;
			
				for (int i=0;i<len;i++) {
					String dep = deps[i];
					loop:
					for (int ii=0;ii<lenIn;ii++) {
						String item = inDependents[ii];
						if (dep.equals(item)) {
							result = true;
							break loop;
						}
					
						if (!item.isEmpty() && dep.indexOf(item) >= 0) {
							result = true;
							break loop;
						}
					}
				
					if (result) {
						break;
					}
				}
			}
			
			preference.setEnabled (result);
		}
		return result;
	}
	
	/**
	 * With a key, it returns true when the key parses to an integer equal to valueInt, and false
	 * for a non-numeric key. With a null key, it returns true only when valueInt is 0.
	 */
	public static boolean handleOutDependents (
			int valueInt,
			String outValueKey) {
		boolean result = false;
		if (outValueKey != null) {
			int keyValueInt = 0;
			
			try {
				keyValueInt = Integer.parseInt(outValueKey);
			}
			catch (NumberFormatException e) {
				return result;
			}
			
			if (valueInt == keyValueInt) {
				result = true;
			}
			
			else {
				if (valueInt != keyValueInt) {
					result = false;
				}
			}
			
			return result;
		}
		
		if (!(valueInt != 0)) {
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Returns true when value equals any numeric entry, skipping non-numeric ones. With a null
	 * array, weak mode returns true for value 0 or below and strong mode returns false.
	 */
	public static boolean handleOutDependents (
			int value,
			String[] outDependents,
			boolean strong) {
		boolean result = false;
		if (outDependents != null) {
			int len = outDependents.length;
			for (int i=0;i<len;i++) {
				String item = outDependents[i];
				try {
					int valueInt = Integer.parseInt(item);
					if (value == valueInt) {
						result = true;
						break;
					}
				}
				catch (NumberFormatException e) { }
			}
		}
		else {
			if (!strong) {
				if (!(value > 0)) {
					result = true;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Splits value on ";", with null treated as "", which yields one empty item. With
	 * outDependents, strong mode requires an exact item match and weak mode also accepts an item
	 * containing a non-empty entry. Without outDependents, both modes return true if any item is
	 * empty or parses to 0 or below. For example, "0;5" gives true and "3;5" gives false.
	 */
	public static boolean handleOutDependents (
			String value,
			String[] outDependents,
			boolean strong) {
		boolean result = false;
		if (value == null) {
			value = "";
		}
		
		String[] items = value.split(";");
		int len;
		if (strong) {
			List list = Arrays.asList(items);
			List valuesList = new ArrayList();
			valuesList.addAll(list);
			
			if (outDependents != null) {
				int lenOut = outDependents.length;
				
				for (int i=0;i<lenOut;i++) {
					String dep = outDependents[i];
					if (valuesList.contains(dep)) {
						result = true;
						break;
					}
				}
			}
			else {
				len = valuesList.size();
				loop:
				for (int i=0;i<len;i++) {
					String item = (String)valuesList.get(i);
					if (item.isEmpty()) {
						result = true;
						break loop;
					}
					
					try {
						int valueInt = Integer.parseInt(item);
						if (valueInt <= 0) {
							result = true;
							break loop;
						}
					}
					catch (NumberFormatException e) { }
				}
			}
		}
		else {
			len = items.length;
			// The label is on the if statement, so break loop leaves both nested loops at once.
			loop:
			if (outDependents != null) {
				int lenOut = outDependents.length;
				for (int i=0;i<len;i++) {
					String item = items[i];
					for (int ii=0;ii<lenOut;ii++) {
						String dep = outDependents[ii];
						if (item.equals(dep)) {
							result = true;
							break loop;
						}
					
						if (!dep.isEmpty() && item.indexOf(dep) >= 0) {
							result = true;
							break loop;
						}
					}
				}
			}
			else {
				for (int i=0;i<len;i++) {
					String item = items[i];
					if (item.isEmpty()) {
						result = true;
						break loop;
					}
					
					try {
						int valueInt = Integer.parseInt(item);
						if (valueInt <= 0) {
							result = true;
							break loop;
						}
					}
					catch (NumberFormatException e) { }
				}
			}
		}
		return result;
	}
	
	/**
	 * Normalises the run and delete lists, then writes one root-shell session in this order:
	 * remount rw, run, copy into the boot directory, remove from it, remount ro, exit. Boot
	 * arguments are updated in the setting in between. The shell is not waited for, and exec or
	 * write failures are swallowed.
	 */
	public static void handleScript (
			Context context,
			String runscript,
			String deletescript,
			String value,
			boolean notifyScript) {
		boolean runonce = false;
		boolean setonboot = false;
		
		boolean deleteonce = false;
		
		String bootscriptspath = null;
		
		// "o:" runs the scripts without installing them, "b:" installs them without running
		if (runscript != null) {
			// Prefix matching ignores case. For example, "O:/sdcard/a.sh" runs a.sh now without
			// installing it or recording its arguments, and "b:/sdcard/a.sh" installs it without
			// running it.
			runonce = runscript.toLowerCase().startsWith("o:");
			
			if (!runonce) {
				setonboot = runscript.toLowerCase().startsWith("b:");
				if (setonboot) {
					runscript = runscript.substring(2);
				}
			}
			else {
				runscript = runscript.substring(2);
			}
		}
		
		// For deletions, "o:" skips both the rm and the argument cleanup, while "b:" is stripped
		// and handled like an unprefixed list.
		if (deletescript != null) {
			deleteonce = deletescript.toLowerCase().startsWith("o:");
			
			if (!deleteonce) {
				if (deletescript.toLowerCase().startsWith("b:")) {
					deletescript = deletescript.substring(2);
				}
			}
			else {
				deletescript = deletescript.substring(2);
			}
		}
		
		List runscripts = null;
		List deletescripts = null;
		
		if (runscript != null) {
			runscripts = new ArrayList();
			createScriptSequence (runscripts, runscript, false);
		}
		
		if (deletescript != null) {
			deletescripts = new ArrayList();
			createScriptSequence (deletescripts, deletescript, false);
		}
		
		// A list whose files all turned out missing is empty but not null, so the shell is still
		// started.
		if (runscripts != null || deletescripts != null) {
			try {
				Process p = Runtime.getRuntime().exec("sh");
				
				DataOutputStream os = new DataOutputStream(p.getOutputStream());
				
				os.writeBytes("su\n");
				
				bootscriptspath = getBootScriptsPath (context);
				if (bootscriptspath != null) {
					String mount = getMountPath (bootscriptspath, false);
					if (mount != null) {
						os.writeBytes(mount);
					}
				}
				
				if (runscripts != null) {
					if (!setonboot) {
						runScript (os, runscripts, value);
						if (notifyScript) {
							notifyRunScript (context, runscripts);
						}
					}
					if (!runonce) {
						List scriptsnames = new ArrayList();
						copyScript (os, runscripts, scriptsnames, bootscriptspath);
						// From here on the list holds bare file names, which is the key format
						// used by autoset_boot_scripts_parameters and by the receiver.
						runscripts = scriptsnames;
					}
				}
				
				if (deletescripts != null) {
					if (!deleteonce) {
						List scriptsnames = new ArrayList();
						deleteScript (os, deletescripts, scriptsnames, bootscriptspath);
						deletescripts = scriptsnames;
					}
				}
				
				if (runonce) {
					runscripts = null;
				}
				
				if (deleteonce) {
					deletescripts = null;
				}
				
				setBootScriptsParameters (context, runscripts, deletescripts, value);
				
				if (bootscriptspath != null) {
					String mount = getMountPath (bootscriptspath, true);
					if (mount != null) {
						os.writeBytes(mount);
					}
				}
				
				os.writeBytes("exit\n");
				os.flush();
				os.close();
			}
			catch (NullPointerException e) { }
			catch (IOException e) { }
		}
	}
	
	/**
	 * Each channel becomes 255 minus itself. Channels from 64 to 191, where that change is 127 or
	 * less, are further XORed with 0x7f to move away from the middle. For example, r=100 gives 155
	 * and then 228. Alpha is always 255.
	 */
	public static int inverseColor (int color) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        
        r = r ^ 0xff;
        if (Math.abs(r - Color.red(color)) <= 127) {
        	r = r ^ 0x7f;
        }
        
        g = g ^ 0xff;
        if (Math.abs(g - Color.green(color)) <= 127) {
        	g = g ^ 0x7f;
        }
        
        b = b ^ 0xff;
        if (Math.abs(b - Color.blue(color)) <= 127) {
            b = b ^ 0x7f;
        }
        
        return Color.argb(255, r, g, b);
    }
	
	/**
	 * Channels from 72 to 183, where inversion would move them by 112 or less, become 255. Others
	 * become 255 minus themselves, so 20 gives 235. Alpha is always 255.
	 */
	public static int inverseColor2 (int color) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        
        
        if (Math.abs((r ^ 0xff) - r) <= 112) {
        	r = 0xff;
        }
        else {
        	r = r ^ 0xff;
        }
        
        if (Math.abs((g ^ 0xff) - g) <= 112) {
        	g = 0xff;
        }
        else {
        	g = g ^ 0xff;
        }
        
        if (Math.abs((b ^ 0xff) - b) <= 112) {
            b = 0xff;
        }
        else {
        	b = b ^ 0xff;
        }
        
        return Color.argb(255, r, g, b);
    }
	
	public static void log (Object message) {
        Log.w("AutoPreference LOG:",message + "");
    }
	
	public static void logAutoSet (Preference pref, String message) {
		// DEBUG is a compile-time false constant, so the logAutoSet* bodies never run.
		if (DEBUG) {
			StringBuilder buffer = new StringBuilder();
			String key = pref.getKey();
			if (key != null) {
				String value = getString(pref, key);
				Log.w("AUTOSET LOG:",buffer.append(" class:").append(pref.getClass().getName()).append(" key:").append(key).append(" value:").append(value).append(" line:").append(message).toString());
			}
		}
	}
	
	public static void logAutoSetI (Preference pref, String message, int value) {
		if (DEBUG) {
			StringBuilder buffer = new StringBuilder();
			String key = pref.getKey();
			String storedValue = "not found";
			if (key != null) {
				storedValue = getString(pref, key);
			}
			else {
				key = "not found";
			}
			Log.w("AUTOSET LOG:",buffer.append(" class:").append(pref.getClass().getName()).append(" key:").append(key).append(" value:").append(storedValue).append(" line:").append(message).append(" lineValue:").append(value).toString());
		}		
	}
	
	public static void logAutoSetObject (Preference pref, String message, Object value) {
		if (DEBUG) {
			StringBuilder buffer = new StringBuilder();
			String key = pref.getKey();
			String storedValue = "not found";
			if (key != null) {
				storedValue = getString(pref, key);
			}
			else {
				key = "not found";
			}
			Log.w("AUTOSET LOG:",buffer.append(" class:").append(pref.getClass().getName()).append(" key:").append(key).append(" value:").append(storedValue).append(" line:").append(message).append(" lineValue:").append(value).toString());
		}		
	}
	
	public static void logAutoSetZ (Preference pref, String message, boolean value) {
		if (DEBUG) {
			StringBuilder buffer = new StringBuilder();
			String key = pref.getKey();
			String storedValue = "not found";
			if (key != null) {
				storedValue = getString(pref, key);
			}
			else {
				key = "not found";
			}
			Log.w("AUTOSET LOG:",buffer.append(" class:").append(pref.getClass().getName()).append(" key:").append(key).append(" value:").append(storedValue).append(" line:").append(message).append(" lineValue:").append(value).toString());
		}		
	}
	
	public static String makeString (Preference pref, String string) {
		String resultString = null;
		
		if (string != null) {
			Context context = pref.getContext();
			int id = resolveIdentifier(context, string, "string");
			if (id != 0) {
				resultString = context.getResources().getString(id);
			}
			else {
				resultString = string;
			}
		}
			
		return resultString;
	}
	
	/**
	 * Does nothing when the path is already a directory. Otherwise a root shell remounts the
	 * containing partition rw if needed, runs mkdir (without -p, so the parent must exist) and a
	 * recursive chmod 755, then remounts ro.
	 */
	private static void mkDir (String path) {
		if (path != null) {
			if (!path.isEmpty()) {
				try {
					File file = new File(path);
					if (!file.exists() || !file.isDirectory()) {
						try	{
							Process p = Runtime.getRuntime().exec("sh");
							DataOutputStream os = new DataOutputStream(p.getOutputStream());
							os.writeBytes("su\n");
							String mount = getMountPath (path, false);
							if (mount != null) {
								os.writeBytes(mount);
							}
							os.writeBytes(new StringBuffer().append("mkdir ").append(quoteShellArg(path)).append("\n").toString());
							os.writeBytes(new StringBuffer().append("chmod -R 755 ").append(quoteShellArg(path)).append("\n").toString());
							mount = getMountPath (path, true);
							if (mount != null) {
								os.writeBytes(mount);
							}
							os.writeBytes("exit\n");
							os.flush();
							os.close();
						}
						catch (NullPointerException e) { }
					}
				}
				catch (IOException e) { }
			}
		}
	}
	
	/**
	 * Builds the confirmation text from zff_autoset_reboot_dialog_alert_message_<type> inside the
	 * general template. For "app:<package>" it also inserts the application label, and an unknown
	 * package shows no dialog. OK hands the type and label to AutoSet$Utils$Reboot, and Cancel
	 * only closes the dialog.
	 */
	public static void needRebootDialog (Context context, String typereboot) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		StringBuffer buffer = new StringBuffer();
		CharSequence appLabel = null;
		builder.setTitle(getIDinternalString(context, "zff_autoset_dialog_alert_title_1"));
		
		buffer.append("zff_autoset_reboot_dialog_alert_message_");
		
		typeCheck:
		{
			if ("normal".equals(typereboot)) {
				buffer.append ("normal");
				break typeCheck;
			}
		
			if ("soft".equals(typereboot)) {
				buffer.append ("soft");
				break typeCheck;
			}
			
			if ("ui".equals(typereboot)) {
				buffer.append ("ui");
				break typeCheck;
			}
			
			if ("home".equals(typereboot)) {
				buffer.append ("home");
				break typeCheck;
			}
			
			if (typereboot.startsWith("app")) {
				buffer.append ("app");
				break typeCheck;
			}
			
			return;
		}
		
		int id = getIDinternalString(context, buffer.toString());
		
		Resources res = context.getResources();
		CharSequence type = res.getText (id);
		
		String message = String.format((String)res.getText(getIDinternalString(context, "zff_autoset_reboot_dialog_alert_message")), type);
		
		if (typereboot.startsWith("app:")) {
			String packageName = typereboot.replace("app:", "");
			PackageManager pm = context.getPackageManager();
			ApplicationInfo ai;
			try {
				ai = pm.getApplicationInfo(packageName, 0);
			}
			catch (final PackageManager.NameNotFoundException e) {
				return;
			}
			
			appLabel = ai.loadLabel(pm);
			message = String.format(message,appLabel);
		}
		
		AlertDialog dialog = builder
			.setMessage(message)
			.setPositiveButton(getIDandroidString(context, "ok"), new AutoSet$Utils$Reboot(context, typereboot, appLabel))
			.setNegativeButton(getIDandroidString(context, "cancel"), null)
			.create();
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog.show();
	}
	
	/**
	 * Toasts the tip text followed by each existing file path on its own line. Missing paths are
	 * left out, but the tip alone is still shown.
	 */
	public static void notifyRunPatch (Context context, String paths) {
		if (paths != null) {
			if (!paths.isEmpty()) {
				int id = getIDinternalString(context, "zff_autoset_notify_runpatch");
				CharSequence tip = context.getResources().getText(id);
				if (tip != null) {
					String tipString = (String)tip;
					String[] array = paths.split(";");
					if (array != null) {
						StringBuffer buffer = new StringBuffer(tipString);
						
						for (String patch : array) {
							String path = patch.trim();
							if (!path.isEmpty()) {
								try {
									if (false) {
										throw new IOException();
									}
									File file = new File(path);
									if (!file.exists() || !file.isFile()) {
										continue;
									}
									buffer.append("\n");
									buffer.append(path);
								}
								catch (IOException e) { }
							}
						}
						
						Toast.makeText(context, buffer.toString(), Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}
	
	private static void notifyRunScript (Context context, List runscripts) {
		if (runscripts != null) {
			int id = getIDinternalString(context, "zff_autoset_notify_runscript");
			CharSequence tip = context.getResources().getText(id);
			if (tip != null) {
				String tipString = (String)tip;
				int len = runscripts.size();
				if (len != 0) {
					StringBuffer buffer = new StringBuffer(tipString);
					
					for (int i=0;i<len;i++) {
						buffer.append("\n");
						buffer.append((String)runscripts.get(i));
					}
					
					Toast.makeText(context, buffer.toString(), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	/**
	 * Shows nothing for an empty list, and otherwise toasts the tip followed by one action per
	 * line.
	 */
	private static void notifySendBroadcast (Context context, List broadcasts) {
		if (broadcasts != null) {
			int id = getIDinternalString(context, "zff_autoset_notify_sendbroadcast");
			CharSequence tip = context.getResources().getText(id);
			if (tip != null) {
				String tipString = (String)tip;
				int len = broadcasts.size();
				if (len != 0) {
					StringBuffer buffer = new StringBuffer(tipString);
				
					for (int i=0;i<len;i++) {
						buffer.append("\n");
						buffer.append((String)broadcasts.get(i));
					}
				
					Toast.makeText(context, buffer.toString(), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	/**
	 * From KITKAT_WATCH onward it uses the no-argument PackageParser and parsePackage(File, int).
	 * Earlier releases use the path constructor. Both return null for a missing file or any parse
	 * exception.
	 */
	public static PackageParser.Package parsePackage (String path) {
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
			return parsePackageSDK21(path);
		}
		
		return parsePackageSDK19(path);
	}
	
	private static PackageParser.Package parsePackageSDK19 (String path) {
		PackageParser.Package result = null;
		
		if (path != null) {
			File file;
			
			try {
				if (false) {
					throw new IOException();
				}
				file = new File(path);
				if (!file.exists() || !file.isFile()) {
					return result;
				}
			}
			catch (IOException e) {
				return result;
			}
			
			PackageParser parser = new PackageParser(path);
			parser.setSeparateProcesses(null);
			DisplayMetrics metrics = new DisplayMetrics();
			
			try {
				result = parser.parsePackage(
						file,
						null,
						metrics,
						512);
			}
			catch (Exception e) {  }
		}
		
		return result;
	}
	
	private static PackageParser.Package parsePackageSDK21 (String path) {
		File packageFile;
		PackageParser.Package pkg = null;
		
		if (path != null) {
			try {
				if (false) {
					throw new IOException();
				}
				packageFile = new File(path);
				if (!packageFile.exists() || !packageFile.isFile()) {
					return pkg;
				}
			}
			catch (IOException e) {
				return pkg;
			}
			
			PackageParser parser = new PackageParser();
			parser.setSeparateProcesses(null);
			DisplayMetrics metrics = new DisplayMetrics();
			parser.setDisplayMetrics(metrics);
			try {
				pkg = parser.parsePackage(packageFile, 0);
			}
			catch (Exception e) {  }
		}
		
		return pkg;
	}
	
	/**
	 * Same dispatch as AutoSet$PostRun.run but called directly. postList must hold at least six
	 * entries: three broadcasts (any value, state false, state true), then a general script and a
	 * run/delete pair whose roles swap when state is true. Actions named by the value itself
	 * override the configured broadcasts and scripts.
	 */
	public static void postASet (Preference pref,
			String lastValue,
			String value,
			boolean state,
			List postList,
			boolean notifyBroadcast,
			boolean notifyScript,
			boolean notifyPatch) {
		
		clearKeyCheckDataCleared(pref);
		Context context = pref.getContext();
		
		boolean runEndBroadcast = true;
		
		// Set when the edited value itself names scripts; the configured scripts are then skipped
		boolean scriptsValue = false;
		
		if (pref instanceof AutoListPreference) {
			AutoListPreference autolist = (AutoListPreference)pref;
			int type = autolist.mListType;
			if (type == 16 || type == 18) {
				runScript (context, value, notifyScript);
			}
			
			if (notifyPatch) {
				if (type == 32) {
					notifyRunPatch(context, value);
				}
			}
		}
			
		if (!(pref instanceof AutoListPreference)) {
			if (pref instanceof AutoEditTextPreference) {
				if (value != null) {
					String lowerValue = value.toLowerCase();
					boolean resultOkBroadcast = lowerValue.startsWith("broadcasts:");
					if (resultOkBroadcast) {
						sendBroadcast (context, value.substring("broadcasts:".length()), null, notifyBroadcast);
					}
					
					if (resultOkBroadcast) {
						runEndBroadcast = false;
					}
					else {
						String runscript = null;
						String deletescript = null;
						
						scriptsValue = lowerValue.startsWith("scripts:");
						if (scriptsValue) {
							runscript = value.substring("scripts:".length());
						}
						
						if (lastValue != null) {
							if (lastValue.toLowerCase().startsWith("scripts:")) {
								deletescript = lastValue.substring("scripts:".length());
							}
						}
						
						// Passing a null value means these scripts get no arguments and no boot
						// parameters are stored for them.
						if (deletescript != null || scriptsValue) {
							handleScript (context, runscript, deletescript, null, notifyScript);
						}
					}
				}
			}
		}
		
		if (runEndBroadcast) {
			Object objectBroadcast = postList.get(0);
			if (objectBroadcast != null) {
				String broadcast = (String)objectBroadcast;
				sendBroadcast (context, broadcast, value, notifyBroadcast);
				// A non-null general broadcast at index 0 stops the state-specific broadcasts at
				// indexes 1 and 2.
				if (broadcast != null) {
					runEndBroadcast = false;
				}
			}
			
			if (runEndBroadcast) {
				if (!state) {
					objectBroadcast = postList.get(1);
					if (objectBroadcast != null) {
						sendBroadcast (context, (String)objectBroadcast, value, notifyBroadcast);
					}
					else {
						runEndBroadcast = false;
					}
				}
				
				if (runEndBroadcast) {
					if (state) {
						objectBroadcast = postList.get(2);
						if (objectBroadcast != null) {
							sendBroadcast (context, (String)objectBroadcast, value, notifyBroadcast);
						}
					}
				}
			}
		}
		
		// Boot scripts
		boolean runEndScript = !scriptsValue;
		
		// List types that run their value as scripts skip the configured scripts
		if (runEndScript) {
			if (pref instanceof AutoListPreference) {
				AutoListPreference listPref = (AutoListPreference)pref;
				int type = listPref.mListType;
				if (type == 16 || type == 17 || type == 18) {
					runEndScript = false;
				}
			}
		}
		
		if (runEndScript) {
			Object objectScript = postList.get(3);
			if (objectScript != null) {
				String runscript = (String)objectScript;
				handleScript (context, runscript, null, value, notifyScript);
				if (runscript != null) {
					runEndScript = false;
				}
			}
		}
		
		if (runEndScript) {
			String runscript = (String)postList.get(4);
			
			String deletescript = (String)postList.get(5);
			
			if (!state) {
				handleScript (context, runscript, deletescript, value, notifyScript);
			}
			
			if (state) {
				// With state true, index 5 is run and installed while index 4 is removed.
				handleScript (context, deletescript, runscript, value, notifyScript);
			}
		}
	}
	
	public static boolean putInt (Preference preference, String key, int value) {
		return putString(preference, key, Integer.toString(value));
	}
	
	/**
	 * Reflectively calls the static putString(ContentResolver, String, String) of the stored
	 * Settings class and returns its boolean. It returns false when no class is stored or the call
	 * fails.
	 */
	public static boolean putString (Preference preference, String key, String value) {
		boolean result = false;
		
		Class[] paramTypes = new Class[] {
				ContentResolver.class,
				String.class,
				String.class
		};
		
		Class settingsClass = getTypeSet(preference);
		if (settingsClass == null) {
			return result;
		}
		
		Object setResult;
		try {
			Method method = settingsClass.getMethod ("putString", paramTypes);
			setResult = method.invoke (
					null,
					preference.getContext().getContentResolver(),
					key,
					value);
		} catch (InvocationTargetException | NoSuchMethodException e) {
			return result;
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		
		result = (Boolean)setResult;
		
		return result;
	}
	
	public static int resolveIdentifier(Context context, String value, String defaultType) {
		String pkgname = "android";
		String exValueType = "@android:" + defaultType + "/";
		boolean resultOK = value.startsWith(exValueType);
		if (!resultOK) {
			exValueType = "@" + defaultType + "/";
			resultOK = value.startsWith(exValueType);
			if (resultOK) {
				pkgname = context.getPackageName();
			}
		}
		if (resultOK) {
			value = value.replaceFirst(exValueType, "");
			return context.getResources().getIdentifier(value, defaultType, pkgname);
		}
		return 0;
	}
	
	/**
	 * Runs every existing path from the ";"-separated list once in a root shell with no arguments
	 * and without touching the boot directory. Missing files are skipped, and nothing starts if
	 * none exist.
	 */
	public static void runScript (
			Context context,
			String paths,
			boolean notifyAction) {
		
		if (paths != null) {
			List scriptlist = new ArrayList();
			
			String[] pathsArray = paths.split(";");
			for (String path : pathsArray) {
				path = path.trim();
				if (!path.isEmpty()) {
					try {
						if (false) {
							throw new IOException();
						}
					
						File file = new File(path);
						if (!file.exists() || !file.isFile()) {
							continue;
						}
						scriptlist.add(path);
					}
					catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			
			int len = scriptlist.size();
			if (len != 0) {
				try {
					Process p = Runtime.getRuntime().exec("sh");
					
					DataOutputStream os = new DataOutputStream(p.getOutputStream());
					
					os.writeBytes("su\n");
					
					for (int i=0;i<len;i++) {
						os.writeBytes("sh ");
						os.writeBytes(quoteShellArg((String)scriptlist.get(i)));
						os.writeBytes("\n");
					}
					
					if (notifyAction) {
						notifyRunScript (context, scriptlist);
					}
					
					os.writeBytes("exit\n");
					os.flush();
					os.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Each ";"-separated piece of values is escaped and double-quoted, and the same argument
	 * string is appended to every script. For example, "1;a b" gives sh '/x.sh' "1" "a b". A null
	 * or empty value adds no arguments.
	 */
	private static void runScript (
			DataOutputStream os,
			List runScripts,
			String values) throws IOException {
		if (runScripts == null) {
			return;
		}
		
		String quotedArgs = null;
		if (values != null) {
			if (!values.isEmpty()) {
				StringBuffer buffer = new StringBuffer();
				String[] array = values.split(";");
				for (String value : array) {
					buffer.append(" \"");
					buffer.append(formatSpecialSymbol(value));
					buffer.append("\"");
				}
				quotedArgs = buffer.toString();
			}
		}
		
		int len = runScripts.size();
		if (len == 0) {
			return;
		}
		
		for (int i=0;i<len;i++) {
			String script = (String)runScripts.get(i);
			os.writeBytes("sh ");
			os.writeBytes(quoteShellArg(script));
			if (quotedArgs != null) {
				os.writeBytes(quotedArgs);
			}
			os.writeBytes("\n");
		}
	}
	
	/**
	 * Sends one intent per trimmed, non-empty action. Each intent carries the sender package and
	 * the raw value as extras, and the value may be null. The notification lists only the actions
	 * actually sent.
	 */
	public static void sendBroadcast (
			Context context,
			String source,
			String value,
			boolean notifyAction) {
		if (source != null) {
			List broadcasts = new ArrayList();
			
			String[] broadcastsArray = source.split(";");
			for (String broadcast : broadcastsArray) {
				broadcast = broadcast.trim();
				if (!broadcast.isEmpty()) {
					broadcasts.add(broadcast);
					Intent intent = new Intent(broadcast);
					intent.putExtra("autoset_pkg_sendbroadcast", context.getPackageName());
					intent.putExtra("autoset_value_sendbroadcast", value);
					context.sendBroadcast(intent);
				}
			}
			
			if (notifyAction) {
				notifySendBroadcast (context, broadcasts);
			}
		}
	}
	
	/**
	 * Rebuilds the ";"-separated name###arg entries. Existing entries for removed or newly
	 * installed names are dropped, then each new name is added with the value's pieces as
	 * arguments. For example, "a.sh###1;b.sh###2" with new [a.sh] and value "5;6" becomes
	 * "b.sh###2;a.sh###5###6". An empty value just drops old entries, and an empty result is
	 * stored as null.
	 */
	private static void setBootScriptsParameters (
			Context context,
			List scriptnames,
			List deletedScriptsnames,
			String value
			) {
		if ((scriptnames != null && scriptnames.size() > 0)
				|| (deletedScriptsnames != null && deletedScriptsnames.size() != 0)) {
			String resultValue = null;
			StringBuffer buffer = new StringBuffer();
			
			String parameterValue = Settings.System.getString(
					context.getContentResolver(),
					"autoset_boot_scripts_parameters");
			
			if (parameterValue != null && !parameterValue.isEmpty()) {
				String[] array = parameterValue.split(";");
				for (String entry : array) {
					String[]elements = entry.split("###");
					String name = elements[0];
					
					if (deletedScriptsnames != null
							&& deletedScriptsnames.size() != 0
							&& deletedScriptsnames.contains(name)) {
						continue;
					}
					
					if (scriptnames != null && scriptnames.size() != 0) {
						if (scriptnames.contains(name)) {
							continue;
						}
					}
					
					buffer.append(entry);
					buffer.append(";");
				}
			}
			
			if (value != null) {
				if (!value.isEmpty()) {
					if (scriptnames != null) {
						int len = scriptnames.size();
						
						if (len != 0) {	
							for (int i=0;i<len;i++) {
								buffer.append((String)scriptnames.get(i));
								String[] elementsValue = value.split(";");
								for (String arg : elementsValue) {
									buffer.append("###");
									buffer.append(arg);
								}
								buffer.append(";");
							}
						}
					}
				}
			}
			
			int len = buffer.length();
			if (len != 0) {
				if (buffer.charAt(len - 1) == ';') {
					buffer = buffer.deleteCharAt(len - 1);
				}
				resultValue = buffer.toString();
			}
			
			Settings.System.putString(
					context.getContentResolver(),
					"autoset_boot_scripts_parameters",
					resultValue
					);
		}
	}
	
	/**
	 * A stored path is kept only if it is non-empty, absolute and free of "//", and a trailing "/"
	 * is added when missing. Otherwise "/system/vendor/scripts/" is used. The setting is rewritten
	 * and the directory created only when the stored path was not already in final form.
	 */
	public static void setBootScriptsPath (Context context) {
		boolean storedPathOk = false;
		ContentResolver resolver = context.getContentResolver();
		
		String storedPath = Settings.System.getString(resolver, "autoset_boot_scripts_path");
		
		String path = null;
		if (storedPath != null
				&& !storedPath.isEmpty()
				&& storedPath.startsWith("/")
				&& !storedPath.contains("//")) {
			storedPathOk = storedPath.endsWith("/");
			path = storedPath;
			if (!storedPathOk) {
				path = new StringBuffer(storedPath).append("/").toString();
			}
			if (AutoSet$Utils.sBootScriptsPath != null) {
				if (!path.equals(AutoSet$Utils.sBootScriptsPath)) {
					AutoSet$Utils.sBootScriptsPath = path;
				}
			}
			else {
				AutoSet$Utils.sBootScriptsPath = path;
			}
		}
		else {
			storedPath = "/system/vendor/scripts/";
			path = storedPath;
			AutoSet$Utils.sBootScriptsPath = storedPath;
		}
		
		if (!storedPathOk) {
			Settings.System.putString(resolver, "autoset_boot_scripts_path", path);
			mkDir (path);
		}
	}
	
	/**
	 * Stores the class in mTypeSet of the first matching preference type. Other preference types
	 * are left unchanged.
	 */
	private static void setTypeSet (Preference preference, Class settingsClass) {
		boolean found = false;
		if (preference instanceof AutoCheckBoxPreference) {
			AutoCheckBoxPreference auto = (AutoCheckBoxPreference)preference;
			found = true;
			auto.mTypeSet = settingsClass;
		}
		
		if (!found) {
			if (preference instanceof AutoSwitchPreference) {
				AutoSwitchPreference auto = (AutoSwitchPreference)preference;
				found = true;
				auto.mTypeSet = settingsClass;
			}
			
			if (!found) {
				if (preference instanceof AutoEditTextPreference) {
					AutoEditTextPreference auto = (AutoEditTextPreference)preference;
					found = true;
					auto.mTypeSet = settingsClass;
				}
				
				if (!found) {
					if (preference instanceof AutoSeekPreference) {
						AutoSeekPreference auto = (AutoSeekPreference)preference;
						found = true;
						auto.mTypeSet = settingsClass;
					}
					
					if (!found) {
						if (preference instanceof AutoColorPickerPreference) {
							AutoColorPickerPreference auto = (AutoColorPickerPreference)preference;
							found = true;
							auto.mTypeSet = settingsClass;
						}	
						
						if (!found) {
							if (preference instanceof AutoListPreference) {
								AutoListPreference auto = (AutoListPreference)preference;
								found = true;
								auto.mTypeSet = settingsClass;
							}	
						}
					}
				}
			}
		}
	}
	
	/**
	 * Maps "system" and null to Settings$System, "global" to Settings$Global and "secure" to
	 * Settings$Secure. Any other string is loaded as a class name directly. If loading fails, null
	 * is stored, and getString and putString then return null and false.
	 */
	public static void setTypeSet (Preference preference, String type) {
		Class settingsClass = null;
		
		if (type != null) {
			if (!type.equals("system")) {
				if (!type.equals("global")) {
					if (type.equals("secure")) {
						type = "android.provider.Settings$Secure";
					}
				}
				else {
					type = "android.provider.Settings$Global";
				}
			}
			else {
				type = "android.provider.Settings$System";
			}
		}
		else {
			type = "android.provider.Settings$System";
		}
			
		try {
			settingsClass = preference.getContext().
					getClassLoader().
					loadClass(type);
		}
		catch (ClassNotFoundException e) { }
			
		setTypeSet (preference, settingsClass);
	}
}
