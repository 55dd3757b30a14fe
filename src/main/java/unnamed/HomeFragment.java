/*
 * Hosts a two-tab pager, with the feed as page 0 and the nearby list as page 1, and opens on the
 * section passed in the arguments. Child pages call back through updateSellButton and
 * setEmptyVisible to move the sell button. Activity and permission results given to this fragment
 * are passed down to the children held by its child fragment manager.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import java.util.List;

public class HomeFragment extends Fragment {

    private HomePagerAdapter pagerAdapter;
    private Button sellButton;
    /**
     * Stays 0, the first tab, when the fragment has no arguments; -1 means leave the pager on its
     * own default page.
     */
    private int startSection = 0;

    /**
     * Always stores the key, so onCreate reads the given section rather than its -1 fallback.
     */
    public static HomeFragment newInstance(int startSection) {
        HomeFragment fragment = new HomeFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("goToSection", startSection);
        fragment.setArguments(bundle);

        return fragment;
    }

    public HomeFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // Arguments without the key give -1, which makes onCreateView skip setCurrentItem.
            startSection = bundle.getInt("goToSection", -1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView= inflater.inflate(R.layout.fragment_home, container, false);
        ViewPager pager = (ViewPager) rootView.findViewById(R.id.pager);
        TabLayout tabs = (TabLayout) rootView.findViewById(R.id.sliding_tabs);
        ProgressBar progress = (ProgressBar) rootView.findViewById(R.id.progressBar2);
        sellButton = (Button) rootView.findViewById(R.id.btn_sell_items);

        progress.setVisibility(View.GONE);

        // The pages are built through the child fragment manager, so they are children of this
        // fragment; HomeItemsFragment relies on that to find this fragment as its parent.
        pagerAdapter = new HomePagerAdapter(getChildFragmentManager());
        pager.setAdapter(pagerAdapter);
        tabs.setupWithViewPager(pager);
        // Any value other than -1 goes straight to the pager; for example, a start section of 1
        // opens the Near you page.
        if (startSection != -1) {
            pager.setCurrentItem(startSection);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        clearAdapter();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (isVisibleToUser) {
            Analytics.trackScreen(this, "Home");
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    private void clearAdapter() {
        // Drops only this fragment's reference; the pager built in onCreateView keeps its own.
        if (pagerAdapter != null) {
            pagerAdapter = null;
        }
    }

    public void updateSellButton(boolean hide) {
        // Passes the flag, the button and the activity to AppUtils.updateButton; sellButton is
        // null until onCreateView has run.
        AppUtils.updateButton(sellButton, getActivity(), hide);
    }

    /**
     * Called by a page when its empty state (the Near you location prompt) shows or hides: the
     * sell button steps aside while the prompt is on screen, and comes back with it gone. The page
     * also loads while the Feed is shown beside it; the button is left to the Feed then.
     */
    public void setEmptyVisible(boolean visible) {
        // getView is null before onCreateView and after the view is destroyed, so a call at those
        // times does nothing.
        ViewPager pager = getView() != null ? (ViewPager) getView().findViewById(R.id.pager) : null;
        // Only index 1, the nearby page, moves the button; with the feed on screen the call is
        // ignored.
        if (pager != null && pager.getCurrentItem() == 1) {
            updateSellButton(visible);
        }
    }

    class HomePagerAdapter extends FragmentPagerAdapter {
        private HomePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int pos) {
            // Position 0 gives the feed page and every other position gives the nearby page;
            // getCount limits positions to 0 and 1. FragmentPagerAdapter asks for a new instance
            // only when no fragment exists yet for that position.
            return (pos == 0) ? new HomeItemsFragment() : new NearbyItemsFragment();
        }

        @Override
        public CharSequence getPageTitle(int pos) {
            if (pos == 0) {
                return getString(R.string.title_home_feed);
            } else {
                return getString(R.string.feed_near_you_title);
            }
        }
    }

    // Forwards an activity result to the nearby items fragment
    public void forwardActivityResult(int requestCode, int resultCode, Intent data) {
        // Stops at the first NearbyItemsFragment found, so other children do not get the result;
        // getFragments can hold null slots, hence the null check.
        List<android.support.v4.app.Fragment> fragmentList = this.getChildFragmentManager().getFragments();
        for (Fragment fragment : fragmentList) {
            if (fragment != null && fragment instanceof NearbyItemsFragment) {
                fragment.onActivityResult(requestCode, resultCode, data);
                break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Unlike activity results, every non-null child gets the permission result, whatever the
        // request code.
        List<android.support.v4.app.Fragment> fragmentList = this.getChildFragmentManager().getFragments();
        for (Fragment fragment : fragmentList) {
            if (fragment != null) {
                fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }
}
