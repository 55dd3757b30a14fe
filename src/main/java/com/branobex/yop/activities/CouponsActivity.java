/*
 * Lists the coupons in the user's wallet from the local coupon content URI, with valid coupons
 * first, and shows a total balance passed in by the caller. onCreate starts a WalletTask for the
 * wallet_id extra and opens a cursor loader. onResume restarts that loader so the list is queried
 * again each time the screen returns. The buy-now button leaves for a fresh home task.
 */
package com.branobex.yop.activities;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import unnamed.AppPreferences;
import unnamed.R;
import unnamed.BaseActivity;
import unnamed.CouponAdapter;
import unnamed.AppUtils;
import unnamed.WalletTask;
import unnamed.DataContract;

/**
 * Activity that handles list of coupons belonging to user's wallet
 */
public class CouponsActivity extends BaseActivity implements LoaderManager.LoaderCallbacks {
    /**
     * Columns are qualified with the coupon table name, and CouponAdapter reads the cursor built
     * from this projection.
     */
    private static final String[] couponProjection = new String[]{
            "coupon._id",
            "coupon.amount",
            "coupon.balance",
            "coupon.expiration",
            "coupon.creation",
            "coupon.description",
            "coupon.title",
            "coupon.amount_pretty",
            "coupon.balance_pretty",
            "coupon.valid",
    };

    private ListView couponList;
    private CouponAdapter couponAdapter;

    @Override
    protected String getScreenName() {
        return "YOPCashCoupons";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupons);
        setActionBarTitle(getString(R.string.yop_cash_credit));

        couponList = (ListView) findViewById(R.id.lst_promotion);
        couponAdapter = new CouponAdapter(this);

        findViewById(R.id.btn_buy_now).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent home = new Intent(CouponsActivity.this, HomeActivity.class);
                // NEW_TASK together with CLEAR_TASK clears the current task before home starts, so
                // back cannot return here.
                home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(home);
                finish();
            }
        });

        TextView totalMoneyLbl = (TextView) findViewById(R.id.total_money);
        String sep = AppPreferences.getDefaultSeparator(this);
        // The balance text comes from the intent extra keyed "0" and is formatted with the user's
        // default separator.
        String balance = AppUtils.formatBalance(this, getIntent().getStringExtra("0"), sep);
        totalMoneyLbl.setText(balance);

        new WalletTask(this, getIntent().getIntExtra("wallet_id", -1)).execute();
        // Loader id 0 is the only loader. onResume restarts the same id, so a first start both
        // initializes it here and restarts it right after.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Sorting by valid descending puts valid coupons ahead of the others.
        return new CursorLoader(this, DataContract.Coupon.CONTENT_URI, couponProjection, null, null, "valid DESC");
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        bindCoupons(loader, (Cursor) data);
    }

    public void bindCoupons(Loader<Cursor> loader, Cursor data) {
        if (couponAdapter != null) {
            couponAdapter.swapCursor(data);
            // The adapter takes every new cursor, but the list receives the adapter and becomes
            // visible only when there is at least one row.
            if (data.getCount() > 0) {
                couponList.setAdapter(couponAdapter);
                couponList.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Dropping the cursor here stops the adapter from using one the loader is about to close.
        couponAdapter.swapCursor(null);
    }
}
