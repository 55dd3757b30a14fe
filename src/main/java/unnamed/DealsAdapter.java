/*
 * Binds a cursor of deals into a RecyclerView, where each row is either a deal card or, when its
 * sequence column holds Integer.MAX_VALUE, a loading spinner. getItemViewType picks the row kind,
 * onCreateViewHolder inflates the matching holder, and bindView fills a deal card from the cursor
 * columns. bindView turns the status column into a coloured label with an icon and, through
 * updateMenu, into the visible entries of the card's popup menu. Each DealViewHolder keeps the ids
 * of the row it was last bound to, so taps on the card or its menu report them to the shared
 * DealsListener. getLastSequence and hasLoadingItem read the sequence column for callers that page
 * the list.
 */
package unnamed;
import android.support.v4.content.ContextCompat;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

/**
 * {@link CursorRecyclerAdapter} implementation that is responsible for providing views that represent
 * deals' items. Delegates interactions through {@link DealsListener}
 */
public class DealsAdapter extends CursorRecyclerAdapter<RecyclerView.ViewHolder> {

    /**
     * Builds image URIs from the raw strings in the item image and avatar columns.
     */
    private final ImageUrlBuilder uriHelper;
    /**
     * True for every role other than "BUYER", null included. It is copied into each holder and
     * also decides which feedback-waiting labels are shown.
     */
    private final boolean buyerView;
    private final DealsListener listener;

    public DealsAdapter(Activity context, String activeRole, DealsListener listener) {
        super(context, null);
        this.uriHelper = new ImageUrlBuilder(context);
        buyerView = !"BUYER".equals(activeRole);
        this.listener = listener;
    }

