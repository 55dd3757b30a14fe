/*
 * Shows the user's deals for one mode, read from a content provider through loader 0. Pages are
 * requested from the server with UserBidsTask: onRefresh asks from the start, and the scroll
 * listener asks for the next page near the end of the list. The loadingMore flag stops duplicate
 * page requests. It is cleared when a request fails or when loader 0 delivers rows while the
 * adapter shows a loading item. The list itself is filled only by loader 0, so the task callbacks
 * only stop the refresh indicator. Loader 1 reads the purchase count, which is shown only for
 * modes other than the two seller modes.
 */
package unnamed;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.branobex.yop.activities.ChatActivity;
import com.branobex.yop.activities.DealDetailActivity;
import com.branobex.yop.activities.HomeActivity;
import com.branobex.yop.activities.LeaveFeedbackActivity;
import com.branobex.yop.base.activities.ItemDetailActivity;
import com.branobex.yop.util.CARecyclerView;

public class MyDealsFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<Cursor>,
		SwipeRefreshLayout.OnRefreshListener,
		DealsAdapter.DealsListener,
		ApiTaskCallback {

    /**
     * Joined columns from several tables, given to loader 0 as its projection.
     */
    private static final String[] ITEM_COLUMNS = {
            "items._id",
            "items.title",
            "bids.image_url",
			"bids._id",
			"bids.status",
            "bids.pretty_price",
            "bids.max_days_to_rate",
            "users.photo",
            "deal_list_results.result_id",
            "deal_list_results.conversation_id",
            "next_actions.button1",
            "next_actions.button2",
            "next_actions.button3",
            "users.username",
            "users.first",
            "users.last"
    };

	/**
	 * onLoadFinished reads column index 0, so the purchase count must stay first here.
	 */
	private static final String[] PURCHASE_COLUMNS = {
			"users.purchases_count",
	};

	private CARecyclerView recyclerView;

	private DealsAdapter adapter;
	/**
	 * Comes from the arguments set by newInstance. It selects the rows for loader 0, the
	 * empty-view layout and the role sent to the server.
	 */
	private String mode;
	/**
	 * True while a page request triggered by scrolling is pending.
	 */
	private boolean loadingMore = false;
	private TextView countView;
	private int firstVisibleItem;
	private int visibleItemCount;
	private int totalItemCount;

	public static MyDealsFragment newInstance(String mode) {
		MyDealsFragment fragment = new MyDealsFragment();
		Bundle args = new Bundle();
		args.putString("extra_key", mode);
		fragment.setArguments(args);
		return fragment;
	}
	
	public MyDealsFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment must be created through newInstance so the "extra_key" argument exists.
		mode = getArguments().getString("extra_key");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Loader 0 holds the deal rows and loader 1 holds the purchase count; onResume restarts
		// both.
		getLoaderManager().initLoader(0, null, this);
		getLoaderManager().initLoader(1, null, this);
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_my_deals, container, false);

		SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
		countView = (TextView) v.findViewById(R.id.total_count);
		adapter = new DealsAdapter(getActivity(), mode, this);
		recyclerView = (CARecyclerView) v.findViewById(R.id.rcv_deals);
		recyclerView.setRefreshLayout(refreshLayout, this);
		// Each new view starts a full server reload from the beginning.
		onRefresh();

		final int drawer;
		final int emptyImageRes;

		ViewStub stub = (ViewStub) v.findViewById(R.id.stub_deals_empty);
		// The two seller modes show the sales empty view and open the listing drawer item; every
		// other mode shows the purchase empty view and opens browse.
		switch (mode) {
			case "SELLEROPEN":
			case "SELLERCOMPLETED":
				stub.setLayoutResource(R.layout.stub_my_sales_empty);
				drawer = R.id.drawer_my_listing;
				emptyImageRes = R.drawable.img_no_sales_lq;
				break;
			default:
				stub.setLayoutResource(R.layout.stub_my_purchase_empty);
				drawer = R.id.drawer_browse;
				emptyImageRes = R.drawable.img_purchase_lq;
				break;
		}

		final View.OnClickListener buttonListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((HomeActivity) getActivity()).onDrawerItemSelected(drawer);
			}
		};

		final LinearLayoutManager rcvLayoutManager = new LinearLayoutManager(getActivity());
		recyclerView.setLayoutManager(rcvLayoutManager);
		recyclerView.setHasFixedSize(true);
		recyclerView.setAdapter(adapter);

		recyclerView.setEmptyViewStub(stub, new CARecyclerView.EmptyViewListener() {
			@Override
			public void onEmptyViewInflated(View emptyView) {
				// The empty-state image is replaced only on API 18 and above.
				if (Build.VERSION.SDK_INT >= 18) {
					ImageView emptyImg = (ImageView) emptyView.findViewById(R.id.img_no_gps_permission);
					emptyImg.setImageResource(emptyImageRes);
				}
				emptyView.findViewById(R.id.btn_view).setOnClickListener(buttonListener);
			}
		});

		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);

				firstVisibleItem = rcvLayoutManager.findFirstVisibleItemPosition();
				totalItemCount = rcvLayoutManager.getItemCount();
				visibleItemCount = rcvLayoutManager.getChildCount();
				// Only downward scrolls can trigger a page request.
				if (dy > 0) {
					if (loadingMore && (firstVisibleItem + visibleItemCount >= totalItemCount)) {
						loadingMore = true;
					}
					int threshold = 4;
					int currentPlusThreshold = firstVisibleItem + visibleItemCount;
					// With 20 items, the first visible at 14 and 3 visible, 20 - 17 = 3 is below
					// 4, so the next page is requested once.
					if (totalItemCount > threshold && (totalItemCount - currentPlusThreshold < threshold) && !loadingMore) {
						loadingMore = true;
						loadDeals(adapter.getLastSequence());
					}
				}
			}
		});

		AppUtils.styleRefreshLayout(getResources(), refreshLayout, false);

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Restarted on every resume so both queries run again with the current data and the
		// current user id.
		getLoaderManager().restartLoader(1, null, this);
		getLoaderManager().restartLoader(0, null, this);
		// BUYER is tracked as MyPurchases and every other mode as MySells.
		Analytics.trackScreen(this, "BUYER".equals(mode) ? "MyPurchases" : "MySells");
	}

	/// LOADERS
	@Override
	public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
		// Loader 0 reads this mode's deals in result_id order. Loader 1 reads one users row, keyed
		// by AppPreferences.getUserId.
		switch (i) {
			case 0:
				// Selects rows whose key column equals mode.
				return new CursorLoader(getActivity(),
						DataContract.RatingDealResult.CONTENT_URI,
						ITEM_COLUMNS,
						"key = '" + mode + "'",
						null,
						"result_id ASC");
			case 1:
				return new CursorLoader(getActivity(),
						DataContract.Users.uriForId(AppPreferences.getUserId(getActivity())),
						PURCHASE_COLUMNS, null, null, null);
		}
		// Any id other than 0 or 1 gets no loader.
		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		int id = loader.getId();
		if (id == 0) {
			adapter.swapCursor(cursor);
			if(adapter.getItemCount() > 0) {
				if(adapter.hasLoadingItem()) {
					// let the scroll listener load the next page again
					loadingMore = false;
				}
			}
		} else if (id == 1) {
			// A count of 0 leaves the view hidden, a count of 1 uses the singular string and
			// anything above 1 uses the plural.
			if (cursor != null && cursor.moveToFirst() && !mode.equals("SELLEROPEN") && !mode.equals("SELLERCOMPLETED")) {
				int count = cursor.getInt(0);
				if (count > 0) {
					countView.setVisibility(View.VISIBLE);
					String countText = String.format(getString(count > 1 ? R.string.number_purchases : R.string.number_purchase), count);
					countView.setText(countText);
				}
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Only loader 0 has a cursor held by the adapter.
		if (loader.getId() == 0) {
			adapter.swapCursor(null);
		}
	}

	@Override
	public void onRefresh() {
		// -1 asks from the start, where scroll loads pass the adapter's last sequence.
		loadDeals(-1);
	}

	private void loadDeals(int last_sequence) {
		recyclerView.setUpdating(true);
		// The BUYER mode sends the BUYER role and every other mode sends SELLER; the mode itself
		// is also passed.
		new UserBidsTask(getActivity(), this, "BUYER".equals(mode) ? "BUYER" : "SELLER", last_sequence, mode).execute();
	}

	@Override
	public void onItemClicked(int bid_id) {
		Intent intent = new Intent(getActivity(), DealDetailActivity.class);
		intent.putExtra("extra_bid_id", bid_id);
		startActivity(intent);
	}

	@Override
	public void onChatClicked(int itemId, int convoId) {
		Intent intent = new Intent(getActivity(), ChatActivity.class);
		intent.putExtra("conversation_id", convoId);
		intent.putExtra("item_id", itemId);
		startActivity(intent);
	}

	@Override
	public void onFeedbackClicked(int bid, boolean seller, String description) {
		final Intent i = new Intent(getActivity(), LeaveFeedbackActivity.class);
		i.putExtra("EXTRA_BID_ID", bid);
		i.putExtra("SELLER", seller);
		i.putExtra("EXTRA_ITEM_DESCRIPTION", description);
		startActivity(i);
	}

	@Override
	public void onPayClicked(final PaymentObject paymentObject) {
		// The payment screen opens only after the payment object has finished loading.
		paymentObject.load(getActivity(), new PaymentObject.ItemShareCallback() {
			@Override
			public void onReady() {
				startActivity(paymentObject.buildIntent(getActivity()));
			}
		});
	}

	@Override
	public void onListingClicked(int itemId) {
		Intent intent = new Intent(getActivity(), ItemDetailActivity.class);
		intent.putExtra("item_id", itemId);
		startActivity(intent);
	}

	@Override
	public void onSuccess(int callbackType, Bundle data) {
		// loadingMore stays set until loader 0 delivers rows with a loading item.
		recyclerView.setUpdating(false);
	}

	@Override
	public void onError(int callbackType, String errorMessage) {
		// Clearing loadingMore lets a later scroll try the same page again.
		recyclerView.setUpdating(false);
		loadingMore = false;
	}
}
