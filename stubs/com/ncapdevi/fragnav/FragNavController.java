/*
 * Stand-in for the FragNav library (com.ncapdevi.fragnav), which no registry reachable here
 * serves: a small working replacement with only the members MainActivity calls. Each tab keeps a
 * stack of fragments in the FragmentManager; the shown tab's top fragment is attached to the
 * container and the others are detached.
 */
package com.ncapdevi.fragnav;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

public class FragNavController {
    public static final int TAB1 = 0;
    public static final int TAB2 = 1;
    public static final int TAB3 = 2;
    public static final int TAB4 = 3;
    public static final int TAB5 = 4;

    private static final String SELECTED_TAB = FragNavController.class.getName() + ":selectedTab";
    private static final String STACK_SIZES = FragNavController.class.getName() + ":stackSizes";

    private final FragmentManager fragmentManager;
    private final int containerId;
    private final List<List<Fragment>> stacks = new ArrayList<>();
    private List<Fragment> rootFragments = new ArrayList<>();
    private int selectedTab = -1;

    public FragNavController(FragmentManager fragmentManager, int containerId) {
        this.fragmentManager = fragmentManager;
        this.containerId = containerId;
    }

    public void setRootFragments(List<Fragment> rootFragments) {
        this.rootFragments = rootFragments;
        stacks.clear();
        for (Fragment root : rootFragments) {
            List<Fragment> stack = new ArrayList<>();
            stack.add(root);
            stacks.add(stack);
        }
    }

    public List<Fragment> getRootFragments() {
        return rootFragments;
    }

    /**
     * Shows the given tab, or after a recreation takes back the fragments the FragmentManager has
     * restored and shows the tab that was selected.
     */
    public void initialize(int index, Bundle savedInstanceState) {
        int[] sizes = savedInstanceState == null ? null : savedInstanceState.getIntArray(STACK_SIZES);
        if (sizes != null) {
            for (int tab = 0; tab < sizes.length && tab < stacks.size(); tab++) {
                List<Fragment> stack = stacks.get(tab);
                for (int depth = 0; depth < sizes[tab]; depth++) {
                    Fragment restored = fragmentManager.findFragmentByTag(tag(tab, depth));
                    if (restored != null) {
                        if (depth < stack.size()) stack.set(depth, restored);
                        else stack.add(restored);
                    }
                }
            }
            rootFragments.clear();
            for (List<Fragment> stack : stacks) rootFragments.add(stack.get(0));
            selectedTab = savedInstanceState.getInt(SELECTED_TAB, index);
            return;
        }
        switchTab(index);
    }

    public void switchTab(int index) {
        if (index == selectedTab || index < 0 || index >= stacks.size()) return;
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment current = getCurrentFrag();
        if (current != null) transaction.detach(current);
        selectedTab = index;
        show(transaction, stacks.get(index).size() - 1);
        transaction.commitNow();
    }

    public Fragment getCurrentFrag() {
        if (selectedTab < 0) return null;
        List<Fragment> stack = stacks.get(selectedTab);
        return stack.get(stack.size() - 1);
    }

    public boolean isRootFragment() {
        return selectedTab < 0 || stacks.get(selectedTab).size() == 1;
    }

    /**
     * Removes the top fragment of the shown tab and shows the one beneath it; a root stays.
     */
    public void popFragment() {
        if (isRootFragment()) return;
        List<Fragment> stack = stacks.get(selectedTab);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.remove(stack.remove(stack.size() - 1));
        show(transaction, stack.size() - 1);
        transaction.commitNow();
    }

    public void onSaveInstanceState(Bundle outState) {
        int[] sizes = new int[stacks.size()];
        for (int tab = 0; tab < sizes.length; tab++) sizes[tab] = stacks.get(tab).size();
        outState.putIntArray(STACK_SIZES, sizes);
        outState.putInt(SELECTED_TAB, selectedTab);
    }

    private void show(FragmentTransaction transaction, int depth) {
        Fragment fragment = stacks.get(selectedTab).get(depth);
        if (fragment.isDetached()) transaction.attach(fragment);
        else transaction.add(containerId, fragment, tag(selectedTab, depth));
    }

    private static String tag(int tab, int depth) {
        return "fragnav_tab" + tab + "_" + depth;
    }
}
