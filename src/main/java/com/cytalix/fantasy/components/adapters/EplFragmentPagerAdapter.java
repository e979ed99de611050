package com.cytalix.fantasy.components.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * Pages through the fragments it is given, one page each, in the order they are passed.
 */
public class EplFragmentPagerAdapter extends FragmentPagerAdapter {

    private Fragment[] mFragments;

    /**
     * @param fm The fragment manager that holds the pages
     * @param fragments The pages, first to last
     */
    public EplFragmentPagerAdapter(FragmentManager fm, Fragment... fragments) {
        super(fm);
        mFragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments[position];
    }

    @Override
    public int getCount() {
        return mFragments.length;
    }
}
