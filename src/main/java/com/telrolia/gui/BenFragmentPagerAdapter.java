/*
 * Supplies the pages of the main ViewPager by mapping each position to a new fragment instance.
 * getCount limits the pager to positions 0 to 7, so the pager only asks for those pages. A fresh
 * fragment is built on every getItem call.
 */
package com.telrolia.gui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.telrolia.gui.fragments.EfficiencyFragment;
import com.telrolia.gui.fragments.GraphFragment;
import com.telrolia.gui.fragments.HelloFragment;
import com.telrolia.gui.fragments.LoginFragment;
import com.telrolia.gui.fragments.MeasurmentFragment;
import com.telrolia.gui.fragments.NeighborFragment;
import com.telrolia.gui.fragments.NewsFragment;
import com.telrolia.gui.fragments.ReminderFragment;

public class BenFragmentPagerAdapter extends FragmentPagerAdapter {
	/**
	 * Page count; FragmentPager also creates one navigation button per page from getCount.
	 */
	final static int NUM_ITEMS = 8;

	ViewPager mPager;

	public BenFragmentPagerAdapter(FragmentManager fm, ViewPager pager) {
		super(fm);
		mPager = pager;
	}

	@Override
	public int getCount() {
		return NUM_ITEMS;
	}

	@Override
	public Fragment getItem(int position) {

		// Page order: 0 hello, 1 measurement, 2 reminder, 3 efficiency, 4 graph, 5 neighbor, 6
		// news (created with false), 7 login.
		return position == 0 ? HelloFragment.newInstance()
				: position == 1 ? MeasurmentFragment.newInstance() : position == 2 ? ReminderFragment
						.newInstance() : position == 3 ? EfficiencyFragment.newInstance()
						: position == 4 ? GraphFragment.newInstance() : position == 5 ? NeighborFragment
								.newInstance() : position == 6 ? NewsFragment.newInstance(false)
								: position == 7 ? LoginFragment.newInstance() : position == 8 ? null : FragmentPager.ArrayListFragment
										.newInstance(position);
	}
}
