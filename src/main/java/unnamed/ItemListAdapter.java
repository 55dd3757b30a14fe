/*
 * Binds the rows of an item query cursor to a RecyclerView. Each row shows the item's photo,
 * price, status tag and free-shipping flag, and, depending on flags passed at construction, its
 * title and installment text. getItemViewType splits rows into item rows and a loading row,
 * onCreateViewHolder inflates the matching layout, and bindView fills it by reading columns at the
 * indices of ITEM_PROJECTION. swapCursor starts a fresh itemIds list that bindView appends to, so
 * a cursor must be swapped in before any row is bound. ItemViewHolder turns single and double taps
 * into ItemActionListener calls, and every bound item is reported to the AnalyticsTracker.
 */
package unnamed;
import android.support.v4.content.ContextCompat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

public class ItemListAdapter extends CursorRecyclerAdapter<RecyclerView.ViewHolder> {
	// column order gives the cursor indices read in bindViewHolder
	public static final String[] ITEM_PROJECTION = new String[] {
		"items._id",
		"items.title",
		"favorited",
		"favorites",
		"items.status",
		"item_images.url",
		"list_results.scroll_id",
		"items.discount",
		"items.pretty_price",
		"items.pretty_price_discount",
		"items.price_from",
		"items.installments_text",
		"items.source_id",
		"items.badge",
		"items.free_shipping"
	};

	public static final String[] BREADCRUMB_PROJECTION = new String[] {
		"breadcrumb._id",
		"breadcrumb.category_id",
		"breadcrumb.name"
	};

	/**
	 * horizontal picks the horizontal item layout and also turns off the double-tap like.
	 * hideDetails and priceOnly choose which texts bindView shows.
	 */
	private final boolean horizontal;
	private final AnalyticsTracker impressionTracker;
	private final ItemActionListener listener;
	private final ImageUrlBuilder urlResolver;
	private final boolean hideDetails;
	private final boolean priceOnly;
	/**
	 * Ids of the items bound since the last swapCursor, in bind order. It is null until swapCursor
	 * first runs. A row that is bound again is appended again, so ids can repeat.
	 */
	private List<Integer> itemIds;

	/**
	 * Receives the gestures from ItemViewHolder. sourceId is the value read from the
	 * items.source_id column when the row was bound.
	 */
	public interface ItemActionListener {
		void onItemClick(int itemId, String sourceId);
		void onClickLike(int itemId, boolean checked, int totalLikes, boolean close, String sourceId);
	}

	public ItemListAdapter(Activity context, ItemActionListener listener, AnalyticsTracker impressionTracker) {
		// Delegates with horizontal, hideDetails and priceOnly all false.
		this(context, listener, false, false, false, impressionTracker);
	}

	public ItemListAdapter(Activity context, ItemActionListener listener, boolean horizontal, boolean hideDetails, boolean priceOnly, AnalyticsTracker impressionTracker) {
		// Starts with no cursor, so rows appear only after swapCursor supplies one.
		super(context, null);
		urlResolver = new ImageUrlBuilder(context);
		this.horizontal = horizontal;
		this.hideDetails = hideDetails;
		this.listener = listener;
		this.priceOnly = priceOnly;
		this.impressionTracker = impressionTracker;
	}

	/**
	 * Same as the full constructor with horizontal and hideDetails false. It differs from the
	 * three-argument form only in that priceOnly is chosen by the caller.
	 */
	public ItemListAdapter(Activity context, ItemActionListener listener, boolean priceOnly, AnalyticsTracker impressionTracker) {
		super(context, null);
		urlResolver = new ImageUrlBuilder(context);
		this.priceOnly = priceOnly;
		this.listener = listener;
		this.horizontal = false;
		this.hideDetails = false;
		this.impressionTracker = impressionTracker;
	}

