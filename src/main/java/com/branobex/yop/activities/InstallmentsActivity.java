package com.branobex.yop.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import unnamed.BaseActivity;
import unnamed.DataContract;
import unnamed.IndexClickListener;
import unnamed.InstallmentsAdapter;
import unnamed.PaymentObject;
import unnamed.R;

/**
 * Lists the item's installment options. Tapping one stores its id on the "payment_object" extra
 * and returns that object with RESULT_OK; back returns RESULT_CANCELED and changes nothing.
 */
public class InstallmentsActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        IndexClickListener {

    private PaymentObject paymentObject;
    private InstallmentsAdapter adapter;

    @Override
    protected String getScreenName() {
        return "Installments";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_installments);
        setActionBarTitle(R.string.installments_title);

        paymentObject = getIntent().getParcelableExtra("payment_object");

        adapter = new InstallmentsAdapter(this, this);
        RecyclerView list = (RecyclerView) findViewById(R.id.rv_installments);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);

        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Columns 0 to 2 are the id, the pretty price of each installment and their number, the
        // order InstallmentsAdapter reads.
        return new CursorLoader(this, DataContract.Installments.contentUri, PayItemActivity.installmentProjection,
                "item_id = " + paymentObject.getItemId(), null, "installments.installments_quantity ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    @Override
    public void onIndexClick(int installmentId) {
        paymentObject.setInstallmentId(installmentId);
        Intent result = new Intent();
        result.putExtra("payment_object", paymentObject);
        setResult(RESULT_OK, result);
        finish();
    }
}
