/*
 * Shows a four-page image tutorial in a ViewPager and reveals a Done button only on the last page;
 * clicking it calls onTutorialFinished on the host when that host is MainActivity. onCreateView
 * inflates the layout and finds the pager and button. onActivityCreated then builds the adapter
 * with the activity as its context and wires both listeners, so it depends on those views already
 * existing. The adapter inflates each page on demand and removes it when the pager discards it.
 */
package net.obdanor.wiz.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import net.obdanor.wiz.R;
import net.obdanor.wiz.activities.MainActivity;

/**
 * Fragment Used For Introduction
 */

public class TutorialParentFragment extends Fragment {
    private static final String TAG = "TutorialParentFragment";
    //TextView for done button
    private TextView doneButton;
    //View pager for tutorial screens
    private ViewPager viewPager;
    //Fragment adapter for view pager listener
    private TutorialFragmentAdapter fragmentAdapter;
    //activity for making refference to listener
    private FragmentActivity parentActivity;
    //Total tutorial screens
    private static final int TUTORIAL_SCREENS = 4;
    //root view return
    private View rootView;
    //tutorial Listener
    public interface TutorialListener {
        void onTutorialFinished();
    }

    /**
     * The framework recreates fragments through a public no-argument constructor, so this one must
     * stay.
     */
    public TutorialParentFragment() {

    }
    /**
     * @return an instance of the fragment
     */
    public static TutorialParentFragment newInstance() {
        // No arguments bundle is set, since the tutorial needs no input.
        TutorialParentFragment fragment = new TutorialParentFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_parent_tutorial, container, false);
        viewPager = rootView.findViewById(R.id.view_pager);
        doneButton = rootView.findViewById(R.id.done_button);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Cached so the click listener below can reach the host; it is checked for null and for
        // finishing before use.
        parentActivity = getActivity();
        fragmentAdapter = new TutorialFragmentAdapter(parentActivity);
        viewPager.setAdapter(fragmentAdapter);
        // onPageSelected does not fire for the first page shown, so until the first swipe the Done
        // button keeps the visibility set in the layout.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // With four screens, only position 3 shows the button; swiping back to 0, 1 or 2
                // hides it again without removing its space.
                if (position == TUTORIAL_SCREENS-1) {
                    doneButton.setVisibility(View.VISIBLE);
                } else {
                    doneButton.setVisibility(View.INVISIBLE);
                }
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skips the callback while the activity is closing, and a host other than
                // MainActivity gets no callback at all.
                if (parentActivity!= null && !parentActivity.isFinishing()) {
                    if (parentActivity instanceof MainActivity) {
                        ((MainActivity) parentActivity).onTutorialFinished();
                    }
                }
            }
        });
    }

    //ViewPager Adapter
    public class TutorialFragmentAdapter extends PagerAdapter {
        /**
         * getCount returns TUTORIAL_SCREENS and position indexes this array directly, so it needs
         * at least that many entries.
         */
        private int[] tutorialImages = {R.drawable.tutorial_1, R.drawable.tutorial_2, R.drawable.tutorial_3, R.drawable.tutorial_4};
        private final Context context;
        private final LayoutInflater mLayoutInflater;

        public TutorialFragmentAdapter(Context context) {
            this.context = context;
            mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so comparing by identity
            // matches a page to its key.
            return view == object;
        }

        @Override
        public int getCount() {
            return TUTORIAL_SCREENS;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The page is inflated without attaching it, then added to the container explicitly,
            // because PagerAdapter requires instantiateItem to add the page itself.
            View itemView = mLayoutInflater.inflate(R.layout.tutorial_item, container, false);
            ImageView imageView = itemView.findViewById(R.id.image);
            imageView.setImageResource(tutorialImages[position]);
            container.addView(itemView);
            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // ViewPager keeps only pages near the current one, by default one on each side; pages
            // further away are removed here and inflated again when revisited.
            container.removeView((View) object);
        }
    }
}
