/*
 * Builds the invitation link and shares it. onCreate shows a link without a code at once and
 * starts loader 0 on the signed-in user's row. onLoadFinished rebuilds the link with that row's
 * referral code. share sends whatever inviteLink holds at that moment, so a tap before the load
 * finishes shares the link without a code.
 */
package com.branobex.yop.activities;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import unnamed.Analytics;
import unnamed.AppPreferences;
import unnamed.BaseActivity;
import unnamed.DataContract;
import unnamed.R;

/**
 * Invite friends ("member gets member"): shows the invitation link, which carries the signed-in
 * user's referral code when the profile has one, and shares it through any app that takes text.
 */
public class MgmShareActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Order matters: onLoadFinished reads index 1 as the referral code.
     */
    private static final String[] USER_COLUMNS = {"users._id", "users.referral_code"};

    private TextView linkText;
    private String inviteLink;

    @Override
    protected String getScreenName() {
        return "InviteFriends";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mgm_share);
        setActionBarTitle(R.string.mgm_title);

        linkText = (TextView) findViewById(R.id.txt_mgm_link);
        // Sets inviteLink before the loader answers, so share never sends a null link.
        showLink(null);
        findViewById(R.id.btn_mgm_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });
        getSupportLoaderManager().initLoader(0, null, this);
    }

    /**
     * The store's invitation page; with a referral code, the code goes along so the new user is
     * credited to this one.
     */
    private void showLink(String referralCode) {
        Uri.Builder builder = Uri.parse("https://store.example/invite").buildUpon();
        if (!TextUtils.isEmpty(referralCode)) {
            // appendQueryParameter encodes the value, so a code such as AB12 becomes the query
            // part code=AB12.
            builder.appendQueryParameter("code", referralCode);
        }
        // Each call replaces the link that share sends.
        inviteLink = builder.build().toString();
        linkText.setText(inviteLink);
    }

    private void share() {
        Analytics.trackEvent(this, "MGM", "Share");
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.mgm_share_subject));
        send.putExtra(Intent.EXTRA_TEXT, getString(R.string.mgm_share_text, inviteLink));
        startActivity(Intent.createChooser(send, getString(R.string.mgm_share_chooser)));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Reads only the row of the user id stored in preferences.
        return new CursorLoader(this, DataContract.Users.uriForId(AppPreferences.getUserId(this)),
                USER_COLUMNS, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // With no row the link built earlier stays. A null or empty code falls back to the plain
        // link through the isEmpty check in showLink.
        if (data != null && data.moveToFirst()) {
            showLink(data.getString(1));
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
