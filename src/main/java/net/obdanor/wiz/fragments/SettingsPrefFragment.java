/*
 * Builds the settings screen from the preferences XML and attaches behaviour to its entries. The
 * places and agenda switches follow the same path: on click, the listener reads the switch's
 * stored value and either subscribes to or unsubscribes from a Firebase Cloud Messaging topic,
 * logging only the outcome of subscriptions. The about entry opens AboutActivity, terms opens an
 * external viewer for a fixed URL, and the version entry shows the app's version name. Each lookup
 * is null-checked, so an entry missing from the XML simply gets no behaviour.
 */
package net.obdanor.wiz.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import net.obdanor.wiz.R;
import net.obdanor.wiz.activities.AboutActivity;
import net.obdanor.wiz.utils.Constants;

public class SettingsPrefFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // When rootKey is not null, the nested screen with that key becomes the root, and the
        // findPreference calls below only see entries under it, hence the null checks.
        setPreferencesFromResource(R.xml.preferences, rootKey);
        // The switch keys are string resources, and the same strings are used again as
        // SharedPreferences keys when the listeners read the stored state.
        final SwitchPreferenceCompat placesNotificationPreference =
                findPreference(getString(R.string.places_channel));
        final SwitchPreferenceCompat agendaNotificationPreference =
                findPreference(getString(R.string.agenda_channel));

        if (placesNotificationPreference != null) {
            placesNotificationPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The switch toggles and persists its new state before this listener runs, so
                    // the value read here is the one the user just chose.
                    SharedPreferences sharedPreferences = placesNotificationPreference.getSharedPreferences();

                    // If nothing is stored yet, the default of true makes this path subscribe.
                    if (sharedPreferences.getBoolean(getString(R.string.places_channel), true)) {
                        // Subscribe to this topic
                        FirebaseMessaging.getInstance().subscribeToTopic(getString(R.string.places_topic_key))
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        String msg;
                                        // The preference's context, unlike the fragment, stays
                                        // usable once the user has left the settings screen.
                                        if (!task.isSuccessful()) {
                                            msg = preference.getContext().getString(R.string.msg_subscribe_failed);
                                        } else {
                                            msg = preference.getContext().getString(R.string.msg_subscribed);
                                        }
                                        // The result only goes to the log; the user sees no
                                        // message either way.
                                        Log.i("PLACES", msg);
                                    }
                                });
                    } else {
                        // Unsubscribe from this topic
                        FirebaseMessaging.getInstance().unsubscribeFromTopic(getString(R.string.places_topic_key));
                    }
                    // Unsubscribing has no completion listener, so on that path this generic line
                    // is the only log entry.
                    Log.i("PLACES", "Shared Preference changed");
                    // Returning false leaves the click unhandled, so the preference's own default
                    // click handling still runs.
                    return false;
                }
            });
        }

        // Same flow as the places switch, with the agenda key, topic and log tag.
        if (agendaNotificationPreference != null) {
            agendaNotificationPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    SharedPreferences sharedPreferences = agendaNotificationPreference.getSharedPreferences();

                    if (sharedPreferences.getBoolean(getString(R.string.agenda_channel), true)) {
                        // Subscribe to this topic
                        FirebaseMessaging.getInstance().subscribeToTopic(getString(R.string.agenda_topic_key))
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        String msg;
                                        if (!task.isSuccessful()) {
                                            msg = preference.getContext().getString(R.string.msg_subscribe_failed);
                                        } else {
                                            msg = preference.getContext().getString(R.string.msg_subscribed);
                                        }
                                        Log.i("AGENDA", msg);
                                    }
                                });
                    } else {
                        // Unsubscribe from this topic
                        FirebaseMessaging.getInstance().unsubscribeFromTopic(getString(R.string.agenda_topic_key));
                    }
                    Log.i("AGENDA", "Shared Preference changed");
                    return false;
                }
            });
        }

        // These literal keys must match the keys in the preferences XML, or the lookups return
        // null and the entries get no listener.
        Preference aboutPreference = findPreference("about");
        if (aboutPreference != null) aboutPreference.setOnPreferenceClickListener(onAboutClickListener);

        Preference termsPreference = findPreference("terms");
        if (termsPreference != null) termsPreference.setOnPreferenceClickListener(onTermsClickListener);

        // Stays empty if the package lookup throws, so the version summary is then blank.
        String versionName = "";
        try {
            // The fragment is attached to its activity by the time onCreatePreferences runs, which
            // lets getActivity be used here.
            PackageInfo info = getActivity().getPackageManager().getPackageInfo(
                    getActivity().getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Preference versionPreference = findPreference("version");
        if (versionPreference != null) versionPreference.setSummary(versionName);

    }

    /**
     * Field initializers run when the fragment is constructed, before onCreatePreferences, so this
     * listener already exists when it is attached above.
     */
    private Preference.OnPreferenceClickListener onAboutClickListener
            = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            Intent intent = new Intent(getActivity(), AboutActivity.class);
            startActivity(intent);
            // Returning true marks the click as handled, so no further default handling runs.
            return true;
        }
    };

    private Preference.OnPreferenceClickListener onTermsClickListener
            = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // ACTION_VIEW with an http(s) URI lets the system choose an installed app, usually a
            // browser, to open the terms page.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(Constants.TERMS_AND_CONDITIONS_URL));
            // NEW_TASK opens the viewer in its own task; CLEAR_TOP drops any activities above an
            // existing instance of the target in that task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return true;
        }
    };

}
