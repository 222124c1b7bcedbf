/*
 * Runs the settings screen that hosts the automatic preferences defined in the "autosets" XML
 * resource. The theme comes from the integer setting FFautosetthemekey, where values 0 to 27 map
 * to style names, and it is applied before the activity is created. The activity registers an
 * AutoSet$Receiver for theme and path change actions, and it restarts itself when the theme
 * changes or after the receiver refreshes the scripts path. It publishes itself in
 * AutoSet$Utils.sActivity so that static code can start activities for a result, and the results
 * are passed on to AutoListPreference.
 */
package syrabex.autoset;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;

public class AutoSet extends PreferenceActivity {

	private BroadcastReceiver mReceiver;
	
	/**
	 * Works only while an AutoSet instance is alive, because sActivity is null otherwise.
	 */
	public static void startActivityForResultStatic (Intent intent, int code) {
		AutoSet$Utils.sActivity.startActivityForResult(intent, code);
	}
	
	/**
	 * Restarts only when the chosen style resolves and differs from the current theme.
	 */
	public void changeAutoSetTheme () {
		int id = AutoSet$Utils.getIDinternalStyle(this, getAutoSetTheme());
		if (id != 0) {
			if (id != getThemeResId()) {
				restartAutoSet();
			}
		}
	}
	
	public String getAutoSetTheme () {
		ContentResolver resolver = getContentResolver();
		String keyThemeValue = "FFautosetthemekey";
		int value = Settings.System.getInt (resolver, keyThemeValue, 0);
		
		// Values outside 0 to 27 leave the key name as the style name. Unless a style of that name
		// exists, the lookup returns 0 and the theme stays unchanged.
		switch (value) {
		case 0:
			keyThemeValue = "AutoSetTheme.White";
			break;
		case 1:
			keyThemeValue = "AutoSetTheme.Black";
			break;
			
		case 2:
			keyThemeValue = "AutoSetTheme.Red.Light";
			break;
		case 3:
			keyThemeValue = "AutoSetTheme.Red.Dark";
			break;
			
		case 4:
			keyThemeValue = "AutoSetTheme.Pink.Light";
			break;
		case 5:
			keyThemeValue = "AutoSetTheme.Pink.Dark";
			break;
			
		case 6:
			keyThemeValue = "AutoSetTheme.Purple.Light";
			break;
		case 7:
			keyThemeValue = "AutoSetTheme.Purple.Dark";
			break;
			
		case 8:
			keyThemeValue = "AutoSetTheme.Indigo.Light";
			break;
		case 9:
			keyThemeValue = "AutoSetTheme.Indigo.Dark";
			break;
			
		case 10:
			keyThemeValue = "AutoSetTheme.Blue.Light";
			break;
		case 11:
			keyThemeValue = "AutoSetTheme.Blue.Dark";
			break;
			
		case 12:
			keyThemeValue = "AutoSetTheme.Cyan.Light";
			break;
		case 13:
			keyThemeValue = "AutoSetTheme.Cyan.Dark";
			break;
			
		case 14:
			keyThemeValue = "AutoSetTheme.Teal.Light";
			break;
		case 15:
			keyThemeValue = "AutoSetTheme.Teal.Dark";
			break;
			
		case 16:
			keyThemeValue = "AutoSetTheme.Green.Light";
			break;
		case 17:
			keyThemeValue = "AutoSetTheme.Green.Dark";
			break;
			
		case 18:
			keyThemeValue = "AutoSetTheme.Yellow.Light";
			break;
		case 19:
			keyThemeValue = "AutoSetTheme.Yellow.Dark";
			break;
			
		case 20:
			keyThemeValue = "AutoSetTheme.Orange.Light";
			break;
		case 21:
			keyThemeValue = "AutoSetTheme.Orange.Dark";
			break;
			
		case 22:
			keyThemeValue = "AutoSetTheme.Brown.Light";
			break;
		case 23:
			keyThemeValue = "AutoSetTheme.Brown.Dark";
			break;
			
		case 24:
			keyThemeValue = "AutoSetTheme.Grey.Light";
			break;
		case 25:
			keyThemeValue = "AutoSetTheme.Grey.Dark";
			break;
			
		case 26:
			keyThemeValue = "AutoSetTheme.BlueGrey.Light";
			break;
		case 27:
			keyThemeValue = "AutoSetTheme.BlueGrey.Dark";
			break;
			
		default:
			break;
		}
		
		return keyThemeValue;
	}

	@Override
	protected void onActivityResult (int code, int result, Intent data) {
		super.onActivityResult(code, result, data);
		try {
			AutoListPreference.onActivityResultStatic(code, result, data);
		}
		catch (NullPointerException e) {
			
		}
	}


	@Override
	protected void onCreate (Bundle savedInstanceState) {
		// setTheme must come before super.onCreate so the window is created with the chosen style.
		int id = AutoSet$Utils.getIDinternalStyle(this, getAutoSetTheme());
		if (id != 0) {
			setTheme(id);
		}
		
		super.onCreate(savedInstanceState);
		
		id = AutoSet$Utils.getIDinternalXml(this, "autosets");
		addPreferencesFromResource(id);
		
		// With readAgain false, default values are written only the first time.
		PreferenceManager.setDefaultValues(this, id, false);
		
		mReceiver = new AutoSet$Receiver(this);
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("ffx.intent.action.CHANGE_AUTOSET_THEME");
		filter.addAction("ffx.intent.action.LOCAL_BOOT_SCRIPTS_PATH");
		
		registerReceiver (mReceiver, filter);
		
		// Lets AutoSet.startActivityForResultStatic reach this instance.
		AutoSet$Utils.sActivity = this;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
		// A restarted instance may already have stored itself before this one is destroyed, so
		// only this instance's own reference is cleared.
		if (AutoSet$Utils.sActivity == this) {
			AutoSet$Utils.sActivity = null;
		}
	}

	/**
	 * finish comes before startActivity, and the no-animation flag hides the swap when the theme
	 * changes.
	 */
	public void restartAutoSet () {
		Intent intentrestart 	= new Intent(this, AutoSet.class);
		intentrestart.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		this.finish();
		this.startActivity(intentrestart);
	}

}
