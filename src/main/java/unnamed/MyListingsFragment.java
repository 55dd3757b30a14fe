/*
 * Shows the user's listings as two tabs, one of listed items and one of sold items, each page a
 * MyListingFragment. The pager adapter builds the pages and supplies the tab titles. TabLayout
 * takes those titles through setupWithViewPager.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MyListingsFragment extends Fragment {

	public static MyListingsFragment newInstance() {
		return new MyListingsFragment();
	}

	public MyListingsFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_my_listings, container, false);

		ViewPager viewPager = (ViewPager) v.findViewById(R.id.pager);
		TabLayout slidingTabs = (TabLayout) v.findViewById(R.id.sliding_tabs);

		// The child fragment manager ties the page fragments to this fragment's lifecycle.
		viewPager.setAdapter(new MyListingsPagerAdapter(getChildFragmentManager(), getActivity()));
		slidingTabs.setupWithViewPager(viewPager);

		return v;
	}

	static class MyListingsPagerAdapter extends FragmentPagerAdapter {

		private final int spanCount;
		private final String activeTitle;
		private final String soldTitle;

		private MyListingsPagerAdapter(FragmentManager fm, Context context) {
			super(fm);
			spanCount = AppPreferences.getUserId(context);
			activeTitle = context.getString(R.string.my_listing_listed);
			soldTitle = context.getString(R.string.my_listing_sold);
		}

		@Override
		public Fragment getItem(int position) {
			// Position 0 shows active listings; every other position shows sold ones.
			return position == 0 ? MyListingFragment.newInstance("type_active") : MyListingFragment.newInstance("type_sold");
		}

		@Override
		public int getCount() {
			// Two pages, matching the two positions handled by getItem and getPageTitle.
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return position == 0 ? activeTitle : soldTitle;
		}
	}
}
