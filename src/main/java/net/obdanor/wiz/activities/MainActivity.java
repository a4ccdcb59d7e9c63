/*
 * Hosts five root fragments behind a bottom navigation bar, using a FragNavController that keeps
 * one back stack per tab, and routes notification extras and the back key. onCreate copies the
 * notification extras and builds the roots in tab order: home, delivery, agenda, settings, saved.
 * It starts the controller on the home tab and adds the tutorial if it has not been shown.
 * onPostCreate sets context and may show a one-time dialog that sets the Firebase topic
 * subscriptions from stored channel flags. onResume shows a notification's title and message in a
 * dialog unless it carries a url. Back is offered first to the current tab's webview, then pops
 * the tab's stack, and at a root needs a second press within 2 seconds to exit.
 */
package net.obdanor.wiz.activities;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.ncapdevi.fragnav.FragNavController;

import java.util.ArrayList;
import java.util.List;

import net.obdanor.wiz.R;
import net.obdanor.wiz.fragments.AgendaFragment;
import net.obdanor.wiz.fragments.DeliveryFragment;
import net.obdanor.wiz.fragments.HomeFragment;
import net.obdanor.wiz.fragments.SavedFragment;
import net.obdanor.wiz.fragments.SettingsFragment;
import net.obdanor.wiz.fragments.TutorialParentFragment;
import net.obdanor.wiz.utils.Constants;

/**
 * Main class of application - Holds the bottom navigation and stacks of fragments.
 */
public class MainActivity extends BaseActivity implements TutorialParentFragment.TutorialListener {

    private String TAG = "MainActivity";

    private BottomNavigationView bottomNavigationView;

    /**
     * Static, so other classes can reach the tab stacks through MainActivity. onCreate replaces it
     * with a new controller each time the activity is created.
     */
    public static FragNavController fragmentNavController;

    /**
     * Set by the first back press on a root fragment and cleared by a Handler 2000 ms later. It is
     * checked only in basicBack.
     */
    boolean doubleBackToExitPressedOnce = false;

    private String notificationMessage;
    private String notificationMessageTitle;
    /**
     * Taken from the launch intent's "url" extra in onCreate and passed to HomeFragment. It is
     * nulled by clearNotificationUrl or by the first back press on the home tab.
     */
    private String notificationUrl;
    /**
     * Assigned only in onPostCreate. The notification dialog, the preference reads and the
     * onResume dialog all use it, so they must not run before that point.
     */
    private MainActivity context;

