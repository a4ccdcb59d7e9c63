/*
 * Checks the first splash: after its delay it starts the ad splash and finishes, the notification
 * extras pass unchanged through the ad splash to MainActivity, and pausing before the delay ends
 * means nothing is started.
 */
package net.obdanor.wiz.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import net.obdanor.wiz.TestNetwork;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void launchCarriesNotificationExtrasThroughTheAdSplashToMainActivity() {
        // Offline, the ad splash requests nothing and only waits for its timer.
        TestNetwork.offline();
        Intent launch = new Intent().putExtra("body", "Concert tonight").putExtra("title", "Agenda").putExtra("url", "");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();

        // Nothing is started at 2900 ms of looper time, but the ad splash is started by 3100 ms,
        // which brackets the splash delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent toAd = shadowOf(splash).getNextStartedActivity();
        assertEquals(AdSplashActivity.class.getName(), toAd.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // The captured intent builds the ad splash, so its extras are exactly what the first
        // splash forwarded.
        AdSplashActivity ad = Robolectric.buildActivity(AdSplashActivity.class, toAd).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        Intent toMain = shadowOf(ad).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        assertEquals("Concert tonight", toMain.getStringExtra("body"));
        assertEquals("Agenda", toMain.getStringExtra("title"));
        // An empty url extra arrives as an empty string rather than being dropped.
        assertEquals("", toMain.getStringExtra("url"));
    }

    @Test
    public void leavingTheSplashStopsTheJump() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        // Paused before the delay runs out, the splash starts no activity even after 3000 ms.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }
}