	@Override
	public void bindView(RecyclerView.ViewHolder holder, Cursor cursor, Context context) {
		// The view type comes from the holder's adapter position. Checking the row in
		// getItemViewType also moves the adapter's cursor to that position.
		int viewType = getItemViewType(holder.getAdapterPosition());
		switch (viewType) {
			case 2:
				// Fills the holder only when the cursor sits on a row, since position -1 means
				// before the first row.
				if (cursor.getPosition() != -1) {
					// Recorded before any view work, so getItemIds includes every item that gets
					// bound.
					itemIds.add(cursor.getInt(0));
					ItemViewHolder viewHolder = (ItemViewHolder) holder;
					String sourceId = cursor.getString(12);

					viewHolder.photo.setImageURI(urlResolver.greyCropUri(cursor.getString(5)));

					String installmentsText = cursor.getString(11);
					// Price text priority: a non-null price_from (column 10) is shown through the
					// item_price_from format. Otherwise a non-null discount (column 7) selects
					// pretty_price_discount (column 9), and failing that pretty_price (column 8)
					// is used. For example, price_from null and discount 20 shows column 9.
					if (!cursor.isNull(10)) {
						String discountText = cursor.getString(10);
						viewHolder.price.setText(String.format(context.getString(R.string.item_price_from),
							discountText));
					} else if (!cursor.isNull(7)) {
						viewHolder.price.setText(cursor.getString(9));
					} else {
						viewHolder.price.setText(cursor.getString(8));
					}
					String status = cursor.getString(4);
					// Reset first because the holder may be recycled from a RECENT row; only the
					// RECENT branch below shows the frame again.
					viewHolder.newItemFrame.setVisibility(View.GONE);

					// A null status is treated as ACTIVE. Among active items a positive discount
					// wins over the RECENT badge, so an item with both shows only the sale tag.
					if (status == null || "ACTIVE".equals(status)) {
						long discount = cursor.getLong(7);
						if (discount > 0) {
							viewHolder.soldTag.setVisibility(View.VISIBLE);
							// Formats the discount as a negative percent using the
							// ApiUrls.brazilLocale locale, so 15 becomes -15%.
							viewHolder.soldTag.setText(String.format(ApiUrls.brazilLocale, "-%d%%", discount));
							viewHolder.soldTag.setBackgroundResource(R.drawable.ic_tag_sale);
							viewHolder.soldTag.setCompoundDrawables(null, null, null, null);
						} else if ("RECENT".equals(cursor.getString(13))) {
							viewHolder.newItemFrame.setVisibility(View.VISIBLE);
							viewHolder.soldTag.setVisibility(View.GONE);
						} else {
							viewHolder.soldTag.setVisibility(View.GONE);
						}
					} else if ("ENDED".equals(status)) {
						viewHolder.soldTag.setVisibility(View.VISIBLE);
						viewHolder.soldTag.setText(R.string.item_finalized);
						viewHolder.soldTag.setBackgroundResource(R.drawable.ic_tag_finished);
						// Sale, ENDED and SOLD clear the icon that the PENDING branch may have left on a
						// recycled holder.
						viewHolder.soldTag.setCompoundDrawables(null, null, null, null);
					} else if ("PENDING".equals(status)) {
						viewHolder.soldTag.setVisibility(View.VISIBLE);
						viewHolder.soldTag.setText(R.string.item_pending);
						viewHolder.soldTag.setBackgroundResource(R.drawable.ic_tag_pending);
						viewHolder.soldTag.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, R.drawable.ic_pending_small), null, null, null);
						viewHolder.soldTag.setCompoundDrawablePadding(6);
					} else if ("SOLD".equals(status)) {
						viewHolder.soldTag.setVisibility(View.VISIBLE);
						viewHolder.soldTag.setText(R.string.sold);
						viewHolder.soldTag.setBackgroundResource(R.drawable.ic_tag_sold);
						viewHolder.soldTag.setCompoundDrawables(null, null, null, null);
					} else {
						// Any other status string hides the tag.
						viewHolder.soldTag.setVisibility(View.GONE);
					}
					// findViewById returns null when the inflated layout lacks txt_free_shipping,
					// so the flag is set only where that view exists.
					if (viewHolder.freeShippingText != null) {
						if (cursor.getInt(14) > 0) {
							viewHolder.freeShippingText.setVisibility(View.VISIBLE);
						} else {
							viewHolder.freeShippingText.setVisibility(View.GONE);
						}
					}
					// The heart is shown only by the double-tap animation, so every bind starts
					// with it hidden.
					viewHolder.heartImage.setVisibility(View.GONE);
					// Favorite state and ids are stored on the holder because the gesture
					// callbacks read them later, when the cursor may sit on another row.
					viewHolder.favoriteCount = cursor.getInt(3);
					viewHolder.favorited = cursor.getInt(2) > 0;
					viewHolder.itemId = cursor.getInt(0);
					viewHolder.sourceId = sourceId;
					// Clears the selection that a single tap sets, so a recycled holder does not
					// keep it.
					viewHolder.itemView.setSelected(false);

					// Reported on every bind, so scrolling back to a row reports it again.
					impressionTracker.logLevel(viewHolder.itemId, sourceId);
					// hideDetails takes precedence over priceOnly. With it set, only the price
					// text chosen above stays visible among these texts.
					if (hideDetails) {
						viewHolder.installmentsText.setVisibility(View.GONE);
						viewHolder.title.setVisibility(View.GONE);
					} else if (priceOnly) {
						viewHolder.title.setVisibility(View.GONE);
						viewHolder.installmentsText.setVisibility(View.GONE);
						viewHolder.price.setVisibility(View.VISIBLE);
						// In priceOnly mode a non-empty installments text replaces the price
						// chosen above; null or empty keeps that price.
						if (!TextUtils.isEmpty(installmentsText)) {
							viewHolder.price.setText(installmentsText);
						}
					} else {
						viewHolder.title.setText(cursor.getString(1));
						// Rows with a price_from value show a fixed installments string instead of
						// column 11.
						if (!cursor.isNull(10)) {
							viewHolder.installmentsText.setVisibility(View.VISIBLE);
							viewHolder.installmentsText.setText(R.string.up_to_12_installments);
						} else if (TextUtils.isEmpty(installmentsText)) {
							// INVISIBLE keeps the view's space in the layout, unlike GONE.
							viewHolder.installmentsText.setVisibility(View.INVISIBLE);
						} else {
							viewHolder.installmentsText.setVisibility(View.VISIBLE);
							viewHolder.installmentsText.setText(String.format(context.getString(R.string.installment_short_pay),
								installmentsText));
						}
					}
				}
				break;
			case 3:
				((LoadingViewHolder)holder).progressBar.setIndeterminate(true);
				break;
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		RecyclerView.ViewHolder vh;
		View v;

