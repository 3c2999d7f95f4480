/*
 * Picks the first screen from a flag in this activity's own preferences: either it sends the user
 * straight on to MapsActivity or it shows a swipeable walkthrough. Each page is a SwipeFragment
 * that learns its position from its arguments, and pages can move the pager through
 * selectFragment.
 */
package com.elrivik.locationalarm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;

/**
 * Launcher. The first run shows the three-page walkthrough; once SwipeFragment has stored
 * RanBefore in this activity's preferences, it goes straight to the map.
 */
public class HelpScreenActivity extends ActionBarActivity {

    private ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag is checked before setContentView, so a returning user never inflates the
        // walkthrough. finish drops this screen, so Back from the map does not come back here.
        if (getPreferences(Context.MODE_PRIVATE).getBoolean("RanBefore", false)) {
            startActivity(new Intent(this, MapsActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_help_screen);
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                Bundle args = new Bundle();
                // The page index, 0 to 2, is the only thing that tells one SwipeFragment from
                // another.
                args.putInt("position", position);
                Fragment page = new SwipeFragment();
                page.setArguments(args);
                return page;
            }

            @Override
            public int getCount() {
                return 3;
            }
        });
    }

    /**
     * Only usable on the walkthrough path, because when onCreate returns early pager is never set.
     */
    public void selectFragment(int position) {
        pager.setCurrentItem(position);
    }
}
