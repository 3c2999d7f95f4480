/*
 * Starts the app fresh and expects a three-page walkthrough in a ViewPager. Each of the first two
 * pages has a Next button that moves one page on. The last page's button opens MapsActivity and
 * stores RanBefore in the walkthrough's preferences. A second launch in the same test must then
 * finish at once and forward to MapsActivity, because that flag is now set.
 */
package com.elrivik.locationalarm;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.elrivik.locationalarm.AppTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WalkthroughTest {

    @Test
    public void walksThreePagesThenGoesStraightToTheMapOnTheNextLaunch() throws Exception {
        // On a first run the launcher activity is expected to be the walkthrough holding the
        // pager.
        Activity help = StartApp.launch();
        ViewPager pager = (ViewPager) help.findViewById(R.id.pager);
        // Two clicks move pages 0 to 1 and 1 to 2; both of those pages must label their button
        // Next.
        for (int page = 0; page < 2; page++) {
            // Looked up afresh on each page, because every page is its own fragment with its own
            // button.
            Button next = currentButton(help, pager);
            assertEquals("Next", next.getText().toString());
            next.performClick();
            // Runs pending main-thread work so that the next page's fragment exists before it is
            // looked up.
            idle();
            assertEquals(page + 1, pager.getCurrentItem());
        }
        Button last = currentButton(help, pager);
        // The last page uses the same view id, but its label comes from the get_started string
        // instead of Next.
        assertEquals(help.getString(R.string.get_started), last.getText().toString());
        last.performClick();
        assertEquals(MapsActivity.class.getName(),
                shadowOf(help).getNextStartedActivity().getComponent().getClassName());
        // getPreferences is the activity's own preference file, named after its class, so this
        // reads what the walkthrough stored.
        assertTrue(help.getPreferences(Context.MODE_PRIVATE).getBoolean("RanBefore", false));

        // Robolectric keeps the stored flag within the test, so this launch sees RanBefore set.
        Activity again = StartApp.launch();
        assertTrue(again.isFinishing());
        assertEquals(MapsActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    /** The page that FragmentPagerAdapter shows, found under the tag it gives its fragments. */
    private static Button currentButton(Activity help, ViewPager pager) {
        // FragmentPagerAdapter uses the position as the item id, so page 2 is tagged
        // "android:switcher:" + R.id.pager + ":2"; a page not yet added gives null and a
        // NullPointerException here.
        return (Button) ((FragmentActivity) help).getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + pager.getCurrentItem())
                .getView().findViewById(R.id.get_started);
    }
}
