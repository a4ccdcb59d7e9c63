/*
 * Drives the ad splash against the local feed server: each test sets the network, serves a feed or
 * image, starts the activity and alternates looper idling with real sleeps until background work
 * is done. The shown image is told apart from the bundled default by size, and the downloaded
 * image by the request paths the server logged.
 */
package net.obdanor.wiz.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import net.obdanor.wiz.R;
import net.obdanor.wiz.TestFeed;
import net.obdanor.wiz.TestNetwork;

import okhttp3.mockwebserver.MockResponse;

@RunWith(RobolectricTestRunner.class)
public class AdSplashActivityTest {

    @Before
    public void setUp() throws Exception {
        TestNetwork.wifi();
        TestFeed.start();
    }

    @Test
    public void showsSavesAndKeepsTheDownloadedAdThenOpensMain() throws Exception {
        serveFeed("<item portrait_image_url=\"" + TestFeed.url("/portrait.png") + "\"/>");
        TestFeed.serveImage("/portrait.png");

        AdSplashActivity activity = Robolectric.buildActivity(AdSplashActivity.class,
                new Intent().putExtra("body", "Hello").putExtra("title", "News")).setup().get();
        File folder = activity.getDir("splash_ad_image_folder", Context.MODE_PRIVATE);
        // Once the previous-ad copy is non-empty, the current ad file is expected to be non-empty
        // as well.
        waitFor(() -> new File(folder, "splash_prev_ad.jpg").length() > 0);

        assertTrue(new File(folder, "splash_ad.jpg").length() > 0);
        assertFalse(showsDefaultImage(activity));
        // 4000 ms of looper time lets the splash timer start MainActivity, which must carry the
        // body and title extras the splash was given.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Hello", next.getStringExtra("body"));
        assertEquals("News", next.getStringExtra("title"));
    }

    @Test
    public void picksThePortraitAttributeThenImageUrlThenAPlainPortraitElement() throws Exception {
        String attributes = "<item portrait_image_url=\"" + TestFeed.url("/attribute.png")
                + "\" image_url=\"" + TestFeed.url("/image.png") + "\"/>";
        assertEquals("/attribute.png", imageAskedFor(attributes));
        String imageUrl = "<item image_url=\"" + TestFeed.url("/image.png") + "\"><portrait_image_url>"
                + TestFeed.url("/element.png") + "</portrait_image_url></item>";
        assertEquals("/image.png", imageAskedFor(imageUrl));
        String element = "<item><ad_category>food</ad_category><portrait_image_url>"
                + TestFeed.url("/element.png") + "</portrait_image_url><url>https://portal.example/</url></item>";
        assertEquals("/element.png", imageAskedFor(element));
        // Element values holding escaped tag text, in either letter case, lead to no image request
        // at all.
        assertNull(imageAskedFor("<item><portrait_image_url>&lt;iframe src='x'&gt;</portrait_image_url></item>"));
        assertNull(imageAskedFor("<item><portrait_image_url>&lt;SCRIPT&gt;x()</portrait_image_url></item>"));
    }

    @Test
    public void aFeedErrorOrAnEmptyBodyLeavesTheDefaultImage() throws Exception {
        // A 500 answer and an empty body both leave the bundled default image in place.
        TestFeed.serve(TestFeed.FEED_PATH, new MockResponse().setResponseCode(500));
        assertTrue(showsDefaultImage(startAndWaitForTheFeed()));
        TestFeed.serve(TestFeed.FEED_PATH, new MockResponse().setBody(""));
        assertTrue(showsDefaultImage(startAndWaitForTheFeed()));
    }

    @Test
    public void offlineShowsTheSavedPreviousAdAndAsksForNoFeed() throws Exception {
        TestNetwork.offline();
        // The first start only obtains the private ad folder; the copied PNG then acts as the
        // saved previous ad for the second start.
        File folder = Robolectric.setupActivity(AdSplashActivity.class).getDir("splash_ad_image_folder", Context.MODE_PRIVATE);
        Files.copy(Paths.get("src/main/res/drawable/tutorial_3.png"), new File(folder, "splash_prev_ad.jpg").toPath());

        AdSplashActivity activity = Robolectric.setupActivity(AdSplashActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(showsDefaultImage(activity));
        // Offline, the request log stays empty, so neither the feed nor an image was asked for.
        assertTrue(TestFeed.requested().isEmpty());
    }

    private static void serveFeed(String item) {
        TestFeed.serve(TestFeed.FEED_PATH, new MockResponse().setBody("<ads><data>" + item + "</data></ads>"));
    }

    /**
     * Starts the splash with the feed item and answers which image path it asked for, if any.
     */
    private static String imageAskedFor(String item) throws Exception {
        TestFeed.start();
        serveFeed(item);
        startAndWaitForTheFeed();
        // Index 0 of the log is the feed request and index 1 the image request; up to 100 tries
        // (about 2 s) are allowed, and null means no image was requested.
        waitFor(() -> TestFeed.requested().size() > 1, 100);
        return TestFeed.requested().size() > 1 ? TestFeed.requested().get(1) : null;
    }

    private static AdSplashActivity startAndWaitForTheFeed() throws Exception {
        AdSplashActivity activity = Robolectric.setupActivity(AdSplashActivity.class);
        waitFor(() -> !TestFeed.requested().isEmpty());
        // A condition that is never true turns waitFor into a fixed pause of 10 tries, about 200
        // ms of real time with the looper idled between.
        waitFor(() -> false, 10);
        // Advances the looper clock by 500 ms so delayed main-thread work posted after the feed
        // arrives also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor(() -> false, 10);
        return activity;
    }

    /**
     * The bundled default (90 x 160) differs in size from the square test images.
     */
    private static boolean showsDefaultImage(AdSplashActivity activity) {
        // Assumes the image view holds a BitmapDrawable; any other drawable makes the cast throw.
        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.adSplashImage)).getDrawable()).getBitmap();
        Bitmap bundled = BitmapFactory.decodeResource(activity.getResources(), R.drawable.splash_ad_image_default);
        return shown.getWidth() == bundled.getWidth() && shown.getHeight() == bundled.getHeight();
    }

    /**
     * Gives up after 250 tries (about 5 s), then fails the test if the condition still does not
     * hold.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        waitFor(condition, 250);
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Runs the main looper while the app's background work goes on, for at most tries x 20 ms.
     */
    private static void waitFor(BooleanSupplier condition, int tries) throws InterruptedException {
        for (int i = 0; i < tries && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