    /**
     * Cursor columns used: 0 item id, 1 item title, 2 item image, 3 offer id, 4 status, 5 price, 6
     * days left for feedback, 7 avatar, 8 sequence, 9 conversation id, 10 to 12 button actions, 13
     * username, 14 first name, 15 last name.
     */
    @Override
    protected void bindView(RecyclerView.ViewHolder viewHolder, final Cursor cursor, final Context context) {
        final String status;
        // getItemViewType moves the cursor to the row it is already on, so the column reads below
        // still come from this row.
        int itemViewType = getItemViewType(cursor.getPosition());
        switch (itemViewType) {
            case 0:
                DealViewHolder holder = (DealViewHolder) viewHolder;
                // The title is kept on the holder as well as shown, because the feedback menu
                // action passes it to the listener.
                holder.itemTitle = cursor.getString(1);
                holder.itemImage.setImageURI(uriHelper.avatarUri(cursor.getString(2)));
                holder.avatarImage.setImageURI(uriHelper.avatarUri(cursor.getString(7)));
                holder.itemTitleText.setText(holder.itemTitle);
                holder.buyerFlag = buyerView;
                holder.priceText.setText(cursor.getString(5));

                String firstname = cursor.getString(14);
                String lastname = cursor.getString(15);

                // A full name is shown only when both first and last name are non-empty; otherwise
                // the bare username from column 13 is used. For example, a first name "Ana" with
                // an empty last name shows just the username.
                if (TextUtils.isEmpty(firstname) || TextUtils.isEmpty(lastname)) {
                    holder.usernameText.setText(cursor.getString(13));
                } else {
                    holder.usernameText.setText(context.getString(R.string.name_and_username,
                            firstname, lastname, cursor.getString(13)));
                }
                status = cursor.getString(4);
                // A negative day count means no countdown: the feedback branches below then clear
                // the label to empty red text with no icon.
                int feedbackLeftDays = cursor.getInt(6);
                if (null != status) {
                    switch (status) {
                        case "AWAITING_PAYMENT":
                        case "ACCEPTED":
                            setStatus(context.getString(R.string.pending_payment), holder.statusText,
                                    ContextCompat.getDrawable(context, R.drawable.ic_payment_money),
                                    ContextCompat.getColor(context, R.color.red_follow));
                            break;
                        case "PROCESSING_PAYMENT":
                            setStatus(context.getString(R.string.processing_payment_dots), holder.statusText, null,
                                    ContextCompat.getColor(context, R.color.gray_9d9d9d));
                            break;
                        case "AWAITING_YOUR_FEEDBACK":
                        case "AWAITING_BOTH_FEEDBACKS":
                            // With 3 days left the label becomes the left_days_to_rate string
                            // formatted with 3. At 0 it still shows, since only negative counts
                            // are dropped.
                            if (feedbackLeftDays >= 0) {
                                setStatus(String.format(context.getString(R.string.left_days_to_rate),
                                                feedbackLeftDays), holder.statusText,
                                        ContextCompat.getDrawable(context, R.drawable.ic_pending),
                                        ContextCompat.getColor(context, R.color.red_follow));
                            } else {
                                setStatus("", holder.statusText, null,
                                        ContextCompat.getColor(context, R.color.red_follow));
                            }
                            break;
                        case "AWAITING_SELLER_FEEDBACK":
                            // Here the countdown is shown when buyerView is true; otherwise a
                            // fixed waiting-for-seller label appears. AWAITING_BUYER_FEEDBACK
                            // below makes the opposite choice.
                            if (buyerView) {
                                if (feedbackLeftDays >= 0) {
                                    setStatus(String.format(context.getString(R.string.left_days_to_rate),
                                                    feedbackLeftDays), holder.statusText,
                                            ContextCompat.getDrawable(context, R.drawable.ic_pending),
                                            ContextCompat.getColor(context, R.color.red_follow));
                                } else {
                                    setStatus("", holder.statusText, null,
                                            ContextCompat.getColor(context, R.color.red_follow));
                                }
                            } else {
                                setStatus(context.getString(R.string.waiting_seller_rate), holder.statusText,
                                        ContextCompat.getDrawable(context, R.drawable.ic_pending),
                                        ContextCompat.getColor(context, R.color.red_follow));
                            }
                            break;
                        case "AWAITING_BUYER_FEEDBACK":
                            if (buyerView) {
                                setStatus(context.getString(R.string.waiting_buyer_rate), holder.statusText,
                                        ContextCompat.getDrawable(context, R.drawable.ic_pending),
                                        ContextCompat.getColor(context, R.color.red_follow));
                            } else {
                                if (feedbackLeftDays >= 0) {
                                    setStatus(String.format(context.getString(R.string.left_days_to_rate),
                                                    feedbackLeftDays), holder.statusText,
                                            ContextCompat.getDrawable(context, R.drawable.ic_pending),
                                            ContextCompat.getColor(context, R.color.red_follow));
                                } else {
                                    setStatus("", holder.statusText, null,
                                            ContextCompat.getColor(context, R.color.red_follow));
                                }
                            }
                            break;
                        case "DISPUTED":
                            setStatus(context.getString(R.string.disputed), holder.statusText,
                                    ContextCompat.getDrawable(context, R.drawable.ic_dispute),
                                    ContextCompat.getColor(context, R.color.gray_9d9d9d));
                            break;
                        case "COMPLETED":
                            setStatus(context.getString(R.string.fulfilled), holder.statusText,
                                    ContextCompat.getDrawable(context, R.drawable.ic_done),
                                    ContextCompat.getColor(context, R.color.green_28a));
                            break;
                        case "CANCELLED":
                            setStatus(context.getString(R.string.canceled), holder.statusText,
                                    ContextCompat.getDrawable(context, R.drawable.ic_cancel),
                                    ContextCompat.getColor(context, R.color.gray_9d9d9d));
                            break;
                        case "EXPIRED":
                            setStatus(context.getString(R.string.offer_expired), holder.statusText,
                                    null,
                                    ContextCompat.getColor(context, R.color.gray_9d9d9d));
                            break;
                        case "REJECTED":
                            setStatus(context.getString(R.string.bid_error), holder.statusText,
                                    null,
                                    ContextCompat.getColor(context, R.color.gray_9d9d9d));
                            break;
                    }
                }
                // The ids are stored on the holder so its click handlers report the row it is
                // currently bound to, even after the holder is recycled onto another row.
                holder.listingId = cursor.getInt(0);
                holder.conversationId = cursor.getInt(9);
                holder.offerId = cursor.getInt(3);
                // Columns 10 to 12 are button action codes. Any of them can turn on the feedback
                // or pay menu entries, so updateMenu checks all three.
                String listingButton = cursor.getString(10);
                String feedbackButton = cursor.getString(11);
                String payButton = cursor.getString(12);
                updateMenu(cursor, holder.popupMenu, listingButton, feedbackButton, payButton);
                break;
            case 1:
                LoadingViewHolder loadingViewHolder = ((LoadingViewHolder) viewHolder);
                // The loading row only needs its progress bar set to spin with no fixed end.
                loadingViewHolder.progressBar.setIndeterminate(true);
                break;
        }
    }

