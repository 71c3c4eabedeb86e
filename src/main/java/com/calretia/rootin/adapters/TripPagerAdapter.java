package com.calretia.rootin.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.i;
import android.support.v4.app.l;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.calretia.rootin.fragments.CheckinStatusFragment;

public final class TripPagerAdapter extends l {

    SparseArray<Fragment> fragments = new SparseArray<>();

    public TripPagerAdapter(i activity) {
        super(activity);
    }

    @Override
    public Fragment a(int position) {
        // Positions other than 0 get a plain, empty Fragment.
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
    public Object a(ViewGroup container, int position) {
        final Fragment fragment = (Fragment) super.a(container, position);
        // Tracks live fragments by position. The override at 276 removes them again, so the map
        // only holds pages currently alive.
        fragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void a(ViewGroup container, int position, Object object) {
        fragments.remove(position);
        super.a(container, position, object);
    }

    public Fragment getCurrentFragment() {
        // Always reads position 0, and returns null while that page is not alive.
        return fragments.get(0);
    }

    @Override
    public CharSequence b(int position) {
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
