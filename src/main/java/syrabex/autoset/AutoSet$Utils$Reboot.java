/*
 * Serves as the OK-button listener of the reboot confirmation dialog built by
 * AutoSet$Utils.needRebootDialog. It builds a progress message from string resources chosen by the
 * reboot type and shows it as a non-cancelable system alert. It then schedules a RebootTask 1500
 * ms later on a Handler for the calling thread's looper, and that task performs the reboot. An
 * unknown type returns before any dialog or task is created.
 */
package syrabex.autoset;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.view.WindowManager;

public class AutoSet$Utils$Reboot implements DialogInterface.OnClickListener {
	
	private Context mContext;
	private String mTypeReboot;
	private CharSequence mAppLabel;
	
	public AutoSet$Utils$Reboot (Context context, String typeReboot, CharSequence appLabel) {
		mContext = context;
		mTypeReboot = typeReboot;
		mAppLabel = appLabel;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Context context = mContext;
		
		ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setTitle(context.getText(AutoSet$Utils.getIDinternalString(context, "zff_autoset_action_reboot")));
		
		String typereboot = mTypeReboot;
		
		StringBuffer buffer = new StringBuffer();
		buffer.append("zff_autoset_reboot_progress_");
		
		// Turns the type into a resource name. For example, "soft" becomes
		// zff_autoset_reboot_progress_soft. Any type starting with "app", including "app:com.x",
		// uses the "app" resource.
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
		
		int id = AutoSet$Utils.getIDinternalString(context, buffer.toString());
		
		Resources res = context.getResources();
		CharSequence type = res.getText (id);
		
		// App-specific types use the second message template, and every other type uses the first.
		String message = (String)res.getText(AutoSet$Utils.getIDinternalString(context,
				typereboot.startsWith("app:")
				? "zff_autoset_reboot_progress_2"
				: "zff_autoset_reboot_progress_1"));
		
		// The first format call inserts the type text. For "app:" types the result is formatted
		// again to insert the application label passed in from the confirmation dialog.
		message = String.format(message, type);
		
		if (typereboot.startsWith("app:")) {
			message = String.format(message, mAppLabel);
		}
		
		progressDialog.setMessage(message);
		
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		// The system-alert window type lets the dialog be shown from a non-activity context.
		progressDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		progressDialog.show();

		RebootTask rebootTask = new RebootTask(context, mTypeReboot, progressDialog);
		Handler handler = new Handler();
		handler.removeCallbacks(rebootTask);
		handler.postDelayed(rebootTask, 1500);
	}
}
