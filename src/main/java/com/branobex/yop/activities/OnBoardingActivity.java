/*
 * Shows a four-page onboarding pager with a circle indicator, then moves on to InterestActivity. A
 * page listener records the furthest page reached. The continue button sends that count in an
 * analytics event before moving on, while the back key moves on the same way without sending the
 * event.
 */
package com.branobex.yop.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.branobex.yop.base.util.CirclePageIndicator;

import unnamed.R;
import unnamed.BaseActivity;
import unnamed.OnboardingFragment;
import unnamed.EventTracker;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;

public class OnBoardingActivity extends BaseActivity {

  /**
   * Highest page index reached so far; it never decreases, so swiping back does not lower it.
   */
  private int currentPage = 0;

  @Override
  protected String getScreenName() {
    return "onboarding";
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_onboarding);
    int color = R.color.yop_red_color;
    CirclePageIndicator indicator = (CirclePageIndicator) this.findViewById(R.id.titles);
    indicator.setFillColor(ContextCompat.getColor(this, color));
    indicator.setStrokeColor(ContextCompat.getColor(this, color));
    indicator.setSnap(true);
    indicator.setRadius(getResources().getDimension(R.dimen.circle_indicator_radius_small));

    OnboardingPagerAdapter adapter = new OnboardingPagerAdapter(getSupportFragmentManager());
    ViewPager pager = (ViewPager) this.findViewById(R.id.pager);
    pager.setAdapter(adapter);
    indicator.setViewPager(pager);
    pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int i, float v, int p) {
      }
      @Override
      public void onPageScrollStateChanged(int i) {
      }
      @Override
      public void onPageSelected(int page) {
        // Visiting pages 0, 1, 2 and then going back to 1 leaves this at 2.
        if (page > currentPage) {
          currentPage = page;
        }
      }
    });

    findViewById(R.id.btn_continue).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        finishOnboarding();
      }
    });
  }

  private void finishOnboarding() {
    new EventTracker.EventBuilder(this)
        .setCategory("OnBoarding")
        .setAction("ClickStart")
        .putProperty("swipe", Integer.valueOf(currentPage + 1))
        .send();
    Intent i = new Intent(this, InterestActivity.class);
    startActivity(i);
    // Finishing removes onboarding from the back stack, so back from InterestActivity does not
    // return here.
    finish();
  }

  @Override public void onBackPressed() {
    Intent i = new Intent(this, InterestActivity.class);
    startActivity(i);
    finish();
  }

  /**
   * Builds each page with OnboardingFragment.newInstance(position); the state adapter may destroy
   * off-screen pages and recreate them later through getItem.
   */
  public static class OnboardingPagerAdapter extends FragmentStatePagerAdapter {

    public OnboardingPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override public Fragment getItem(int i) {
      return OnboardingFragment.newInstance(i);
    }

    @Override public int getCount() {
      return 4;
    }

  }
}