    private BottomNavigationView.OnNavigationItemSelectedListener navigationListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            // Each tab except settings first resets its root fragment's webview, then switches to
            // the tab whose index matches the list order built in onCreate. Returning true lets
            // the bar mark the item as selected.
            switch (item.getItemId()) {
                case R.id.nav_home:
                    resetHomeFragment();
                    fragmentNavController.switchTab(FragNavController.TAB1);
                    break;
                case R.id.nav_delivery:
                    resetDeliveryFragment();
                    fragmentNavController.switchTab(FragNavController.TAB2);
                    break;
                case R.id.nav_agenda:
                    resetAgenda();
                    fragmentNavController.switchTab(FragNavController.TAB3);
                    break;
                case R.id.nav_settings:
                    fragmentNavController.switchTab(FragNavController.TAB4);
                    break;
                case R.id.nav_saved:
                    resetSavedFragment();
                    fragmentNavController.switchTab(FragNavController.TAB5);
                    break;
            }
            return true;
        }
    };

    /**
     * If the homepage has a webview, clear the stack to show the default page.
     */
    private void resetHomeFragment() {
        // Index 0 is the HomeFragment added first in onCreate. The boolean tells resetWebview
        // whether home is the fragment on screen now. Any exception, such as a failed cast or a
        // missing index, is printed and the tab switch still goes ahead.
        try {
            ((HomeFragment) fragmentNavController.getRootFragments().get(0)).resetWebview(fragmentNavController.getCurrentFrag() instanceof HomeFragment);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If the agenda has a webview, clear the stack to show the default page.
     */
    private void resetAgenda() {
        // Index 2 is the AgendaFragment in the root list. The flag is true only when the agenda is
        // the fragment currently shown.
        try {
            ((AgendaFragment) fragmentNavController.getRootFragments().get(2)).resetWebview(fragmentNavController.getCurrentFrag() instanceof AgendaFragment);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If the Delivery fragment has a webview, clear the stack to show the default page.
     */
    private void resetDeliveryFragment() {
        // Index 1 is the DeliveryFragment in the root list. Errors are printed and ignored, like
        // in the other reset methods.
        try {
            ((DeliveryFragment) fragmentNavController.getRootFragments().get(1)).resetWebview(fragmentNavController.getCurrentFrag() instanceof DeliveryFragment);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If the Saved fragment has a webview, clear the stack to show the default page.
     */
    private void resetSavedFragment() {
        // Index 4 is the SavedFragment. Index 3 holds SettingsFragment, which has no reset.
        try {
            ((SavedFragment) fragmentNavController.getRootFragments().get(4)).resetWebview(fragmentNavController.getCurrentFrag() instanceof SavedFragment);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void configureMainActivityViews() {
        bottomNavigationView = findViewById(R.id.bottomNavigationView);
    }

    /**
     * Initialize the fragment stacks for navigation.
     */
    private void initFirstFragment(@Nullable Bundle savedInstanceState) {
        try {
            // Passing savedInstanceState lets the controller restore the tab stacks saved in
            // onSaveInstanceState. Setting the selected item fires navigationListener for home,
            // which resets the home webview and switches to TAB1 again.
            if (fragmentNavController != null && bottomNavigationView != null) {
                fragmentNavController.initialize(FragNavController.TAB1, savedInstanceState);
                bottomNavigationView.setSelectedItemId(R.id.nav_home);
            }
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * On back pressed
     */
    private void basicBack() {
        // Trace: the first back press at a root sets the flag and shows the toast. A second press
        // within 2000 ms reaches super.onBackPressed and leaves the activity. After 2000 ms the
        // flag is false again and the cycle restarts. Below a root, the press only pops one
        // fragment from the current tab's stack.
        if (fragmentNavController.isRootFragment()) {
            if (doubleBackToExitPressedOnce) {
                super.onBackPressed();
                return;
            }

            doubleBackToExitPressedOnce = true;
            Toast.makeText(this, getString(R.string.double_back_to_exit_message), Toast.LENGTH_SHORT).show();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        } else {
            fragmentNavController.popFragment();
        }
    }

    /**
     * If the user has not yet been asked about notifications, the alert dialog is shown.
     */
    private void handleNotificationChannels() {
        // A missing flag reads as true, so the dialog appears on every start until either button
        // stores false.
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(getString(R.string.first_time_firebase), true)) {
            createNotificationDialog();
        }
    }

    /**
     * Notification preferences dialog.
     *
     */
    private void createNotificationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.notification_dialog_title));
        builder.setMessage(getString(R.string.notification_dialog_message));

        // Accept reads the channel flags with a default of enabled. The cancel button reads them
        // with a default of disabled. Both paths store first_time_firebase as false.
        builder.setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                subscribeToChannels();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.cancellation), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                unsubscribeToChannels();
                dialog.dismiss();
            }
        });
        //creating alert dialog
        AlertDialog dlg = builder.create();
        // setCancelable still takes effect after show because it acts on the same dialog object.
        // The dialog then closes only through its two buttons.
        dlg.show();
        //to prevent accidental cancellation
        dlg.setCancelable(false);
    }

    /**
     * Applies the stored channel preferences to the topic subscriptions, with channels enabled by default.
     */
    private void subscribeToChannels() {
        // Example on a fresh install: both channel keys are missing, so both read true. The method
        // subscribes to both topics, shows one toast per finished subscription (success or failure
        // text), and stores true, true and first_time false.
        SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean agendaEnabled = mPreferences.getBoolean(getString(R.string.agenda_channel), true);
        boolean placesEnabled = mPreferences.getBoolean(getString(R.string.places_channel), true);

        if (agendaEnabled) {
            FirebaseMessaging.getInstance().subscribeToTopic(getString(R.string.agenda_topic_key))
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            String msg = getString(R.string.msg_subscribed);
                            if (!task.isSuccessful()) {
                                msg = getString(R.string.msg_subscribe_failed);
                            }
                            Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
                        }
                    });
        } else {
            // Unsubscribing has no completion listener, so a failure here shows no toast.
            FirebaseMessaging.getInstance().unsubscribeFromTopic(getString(R.string.agenda_topic_key));
        }
        if (placesEnabled) {
            FirebaseMessaging.getInstance().subscribeToTopic(getString(R.string.places_topic_key))
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            String msg = getString(R.string.msg_subscribed);
                            if (!task.isSuccessful()) {
                                msg = getString(R.string.msg_subscribe_failed);
                            }
                            Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
                        }
                    });
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(getString(R.string.places_topic_key));
        }

        // Writing the resolved flags back means later reads see explicit values instead of relying
        // on the default.
        mPreferences.edit()
                .putBoolean(getString(R.string.first_time_firebase), false)
                .putBoolean(getString(R.string.agenda_channel), agendaEnabled)
                .putBoolean(getString(R.string.places_channel), placesEnabled)
                .apply();
    }

    /**
     * Applies the stored channel preferences to the topic subscriptions, with channels disabled by default.
     */
    private void unsubscribeToChannels() {
        // Example on a fresh install: both keys are missing and read false, so both topics are
        // unsubscribed and false, false is stored. A flag already stored as true still leads to a
        // subscription for that topic.
        SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean agendaEnabled = mPreferences.getBoolean(getString(R.string.agenda_channel), false);
        boolean placesEnabled = mPreferences.getBoolean(getString(R.string.places_channel), false);

        if (agendaEnabled) {
            FirebaseMessaging.getInstance().subscribeToTopic(getString(R.string.agenda_topic_key))
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            String msg = getString(R.string.msg_subscribed);
                            if (!task.isSuccessful()) {
                                msg = getString(R.string.msg_subscribe_failed);
                            }
                            Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
                        }
                    });
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(getString(R.string.agenda_topic_key));
        }
        if (placesEnabled) {
            FirebaseMessaging.getInstance().subscribeToTopic(getString(R.string.places_topic_key))
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            String msg = getString(R.string.msg_subscribed);
                            if (!task.isSuccessful()) {
                                msg = getString(R.string.msg_subscribe_failed);
                            }
                            Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
                        }
                    });
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(getString(R.string.places_topic_key));
        }

        mPreferences.edit()
                .putBoolean(getString(R.string.first_time_firebase), false)
                .putBoolean(getString(R.string.agenda_channel), agendaEnabled)
                .putBoolean(getString(R.string.places_channel), placesEnabled)
                .apply();
    }

    /**
     * Switches back to the home tab.
     */
    public void switchTabToHome() {
        // Setting the selected item also fires navigationListener, which resets the home webview
        // and switches to TAB1 a second time.
        fragmentNavController.switchTab(FragNavController.TAB1);
        bottomNavigationView.setSelectedItemId(R.id.nav_home);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume. A non-empty url only switches to home, because HomeFragment
        // already received that url in onCreate. Otherwise, a non-empty title or message opens a
        // dialog, and a missing part is shown as an empty string.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String message = extras.getString(getString(R.string.notification_key));
            String title = extras.getString("title");
            String url = extras.getString("url");
            if (url != null && url.length() > 0) {
                fragmentNavController.switchTab(FragNavController.TAB1);
            } else {
                if ((message != null && message.length() > 0) ||
                        (title != null && title.length() > 0)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);

                    if (title != null && title.length() > 0) {
                        builder.setTitle(title);
                    } else {
                        builder.setTitle("");
                    }

                    if (message != null && message.length() > 0) {
                        builder.setMessage(message);
                    } else {
                        builder.setMessage("");
                    }

                    builder.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    AlertDialog dlg = builder.create();
                    dlg.show();
                    // getButton returns the button only after show has created the dialog's views,
                    // so this must stay after show.
                    TextView textView = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
                    //disabling all caps
                    textView.setAllCaps(false);
                    //to prevent accidental cancellation
                    dlg.setCancelable(false);
                }
            }
            // Removing the extras keeps the same dialog or tab switch from repeating on the next
            // resume of this intent.
            getIntent().removeExtra("title");
            getIntent().removeExtra(getString(R.string.notification_key));
            getIntent().removeExtra("url");
        } else {
            Log.i("Error", "Intent extras are null!");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores each tab's fragment stack, which initFirstFragment hands back to initialize after
        // recreation.
        fragmentNavController.onSaveInstanceState(outState);
    }

    public void clearNotificationUrl() {
        // Once cleared, a back press on the home tab no longer resets the home webview.
        notificationUrl = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        Bundle extras = getIntent().getExtras();

        // Only these three extras are read. Without extras, the url stays null and HomeFragment
        // gets null.
        if (extras != null) {
            notificationMessage = extras.getString(getString(R.string.notification_key));
            notificationMessageTitle = extras.getString("title");
            notificationUrl = extras.getString("url");
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        // The controller must exist before the listener or initFirstFragment use it.
        fragmentNavController = new FragNavController(fragmentManager, R.id.fragmentContainer);
        configureMainActivityViews();
        // The listener is set before initFirstFragment, so selecting home there runs the listener.
        bottomNavigationView.setOnNavigationItemSelectedListener(navigationListener);

        // The list order fixes the tab indices that the reset methods cast by: 0 home, 1 delivery,
        // 2 agenda, 3 settings, 4 saved.
        List<Fragment> rootFragments = new ArrayList<>();
        rootFragments.add(HomeFragment.newInstance(Constants.HOME_KEY, notificationUrl));/* Home position*/
        rootFragments.add(DeliveryFragment.newInstance(Constants.DELIVERY_KEY)); /*Delivery position*/
        rootFragments.add(AgendaFragment.newInstance(Constants.AGENDA_KEY));
        rootFragments.add(SettingsFragment.newInstance(Constants.SETTINGS_KEY));
        rootFragments.add(SavedFragment.newInstance(Constants.SAVED_KEY));

        fragmentNavController.setRootFragments(rootFragments);
        initFirstFragment(savedInstanceState);
        checkToShowTutorial();
    }

    /**
     * Check if the tutorial has been shown before.
     */
    private void checkToShowTutorial() {
        // This uses the framework default preferences, while the notification flags use androidx
        // PreferenceManager.
        // A tutorial restored with the activity's saved state is not added a second time.
        if (!android.preference.PreferenceManager.getDefaultSharedPreferences(this).getBoolean("tutorial_shown", false)
                && getSupportFragmentManager().findFragmentById(R.id.fragment_container_tutorial) == null) {
            // The tutorial is added into its own container, apart from the tab container.
            // onTutorialFinished later hides that container.
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container_tutorial, TutorialParentFragment.newInstance()).commit();
        }
    }

    @Override
    public void onTutorialFinished() {
        // The container is hidden, not removed. The flag is written to the framework default
        // preferences, the same store checkToShowTutorial reads, so the tutorial is not added on
        // later launches.
        findViewById(R.id.fragment_container_tutorial).setVisibility(View.GONE);
        SharedPreferences.Editor editor = android.preference.PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean("tutorial_shown", true);
        editor.apply();
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // context must be set before handleNotificationChannels runs. onResume follows
        // onPostCreate, so its dialog also sees it.
        context = this;
        handleNotificationChannels();
    }

    /**
     * If the current tab's webview has a page to go back to, go back.
     */
    @Override
    public void onBackPressed() {
        // The four webview tabs each go back inside their webview while it has history. Only when
        // it has none does basicBack pop or exit. Settings and any other fragment use basicBack
        // directly.
        if (fragmentNavController.getCurrentFrag() instanceof HomeFragment) {
            if (!((HomeFragment) fragmentNavController.getCurrentFrag()).canGoBack()) {
                // With no history but a pending notification url, the url is cleared and home
                // reset. basicBack still runs in the same press, which on a root starts the
                // double-press exit.
                if (notificationUrl != null && !notificationUrl.isEmpty()) {
                    notificationUrl = null;
                    resetHomeFragment();
                }
                basicBack();
            } else {
                // Example: the app was opened with a url and the page has history. This press
                // clears the url and resets home, then setGoBack runs. Later presses follow the
                // plain history path.
                if (notificationUrl != null && !notificationUrl.isEmpty()) {
                    notificationUrl = null;
                    resetHomeFragment();
                }
                ((HomeFragment) fragmentNavController.getCurrentFrag()).setGoBack();
            }
        } else if (fragmentNavController.getCurrentFrag() instanceof DeliveryFragment) {
            if (!((DeliveryFragment) fragmentNavController.getCurrentFrag()).canGoBack()) {
                basicBack();
            } else {
                ((DeliveryFragment) fragmentNavController.getCurrentFrag()).setGoBack();
            }
        } else if (fragmentNavController.getCurrentFrag() instanceof SavedFragment) {
            if (!((SavedFragment) fragmentNavController.getCurrentFrag()).canGoBack()) {
                basicBack();
            } else {
                ((SavedFragment) fragmentNavController.getCurrentFrag()).setGoBack();
            }
        } else if (fragmentNavController.getCurrentFrag() instanceof AgendaFragment) {
            if (!((AgendaFragment) fragmentNavController.getCurrentFrag()).canGoBack()) {
                basicBack();
            } else {
                ((AgendaFragment) fragmentNavController.getCurrentFrag()).setGoBack();
            }
        } else {
            basicBack();
        }
    }
}
