package syrabex.autoset;

import android.graphics.drawable.Drawable;

// ----------------------------------------------------------------------------
//  One row of an AutoListPreference: its label, its value and its thumbnail
// ----------------------------------------------------------------------------

public class AutoListPreference$Object {
    public CharSequence entrie;
    public CharSequence value;
    public Drawable thumbnail;

    public AutoListPreference$Object(CharSequence entrie, CharSequence value, Drawable thumbnail) {
        this.entrie = entrie;
        this.value = value;
        this.thumbnail = thumbnail;
    }
}
