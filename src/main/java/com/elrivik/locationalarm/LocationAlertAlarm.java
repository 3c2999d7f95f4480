/*
 * Alarm screen opened by LocationService when a watched location comes within range. Each intent's
 * location is marked not running in the content provider, dropped from the service's watch list
 * and added to the on-screen text, whether it arrives at creation or through onNewIntent. Sound
 * and vibration start from the saved preferences. A 100 s countdown turns an unanswered alarm into
 * a "missed" notification and closes the screen. The dismiss handler, onDestroy and the volume
 * keys all silence the alarm through stopVibrateSound.
 */
package com.elrivik.locationalarm;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.elrivik.locationalarm.data.InfoProvider;

import java.util.ArrayList;
import java.util.List;

public class LocationAlertAlarm extends Activity {

    /**
     * Collects one "reached" line per distinct location id, so several locations reached while the
     * screen is up are all listed in desc.
     */
    private final StringBuilder addressText = new StringBuilder();
    /**
     * Names joined with tabs; used as the text of the missed-location notification.
     */
    private final StringBuilder destName = new StringBuilder();
    private TextView desc;

    private boolean isNew = false;
    private TwoMinTimer counter;

    private Ringtone ringtone;
    private boolean isSound;
    private boolean isVibrate;
    private Vibrator vibrator;

    /**
     * Ids already handled by newLocAlarmUpdate; a repeated intent for one of these ids changes
     * nothing, so the provider update and text append happen once per id.
     */
    private List<String> startedId = new ArrayList<String>();

    public LocationAlertAlarm() {
    }

    public class TwoMinTimer extends CountDownTimer {
        public TwoMinTimer(long startTime, long interval) {
            super(startTime, interval);
        }

        public void onFinish() {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(LocationAlertAlarm.this);
            builder.setSmallIcon(R.drawable.ic_stat_notification)
                    .setContentTitle("Missed Location !!")
                    .setContentText(destName.toString());
            builder.setAutoCancel(true);
            NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The fixed id 146 means a later missed alarm replaces an earlier missed notification
            // instead of adding a second one.
            mgr.notify(146, builder.build());
            // Closing the screen runs onDestroy, which cancels the countdown and stops sound and
            // vibration.
            finish();
        }

        /**
         * When isNew is set, swaps the running countdown for a fresh 100 s one and clears the
         * flag; otherwise ticks do nothing.
         */
        public void onTick(long millisUntilFinished) {
            if (isNew) {
                counter.cancel();
                counter = new TwoMinTimer(100000, 1000);
                counter.start();
                isNew = false;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wake_up_alarm);
        desc = (TextView) findViewById(R.id.desc);

        // Runs after desc is looked up, because newLocAlarmUpdate writes the reached-location text
        // into it.
        newLocAlarmUpdate(getIntent());

        // After 100000 ms (100 s) with no dismiss or destroy, onFinish posts the missed
        // notification and closes the screen.
        counter = new TwoMinTimer(100000, 1000);
        counter.start();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        isSound = prefs.getBoolean("alarm_sound", true);

        isVibrate = prefs.getBoolean("alarm_vibrate", true);

        if (isSound) {
            try {
                // The stored value is parsed as a ringtone URI; when the lookup returns null, the
                // else branch plays the device's default ringtone instead.
                String ringtoneValue = prefs.getString("alarm_ringtone", "default ringtone");
                Uri uri = Uri.parse(ringtoneValue);
                ringtone = RingtoneManager.getRingtone(getApplicationContext(), uri);
                if (ringtone != null) {
                    ringtone.play();
                } else {
                    // Fall back to the default ringtone when the stored one can't be loaded
                    Uri alUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                    ringtone = RingtoneManager.getRingtone(getApplicationContext(), alUri);
                    ringtone.play();
                }
            } catch (Exception e) {
                System.out.println("**************Inside the catch " + e.getMessage());
            }
        }

        if (isVibrate) {
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            // Pattern is wait 0 ms, vibrate 900 ms, pause 900 ms, looping from index 0 until
            // vibrator.cancel() in stopVibrateSound.
            long[] pattern = {0, 900, 900};
            // The '0' here means to repeat indefinitely
            vibrator.vibrate(pattern, 0);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A location delivered to this existing screen is merged into the same text; the countdown
        // keeps running and is not restarted.
        Utility.d("alarm", "************** new intent");
        newLocAlarmUpdate(intent);
    }

    /**
     * Marks the location stopped by writing is_running 0 with its name and coordinates to the
     * provider row of the same _id, then removes it from LocationService, which stops itself when
     * this was the last watched location.
     */
    private void newLocAlarmUpdate(Intent info) {
        final String idValue = info.getStringExtra("id");
        if (!startedId.contains(idValue)) {
            startedId.add(idValue);
            ContentValues eventValues = new ContentValues();
            eventValues.put("_id", idValue);
            eventValues.put("loc_name", info.getStringExtra("locName"));
            // Missing coordinate extras are stored as 0.0.
            eventValues.put("loc_lat", info.getDoubleExtra("locLat", 0.0));
            eventValues.put("loc_long", info.getDoubleExtra("locLng", 0.0));
            eventValues.put("is_running", 0);
            getContentResolver().update(InfoProvider.LocationEntry.CONTENT_URI, eventValues,
                    "_id=?", new String[]{idValue});
            LocationService.getInstance().removeLocation(idValue);
            addressText.append(String.format(getString(R.string.reached_dest), info.getStringExtra("locName"))).append("\n");
            destName.append(info.getStringExtra("locName")).append("\t");
            desc.setText(addressText.toString());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling here stops onFinish from posting a missed notification after the screen is
        // gone.
        counter.cancel();
        stopVibrateSound();
    }

    /**
     * Click handler taking the clicked View; stops the countdown first so no missed notification
     * follows a dismissal.
     */
    public void dismiss(View v) {
        counter.cancel();
        stopVibrateSound();
        finish();
    }

    /**
     * The null checks matter because ringtone and vibrator are only assigned when their option is
     * on and loading succeeded.
     */
    private void stopVibrateSound() {
        if (isSound) {
            if (ringtone != null) {
                if (ringtone.isPlaying()) {
                    ringtone.stop();
                }
            }
        }
        if (isVibrate) {
            if (vibrator != null) {
                vibrator.cancel();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                // Either volume key silences the alarm but keeps the screen open and the countdown
                // running; clearing isVibrate keeps later stopVibrateSound calls from cancelling
                // the vibrator again.
                case KeyEvent.KEYCODE_VOLUME_UP:
                    stopVibrateSound();
                    isVibrate = false;
                    handled = true;
                    break;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    stopVibrateSound();
                    isVibrate = false;
                    handled = true;
                    break;
            }
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }
}
