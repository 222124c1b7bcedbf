/*
 * Opens the About preference the way a user would and checks the dialog it shows. The test scrolls
 * the preference list to the row holding the About object, clicks that row and requires the
 * dialog's negative button to be hidden. Each of four text views must then show its string
 * resource and handle links, and the last one, the link view, must hold exactly one URL.
 */
package syrabex.autoset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

	@Test
	public void aboutShowsItsTextsWithClickableLinks () {
		AutoSet autoSet = TestScreen.start();
		About about = TestScreen.pref(autoSet, "about_app");
		ListView list = autoSet.getListView();
		// Rows are matched by identity with the About object, so the position is where that object
		// sits in the adapter, whatever its key.
		int position = 0;
		while (list.getItemAtPosition(position) != about) {
			position++;
		}
		// Selecting the row first makes it a laid-out child, because performItemClick takes its
		// view; the child index is position minus the first visible position, so position 12 with
		// 8 first visible gives child 4.
		list.setSelection(position);
		ShadowLooper.idleMainLooper();
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
		ShadowLooper.idleMainLooper();

		AlertDialog dialog = (AlertDialog) about.getDialog();
		assertTrue(dialog.isShowing());
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		String pkg = autoSet.getPackageName();
		// Declared outside the loop so that afterwards it still holds the last view checked, the
		// link view, for the URL count.
		TextView text = null;
		for (String[] view : new String[][] {{"zff_version", "version"}, {"zff_about", "text"},
				{"zff_partners", "partners"}, {"zff_link", "link"}}) {
			text = dialog.findViewById(autoSet.getResources().getIdentifier(view[0], "id", pkg));
			int string = autoSet.getResources().getIdentifier("zff_autoset_about_" + view[1], "string", pkg);
			assertEquals(autoSet.getText(string).toString(), text.getText().toString());
			assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
		}
		assertEquals(1, text.getUrls().length);
	}
}