    /**
     * Sets text, colour and start icon together on every call, so a recycled label never keeps the
     * icon of the status it showed before. A null drawable removes the icon.
     */
    private void setStatus(CharSequence text, TextView statusText, Drawable start, int color){
        statusText.setText(text);
        statusText.setTextColor(color);
        statusText.setCompoundDrawablesWithIntrinsicBounds(start,
                null, null, null);
    }

    /**
     * The second parameter is the view type from getItemViewType, not a position: 1 gives a
     * loading row, and every other value, including 0, gives a deal card.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        switch (position) {
            default:
                View dealView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_my_deals, parent, false);
                return new DealViewHolder(dealView, listener, parent.getContext());
            case 1:
                View loadingView = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading_view, parent, false);
                return new LoadingViewHolder(loadingView);
        }
    }

    /**
     * Every branch sets both the chat and listing entries, so a holder reused from another status
     * gets a full reset. Chat is visible in all cases. Listing is shown only for
     * AWAITING_YOUR_FEEDBACK, AWAITING_BOTH_FEEDBACKS and AWAITING_SELLER_FEEDBACK. A null status
     * is matched as an empty string and falls to the default.
     */
    private void updateMenu(Cursor cursor, PopupMenu menu, String listingButton, String feedbackButton, String payButton) {
        String status = cursor.getString(4);
        Menu popup = menu.getMenu();
        switch (status == null ? "" : status) {
            case "ACCEPTED":
                popup.findItem(R.id.item_chat).setVisible(true);
                popup.findItem(R.id.item_listing).setVisible(false);
                break;
            case "AWAITING_YOUR_FEEDBACK":
            case "AWAITING_BOTH_FEEDBACKS":
                popup.findItem(R.id.item_chat).setVisible(true);
                popup.findItem(R.id.item_listing).setVisible(true);
                break;
            case "AWAITING_SELLER_FEEDBACK":
                popup.findItem(R.id.item_listing).setVisible(true);
                popup.findItem(R.id.item_chat).setVisible(true);
                break;
            default:
                popup.findItem(R.id.item_chat).setVisible(true);
                popup.findItem(R.id.item_listing).setVisible(false);
                break;
        }
        // Feedback and pay visibility come from the button columns, not from the status.
        popup.findItem(R.id.item_feedback).setVisible(isFeedbackAvailable(listingButton, feedbackButton, payButton));
        popup.findItem(R.id.item_pay).setVisible(isPayAvailable(listingButton, feedbackButton, payButton));
    }

    /**
     * True if any of the three button columns holds "PAY" or "PAY_WITH_YOP_PAY". A null column
     * counts as no match because the constant sits on the left of equals.
     */
    private boolean isPayAvailable(String listingButton, String feedbackButton, String payButton) {
        return "PAY".equals(listingButton) || "PAY".equals(feedbackButton) || "PAY".equals(payButton)
                || "PAY_WITH_YOP_PAY".equals(listingButton) || "PAY_WITH_YOP_PAY".equals(feedbackButton) ||
                "PAY_WITH_YOP_PAY".equals(payButton);
    }

    /**
     * True if any button column holds "RATE", whichever slot it is in.
     */
    private boolean isFeedbackAvailable(String listingButton, String feedbackButton, String payButton) {
        return "RATE".equals(listingButton) || "RATE".equals(feedbackButton) || "RATE".equals(payButton);
    }

