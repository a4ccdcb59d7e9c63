/*
 * Walks the app from its launcher activity with Wi-Fi set and the ad feed served locally, building
 * each screen from the intent the previous one started. For each screen it advances the main
 * looper in steps until a next start appears or the time bound runs out, then prints what the
 * screen shows. Nothing is asserted, so the run fails only on an exception.
 */
package net.obdanor.wiz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

import net.obdanor.wiz.activities.MainActivity;

import okhttp3.mockwebserver.MockResponse;

/**
 * The app's start (README): launches the launcher activity under Robolectric on Wi-Fi, lets time
 * pass and follows each screen the app opens, printing what it shows. Run it with
 * mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        // Set first so the ad splash finds an acceptable connection and asks for the feed when it
        // starts.
        TestNetwork.wifi();
        // The splash-ad service is out of reach: a local stand-in serves the feed and its image.
        TestFeed.start();
        // The feed item carries only the portrait_image_url attribute, which the ad splash picks
        // first, and it points at the image served next.
        TestFeed.serve(TestFeed.FEED_PATH, new MockResponse().setBody(
                "<ads><data><item portrait_image_url=\"" + TestFeed.url("/ad.png") + "\"/></data></ads>"));
        TestFeed.serveImage("/ad.png");
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // At most five screens are followed, so screens that keep starting each other cannot make
        // the walk endless; a null launch intent ends it at once.
        for (int screens = 0; intent != null && screens < 5; screens++) {
            Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            System.out.println("== " + activity.getClass().getSimpleName());
            // Cleared so that, if no new start is seen while waiting, the outer loop ends after
            // describing this screen.
            intent = null;
            // Waits in steps of 100 ms of looper time, up to 10,000 ms (100 steps); MainActivity
            // is not waited on because it is treated as the last screen.
            for (int waited = 0; intent == null && waited < 10_000 && !(activity instanceof MainActivity); waited += 100) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                // The real 20 ms pause lets background network and file work finish, which idling
                // the looper alone does not run.
                Thread.sleep(20);
                intent = shadowOf(activity).getNextStartedActivity();
            }
            describe(activity);
        }
    }

    private static void describe(Activity activity) {
        ImageView ad = activity.findViewById(R.id.adSplashImage);
        if (ad != null) {
            System.out.println("   ad image shown: " + (ad.getDrawable() != null));
            System.out.println("   ads saved: " + Arrays.toString(activity.getDir("splash_ad_image_folder", Context.MODE_PRIVATE).list()));
        }
        if (activity instanceof MainActivity) {
            shadowOf(Looper.getMainLooper()).idle();
            BottomNavigationView navigation = activity.findViewById(R.id.bottomNavigationView);
            System.out.println("   selected tab: " + navigation.getMenu().findItem(navigation.getSelectedItemId()).getTitle());
            Fragment shown = MainActivity.fragmentNavController.getCurrentFrag();
            WebView webView = shown.getView() == null ? null : shown.getView().findViewById(R.id.mainWebView);
            if (webView != null) System.out.println("   web view loads: " + shadowOf(webView).getLastLoadedUrl());
            View tutorial = activity.findViewById(R.id.fragment_container_tutorial);
            // The tutorial counts as shown only when its container is visible and actually holds a
            // child view.
            boolean tutorialUp = tutorial.getVisibility() == View.VISIBLE && ((ViewGroup) tutorial).getChildCount() > 0;
            System.out.println("   tutorial shown: " + tutorialUp);
            Dialog dialog = ShadowDialog.getLatestDialog();
            System.out.println("   notification dialog up: " + (dialog != null && dialog.isShowing()));
        }
    }
}
