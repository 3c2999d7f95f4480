/*
 * One page of the help pager: it shows the image chosen by its "position" argument and a button.
 * On every page but the last, the button asks HelpScreenActivity to show the next page. On the
 * last page, it records RanBefore in the activity's private preferences and opens MapsActivity.
 */
package com.elrivik.locationalarm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

public class SwipeFragment extends Fragment {

    private final int[] IMAGE_NAME = {R.drawable.help_one, R.drawable.help_two, R.drawable.help_three};


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View swipeView = inflater.inflate(R.layout.swipe_fragment, container, false);
        ImageView imageView = (ImageView) swipeView.findViewById(R.id.imageView);
        Button started = (Button) swipeView.findViewById(R.id.get_started);
        // position must be 0 to 2 to index IMAGE_NAME; it also decides the button label and
        // action.
        final int position = getArguments().getInt("position");
        final int imgResId = IMAGE_NAME[position];

        // The last index (2 for three images) gets the get-started label; other pages show "Next".
        if (position == IMAGE_NAME.length - 1) {
            String name = getResources().getString(R.string.get_started);
            started.setText(name);
        } else {
            started.setText("Next");
        }

        started.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (position == IMAGE_NAME.length - 1) {
                    // getPreferences stores the flag in a file private to the hosting activity,
                    // not in the default shared preferences.
                    SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("RanBefore", true);
                    // commit writes synchronously, so the flag is saved before MapsActivity
                    // starts.
                    editor.commit(); // Apply the edits!

                    Intent mapsIntent = new Intent(getActivity(), MapsActivity.class);
                    startActivity(mapsIntent);
                } else {
                    ((HelpScreenActivity) getActivity()).selectFragment(position + 1);
                }

            }
        });

        imageView.setImageResource(imgResId);
        return swipeView;
    }
}
