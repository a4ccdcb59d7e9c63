/*
 * Checks the credits screen: its title text, that each of its two link views starts a view intent
 * for its own address, and that the back button finishes the activity.
 */
package net.obdanor.wiz.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import net.obdanor.wiz.R;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void showsItsTitleOpensBothLinksAndClosesOnBack() {
        AboutActivity activity = Robolectric.setupActivity(AboutActivity.class);
        assertEquals(activity.getString(R.string.settings_credits_title),
                ((TextView) activity.findViewById(R.id.title)).getText().toString());

        activity.findViewById(R.id.textViewSppURL).performClick();
        // getNextStartedActivity removes the intent it returns, so the call after the second click
        // yields only the second link's intent.
        Intent first = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, first.getAction());
        assertEquals("https://www.studio-north.example/", first.getDataString());
        activity.findViewById(R.id.textViewAylonURL).performClick();
        assertEquals("https://www.brightpath.example/", shadowOf(activity).getNextStartedActivity().getDataString());

        activity.findViewById(R.id.back_button).performClick();
        assertTrue(activity.isFinishing());
    }
}
