/*
 * Robolectric tests that start MainActivity and drive its four web tabs through the hooks a
 * WebView would call: the WebViewClient's link and page-finished callbacks, the WebChromeClient's
 * popup, geolocation and file-chooser callbacks, and the pull-to-refresh listener. Helpers build
 * on each other. start must run first and fills the activity field. tab selects a
 * bottom-navigation item and returns that tab's WebView. view reads ids from the fragment shown
 * now. follow asks the client about one link. started takes the next activity the app launched off
 * Robolectric's queue. Each assertion reads that queue in order, so every intent a step starts
 * must be taken before the next step. Permission prompts go through Dexter's activity, which
 * answerDexter plays out as the user would.
 */
package net.obdanor.wiz.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.karumi.dexter.DexterActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.obdanor.wiz.R;
import net.obdanor.wiz.TestNetwork;
import net.obdanor.wiz.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class WebTabsTest {

    /**
     * Set by start; tests that read it or use view before start would fail with a
     * NullPointerException.
     */
    private MainActivity activity;

    /**
     * Runs before each test. The two flags are stored with commit(), which writes synchronously,
     * so they are in place before start builds the activity.
     */
    @Before
    public void setUp() {
        TestNetwork.wifi();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("first_time_firebase", false).putBoolean("tutorial_shown", true).commit();
    }

    /**
     * setup() takes the activity through create, start and resume. Idling the main looper then
     * runs the work it posted, so the first tab has loaded before any assertion.
     */
    private void start(Intent intent) {
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * setSelectedItemId fires the navigation listener as a tap would. After idling, the WebView is
     * looked up in whichever fragment is now current.
     */
    private WebView tab(int item) {
        ((BottomNavigationView) activity.findViewById(R.id.bottomNavigationView)).setSelectedItemId(item);
        shadowOf(Looper.getMainLooper()).idle();
        return view(R.id.mainWebView);
    }

    /**
     * Reads the id from the current fragment's view, so it always reflects the tab shown at the
     * time of the call, not the tab a WebView came from.
     */
    private <T extends View> T view(int id) {
        return MainActivity.fragmentNavController.getCurrentFrag().getView().findViewById(id);
    }

    /**
     * Asks the web view's client about a link as the WebView would, and answers whether it let the
     * WebView load the link itself.
     */
    static boolean follow(WebView webView, String url) {
        // shouldOverrideUrlLoading returns true when the app handles the link itself, so the
        // result is negated. The request describes a top-level GET that the user tapped, with no
        // redirect and no headers.
        return !shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    /**
     * getNextStartedActivity removes the intent it returns, and gives null when the queue is
     * empty. Each call therefore consumes one launch.
     */
    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void eachTabRoutesItsLinks() {
        start(new Intent());
        String[][] tabs = {{"nav_home", "portal.example"}, {"nav_delivery", "city.tourportal.example"},
                {"nav_agenda", "portal.example"}, {"nav_saved", "www.portal-host.example"}};
        int[] items = {R.id.nav_home, R.id.nav_delivery, R.id.nav_agenda, R.id.nav_saved};
        for (int i = 0; i < items.length; i++) {
            WebView webView = tab(items[i]);
            String portal = "https://" + tabs[i][1];
            String tab = tabs[i][0];

            assertFalse(tab, follow(webView, portal + "/events"));
            assertEquals(tab, portal + "/events?app=Y", shadowOf(webView).getLastLoadedUrl());
            assertNull(tab, started());

            // A tel: link launches ACTION_DIAL with the same number. The dialler is not called
            // directly.
            follow(webView, "tel:+35722000000");
            Intent dial = started();
            assertEquals(tab, Intent.ACTION_DIAL, dial.getAction());
            assertEquals(tab, "tel:+35722000000", dial.getDataString());

            // A maps link is handed out unchanged. Only its data is checked, not its action.
            follow(webView, "https://www.google.com/maps/place/Nicosia");
            assertEquals(tab, "https://www.google.com/maps/place/Nicosia", started().getDataString());
            follow(webView, "https://elsewhere.example/page");
            Intent browser = started();
            assertEquals(tab, Intent.ACTION_VIEW, browser.getAction());
            assertEquals(tab, "https://elsewhere.example/page", browser.getDataString());
            follow(webView, "mailto:info@portal.example");
            Intent mail = started();
            assertEquals(tab, Intent.ACTION_VIEW, mail.getAction());
            assertEquals(tab, "mailto:info@portal.example", mail.getDataString());

            // The share-menu link is followed right after a portal page. The chooser wraps a send
            // intent whose text is that page's address without the "?app=Y" flag.
            follow(webView, portal + "/events");
            follow(webView, "https://s7.addthis.com/static/standaloneExpandedMenu.html");
            Intent share = started();
            assertEquals(tab, Intent.ACTION_CHOOSER, share.getAction());
            Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(tab, portal + "/events", send.getStringExtra(Intent.EXTRA_TEXT));

            // The m.facebook.com login link is left for the WebView to load, and nothing is
            // launched.
            assertTrue(tab, follow(webView, "https://m.facebook.com/login"));
            assertNull(tab, started());
        }
    }

    @Test
    public void homeOpensAPdfOutside() {
        start(new Intent());
        // No tab is selected, so view reads the home tab shown after start. A PDF on the portal is
        // launched outside the app, still with "?app=Y" added.
        follow(view(R.id.mainWebView), "https://portal.example/menu.pdf");
        assertEquals("https://portal.example/menu.pdf?app=Y", started().getDataString());
    }

    @Test
    public void portalLinksGetTheAppFlag() {
        start(new Intent());
        WebView webView = view(R.id.mainWebView);
        // Each row is a link and the address expected to load. A trailing slash is dropped before
        // the flag, so "places/" becomes "places?app=Y" and "lang=en/" becomes "lang=en&app=Y". An
        // existing query is joined with "&". The search-places query and search-agenda without a
        // slash stay as they are, and an address that already has app=Y gets no second flag.
        String[][] cases = {
                {"https://portal.example/place?id=1&lang=en", "https://portal.example/place?id=1&lang=en&app=Y"},
                {"https://portal.example/place?id=1&lang=en/", "https://portal.example/place?id=1&lang=en&app=Y"},
                {"https://portal.example/place?id=1", "https://portal.example/place?id=1&app=Y"},
                {"https://portal.example/places", "https://portal.example/places?app=Y"},
                {"https://portal.example/places/", "https://portal.example/places?app=Y"},
                {"https://portal.example/search-places?q=bar", "https://portal.example/search-places?q=bar"},
                {"https://portal.example/search-agenda", "https://portal.example/search-agenda"},
                {"https://portal.example/search-agenda/", "https://portal.example/search-agenda?app=Y"},
                {"https://portal.example/agenda?app=Y", "https://portal.example/agenda?app=Y"},
        };
        for (String[] link : cases) {
            follow(webView, link[0]);
            // The last loaded address is read. Every expected value differs from the row before
            // it, so a link that loaded nothing would fail rather than pass on a stale address.
            assertEquals(link[0], link[1], shadowOf(webView).getLastLoadedUrl());
        }
    }

    /**
     * Calls SwipeRefreshLayout's private mListener the way a swipe would. This depends on that
     * androidx field name: if the name changes, getDeclaredField throws NoSuchFieldException.
     */
    private void pullToRefresh() throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(view(R.id.swipeRefreshLayoutLatest))).onRefresh();
    }

    @Test
    public void offlineShowsTheErrorViewAndARefreshOnlineLoadsTheStartPage() throws Exception {
        TestNetwork.offline();
        start(new Intent());
        // Home is visited last, so the refresh after going back online acts on the home tab. Each
        // tab hides its WebView, shows the error view and loads nothing while offline.
        for (int item : new int[]{R.id.nav_delivery, R.id.nav_agenda, R.id.nav_saved, R.id.nav_home}) {
            WebView webView = tab(item);
            assertEquals(View.GONE, webView.getVisibility());
            assertEquals(View.VISIBLE, view(R.id.errorView).getVisibility());
            assertNull(shadowOf(webView).getLastLoadedUrl());
        }
        TestNetwork.wifi();
        pullToRefresh();
        assertEquals(View.VISIBLE, view(R.id.mainWebView).getVisibility());
        assertEquals(View.GONE, view(R.id.errorView).getVisibility());
        assertEquals("https://portal.example/?app=Y", shadowOf((WebView) view(R.id.mainWebView)).getLastLoadedUrl());
    }

    @Test
    public void aRefreshReloadsTheLoadedPage() throws Exception {
        start(new Intent());
        for (int item : new int[]{R.id.nav_home, R.id.nav_delivery, R.id.nav_agenda, R.id.nav_saved}) {
            WebView webView = tab(item);
            // A history entry with the current address makes the WebView count as having a page.
            // The refresh must then call reload() once instead of loading the start page.
            shadowOf(webView).pushEntryToHistory(webView.getUrl());
            pullToRefresh();
            assertEquals(1, shadowOf(webView).getReloadInvocations());
        }
    }

    @Test
    public void aPopupOpensAsAnExtraWebViewAndClosesOnReturnToThePage() {
        start(new Intent());
        for (int item : new int[]{R.id.nav_home, R.id.nav_delivery, R.id.nav_agenda, R.id.nav_saved}) {
            WebView webView = tab(item);
            FrameLayout frame = view(R.id.webview_frame);
            // The child count is taken before the popup because the frame already holds the tab's
            // own views. The popup adds exactly one child.
            int children = frame.getChildCount();
            WebView popup = openPopup(webView);
            assertEquals(children + 1, frame.getChildCount());

            // When the popup is sent to its parent's address, the WebView is let load it and the
            // popup leaves the frame.
            assertTrue(follow(popup, webView.getUrl()));
            assertEquals(children, frame.getChildCount());
        }
    }

    private static WebView openPopup(WebView webView) {
        // onCreateWindow receives a Message whose obj is a WebViewTransport. The client is
        // expected to set its new WebView on the transport, which is how the popup is read back.
        // The booleans are isDialog = false and isUserGesture = true.
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true, message));
        return transport.getWebView();
    }

    @Test
    public void aLinkThatNoAppOpensLeavesTheTabAsItIs() {
        start(new Intent());
        // With checkActivities(true), startActivity throws ActivityNotFoundException when nothing
        // resolves the intent. The unknown scheme then tests that the client copes, and that the
        // tab keeps its WebView visible.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        for (int item : new int[]{R.id.nav_home, R.id.nav_delivery, R.id.nav_agenda, R.id.nav_saved}) {
            WebView webView = tab(item);
            assertFalse(follow(webView, "unknown-app:open?id=1"));
            assertEquals(View.VISIBLE, webView.getVisibility());
        }
    }

    /**
     * The four web tabs, home first. Tests loop over all of them with the same checks.
     */
    private static final int[] WEB_TABS = {R.id.nav_home, R.id.nav_delivery, R.id.nav_agenda, R.id.nav_saved};

    /**
     * Dexter asks for permissions not yet granted through its own activity: starts it as the
     * system would and answers its request with the permissions as they stand once the user has
     * granted the given ones.
     */
    private static void answerDexter(String... userGrants) {
        Intent intent;
        do {
            // Skips the system's permission screens that earlier requests started.
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        // A null intent means Dexter launched nothing. In that case the method only idles the
        // looper.
        if (intent != null) {
            assertEquals(DexterActivity.class.getName(), intent.getComponent().getClassName());
            // setup() runs DexterActivity's onCreate, where it asks for the permissions. The
            // request is recorded by the shadow and read back here.
            ActivityController<DexterActivity> controller = Robolectric.buildActivity(DexterActivity.class, intent).setup();
            DexterActivity dexter = controller.get();
            ShadowActivity.PermissionsRequest request = shadowOf(dexter).getLastRequestedPermission();
            // The grants are applied before reading each permission's state. With no arguments,
            // the results are the permissions as they already stood, so ungranted ones come back
            // denied.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(userGrants);
            int[] results = new int[request.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) {
                results[i] = dexter.checkSelfPermission(request.requestedPermissions[i]);
            }
            dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            // The Dexter activity is closed after the answer. Idling then runs any callbacks the
            // answer posted.
            controller.pause().stop().destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aLocationPromptWaitsForTheUsersAnswerExplainsARefusalAndRefusesPopups() {
        start(new Intent());
        for (int item : WEB_TABS) {
            WebView webView = tab(item);
            List<Boolean> allowed = new ArrayList<>();
            GeolocationPermissions.Callback callback = (origin, allow, retain) -> allowed.add(allow);
            shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://portal.example", callback);
            // With no grants, the request is refused. The app shows a dialog whose text is
            // dont_allow_geo_msg, and the test dismisses it with the negative button.
            answerDexter();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(activity.getString(R.string.dont_allow_geo_msg),
                    ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

            shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://portal.example", callback);
            // The first prompt has been answered false, and the second is still waiting for
            // Dexter's result.
            assertEquals(List.of(false), allowed);
            answerDexter(Manifest.permission.ACCESS_FINE_LOCATION);
            assertEquals(List.of(false, true), allowed);
            // Granting fine location answers the waiting prompt true and reloads the tab's page
            // once.
            assertEquals(1, shadowOf(webView).getReloadInvocations());

            // A prompt from a popup WebView is answered false at once, without going through
            // Dexter.
            shadowOf(openPopup(webView)).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://portal.example", callback);
            assertEquals(List.of(false, true, false), allowed);
            // Location is refused again at the end of each pass. Otherwise the next tab's first
            // prompt would find the grant already in place and skip the refusal.
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }

    /**
     * FileChooserParams is abstract, so a fixed one is built here. It requests a single image,
     * with capture off, no title and no filename hint.
     */
    private static final WebChromeClient.FileChooserParams IMAGE_CHOOSER = new WebChromeClient.FileChooserParams() {
        public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        public int getMode() { return MODE_OPEN; }
        public String[] getAcceptTypes() { return new String[]{"image/*"}; }
        public boolean isCaptureEnabled() { return false; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
    };

    @Test
    public void aRefusedFileChooserAnswersThePageSoItCanAskAgain() {
        start(new Intent());
        for (int item : WEB_TABS) {
            WebView webView = tab(item);
            List<Uri[]> answers = new ArrayList<>();
            shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, answers::add, IMAGE_CHOOSER);
            answerDexter();
            // The page's callback gets exactly one answer, null, meaning no files. A WebView does
            // not offer its file chooser again until the callback has been answered.
            assertEquals(1, answers.size());
            assertNull(answers.get(0));
        }
    }

    @Test
    public void theFileChooserOpensAfterThePermissionsAndHandsThePickToThePage() throws Exception {
        // Public folders lie inside external storage, as on a device.
        Path storage = Files.createTempDirectory("storage");
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        start(new Intent());
        // Storage and camera are granted before the loop. answerDexter() works whether or not
        // Dexter still opens its activity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        for (int item : WEB_TABS) {
            WebView webView = tab(item);
            List<Uri> picked = new ArrayList<>();
            shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, uris -> picked.addAll(List.of(uris)), IMAGE_CHOOSER);
            answerDexter();
            // The chooser is launched for a result. receiveResult below answers that same intent.
            Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            // A camera returns no data: the page gets the photo file the app prepared for it, shared
            // through the app's file provider.
            shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
            assertEquals(1, picked.size());
            assertEquals("content", picked.get(0).getScheme());
            assertEquals("net.obdanor.wiz.fileprovider", picked.get(0).getAuthority());
            // The page gets one content URI from the app's file provider authority, whose path
            // ends in ".jpg".
            assertTrue(picked.get(0).getPath().endsWith(".jpg"));
        }
    }

    @Test
    public void aPortalNotificationUrlOpensInHomeOnceTheFirstPageHasFinished() {
        // The "url" extra is not loaded at first. Home loads its start page and keeps the WebView
        // hidden behind the progress view.
        start(new Intent().putExtra("url", "https://portal.example/news/1"));
        WebView webView = view(R.id.mainWebView);
        assertEquals(View.VISIBLE, view(R.id.progress_view).getVisibility());
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals("https://portal.example/?app=Y", shadowOf(webView).getLastLoadedUrl());

        // Once the start page finishes, the notification address is loaded exactly as given,
        // without "?app=Y". The progress view is then hidden and the WebView shown.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://portal.example/?app=Y");
        assertEquals("https://portal.example/news/1", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.GONE, view(R.id.progress_view).getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());

        webView.loadUrl("https://portal.example/events?app=Y");
        // A later page finish does not open the notification address again, and nothing is
        // launched: the address is used once.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://portal.example/events?app=Y");
        assertEquals("https://portal.example/events?app=Y", shadowOf(webView).getLastLoadedUrl());
        assertNull(started());
    }

    @Test
    public void aNotificationUrlOnAnotherHostOpensTheBrowserWhileHomeShowsItsStartPage() {
        start(new Intent().putExtra("url", "https://elsewhere.example/offer"));
        // An address on another host goes straight to the browser at start. Home does not wait: it
        // shows its start page at once.
        Intent browser = started();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://elsewhere.example/offer", browser.getDataString());
        WebView webView = view(R.id.mainWebView);
        assertEquals("https://portal.example/?app=Y", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void backFromANotificationUrlResetsHome() {
        start(new Intent().putExtra("url", "https://portal.example/news/1"));
        WebView webView = view(R.id.mainWebView);
        webView.loadUrl("https://portal.example/elsewhere?app=Y");
        // Back resets home to its start page. The start page finishing afterwards no longer opens
        // the pending notification address.
        activity.onBackPressed();
        assertEquals("https://portal.example/?app=Y", shadowOf(webView).getLastLoadedUrl());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://portal.example/?app=Y");
        assertEquals("https://portal.example/?app=Y", shadowOf(webView).getLastLoadedUrl());
    }
}
