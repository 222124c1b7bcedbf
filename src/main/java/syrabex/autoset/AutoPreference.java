/*
 * Starts and stops other apps' activities, services and processes, either from a flattened
 * component string or from a package name. startActivity, startService and stopService share one
 * path: resolve the component through the PackageManager to its app's public source path, parse
 * that package, take the action getFirstAction returns, and send an intent with that action aimed
 * at the component. Lookup failures and SecurityException are logged and the call returns without
 * sending anything. Both stopPackage overloads open a shell, switch to su and send kill -2 to
 * matching processes, then pause one second before returning true. No state is kept between calls.
 */
package syrabex.autoset;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import java.io.DataOutputStream;
import java.util.List;

import lombok.SneakyThrows;

import static syrabex.autoset.AutoSet$Utils.getFirstAction;
import static syrabex.autoset.AutoSet$Utils.log;
import static syrabex.autoset.AutoSet$Utils.parsePackage;

public class AutoPreference {
	
	/**
	 * A null context or component makes this a no-op; flags go onto the intent unchanged.
	 */
	public static void startActivity(Context context, String component, int flags) {
		
		if(context != null && component != null) {
			ComponentName comp;
			String sourceDir;
			try {
				PackageManager pm = context.getPackageManager();
				comp = ComponentName.unflattenFromString(component);
				ActivityInfo activity = pm.getActivityInfo(comp, 0);
				ApplicationInfo application = pm.getApplicationInfo(activity.packageName, 0);
				sourceDir = application.publicSourceDir;
			} catch(NullPointerException npe) {
				log(npe);
				return;
			} catch(SecurityException se) {
				log(se);
				return;
			} catch(PackageManager.NameNotFoundException nnfe) {
				log(nnfe);
				return;
			}
			// If the parsed activities give no action, nothing is started.
			String action = getFirstAction(parsePackage(sourceDir).activities);
			if(action == null) return;
			
			Intent intent = new Intent(action);
			intent.setFlags(flags);
			intent.setComponent(comp);
			try {
				context.startActivity(intent);
			} catch(SecurityException se) {
				log(se);
			}
		}
		
	}
	
	/**
	 * Unlike the other methods, this one does no null check on context.
	 */
	public static void startPackage(Context context, String packageName) {
		
		// The package's launch intent is preferred; only when there is none is a MAIN intent
		// resolved inside the package.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		
		if(intent == null) {
			intent = new Intent(Intent.ACTION_MAIN);
			intent.setPackage(packageName);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
			| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PackageManager pm = context.getPackageManager();
			
			String name = null;
			try {
				// resolveActivity gives null when nothing matches, so the dereference throws and
				// the method returns without starting anything.
				ResolveInfo ri = pm.resolveActivity(intent, 0);
				name = ri.activityInfo.name;
			} catch(NullPointerException npe) {
				return;
			}
			
			intent.setComponent(new ComponentName(packageName, name));
		}
		
		context.startActivity(intent);
		
	}
	
	public static void startService(Context context, String component, int flags) {
		
		if(context != null && component != null) {
			ComponentName comp;
			String sourceDir;
			try {
				PackageManager pm = context.getPackageManager();
				comp = ComponentName.unflattenFromString(component);
				// Same lookup as startActivity, but through service info and the parsed package's
				// services.
				ServiceInfo service = pm.getServiceInfo(comp, 0);
				ApplicationInfo application = pm.getApplicationInfo(service.packageName, 0);
				sourceDir = application.publicSourceDir;
			} catch(NullPointerException npe) {
				log(npe);
				return;
			} catch(PackageManager.NameNotFoundException nnfe) {
				log(nnfe);
				return;
			}
			String action = getFirstAction(parsePackage(sourceDir).services);
			if(action == null) return;
			
			Intent intent = new Intent(action);
			intent.setFlags(flags);
			intent.setComponent(comp);
			try {
				context.startService(intent);
			} catch(SecurityException se) {
				log(se);
			}
		}
		
	}
	
	@SneakyThrows
	public static boolean stopPackage(Context context, String packageName) {
		
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if(am != null) {
			List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
			int count = processes.size();
			for(int i = 0; i < count; i++) {
				Object obj = processes.get(i);
				if(obj instanceof ActivityManager.RunningAppProcessInfo) {
					ActivityManager.RunningAppProcessInfo process = (ActivityManager.RunningAppProcessInfo) obj;
					String[] packages = process.pkgList;
					if(packages != null) {
						for(String pkg : packages) {
							// The method stops at the first process whose package list holds the
							// name, so only that one process gets the signal.
							if(pkg.equals(packageName)) {
								Process su = null;
								try {
									String pid = String.valueOf(process.pid);
									su = Runtime.getRuntime().exec("sh");
									DataOutputStream os = new DataOutputStream(su.getOutputStream());
									// Lines after su are read as commands by the su shell; exit
									// ends it, and then the outer sh reaches end of input.
									os.writeBytes("su\n");
									os.writeBytes("kill -2 ");
									os.writeBytes(pid);
									os.writeBytes("\n");
									os.writeBytes("exit\n");
									os.flush();
									os.close();
									// waitFor blocks until the shell ends; any IOException or
									// interrupt here returns false, and finally destroys the
									// process either way.
									su.waitFor();
								} catch (Exception e) {
									return false;
								} finally {
									if(su != null) {
										su.destroy();
									}
								}
								
								// true only means the commands were sent and the shell ended, not
								// that the process has exited.
								Thread.sleep(1000);
								return true;
							}
						}
					}
				}
			}
		}
		
		return false;
		
	}
	
	@SneakyThrows
	public static boolean stopPackage(String packageName) {
		
		if(packageName != null) {
			Process su = null;
			try {
				su = Runtime.getRuntime().exec("sh");
				DataOutputStream os = new DataOutputStream(su.getOutputStream());
				os.writeBytes("su\n");
				os.writeBytes("for p in /proc/[0-9]*; do [[ $(<$p/cmdline) = ");
				// Single-quoted so the name is never run as shell code
				os.writeBytes("'" + packageName.replace("'", "'\\''") + "'");
				os.writeBytes(" ]] && kill -2 ${p##*/}; done\n");
				os.writeBytes("exit\n");
				os.flush();
				os.close();
				su.waitFor();
			} catch (Exception e) {
				return false;
			} finally {
				if(su != null) {
					su.destroy();
				}
			}
			
			Thread.sleep(1000);
			return true;
		}
		
		// A null name returns false without starting a shell.
		return false;
		
	}
	
	/**
	 * Resolves the component the same way as startService, but sets no flags before stopService.
	 */
	public static void stopService(Context context, String component) {
		
		if(context != null && component != null) {
			ComponentName comp;
			String sourceDir;
			try {
				PackageManager pm = context.getPackageManager();
				comp = ComponentName.unflattenFromString(component);
				ServiceInfo service = pm.getServiceInfo(comp, 0);
				ApplicationInfo application = pm.getApplicationInfo(service.packageName, 0);
				sourceDir = application.publicSourceDir;
			} catch(NullPointerException npe) {
				log(npe);
				return;
			} catch(PackageManager.NameNotFoundException nnfe) {
				log(nnfe);
				return;
			}
			String action = getFirstAction(parsePackage(sourceDir).services);
			if(action == null) return;
			
			Intent intent = new Intent(action);
			intent.setComponent(comp);
			try {
				context.stopService(intent);
			} catch(SecurityException se) {
				log(se);
			}
		}
		
	}
	
}
