/*
 * Hosts two tabs of the user's sales deals, open and completed. Each tab is a MyDealsFragment
 * created with a status string, and the TabLayout takes its labels from the adapter's page titles.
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

public class MySalesPagerFragment extends Fragment {

  public MySalesPagerFragment() {
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_my_sales_pager, container, false);
    ViewPager viewPager = (ViewPager) view.findViewById(R.id.pager);
    TabLayout tabLayout = (TabLayout) view.findViewById(R.id.sliding_tabs);

    // Uses the child fragment manager so that the tab fragments are nested inside this fragment.
    viewPager.setAdapter(new SalesPagerAdapter(getChildFragmentManager(), getContext()));
    tabLayout.setupWithViewPager(viewPager);

    return view;
  }

  static class SalesPagerAdapter extends FragmentPagerAdapter {

    /**
     * Resolved once in the constructor; index 0 is open and index 1 is complete, matching getItem.
     */
    private final String[] titles = new String[2];

    private SalesPagerAdapter(FragmentManager fm, Context context) {
      super(fm);
      titles[0] = context.getString(R.string.open);
      titles[1] = context.getString(R.string.complete);
    }

    @Override
    public Fragment getItem(int position) {
      // Position 0 shows open deals; every other position shows completed deals.
      return position == 0 ? MyDealsFragment.newInstance("SELLEROPEN")
          : MyDealsFragment.newInstance("SELLERCOMPLETED");
    }

    @Override
    public int getCount() {
      // Must equal the length of titles, since getPageTitle indexes that array.
      return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
      return titles[position];
    }
  }
}
