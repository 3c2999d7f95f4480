/*
 * Preference entry whose dialog shows the help layout under the help heading; the null button
 * texts and null icon leave the dialog with no buttons and no icon.
 */
package com.elrivik.locationalarm;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public class CustomDialogClass extends DialogPreference {

    public CustomDialogClass(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.custom_dialog);
        setPositiveButtonText(null);
        setDialogTitle(R.string.dialog_help_head);
        setNegativeButtonText(null);
        setDialogIcon(null);
    }
}
