/*
 * Shows the credits screen: a toolbar with a back button and title, and two text views that each
 * open a fixed web page in a browser. onCreate inflates the layout and looks up the views, so the
 * back button listener can be attached there; onPostCreate then fills in the title, the link texts
 * and their click handlers.
 */
package net.obdanor.wiz.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import net.obdanor.wiz.R;
import net.obdanor.wiz.interfaces.OnToolbarListener;

public class AboutActivity extends BaseActivity {

    private Toolbar toolbar;
    private TextView title;
    private TextView textViewSppURL;
    private TextView textViewAylonURL;
    private ImageView backButton;
    /**
     * Back in the toolbar runs the normal back handling and then finish, so the screen closes
     * either way.
     */
    private OnToolbarListener onToolbarListener = new OnToolbarListener() {

        @Override
        public void onBackClicked() {
            onBackPressed();
            finish();
        }

    };

    private AboutActivity context;

    private void configureAboutActivityViews() {
        // The back button and title are looked up inside the toolbar view, so they must be
        // children of that layout.
        toolbar = findViewById(R.id.toolbarTitle);
        backButton = toolbar.findViewById(R.id.back_button);
        title = toolbar.findViewById(R.id.title);
        textViewSppURL = findViewById(R.id.textViewSppURL);
        textViewAylonURL = findViewById(R.id.textViewAylonURL);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);
        configureAboutActivityViews();

        // The null check only matters if onToolbarListener is reassigned; as assigned at its
        // declaration it is not null.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onToolbarListener != null) {
                    onToolbarListener.onBackClicked();
                }
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        context = this;

        title.setText(R.string.settings_credits_title);

        textViewSppURL.setText(Html.fromHtml("<a href=\"https://www.studio-north.example/\">www.studio-north.example</a>"));
        // The HTML text renders the address as a link, while this listener does the opening,
        // starting a view intent with NEW_TASK and CLEAR_TOP set.
        textViewSppURL.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent defaultBrowser = new Intent(Intent.ACTION_VIEW);
                defaultBrowser.setData(Uri.parse("https://www.studio-north.example/"));
                defaultBrowser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(defaultBrowser);
            }
        });

        textViewAylonURL.setText(Html.fromHtml("<a href=\"https://www.brightpath.example/\">www.brightpath.example/</a>"));
        // Same handling as the first link, for the second address.
        textViewAylonURL.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent defaultBrowser = new Intent(Intent.ACTION_VIEW);
                defaultBrowser.setData(Uri.parse("https://www.brightpath.example/"));
                defaultBrowser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(defaultBrowser);
            }
        });

    }

}
