/*
 * Small shared helpers: turning the range preference text into metres, debug logging, and
 * prompting the user to switch GPS on.
 */
package com.elrivik.locationalarm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

public class Utility {

    /**
     * Metres for a gps_range value such as "500m" or "2km".
     */
    public static int stopLocRange(String range) {
        // The two-letter suffix is checked first, because a value ending in "km" also ends in "m".
        // For example, "2km" keeps "2" and gives 2000.
        if (range.endsWith("km")) {
            return Integer.parseInt(range.substring(0, range.length() - 2)) * 1000;
        }
        // Drops one trailing character, so "500m" gives 500. Text that is not a number at that
        // point throws NumberFormatException.
        return Integer.parseInt(range.substring(0, range.length() - 1));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    /**
     * Tells the user that GPS is off and offers the system's location settings.
     */
    public static void checkGPSStatus(final Context context) {
        // The context has to be one that can show a dialog. The Cancel button has no listener and
        // only closes the dialog.
        new AlertDialog.Builder(context)
                .setMessage(R.string.gps_off)
                .setPositiveButton(R.string.gps_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
