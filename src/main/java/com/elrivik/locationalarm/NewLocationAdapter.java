/*
 * List adapter for the saved-locations cursor, one row per location with buttons to show, start or
 * stop, edit, delete and navigate. Columns are read by index: 0 id, 1 name, 2 latitude, 3
 * longitude, 4 running flag. Starting or stopping writes is_running to the content provider and
 * adds the location to LocationService or removes it, so the database and the watch list stay in
 * step. The service is started only when the first location is added. Edit, remove and start cast
 * the context to MapsActivity to move the map and markers.
 */
package com.elrivik.locationalarm;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.elrivik.locationalarm.data.InfoProvider;

class NewLocationAdapter extends CursorAdapter {

    /**
     * Context given at construction; the click listeners use it for the content resolver, for
     * system services and, through casts, as MapsActivity.
     */
    private final Context cxt;

    public NewLocationAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        cxt = context;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.saved_list_item_view, parent, false);
        // FOCUS_BEFORE_DESCENDANTS lets the list take focus before the row's image buttons, so
        // rows with focusable buttons still get item focus.
        parent.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        ViewHolder viewHolder = new ViewHolder(view);
        view.setTag(viewHolder);
        return view;
    }

    public static class ViewHolder {
        final TextView locName;
        final ImageButton locStatus;
        final ImageButton locEdit;
        final ImageButton locRemove;
        final ImageButton locNavigate;

        public ViewHolder(View view) {
            locName = (TextView) view.findViewById(R.id.s_loc_name);
            locStatus = (ImageButton) view.findViewById(R.id.start_stop);
            locEdit = (ImageButton) view.findViewById(R.id.edit_loc);
            locRemove = (ImageButton) view.findViewById(R.id.remove);
            locNavigate = (ImageButton) view.findViewById(R.id.navigate_loc);
        }
    }

    @Override
    public void bindView(View view, Context context, final Cursor cursor) {
        // The holder created in newView holds the row's views, so recycled rows skip the
        // findViewById lookups.
        ViewHolder holder = (ViewHolder) view.getTag();
        final String locName = cursor.getString(1);
        boolean started = false;
        // Only the string "1" counts as running; any other value shows the start icon.
        if (cursor.getString(4).equals("1")) {
            started = true;
            holder.locStatus.setImageResource(R.drawable.ic_stop_loc);
        } else {
            holder.locStatus.setImageResource(R.drawable.ic_start_loc);
        }

        // Snapshot of this row taken when the view is bound; every listener below acts on these
        // values rather than on the cursor.
        final AddLocationClass addLocation = new AddLocationClass(cursor.getString(0), locName, cursor.getDouble(2), cursor.getDouble(3), started);

        holder.locName.setText(locName);
        holder.locName.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only this listener checks the context type; the others cast to MapsActivity
                // directly.
                if (cxt instanceof MapsActivity) {
                    ((MapsActivity) cxt).onItemClickLocation(addLocation);
                }
            }
        });

        holder.locStatus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ContentValues eventValues = new ContentValues();
                eventValues.put("_id", addLocation.getId());
                eventValues.put("loc_name", addLocation.getName());
                eventValues.put("loc_lat", addLocation.getLatitude());
                eventValues.put("loc_long", addLocation.getLongitude());
                // A running location is stopped by writing is_running 0 and removing it from the
                // service, which shuts itself down when this was the last one.
                if (addLocation.isStarted()) {
                    eventValues.put("is_running", 0);
                    cxt.getContentResolver().update(InfoProvider.LocationEntry.CONTENT_URI, eventValues,
                            "_id=?", new String[]{addLocation.getId()});
                    LocationService.getInstance().removeLocation(addLocation.getId());
                } else {
                    // Starting requires the GPS provider to be on; otherwise
                    // Utility.checkGPSStatus is called and nothing is stored.
                    boolean statusOfGPS = ((LocationManager) cxt.getSystemService(Context.LOCATION_SERVICE))
                            .isProviderEnabled(LocationManager.GPS_PROVIDER);
                    if (statusOfGPS) {
                        ((MapsActivity) cxt).onItemClickLocation(addLocation);
                        eventValues.put("is_running", 1);
                        cxt.getContentResolver().update(InfoProvider.LocationEntry.CONTENT_URI, eventValues,
                                "_id=?", new String[]{addLocation.getId()});
                        // A 0 result means the watch list was empty before this add, so the
                        // service is started once; later locations join the running service.
                        if (LocationService.getInstance().addStopLocation(cxt.getApplicationContext(), addLocation) == 0) {
                            Intent locService = new Intent();
                            locService.setClass(cxt, LocationService.class);
                            cxt.startService(locService);
                        }
                    } else {
                        Utility.checkGPSStatus(cxt);
                    }
                }
            }
        });


        // Opens the editor for this location and also centres the map on it.
        holder.locEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((MapsActivity) cxt).editSavedLocation(addLocation);
                ((MapsActivity) cxt).onItemClickLocation(addLocation);
            }
        });

        // Deletes the marker and the provider row, then drops the id from the service;
        // removeLocation ignores ids that are not being watched.
        holder.locRemove.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((MapsActivity) cxt).removeStoredMarker(addLocation.getId());
                cxt.getContentResolver().delete(InfoProvider.LocationEntry.CONTENT_URI,
                        "_id=?", new String[]{addLocation.getId()});

                LocationService.getInstance().removeLocation(addLocation.getId());
            }
        });

        holder.locNavigate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Launch Google Maps turn-by-turn navigation to this location.
                try {
                    // Builds a "google.navigation:q=lat,lng" URI and limits the intent to the Maps
                    // package; if no app can handle it, the thrown exception is caught and nothing
                    // happens.
                    String navReq = "google.navigation:q=" + addLocation.getLatitude() + "," + addLocation.getLongitude();
                    Uri gmmIntentUri = Uri.parse(navReq);
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    mapIntent.setPackage("com.google.android.apps.maps");
                    cxt.startActivity(mapIntent);
                } catch (Exception e) {
                }
            }
        });
    }
}
