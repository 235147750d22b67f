/*
 * Takes every launcher activity of the app through a short life under Robolectric. Each activity
 * gets a fresh ServiceHost and is built and set up from its launcher intent. Its title and each
 * item of its tracks list are printed, and it is then paused, stopped and destroyed. runStarted is
 * called once after setup and again after destroy, so services started by the page's teardown are
 * handled before finish.
 */
package com.nordeto.vengaboysmusicalbum;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start command (see README): opens each launcher entry of the app under Robolectric, runs the
 * services that it starts, and prints the page's title and the track titles it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() throws Exception {
        // Limiting the query to this package keeps launcher entries of other apps out.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0)) {
            ServiceHost host = new ServiceHost();
            Intent intent = new Intent(launcher).setClassName(
                    info.activityInfo.packageName, info.activityInfo.name);
            // setup() takes the activity through create, start, postCreate and resume and makes it
            // visible before anything is read.
            @SuppressWarnings("unchecked")
            ActivityController<? extends Activity> page = Robolectric.buildActivity(
                    (Class<? extends Activity>) Class.forName(info.activityInfo.name), intent).setup();
            host.runStarted();
            System.out.println("== " + page.get().getTitle());
            ListAdapter tracks = ((ListView) page.get().findViewById(R.id.tracks)).getAdapter();
            // A ListView without an adapter returns null, and then nothing is printed for it.
            for (int i = 0; tracks != null && i < tracks.getCount(); i++) {
                System.out.println("   " + tracks.getItem(i));
            }
            page.pause().stop().destroy();
            host.runStarted();
            host.finish();
        }
    }
}
