/*
 * Supplies a ViewPager with one InspectionTableMediaFragment per title in the given string array.
 * The array fixes the page count and the tab titles, while each page fragment is created from its
 * index alone.
 */
package net.brilazo.yottaincident.inspection.adapters;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.Arrays;

import net.brilazo.yottaincident.inspection.fragments.InspectionTableMediaFragment;

public class InspectionTableMediaPagerAdapter extends FragmentPagerAdapter {
    private final ArrayList<String> modes;

    public InspectionTableMediaPagerAdapter(FragmentManager supportFragmentManager, String[] stringArray) {
        super(supportFragmentManager);

        // Copies the array, so later changes to it do not alter the count or the titles.
        modes = new ArrayList<>(Arrays.asList(stringArray));

    }

    @Override
    public InspectionTableMediaFragment getItem(int position) {
        // The fragment receives only its index, never the title, so page order must match the
        // order the fragment expects for each index.
        return InspectionTableMediaFragment.getInstance(position);
    }

    @Override
    public int getCount() {
        return modes.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return modes.get(position);
    }
}
