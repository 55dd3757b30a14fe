/*
 * Lists the user's saved cards of one wallet type, newest first, and deletes them on request.
 * onCreate starts a wallet update and loader 0. The adapter reports a remove tap to onRemoveCard,
 * which asks for confirmation before starting RemoveCardTask. The task deletes the wallet at the
 * server and, only if that succeeds, the local row, then notifies the wallet URI so the list can
 * reload. Failures come back through onError under request code 18, which shows a message.
 */
package com.branobex.yop.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import unnamed.ApiClient;
import unnamed.ApiTask;
import unnamed.ApiUrls;
import unnamed.AppPreferences;
import unnamed.BaseActivity;
import unnamed.DataContract;
import unnamed.MyMoneyFragment;
import unnamed.R;
import unnamed.ApiTaskCallback;
import unnamed.WalletCardAdapter;
import unnamed.WalletUpdater;

/**
 * The user's saved cards (the iugu wallets). Removing one deletes its wallet at the server
 * (request 18) and then the local row.
 */
public class MyCardsActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        WalletCardAdapter.CardRemoveListener, ApiTaskCallback {

    private WalletCardAdapter adapter;
    private View emptyView;

    @Override
    protected String getScreenName() {
        return "MyCards";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_cards);
        setActionBarTitle(R.string.my_cards_title);

        // The activity is also the adapter's remove listener.
        adapter = new WalletCardAdapter(this, this);
        ListView list = (ListView) findViewById(R.id.lst_cards);
        emptyView = findViewById(R.id.txt_no_cards);
        list.setAdapter(adapter);

        // The update is started next to the loader and not awaited, so the list first shows the
        // rows already stored.
        new WalletUpdater(this).updateWallet();
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Columns 0 to 2 are the id, the vendor and the card number, the order WalletCardAdapter
        // reads.
        return new CursorLoader(this, DataContract.Wallet.contentUri, MyMoneyFragment.walletProjection,
                "type = 'iugu'", null, "_id DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
        // The empty text shows for a null cursor as well as for zero rows.
        emptyView.setVisibility(data == null || data.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor so it stops reading one the loader is about to release.
        adapter.swapCursor(null);
    }

    @Override
    public void onRemoveCard(final int cardId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.remove_card_message);
        builder.setPositiveButton(R.string.remove_card, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The constructor takes the callback first and the context second; this activity
                // serves as both.
                new RemoveCardTask(MyCardsActivity.this, MyCardsActivity.this, cardId).execute();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    @Override
    public void onSuccess(int code, Bundle result) {
        // The loader reloads by itself once the row is gone.
    }

    @Override
    public void onError(int code, String error) {
        // 18 is the request code RemoveCardTask passes to ApiTask. The isFinishing check keeps a
        // failed delete from showing a toast while the screen is closing.
        if (code == 18 && !isFinishing()) {
            Toast.makeText(this, R.string.error_delete_wallet, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * DELETE /user/{id}/wallet/{walletId}; on success the local wallet row goes too.
     */
    private static class RemoveCardTask extends ApiTask {
        private final int walletId;

        RemoveCardTask(ApiTaskCallback callback, Context context, int walletId) {
            // 18 is the code that onError matches.
            super(context, callback, 18, true);
            this.walletId = walletId;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // The wallet id is added as one more path segment after the user's wallet URL; for
            // example, id 42 ends the path in /42.
            Uri.Builder url = ApiUrls.walletUrl(AppPreferences.getUserId(context))
                    .appendEncodedPath(String.valueOf(walletId));
            ApiClient.ApiResponse response = ApiClient.getInstance().delete(context, url.build().toString());
            // On failure the local row is kept, so the card stays listed and can be tried again.
            if (response.isSuccess()) {
                context.getContentResolver().delete(DataContract.Wallet.contentUri, "_id = ?",
                        new String[]{String.valueOf(walletId)});
                // Notifying the wallet URI lets loaders watching it reload, which is why onSuccess
                // has nothing to do.
                context.getContentResolver().notifyChange(DataContract.Wallet.contentUri, null);
            }
            // The response's result type becomes the task's result.
            return response.getResultType();
        }
    }
}
