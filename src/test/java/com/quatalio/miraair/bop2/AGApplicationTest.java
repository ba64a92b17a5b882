/*
 * Drives the launched ListActivity through pause, resume and stop with Robolectric's
 * ActivityController, and checks AGApplication's background flag after each step.
 */
package com.quatalio.miraair.bop2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class AGApplicationTest {
    @Rule
    public Host host = new Host();

    @Test
    public void backgroundFlagFollowsTheActivityLifecycle() {
        host.launch();
        AGApplication app = (AGApplication) host.app;
        ActivityController<?> list = host.activities.get(0);
        assertFalse(app.isAppInBackground());

        list.pause();
        assertTrue(app.isAppInBackground());
        list.resume();
        assertFalse(app.isAppInBackground());
        list.pause().stop();
        assertTrue(app.isAppInBackground());
    }

    @Test
    public void theOldActivityStoppingAfterTheNextOneResumesLeavesTheAppInTheForeground() {
        host.launch();
        AGApplication app = (AGApplication) host.app;
        ActivityController<?> list = host.activities.get(0);

        // A second activity is set up, and so resumed, between the first activity's pause and its
        // stop; that late stop must not mark the app as being in the background.
        list.pause();
        host.activities.add(Robolectric.buildActivity(SettingsActivity.class).setup());
        list.stop();
        assertFalse(app.isAppInBackground());
    }
}
