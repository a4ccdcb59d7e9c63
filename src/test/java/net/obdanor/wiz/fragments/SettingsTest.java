/*
 * Opens MainActivity with both first-start prompts skipped, selects the settings tab and takes the
 * preference fragment from its container. The tests then check the title, the default switch
 * states and version summary, that each channel switch writes its own preference, and that the
 * about and terms rows start the credits screen and a browser view intent.
 */
package net.obdanor.wiz.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.obdanor.wiz.R;
import net.obdanor.wiz.TestNetwork;
import net.obdanor.wiz.activities.AboutActivity;
import net.obdanor.wiz.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private SharedPreferences preferences;
    private MainActivity activity;
    private SettingsPrefFragment settings;

    @Before
    public void setUp() {
        TestNetwork.wifi();
        preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Set before the activity is built so no notification dialog or tutorial covers the
        // settings tab.
        preferences.edit().putBoolean("first_time_firebase", false).putBoolean("tutorial_shown", true).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.nav_settings);
        shadowOf(Looper.getMainLooper()).idle();
        // The settings list is looked up by its container id in the activity's fragment manager.
        settings = (SettingsPrefFragment) activity.getSupportFragmentManager().findFragmentById(R.id.prefContainer);
    }

    @Test
    public void theSettingsTabShowsItsTitleAndRows() {
        TextView title = MainActivity.fragmentNavController.getCurrentFrag().getView().findViewById(R.id.title);
        assertEquals("Settings", title.getText().toString());
        // Both channel switches are on while nothing has been stored for them.
        assertTrue(((SwitchPreferenceCompat) settings.findPreference("places_channel")).isChecked());
        assertTrue(((SwitchPreferenceCompat) settings.findPreference("agenda_channel")).isChecked());
        assertEquals("5.10", settings.findPreference("version").getSummary().toString());
    }

    @Test
    public void theChannelSwitchesStoreTheChoice() {
        SwitchPreferenceCompat places = settings.findPreference("places_channel");
        // Each click toggles the switch and writes its key; the other channel's stored value is
        // left as it was.
        places.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(preferences.getBoolean("places_channel", true));
        assertTrue(preferences.getBoolean("agenda_channel", true));
        // A second click turns places back on.
        places.performClick();
        assertTrue(preferences.getBoolean("places_channel", false));

        SwitchPreferenceCompat agenda = settings.findPreference("agenda_channel");
        agenda.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(preferences.getBoolean("agenda_channel", true));
    }

    @Test
    public void aboutOpensTheCreditsAndTermsOpenInTheBrowser() {
        Preference about = settings.findPreference("about");
        about.performClick();
        // The about row starts AboutActivity by explicit component, while the terms row starts a
        // view intent with the terms address.
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        Preference terms = settings.findPreference("terms");
        terms.performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.publisher.example/terms--conditions.html", browser.getDataString());
    }
}