		// Type 3 gets the loading layout. Every other type, including 2, gets the item layout
		// chosen by horizontal.
		switch (viewType) {
			case 3: {
				v = LayoutInflater.from(viewGroup.getContext())
						.inflate(R.layout.loading_view, viewGroup, false);
				vh = new LoadingViewHolder(v);
				break;
			}
			default: {
				v = LayoutInflater.from(viewGroup.getContext())
						.inflate(horizontal? R.layout.list_item_item_horizontal : R.layout.list_item_item,
								viewGroup, false);
				vh = new ItemViewHolder(v, horizontal, viewGroup.getContext(), listener);
				break;
			}
		}

		return vh;
	}

	/**
	 * Caches the item row's views and holds the bound item's id, source id and favorite state for
	 * the gesture callbacks.
	 */
	public static class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnTouchListener {
		private final SimpleDraweeView photo;
		private final TextView title;
		private final TextView price;
		private final FrameLayout newItemFrame;
		private final TextView soldTag;
		private final TextView freeShippingText;
		private final ImageView heartImage;
		private final GestureDetector gestureDetector;
		private final TextView installmentsText;

		private final ItemActionListener listener;
		private int itemId;
		private String sourceId;
		private boolean favorited;
		private int favoriteCount;
		private final boolean horizontal;

		public ItemViewHolder(View v, boolean horizontal, Context context, ItemActionListener listener) {
			super(v);

			photo = (SimpleDraweeView) v
					.findViewById(R.id.img_list_item_photo);
			title = (TextView) v.findViewById(R.id.txt_list_item_title);
			price = (TextView) v.findViewById(R.id.txt_list_item_price);
			newItemFrame = (FrameLayout) v.findViewById(R.id.frame_new_item);
			soldTag = (TextView) v.findViewById(R.id.txtSold);
			freeShippingText = (TextView) v.findViewById(R.id.txt_free_shipping);
			heartImage = (ImageView) v.findViewById(R.id.img_heart_big);
			installmentsText = (TextView) v.findViewById(R.id.txt_installments);
			// Touches on the whole row go through the GestureDetector instead of a click listener.
			v.setOnTouchListener(this);

			this.horizontal = horizontal;
			this.listener = listener;

			gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onSingleTapConfirmed(MotionEvent e) {
					itemView.setSelected(true);
					if (ItemViewHolder.this.listener != null) {
						ItemViewHolder.this.listener.onItemClick(itemId, sourceId);
					}
					return super.onSingleTapConfirmed(e);
				}

				@Override
				public boolean onDoubleTap(MotionEvent e) {
					// A double tap likes only in vertical lists and only for items not yet
					// favorited. The like is sent when the animation ends, not at the tap: the
					// heart's alpha fades from 1 to 0.3 over 1500 ms, then the heart hides and
					// onClickLike gets checked true, close true and the favorite count from the
					// last bind.
					if  (!ItemViewHolder.this.horizontal && !favorited) {
						// animação de favoritado
						ObjectAnimator animation = ObjectAnimator.ofFloat(heartImage, "alpha", new float[] {
								1f, 0.3f });
						animation.setDuration(1500);

						AnimatorSet animatorSet = new AnimatorSet();
						animatorSet.play(animation);

						animatorSet.addListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								super.onAnimationEnd(animation);
								heartImage.setVisibility(View.GONE);
								if (ItemViewHolder.this.listener != null) {
									ItemViewHolder.this.listener.onClickLike(itemId, true, favoriteCount, true, sourceId);
								}
							}

							@Override
							public void onAnimationStart(Animator animation) {
								super.onAnimationStart(animation);
								heartImage.setVisibility(View.VISIBLE);
								heartImage.setImageResource(R.drawable.hearth_check);
							}
						});

						animatorSet.start();
					}

					return super.onDoubleTap(e);
				}
			});
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returning true consumes every event delivered to the row.
			gestureDetector.onTouchEvent(event);
			v.performClick();
			return true;
		}
	}

	@Override
	public Cursor swapCursor(Cursor c) {
		// A fresh list drops the ids bound from the previous cursor. This must run before
		// bindView, which appends to the list.
		itemIds = new ArrayList<>();
		return super.swapCursor(c);
	}

	public List<Integer> getItemIds() {
		// Returns the adapter's own list, and later binds keep appending to it until swapCursor
		// replaces the field with a new list.
		return itemIds;
	}

	public String getScrollId(){
		// Reads scroll_id (column 6) of the last row, or returns null when there is no cursor or
		// it is empty. The cursor is left on its last row.
		Cursor c = getCursor();
		return c != null && c.moveToLast()? c.getString(6) : null;
	}

	// 2 is an item row, 3 the loading row (marked by an id of Integer.MAX_VALUE or no valid data)
	@Override
	public int getItemViewType(int position) {
		// cursorValid is the superclass's flag. A position the cursor cannot reach counts as an
		// item row. For example, a row whose id is 42 gives 2, a row whose id is Integer.MAX_VALUE
		// gives 3, and an invalid cursor gives 3 for every position.
		return cursorValid && cursor != null && (!cursor.moveToPosition(position) || cursor.getInt(0) != Integer.MAX_VALUE) ?
				2 : 3;
	}
}
