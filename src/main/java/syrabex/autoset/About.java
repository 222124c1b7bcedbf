/*
 * Preference showing an about dialog: it swaps in a layout found by name, makes four named text
 * views follow links, and hides the negative button. Resource ids come from AutoSet$Utils lookups
 * by name, and a result of 0 skips that step.
 */
package syrabex.autoset;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

/**
 * Preference whose dialog text views turn their links clickable. Link handling is attached when the
 * dialog is bound.
 */
@SuppressWarnings("deprecation")
public class About extends DialogPreference {
  
  public About(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
  
  public About(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }
  
  @Override
  protected void onBindDialogView(View view) {
    // Each of the four views gets the same handling. Its id is looked up by name and skipped when
    // the lookup gives 0 or the view is not in this layout. Otherwise LinkMovementMethod is
    // attached so link spans in its text respond to taps.
    Context context = getContext();
    int id = AutoSet$Utils.getIDinternalId(context, "zff_version");
    if (id != 0) {
      View textView = view.findViewById(id);
      if (textView != null) ((TextView) textView).setMovementMethod(LinkMovementMethod.getInstance());
    }
    id = AutoSet$Utils.getIDinternalId(context, "zff_about");
    if (id != 0) {
      View textView = view.findViewById(id);
      if (textView != null) ((TextView) textView).setMovementMethod(LinkMovementMethod.getInstance());
    }
    id = AutoSet$Utils.getIDinternalId(context, "zff_partners");
    if (id != 0) {
      View textView = view.findViewById(id);
      if (textView != null) ((TextView) textView).setMovementMethod(LinkMovementMethod.getInstance());
    }
    id = AutoSet$Utils.getIDinternalId(context, "zff_link");
    if (id != 0) {
      View textView = view.findViewById(id);
      if (textView != null) ((TextView) textView).setMovementMethod(LinkMovementMethod.getInstance());
    }
  }
  
  @Override
  protected View onCreateView(ViewGroup parent) {
    View layout = super.onCreateView(parent);
    // The dialog layout is picked here, before the dialog is shown; a lookup of 0 keeps the layout
    // set from XML.
    int id = AutoSet$Utils.getIDinternalLayout(getContext(), "zff_about");
    if (id != 0) setDialogLayoutResource(id);
    return layout;
  }
  
  @Override
  protected void showDialog(Bundle state) {
    super.showDialog(state);
    // The buttons exist only after super.showDialog has built the dialog, so the negative one can
    // be hidden only after that call.
    AlertDialog dialog = (AlertDialog) getDialog();
    Button button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
    button.setVisibility(View.GONE);
  }
  
}
