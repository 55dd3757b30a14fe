/*
 * Shows the offers received for one item, whose id comes from the "item_id" extra (-1 if absent).
 * Three loaders run side by side: loader 0 fills the price and title line, loader 1 the item
 * image, and loader 2 the conversation list through OffersInboxAdapter. Fetching is started
 * separately through ConversationsTask, with -1 on create and on pull-to-refresh, and with the
 * adapter's previous item id as the list nears its end; the loadingMore flag allows one paging
 * request at a time. Tapping a row opens ChatActivity, and an offer's buyer click opens
 * ProfileActivity.
 */
package com.branobex.yop.activities;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import unnamed.AppPreferences;
import unnamed.R;
import unnamed.OffersInboxAdapter;
import unnamed.BaseActivity;
import unnamed.DataContract.Conversation;
import unnamed.DataContract.ItemImages;
import unnamed.DataContract.Items;
import unnamed.ImageUrlBuilder;
import unnamed.ConversationsFragment;
import unnamed.Analytics;
import unnamed.ConversationsTask;
import android.support.v4.content.ContextCompat;

public class OffersReceivedActivity extends BaseActivity
    implements LoaderManager.LoaderCallbacks<Cursor>, SwipeRefreshLayout.OnRefreshListener,
               AbsListView.OnScrollListener, OffersInboxAdapter.OfferClickListener {
  /**
   * Column order matters: showPriceTitle reads index 0 as the title and index 1 as the price.
   */
  private static final String[] titleProjection = new String[] {"title", "items.pretty_price_discount"};
  private static final String[] urlProjection = new String[] {"url"};
  /**
   * Item whose offers are shown; used in every loader query and passed on to ChatActivity.
   */
  private int itemId;
  /**
   * True while a paging request is running; set in loadMore and cleared in onCursorLoaded.
   */
  private boolean loadingMore;
  private SwipeRefreshLayout swipeContainer;
  private SimpleDraweeView imageView;
  private TextView priceView;
  private OffersInboxAdapter adapter;

  @Override
  protected String getScreenName() {
    return "OffersReceived";
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_offers_received);
    itemId = getIntent().getIntExtra("item_id", -1);
    setActionBarTitle(R.string.offers);
    imageView = (SimpleDraweeView) findViewById(R.id.img_offers_received);
    priceView = (TextView) findViewById(R.id.txt_offers_received_price);
    ListView listView = (ListView) findViewById(R.id.lst_offers_received);
    adapter = new OffersInboxAdapter(this, this);
    listView.setAdapter(adapter);
    listView.setOnScrollListener(this);
    // Set up refresh UI
    swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
    swipeContainer.setOnRefreshListener(this);
    // Configure the refreshing colors
    swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
            android.R.color.holo_green_light,
            android.R.color.holo_orange_light,
            android.R.color.holo_red_light);
    // The adapter's row id is narrowed to int and passed on as the conversation id.
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        openChat((int)id);
      }
    });
    // Starts a full fetch, which also turns on the refresh spinner, before the loaders are
    // started.
    loadOffers(-1);
    getLoaderManager().initLoader(0, null, this);
    getLoaderManager().initLoader(1, null, this);
    getLoaderManager().initLoader(2, null, this);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override protected void onResume() {
    super.onResume();
    // Restarting drops the cached results and queries again, so data changed while this screen was
    // hidden is shown on return.
    getLoaderManager().restartLoader(0, null, this);
    getLoaderManager().restartLoader(1, null, this);
    getLoaderManager().restartLoader(2, null, this);
  }

  @Override protected void onPause() {
    super.onPause();
  }

  private void openChat(int conversationId) {
    Intent i = new Intent(this, ChatActivity.class);
    i.putExtra("conversation_id", conversationId);
    i.putExtra("item_id", itemId);
    startActivity(i);
  }

  @Override public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    if (id == 0) {
      return new CursorLoader(this,
              Items.uriForId(itemId),
              titleProjection,
              null,
              null,
              null);
    }else if (id == 1) {
      // Only images with a URL for this item, sorted by zOrder, so showImage's first row has the
      // lowest zOrder.
      String where = "item_id = " + itemId + " AND url IS NOT NULL";
      return new CursorLoader(this,
          ItemImages.contentUri,
          urlProjection,
          where,
          null,
          "zOrder ASC");
    } else if (id == 2) {
      // Latest chat of each conversation for this item, plus the placeholder row
      String selection = "(chats._id = ("
          + "SELECT MAX(chats._id)"
          + " FROM chats"
          + " WHERE chats.conversation_id = conversations._id"
          + " AND chats._id <> 2147483647)"
          + " AND conversations.item_id = " + itemId
          + " AND item_images.zOrder = 1 AND item_images.variant_hash = 'DEFAULT_VARIANT')"
          + " OR result_id = 2147483647";
      // The MAX subquery skips id 2147483647 while the OR clause admits the row whose result_id is
      // that same value; as the largest int, it sorts last under result_id ascending.
      return new CursorLoader(this, Conversation.contentUri, ConversationsFragment.columns, selection, null, "result_id ASC");
    }
    // Only ids 0, 1 and 2 are started by this activity.
    return null;
  }

  @Override public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    onCursorLoaded(loader, data);
  }

  public void onCursorLoaded(Loader<Cursor> loader, Cursor cursor) {
    int loaderId = loader.getId();
    if (loaderId == 0) {
      showPriceTitle(cursor);
    } else if (loaderId == 1) {
      showImage(cursor);
    } else if (loaderId == 2) {
      adapter.swapCursor(cursor);
      // Any delivery from loader 2 ends the spinner, whether loadOffers(-1) or the swipe gesture
      // started it.
      swipeContainer.setRefreshing(false);
      // The paging flag is cleared only when the adapter reports a loading item, so loadMore stays
      // blocked until such a cursor arrives.
      if(adapter.hasLoadingItem()){
        loadingMore = false;
      }
    }
  }

  @Override public void onLoaderReset(Loader<Cursor> loader) {
    if (loader.getId() == 2) {
      // Only the conversation cursor is released; the price and image views keep what they show.
      adapter.swapCursor(null);
    }
  }

  private void showPriceTitle(Cursor cursor) {
    if (cursor != null && cursor.moveToFirst()) {
      // The price is set first and the title is appended after it, so price "50" and title "Bike"
      // give "50 · Bike", with the appended part in the primary text color and normal style.
      priceView.setText(cursor.getString(1));
      CharSequence productTitle = cursor.getString(0);

      Spannable span = new SpannableString(" \u00b7 " + productTitle);
      span.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.primary_text_color)),
          0, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      span.setSpan(new StyleSpan(Typeface.NORMAL), 0, span.length(),
          Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

      priceView.append(span);
    }
  }

  private void showImage(Cursor cursor) {
    if (cursor != null && cursor.moveToFirst()) {
      ImageUrlBuilder urlBuilder = new ImageUrlBuilder(this);
      // Only the first row is used, which is the lowest zOrder given loader 1's sort.
      imageView.setImageURI(urlBuilder.greyCropUri(cursor.getString(0)));
    }
  }

  @Override
  public void onOfferClick(int buyerId) {
    // No profile opens for ids of 0 or less, nor for the id from AppPreferences.getUserId,
    // the same value that keys the Users loader in PayWithBankSlipActivity.
    if (buyerId > 0 && buyerId != AppPreferences.getUserId(this)) {
      Intent profile = new Intent(this, ProfileActivity.class);
      profile.putExtra("idUser", buyerId);
      startActivity(profile);
    }
  }

  @Override public void onScrollStateChanged(AbsListView absListView, int scrollState) { }

  /**
   * Pages when the last visible row is within four of the end: total 20, first 14 and visible 3
   * give 17 > 16, so it loads; lists of four rows or fewer never page. This runs on every scroll
   * callback, so loadMore's flag prevents repeated requests.
   */
  @Override public void onScroll(AbsListView absListView, int first, int visible, int total) {
    if (total > 4 && visible + first > total - 4) {
        loadMore();
    }
  }

  private void loadOffers(int resultId) {
    // Only a full fetch (-1) shows the spinner; paging passes an existing id and loads without it.
    if (resultId == -1) {
      swipeContainer.setRefreshing(true);
    }
    new ConversationsTask(this, itemId, resultId).execute();
  }

  private void loadMore() {
    if (loadingMore) {
      return;
    }
    // When the adapter returns -1 there is nothing to page from, so no request starts and the flag
    // stays false.
    int previousId = adapter.getPreviousItemId();
    if (previousId != -1) {
      loadingMore = true;
      loadOffers(previousId);
    }
  }

  @Override public void onRefresh() {
    Analytics.trackEvent(this, "App", "Refresh");
    loadOffers(-1);
  }

}
