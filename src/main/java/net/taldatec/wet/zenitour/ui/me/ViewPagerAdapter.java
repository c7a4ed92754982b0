/*
 * Fragment pager adapter backed by a list from the caller: page i is list element i, and the page
 * count is the list size.
 */
package net.taldatec.wet.zenitour.ui.me;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * ViewPager的页面, 就是给定列表里的Fragment
 */
public class ViewPagerAdapter extends FragmentPagerAdapter {

	private final List<Fragment> list;

	public ViewPagerAdapter(FragmentManager fm, List<Fragment> list) {
		super(fm);
		// The list is kept by reference, so later changes by the caller change the pages; a
		// position outside the list throws from get.
		this.list = list;
	}

	@Override
	public Fragment getItem(int position) {
		return list.get(position);
	}

	@Override
	public int getCount() {
		return list.size();
	}
}
