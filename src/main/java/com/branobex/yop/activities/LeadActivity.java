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

import com.facebook.drawee.view.SimpleDraweeView;

import unnamed.BaseActivity;
import unnamed.DataContract;
import unnamed.ImageUrlBuilder;
import unnamed.R;

/**
 * Shown once a lead for a classified item is sent (BuyNowActivity, request 26): the seller's
 * contact data, which LeadSubmitTask stored in the users row "user_id", so the buyer can email or
 * call them. Extras: "item_id" (its title is shown) and "user_id" (the seller).
 */
public class LeadActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Read by index in bindSeller.
     */
    private static final String[] USER_COLUMNS = {
            "username", // 0
            "first", // 1
            "last", // 2
            "photo", // 3
            "email", // 4
            "mobile" // 5
    };

    private static final String[] ITEM_COLUMNS = {
            "title"
    };

    private int itemId;
    private int userId;
    private String itemTitle;
    private String email;
    private String phone;
    private SimpleDraweeView avatarImage;
    private TextView nameText;
    private TextView usernameText;
    private TextView itemTitleText;
    private TextView emailText;
    private TextView phoneText;
    private View emailButton;
    private View callButton;

    @Override
    protected String getScreenName() {
        return "Lead";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lead);
        setActionBarTitle(R.string.lead_title);
        itemId = getIntent().getIntExtra("item_id", -1);
        userId = getIntent().getIntExtra("user_id", -1);
        avatarImage = (SimpleDraweeView) findViewById(R.id.img_avatar);
        nameText = (TextView) findViewById(R.id.txt_name);
        usernameText = (TextView) findViewById(R.id.txt_username);
        itemTitleText = (TextView) findViewById(R.id.txt_item_title);
        emailText = (TextView) findViewById(R.id.txt_email);
        phoneText = (TextView) findViewById(R.id.txt_phone);
        emailButton = findViewById(R.id.btn_email);
        callButton = findViewById(R.id.btn_call);
        getSupportLoaderManager().initLoader(0, null, this);
        getSupportLoaderManager().initLoader(1, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == 0) {
            return new CursorLoader(this, DataContract.Users.uriForId(userId), USER_COLUMNS,
                    null, null, null);
        }
        return new CursorLoader(this, DataContract.Items.uriForId(itemId), ITEM_COLUMNS,
                null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (cursor == null || !cursor.moveToFirst()) {
            return;
        }
        if (loader.getId() == 0) {
            bindSeller(cursor);
        } else {
            itemTitle = cursor.getString(0);
            itemTitleText.setText(itemTitle);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * The full name line shows only when a first or last name is known; the email and phone
     * lines, and their buttons, only when that contact is known.
     */
    private void bindSeller(Cursor cursor) {
        usernameText.setText(cursor.getString(0));
        String first = cursor.getString(1);
        String last = cursor.getString(2);
        if (!TextUtils.isEmpty(first) || !TextUtils.isEmpty(last)) {
            nameText.setText(String.format("%s %s", first == null ? "" : first, last == null ? "" : last).trim());
            nameText.setVisibility(View.VISIBLE);
        } else {
            nameText.setVisibility(View.GONE);
        }
        avatarImage.setImageURI(new ImageUrlBuilder(this).avatarUri(cursor.getString(3)));
        email = cursor.getString(4);
        boolean hasEmail = !TextUtils.isEmpty(email);
        emailText.setText(hasEmail ? getString(R.string.deal_email_placeholder, email) : "");
        emailText.setVisibility(hasEmail ? View.VISIBLE : View.GONE);
        emailButton.setVisibility(hasEmail ? View.VISIBLE : View.GONE);
        phone = cursor.getString(5);
        boolean hasPhone = !TextUtils.isEmpty(phone);
        phoneText.setText(hasPhone ? getString(R.string.deal_phone_placeholder, phone) : "");
        phoneText.setVisibility(hasPhone ? View.VISIBLE : View.GONE);
        callButton.setVisibility(hasPhone ? View.VISIBLE : View.GONE);
    }

    public void onClickEmail(View view) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
        if (itemTitle != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, itemTitle);
        }
        startActivity(Intent.createChooser(intent, getString(R.string.send_email)));
    }

    public void onClickCall(View view) {
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
    }
}