    /**
     * Returns the sequence value from column 8 of the row just before the last one. It returns -1
     * when there is no cursor, when the cursor is empty, or when it has a single row and so no
     * previous row. The cursor is left on the row it read.
     */
    public int getLastSequence() {
        if (null != cursor && cursor.moveToLast() && cursor.moveToPrevious()) {
            return cursor.getInt(8);
        }
        return -1;
    }

    /**
     * True when the cursor's last row carries Integer.MAX_VALUE in the sequence column, meaning
     * the list ends with a loading row.
     */
    public boolean hasLoadingItem() {
        Cursor cursor = getCursor();
        return null != cursor && cursor.moveToLast() && cursor.getInt(8) == Integer.MAX_VALUE;
    }

    @Override
    public int getItemViewType(int position) {
        // Moves the shared cursor to the position as a side effect. A row whose sequence is
        // Integer.MAX_VALUE is type 1 (loading); any other row, or a missing cursor, gives 0.
        return (null != cursor) && cursor.moveToPosition(position) && cursor.getInt(8) == Integer.MAX_VALUE ? 1 : 0;
    }

    /**
     * Callbacks for actions on a deal card; DealViewHolder calls each one with the ids stored at
     * bind time.
     */
    public interface DealsListener {

        void onItemClicked(int offerId);

        void onFeedbackClicked(int offerId, boolean isBuyerView, String itemTitle);

        void onChatClicked(int listingId, int conversationId);

        void onListingClicked(int listingTitle);

        /**
         * Receives the offer id and listing id wrapped together in a PaymentObject.
         */
        void onPayClicked(PaymentObject offerID);
    }

    /**
     * Holds the views of one deal card plus the ids of the row last bound to it. It listens both
     * to plain clicks and to its own popup menu.
     */
    static class DealViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {

        private final SimpleDraweeView itemImage;
        private final SimpleDraweeView avatarImage;
        private final TextView itemTitleText;
        private final TextView priceText;
        private final TextView usernameText;
        private final TextView statusText;
        private final ImageView menuDots;
        private final DealsListener dealListener;
        private int listingId;
        private String itemTitle;
        private boolean buyerFlag;
        private int offerId;
        private int conversationId;
        private final PopupMenu popupMenu;

        public DealViewHolder(View container, DealsListener dealListener, Context context) {
            super(container);
            itemImage = (SimpleDraweeView) container.findViewById(R.id.img_item);
            avatarImage = (SimpleDraweeView) container.findViewById(R.id.img_avatar);
            itemTitleText = (TextView) container.findViewById(R.id.item_title);
            priceText = (TextView) container.findViewById(R.id.txt_pay_item_price);
            usernameText = (TextView) container.findViewById(R.id.txt_username);
            statusText = (TextView) container.findViewById(R.id.txt_status);
            menuDots = (ImageView) container.findViewById(R.id.menu_dots);
            this.dealListener = dealListener;
            menuDots.setOnClickListener(this);
            container.setOnClickListener(this);
            // The popup is created once per holder and anchored to the three-dot icon; bindView
            // only changes which of its entries are visible.
            popupMenu = new PopupMenu(context, menuDots);
            popupMenu.getMenuInflater().inflate(R.menu.deals_menu, popupMenu.getMenu());
            popupMenu.setOnMenuItemClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Tapping the dots opens the menu; any other click on the card reports the offer id.
            if (v.getId() == R.id.menu_dots) {
                popupMenu.show();
            } else {
                dealListener.onItemClicked(offerId);
            }
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            int itemId = item.getItemId();
            if (itemId == R.id.item_chat) {
                dealListener.onChatClicked(listingId, conversationId);
            } else if (itemId == R.id.item_feedback) {
                dealListener.onFeedbackClicked(offerId, buyerFlag, itemTitle);
            } else if (itemId == R.id.item_pay) {
                dealListener.onPayClicked(new PaymentObject(offerId, listingId));
            } else if (itemId == R.id.item_listing) {
                dealListener.onListingClicked(listingId);
            }
            // Always reports the click as handled, even for an entry id not matched above.
            return true;
        }
    }
}
