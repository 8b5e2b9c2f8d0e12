/*
 * Checks that launching MainActivity yields a bridge with AudioHold registered, loads the local
 * app page, and sets the expected app name.
 */
package com.wellaza.counter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchesBridgeWithAudioHoldOnTheAppPage() {
        // Capacitor 3 makes the bridge in onStart, so the activity is taken through setup().
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bridge bridge = activity.getBridge();
        // Null here means the plugin was not registered with the bridge.
        assertNotNull(bridge.getPlugin("AudioHold"));
        // The app page is served from localhost.
        assertEquals("http://localhost", shadowOf(bridge.getWebView()).getLastLoadedUrl());
        assertEquals("点点计数", activity.getString(R.string.app_name));
    }
}
