package com.branobex.yop;

import android.app.Activity;

import com.branobex.yop.activities.HomeActivity;
import com.branobex.yop.activities.LoginActivity;
import com.branobex.yop.activities.OnBoardingActivity;
import com.branobex.yop.base.activities.ItemDetailActivity;

import org.junit.Test;

import unnamed.PreferenceStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** The start: what the launcher and a deep link open. */
public class StartTest extends AppHost {

    @Test
    public void firstRunShowsTheOnboarding() throws Exception {
        assertEquals(OnBoardingActivity.class, launch(startIntent(null)).getClass());
    }

    @Test
    public void afterOnboardingTheStartShowsHome() throws Exception {
        // The first launch opens onboarding, as the previous test shows, and its activity is the
        // context given to PreferenceStore.setHasInterest before the start is launched again.
        Activity first = launch(startIntent(null));
        PreferenceStore.setHasInterest(first);
        assertEquals(HomeActivity.class, launch(startIntent(null)).getClass());
    }

    @Test
    public void itemDeepLinkOpensThatItem() throws Exception {
        Activity item = launch(startIntent("yop://item/42"));
        assertEquals(ItemDetailActivity.class, item.getClass());
        // The -1 default differs from 42, so a missing extra fails this check.
        assertEquals(42, item.getIntent().getIntExtra("item_id", -1));
    }

    @Test
    public void itemLinkWithoutANumericIdOpensHome() throws Exception {
        assertEquals(HomeActivity.class, launch(startIntent("yop://item/abc")).getClass());
    }

    @Test
    public void loginLinkShowsTheSignInScreenWithItsFacebookButton() throws Exception {
        Activity login = launch(startIntent("yop://login"));
        assertEquals(LoginActivity.class, login.getClass());
        assertNotNull(login.findViewById(unnamed.R.id.btn_welcome_facebook));
    }
}
