/*
 * Shows a splash layout, then after Constants.SPLASH_TIME_TO_WAIT opens AdSplashActivity with the
 * notification extras and finishes. onCreate copies message, title and url from the launch intent
 * and posts a delayed runnable. A pause or back press sets interrupt, so the runnable does nothing
 * when it fires. onCreate also requests the Firebase instance ID and logs a failure.
 */
package net.obdanor.wiz.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import net.obdanor.wiz.R;
import net.obdanor.wiz.utils.Constants;

/**
 * Shows the splash screen, then opens the advertisement page after a delay.
 */
public class SplashActivity extends BaseActivity {

    private static final String TAG = "SplashActivity";
    private Runnable splashRunnable;
    private Handler handler;
    private String notificationUrl;
    private String notificationMessage;
    private String notificationMessageTitle;
    SplashActivity context;

    /**
     * Written by onPause and onBackPressed and read when the delayed runnable fires, so leaving
     * the splash early cancels the hand-off.
     */
    private volatile boolean interrupt;

    /**
     * Goto load ad page
     */
    private void gotoLandingPage() {
        if (!interrupt) {
            // The extras are forwarded under the same keys MainActivity reads, so a notification's
            // data survives the splash.
            Intent intent = new Intent(this, AdSplashActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(getString(R.string.notification_key), notificationMessage);
            intent.putExtra("title", notificationMessageTitle);
            intent.putExtra("url", notificationUrl);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing both cancels the pending hand-off and finishes the splash, so returning to the
        // app does not resume it.
        interrupt = true;
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        interrupt = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // On success the token is read from the result. On failure a warning is logged and the
        // callback returns.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "getInstanceId failed", task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        task.getResult().getToken();
                    }
                });

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            notificationMessage = extras.getString(getString(R.string.notification_key));
            notificationMessageTitle = extras.getString("title");
            notificationUrl = extras.getString("url");
        }

        splashRunnable = new Runnable() {
            @Override
            public void run() {
                gotoLandingPage();
            }
        };
        handler = new Handler();
        // The runnable is kept in a field, and only the interrupt flag decides whether it acts
        // when it fires.
        handler.postDelayed(splashRunnable, Constants.SPLASH_TIME_TO_WAIT);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        context = this;
    }

}
