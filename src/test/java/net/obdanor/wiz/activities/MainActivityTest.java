/*
 * Drives MainActivity under Robolectric: each tab's fragment and start page, the settings list
 * after switching and recreation, back handling with the web view and the double-back exit,
 * notification extras, the first-start notification question and the tutorial. Two stored flags
 * decide what a start shows: first_time_firebase set false skips the notification question and
 * tutorial_shown set true skips the tutorial. Tabs are switched through the bottom navigation and
 * the shown fragment is read from MainActivity's static navigation controller, with the looper
 * idled after each step so fragment work completes.
 */
package net.obdanor.wiz.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import net.obdanor.wiz.R;
import net.obdanor.wiz.TestNetwork;
import net.obdanor.wiz.fragments.AgendaFragment;
import net.obdanor.wiz.fragments.DeliveryFragment;
import net.obdanor.wiz.fragments.HomeFragment;
import net.obdanor.wiz.fragments.SavedFragment;
import net.obdanor.wiz.fragments.SettingsFragment;
import net.obdanor.wiz.fragments.SettingsPrefFragment;
import net.obdanor.wiz.fragments.TutorialParentFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Default shared preferences of the application, where the first-start flags and channel
     * choices are stored and checked.
     */
    private SharedPreferences preferences;

    @Before
    public void setUp() {
        TestNetwork.wifi();
        preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private void notFirstRun() {
        // commit() writes synchronously, so the flags are stored before the activity under test is
        // built.
        preferences.edit().putBoolean("first_time_firebase", false).putBoolean("tutorial_shown", true).commit();
    }

    /**
     * setup() creates, starts and resumes the activity; the idle then runs the fragment
     * transactions and posts it queued.
     */
    private static MainActivity start(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * setSelectedItemId goes through the same selection listener as a user tap on that item.
     */
    private static void tap(MainActivity activity, int item) {
        ((BottomNavigationView) activity.findViewById(R.id.bottomNavigationView)).setSelectedItemId(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Fragment shown() {
        // Read through a static field of MainActivity rather than from an activity instance.
        return MainActivity.fragmentNavController.getCurrentFrag();
    }

    private static WebView shownWebView() {
        // Throws if the shown fragment has no view, so it is only used on tabs that hold a web
        // view.
        return shown().getView().findViewById(R.id.mainWebView);
    }

    @Test
    public void eachTabShowsItsFragmentAndItsStartPage() {
        notFirstRun();
        MainActivity activity = start(new Intent());
        assertTrue(shown() instanceof HomeFragment);
        assertEquals("https://portal.example/?app=Y", shadowOf(shownWebView()).getLastLoadedUrl());

        tap(activity, R.id.nav_delivery);
        assertTrue(shown() instanceof DeliveryFragment);
        String deliveryStart = shadowOf(shownWebView()).getLastLoadedUrl();
        assertEquals("https://city.tourportal.example/index.php?pageaction=kat&modid=16&app=Y", deliveryStart);
        tap(activity, R.id.nav_agenda);
        assertTrue(shown() instanceof AgendaFragment);
        assertEquals("https://portal.example/agenda?app=Y", shadowOf(shownWebView()).getLastLoadedUrl());
        tap(activity, R.id.nav_saved);
        assertTrue(shown() instanceof SavedFragment);
        assertEquals("https://www.portal-host.example/index.php?pageaction=kat&modid=1&sctid=5&app=Y",
                shadowOf(shownWebView()).getLastLoadedUrl());
        tap(activity, R.id.nav_settings);
        assertTrue(shown() instanceof SettingsFragment);
        // Settings has no web view; its tab is checked by the preference list being on screen
        // instead.
        assertTrue(preferenceScreenShown(activity));
    }

    @Test
    public void tappingTheShownTabLoadsItsStartPageAgainAndAnotherTabStartsAfresh() {
        // After the delivery page is navigated deeper, tapping delivery again reloads its start
        // page, and so does leaving for home and coming back.
        notFirstRun();
        MainActivity activity = start(new Intent());
        tap(activity, R.id.nav_delivery);
        shownWebView().loadUrl("https://city.tourportal.example/deeper");
        tap(activity, R.id.nav_delivery);
        assertEquals("https://city.tourportal.example/index.php?pageaction=kat&modid=16&app=Y",
                shadowOf(shownWebView()).getLastLoadedUrl());

        shownWebView().loadUrl("https://city.tourportal.example/deeper");
        tap(activity, R.id.nav_home);
        tap(activity, R.id.nav_delivery);
        assertEquals("https://city.tourportal.example/index.php?pageaction=kat&modid=16&app=Y",
                shadowOf(shownWebView()).getLastLoadedUrl());
    }

    @Test
    public void settingsShowsItsPreferencesAgainAfterSwitchingAwayAndBack() {
        notFirstRun();
        MainActivity activity = start(new Intent());
        tap(activity, R.id.nav_settings);
        tap(activity, R.id.nav_home);
        tap(activity, R.id.nav_settings);
        assertTrue(preferenceScreenShown(activity));
    }

    /**
     * The tutorial flag is left unset, so the recreated activity also rebuilds the tutorial;
     * afterwards the settings list and the tutorial must each appear exactly once among the
     * fragments, not twice.
     */
    @Test
    public void aRecreatedActivityShowsOneSettingsListAndOneTutorial() {
        preferences.edit().putBoolean("first_time_firebase", false).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        tap(controller.get(), R.id.nav_settings);
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        tap(controller.get(), R.id.nav_settings);
        assertTrue(preferenceScreenShown(controller.get()));
        int settingsLists = 0;
        int tutorials = 0;
        for (Fragment fragment : controller.get().getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SettingsPrefFragment) settingsLists++;
            if (fragment instanceof TutorialParentFragment) tutorials++;
        }
        assertEquals(1, settingsLists);
        assertEquals(1, tutorials);
    }

    private static boolean preferenceScreenShown(MainActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // isShown requires the fragment's view and all its ancestors to be visible, so a
            // hidden settings fragment does not count.
            if (fragment instanceof SettingsPrefFragment && fragment.getView() != null && fragment.getView().isShown()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void backGoesBackInTheWebViewThenWarnsOnceBeforeLeaving() {
        notFirstRun();
        MainActivity activity = start(new Intent());
        // With canGoBack true the press goes to the web view's history; with it false the first
        // press shows the exit toast and the second one finishes.
        shadowOf(shownWebView()).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(shownWebView()).getGoBackInvocations());

        shadowOf(shownWebView()).setCanGoBack(false);
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.double_back_to_exit_message), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aBackAfterTwoSecondsOnlyWarnsAgain() {
        notFirstRun();
        MainActivity activity = start(new Intent());
        activity.onBackPressed();
        // After 2000 ms of looper time the second press no longer counts as a double back, so it
        // shows a second toast instead of finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void aNotificationMessageShowsItsDialogOnce() {
        notFirstRun();
        // The body extra is shown as the message of a dialog with an OK button.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("body", "The market opens at nine")).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("The market opens at nine", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        // Pausing and resuming must not show the dialog again; the shown-dialog list still holds
        // only the one dialog.
        controller.pause().resume();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void aNotificationUrlSwitchesToHomeAndShowsNoDialog() {
        notFirstRun();
        // A url extra selects the home tab and shows no dialog; after a move to the agenda tab, a
        // pause and resume leaves agenda shown rather than switching back to home.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("title", "News").putExtra("url", "https://portal.example/news")).setup();
        assertTrue(shown() instanceof HomeFragment);
        assertNull(ShadowDialog.getLatestDialog());

        tap(controller.get(), R.id.nav_agenda);
        controller.pause().resume();
        assertTrue(shown() instanceof AgendaFragment);
    }

    @Test
    public void theFirstStartAsksAboutNotificationsAndAcceptTurnsBothChannelsOn() {
        // With only the tutorial flag set, the first start asks about notifications.
        preferences.edit().putBoolean("tutorial_shown", true).commit();
        start(new Intent());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.notification_dialog_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting stores first_time_firebase false and both channel switches true; after the
        // dialog record is reset, a second start shows no dialog.
        assertFalse(preferences.getBoolean("first_time_firebase", true));
        assertTrue(preferences.getBoolean("places_channel", false));
        assertTrue(preferences.getBoolean("agenda_channel", false));

        ShadowDialog.reset();
        start(new Intent());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void cancelTurnsBothChannelsOff() {
        // The negative button also marks the question answered, but stores both channels as off.
        preferences.edit().putBoolean("tutorial_shown", true).commit();
        start(new Intent());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(preferences.getBoolean("first_time_firebase", true));
        assertFalse(preferences.getBoolean("places_channel", true));
        assertFalse(preferences.getBoolean("agenda_channel", true));
    }

    @Test
    public void theTutorialShowsOnTheFirstStartUntilDoneOnItsLastPage() {
        // Only the notification flag is set, so the tutorial shows on this start.
        preferences.edit().putBoolean("first_time_firebase", false).commit();
        MainActivity activity = start(new Intent());
        ViewGroup tutorial = activity.findViewById(R.id.fragment_container_tutorial);
        ViewPager pager = tutorial.findViewById(R.id.view_pager);
        View done = tutorial.findViewById(R.id.done_button);
        assertTrue(tutorial.isShown());
        // The pager has four pages; the loop checks the done button is hidden on pages 0 to 2
        // before each move, so it appears only on page 3.
        assertEquals(4, pager.getAdapter().getCount());
        for (int page = 1; page < 4; page++) {
            assertFalse(done.isShown());
            pager.setCurrentItem(page);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.isShown());
        done.performClick();
        // Done hides the tutorial and stores tutorial_shown, so a later start leaves the tutorial
        // container empty.
        assertFalse(tutorial.isShown());
        assertTrue(preferences.getBoolean("tutorial_shown", false));

        MainActivity later = start(new Intent());
        assertEquals(0, ((ViewGroup) later.findViewById(R.id.fragment_container_tutorial)).getChildCount());
    }
}
