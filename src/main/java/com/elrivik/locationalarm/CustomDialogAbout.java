/*
 * Preference entry whose dialog shows the about layout under the about heading; the null button
 * texts and null icon leave the dialog with no buttons and no icon.
 */
package com.elrivik.locationalarm;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public class CustomDialogAbout extends DialogPreference {

    public CustomDialogAbout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.custom_dialog_about);
        setPositiveButtonText(null);
        setDialogTitle(R.string.dialog_about_head);
        setNegativeButtonText(null);
        setDialogIcon(null);
    }
}
