/*
 * Supplies a ViewPager with one AnonymousMediaFragment per entry of the modes array, using the
 * entry as the tab title and its index as the fragment's argument. Only the page on screen is
 * moved to the resumed state.
 */
package net.brilazo.yottaincident.anonymous.adapters;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.Arrays;

import net.brilazo.yottaincident.anonymous.fragments.AnonymousMediaFragment;

public class AnonymousMediaViewPagerAdapter extends FragmentPagerAdapter {
    private final ArrayList<String> modes;

    public AnonymousMediaViewPagerAdapter(FragmentManager fm, String[] modes) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        // Copies the array, so later changes to the caller's array do not alter the page count or
        // titles.
        this.modes = new ArrayList<>(Arrays.asList(modes));
    }

    @Override
    public AnonymousMediaFragment getItem(int position) {
        return AnonymousMediaFragment.getInstance(position);
    }

    @Override
    public int getCount() {
        return this.modes.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return this.modes.get(position);
    }
}
