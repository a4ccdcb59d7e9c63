package net.obdanor.wiz.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import net.obdanor.wiz.R;

/**
 * Hosts the settings toolbar and nests SettingsPrefFragment into prefContainer once the activity
 * exists.
 */
public class SettingsFragment extends Fragment {

    private RelativeLayout errorView;
    private TextView title;
    private Toolbar toolbarTitle;

    /**
     * A simple empty public constructor
     */
    public SettingsFragment() {
    }

    /**
     * Views Configuration
     *
     * @param rootView the view
     */
    private void configureSettingsFragmentViews(@NonNull ViewGroup rootView) {
        toolbarTitle = rootView.findViewById(R.id.toolbarTitle);
        // The title TextView lives inside the toolbar, so the toolbar must be found first.
        title = toolbarTitle.findViewById(R.id.title);
        errorView = rootView.findViewById(R.id.errorView);
    }

    /**
     * @param key the data for the fragment
     * @return an instance of the fragment
     */
    public static SettingsFragment newInstance(String key) {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        // Stored under "key" but never read back in this class.
        args.putSerializable("key", key);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_settings, container, false);
        configureSettingsFragmentViews(rootView);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // title is set in onCreateView, so this relies on the view having been created before
        // onActivityCreated.
        title.setText(R.string.settings);

        SettingsPrefFragment mPrefsFragment = new SettingsPrefFragment();
        // Uses the host's fragment manager, not the child one. A new preference fragment replaces
        // any earlier one in prefContainer, such as one restored with a recreated activity.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.prefContainer, mPrefsFragment);
        ft.commit();

    }
}
