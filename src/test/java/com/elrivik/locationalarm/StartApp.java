/*
 * Finds the app's entry activity as a launcher would, by resolving a MAIN/LAUNCHER intent limited
 * to this package, then runs it through its Robolectric lifecycle. It also drains the main looper
 * so that posted work has run. The start test then prints the visible view tree depth-first, one
 * line per view. WalkthroughTest reuses launch to start the app twice.
 */
package com.elrivik.locationalarm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): Robolectric plays Android and starts the activity that the
 * manifest names for MAIN/LAUNCHER, then prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * If no activity matches, resolveActivity returns null and the field access below throws
     * NullPointerException; a resolved name not on the classpath throws ClassNotFoundException.
     */
    static Activity launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        // setPackage keeps other installed apps' launcher activities out of the match.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        String name = context.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        // The intent is made explicit and handed to the activity, so getIntent() there sees the
        // launcher action and category.
        intent.setClassName(context, name);
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent)
                .setup().get();
        // Posted tasks, such as the stub client's onConnected callbacks, run here before the
        // activity is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch();
        System.out.println("Started " + activity.getComponentName().getClassName() + ", showing:");
        print(activity.getWindow().getDecorView(), "  ");
    }

    /**
     * Recurses depth-first in child order, adding two spaces of indent per level; a button on the
     * walkthrough would print as, for example, Button #get_started "Next".
     */
    private static void print(View view, String indent) {
        // A view that is not shown or has no on-screen area is skipped together with its whole
        // subtree.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        // Views without an id, whose id is not positive, get no #name suffix.
        String id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        // Buttons are TextViews too, so their labels are printed.
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
