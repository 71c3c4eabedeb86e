/*
 * Supplies a ViewPager with a single page: getCount reports 1 and getItem builds a
 * CheckinStatusFragment for position 0. instantiateItem and destroyItem keep a
 * position-to-fragment map in step with the pages FragmentPagerAdapter creates or reuses, and
 * getCurrentFragment reads that map.
 */
package com.calretia.rootin.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.calretia.rootin.fragments.CheckinStatusFragment;

public final class TripPagerAdapter extends FragmentPagerAdapter {

    SparseArray<Fragment> fragments = new SparseArray<>();

    public TripPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position) {
        // Any position other than 0 gets a plain Fragment; with getCount at 1 the pager does not
        // ask for one.
        Fragment frag = new Fragment();
        switch (position) {
            case 0:
                frag = new CheckinStatusFragment();
                break;
            default:
                break;
        }
        return frag;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // Tracks live fragments by position. destroyItem removes them again, so the map
        // only holds pages currently alive.
        fragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        return 1;
    }

    /**
     * Reads slot 0; SparseArray.get returns null until that page has been instantiated, and again
     * after it is destroyed.
     */
    public Fragment getCurrentFragment() {
        return fragments.get(0);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Positions other than 0 get an empty title.
        String title = "";
        switch (position) {
            case 0:
                title = "Trip progress";
                break;

        }
        return title;
    }
}
