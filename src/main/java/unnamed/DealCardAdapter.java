/*
 * Shows one deal as a vertical list of cards in a RecyclerView, all fed from the first row of a
 * single joined cursor whose columns follow DEAL_PROJECTION. swapCursor attaches a CursorObserver
 * to the cursor. Both swapCursor and that observer call rebuildItems, which reads the row once,
 * caches deal fields and decides which card types appear and in what order. RecyclerView then asks
 * createCardViewHolder for a holder per type, and bindCardViewHolder fills each holder, with every
 * holder reading the same row by column index. Variant features arrive separately through
 * loadFeatures and appear only in the header card, while clicks on any card go through
 * BaseViewHolder.onClick to the host's ActionListener.
 */
package unnamed;
import android.support.v4.content.ContextCompat;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The adapter keeps no per-position data beyond viewTypes. Every card is built from row 0 of the
 * cursor, so a cursor with several rows only ever shows its first.
 */
public class DealCardAdapter extends RecyclerView.Adapter<DealCardAdapter.BaseViewHolder> {

    /**
     * These ids are the values stored in viewTypes. rebuildItems appends them in a fixed order, so
     * screen order follows the order of its add calls, not the numeric order of these constants.
     */
    public static final int CARD_VIEW_HEADER = 0;
    public static final int CARD_VIEW_USER_DATA = 1;
    public static final int CARD_VIEW_PAYMENT_PENDING = 2;
    public static final int CARD_VIEW_PAYMENT_COMPLETE = 3;
    public static final int CARD_VIEW_SHIPMENT_PENDING = 4;
    public static final int CARD_VIEW_SHIPMENT_COMPLETE = 5;
    public static final int CARD_VIEW_RATING_PENDING = 6;
    public static final int CARD_VIEW_FEEDBACK = 7;
    public static final int CARD_VIEW_SUPPORT = 8;

    /**
     * Column order is a contract. Every getString, getInt and isNull call in this adapter and its
     * holders uses a position in this array, so inserting or removing an entry shifts every later
     * index and makes the binders read the wrong column. Entry 0 is the item id, entries 1 to 61
     * carry their index in the trailing note, and there are 62 columns in all.
     */
    public static final String[] DEAL_PROJECTION = new String[] {
            "items._id",
            "items.title", // 1
            "bids.image_url", // 2
            "bids._id", // 3
            "bids.status", // 4
            "bids.pretty_price", // 5
            "bids.max_days_to_rate", // 6
            "users.photo", // 7
            "users.first", // 8
            "users.last", // 9
            "users.username", // 10
            "users.email", // 11
            "users.mobile", // 12
            "deal.conversation_id", // 13
            "deal.latest_processing_payment_date", // 14
            "deal.offer_accepted_date", // 15
            "users._id", // 16
            "next_actions.button1", // 17
            "next_actions.button2", // 18
            "next_actions.button3", // 19
            "rating_table_user_from.comment", // 20
            "rating_table_user_from.rating", //21
            "rating_table_user_to.comment", // 22
            "rating_table_user_to.rating", // 23
            "bids.ready_to_rate_date", // 24
            "deal.escrow", // 25
            "deal.fee", // 26
            "deal.receipt_date", // 27
            "deal.vendor", // 28
            "deal.cc_number", // 29
            "deal.iugu_amount", // 30
            "deal.yop_cash_amount", // 31
            "items.status", // 32
            "deal.installments_number", // 33
            "deal.installments_comision", // 34
            "deal.installments_price", // 35
            "deal.shipping_provider", // 36
            "deal.shipping_plp", // 37
            "deal.shipping_status", // 38
            "deal.tracking_number", // 39
            "shipping_address.cep", //40
            "shipping_address.city", // 41
            "shipping_address.neighbourhood", // 42
            "shipping_address.state", // 43
            "shipping_address.street", // 44
            "shipping_address.number", // 45
            "shipping_address.comments", // 46
            "shipping_address.phone_contact", // 47
            "deal.shipping_price", // 48
            "deal.ready_for_shipping", // 49
            "bids.price", // 50
            "deal.all_amount", // 51
            "deal.type", // 52
            "deal.expiration_date", // 53
            "items.support_chats", // 54
            "deal.bank_slip_url", // 55
            "bids.variant_hash", // 56
            "deal.bank_slip_amount", // 57
            "deal.role", // 58
            "users.cpf", // 59
            "items.free_shipping", // 60
            "deal.slip_number", // 61
    };

    /**
     * Projection expected by loadFeatures, which reads index 1 as the feature label and index 2 as
     * its value. Index 0 is not read here.
     */
    public static final String[] VARIANT_PROJECTION = new String[] {
            "variants.variant_hash", // 0
            "features.label", // 1
            "variant_definitions.value" // 2
    };

    /**
     * Set only by swapCursor and may be null. While it is null, rebuildItems leaves viewTypes
     * empty, so no holder is ever created or bound against it.
     */
    private Cursor cursor;
    /**
     * True while the cursor's data is usable. It is cleared by onInvalidated or by swapping in
     * null, and then rebuildItems shows no cards.
     */
    private boolean cursorReady;
    private final ImageUrlBuilder imageLoader;
    private final DataSetObserver observer;
    private final ActionListener listener;
    /**
     * Card types in display order, one entry per adapter position. getItemCount and
     * getItemViewType read it directly, so every change must be followed by notifyDataSetChanged,
     * which rebuildItems does.
     */
    private final ArrayList<Integer> viewTypes;
    /**
     * Maps a feature label to its value. loadFeatures fills it with at most two entries, and only
     * the header card reads it.
     */
    private final HashMap<String, String> features;
    /**
     * This field and the ones after it hold values from the first row taken by rebuildItems. They
     * are assigned only when a row exists, so after a null or empty cursor they keep the values
     * from the last deal shown.
     */
    private boolean isSeller;
    private final Resources resources;
    private String status;
    private String variantHash;
    private String email;
    private int userId;
    private int itemId;
    private int conversationId;
    private double price;
    private String title;
    private String bankSlipUrl;
    private boolean hasSupportChats;

    /**
     * Data always comes from the first row, so position only selects which card type to bind.
     */
    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        bindCardViewHolder(holder, position);
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCardViewHolder(parent, viewType);
    }

    /**
     * The cursor starts null, so getItemCount is 0 until swapCursor supplies data. The list and
     * map capacities are only sizing hints.
     */
    public DealCardAdapter(Activity activity, ActionListener listener) {
        this.imageLoader = new ImageUrlBuilder(activity);
        this.observer = new CursorObserver();
        this.listener = listener;
        this.resources = activity.getResources();
        this.viewTypes = new ArrayList<>(6);
        this.features = new HashMap<>(2);
    }

    /**
     * Maps a view type to its layout and holder. The header case reads column 32 from the current
     * row, so the cursor must be non-null and positioned. That holds because RecyclerView only
     * requests types present in viewTypes, and rebuildItems adds them only after moveToFirst
     * succeeded.
     */
    public BaseViewHolder createCardViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        BaseViewHolder baseViewHolder = null;
        View itemView;
        switch (viewType) {
            case CARD_VIEW_HEADER: {
                itemView = layoutInflater.inflate(R.layout.card_view_item_header, parent, false);
                // The item status is fixed when the holder is created. ItemViewHolder wires the
                // photo click only when the status is not DELETED, and a later status change does
                // not rewire a holder that is reused.
                baseViewHolder = new ItemViewHolder(itemView, listener, cursor.getString(32));
                break;
            }
            case CARD_VIEW_USER_DATA: {
                itemView = layoutInflater.inflate(R.layout.card_view_user_data, parent, false);
                baseViewHolder = new UserViewHolder(itemView, listener);
                break;
            }
            case CARD_VIEW_PAYMENT_PENDING: {
                itemView = layoutInflater.inflate(R.layout.card_view_payment_pending, parent, false);
                baseViewHolder = new PaymentViewHolder(itemView, listener);
                break;
            }

            case CARD_VIEW_PAYMENT_COMPLETE: {
                itemView = layoutInflater.inflate(R.layout.card_view_payment_completed, parent, false);
                baseViewHolder = new PaymentCompletedViewHolder(itemView, listener);
                break;
            }

            // The shipment-pending and support cards use the plain BaseViewHolder because their
            // layouts are static. bindCardViewHolder has no case for either type.
            case CARD_VIEW_SHIPMENT_PENDING: {
                itemView = layoutInflater.inflate(R.layout.card_view_no_shipping, parent, false);
                baseViewHolder = new BaseViewHolder(itemView, listener);
                break;
            }

            case CARD_VIEW_SHIPMENT_COMPLETE: {
                itemView = layoutInflater.inflate(R.layout.card_view_shipping, parent, false);
                baseViewHolder = new ShipmentViewHolder(itemView, listener);
                break;
            }

            case CARD_VIEW_RATING_PENDING: {
                itemView = layoutInflater.inflate(R.layout.card_view_no_feedback, parent, false);
                baseViewHolder = new RatingViewHolder(itemView, listener);
                break;
            }

            case CARD_VIEW_FEEDBACK: {
                itemView = layoutInflater.inflate(R.layout.card_view_feedback, parent, false);
                baseViewHolder = new FeedbackViewHolder(itemView, listener);
                break;
            }
            case CARD_VIEW_SUPPORT: {
                itemView = layoutInflater.inflate(R.layout.card_view_support, parent, false);
                baseViewHolder = new BaseViewHolder(itemView, listener);
                // The help button is the only click wired for the support card, and onClick routes
                // btn_help to onHelpClick.
                itemView.findViewById(R.id.btn_help).setOnClickListener(baseViewHolder);
            }
        }

        // Stays null for a view type outside the nine known ids.
        return baseViewHolder;
    }

    /**
     * Keeps at most two features: the first row, plus the second row only when it exists and its
     * label is non-null. A null label in the first row leaves the map empty, and passing a null
     * cursor just clears it. If both rows share a label, the second value replaces the first,
     * leaving a single entry.
     */
    public void loadFeatures(Cursor cursor) {
        this.features.clear();

        if (cursor != null && cursor.moveToFirst() && !cursor.isNull(1)) {
            String feature = cursor.getString(1);
            String variant = cursor.getString(2);
            this.features.put(feature, variant);
            if (cursor.getCount() > 1 && cursor.moveToNext() && !cursor.isNull(1)) {
                feature = cursor.getString(1);
                variant = cursor.getString(2);
                this.features.put(feature, variant);
            }
        }

        // Rebinds every card, including the header, so new features appear even though viewTypes
        // did not change.
        this.notifyDataSetChanged();
    }

    /**
     * Moves to the first row before every bind because the holders read columns from wherever the
     * cursor sits, and the deal occupies one row. The type stored at the position chooses the
     * binder. Shipment-pending and support types match no case and are left as inflated.
     */
    public void bindCardViewHolder(BaseViewHolder holder, int position) {
        cursor.moveToFirst();
        switch (getItemViewType(position)) {
            case CARD_VIEW_HEADER: {
                ((ItemViewHolder)holder).bindItem(cursor, imageLoader, features);
                break;
            }
            case CARD_VIEW_USER_DATA: {
                ((UserViewHolder)holder).bindUser(cursor, resources, imageLoader);
                break;
            }
            case CARD_VIEW_PAYMENT_PENDING: {
                ((PaymentViewHolder)holder).bindPayment(cursor, isSeller, status, resources);
                break;
            }

            case CARD_VIEW_PAYMENT_COMPLETE: {
                ((PaymentCompletedViewHolder)holder).bindPaymentCompleted(cursor, resources, holder.itemView.getContext(), isSeller);
                break;
            }

            case CARD_VIEW_SHIPMENT_COMPLETE: {
                ((ShipmentViewHolder)holder).bindShipment(cursor, holder.itemView.getContext(), isSeller, status, resources);
                break;
            }

            case CARD_VIEW_RATING_PENDING: {
                ((RatingViewHolder)holder).bindRatingState(cursor, resources, status, isSeller);
                break;
            }
            case CARD_VIEW_FEEDBACK: {
                ((FeedbackViewHolder)holder).bindFeedback(cursor, holder.itemView.getContext(), status, imageLoader, isSeller, resources);
            }
        }
    }

    /**
     * One position per entry in viewTypes, so the count is 0 whenever rebuildItems found no usable
     * row.
     */
    @Override
    public int getItemCount() {
        return viewTypes.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the stored card id. A position past the end of viewTypes throws from
        // ArrayList.get.
        return viewTypes.get(position);
    }

    /**
     * swapCursor registers this observer on the current cursor. onChanged marks the data usable
     * and rebuilds the card list. onInvalidated marks it unusable, so the rebuild empties the list
     * and the RecyclerView shows nothing.
     */
    class CursorObserver extends DataSetObserver {

        private CursorObserver() {
        }

        @Override
        public void onChanged() {
            super.onChanged();
            cursorReady = true;
            rebuildItems();
        }
        @Override
        public void onInvalidated() {
            super.onInvalidated();
            cursorReady = false;
            rebuildItems();
        }
    }

    /**
     * Recomputes the card sequence from the first row. When a row exists the list always starts
     * with HEADER and ends with SUPPORT, while an empty, null or invalid cursor yields zero cards.
     * Example: a seller with status ACCEPTED, an empty receipt date, no shipping provider and no
     * comments gets HEADER, USER_DATA, PAYMENT_PENDING, RATING_PENDING and SUPPORT, that is 0, 1,
     * 2, 6, 8.
     */
    private void rebuildItems() {
        viewTypes.clear();
        if (cursorReady && cursor != null) {
            if (cursor.moveToFirst()) {

                // The role is compared case-insensitively. Any other value, including null, puts
                // the screen on the buyer side for every card.
                isSeller = "SELLER".equalsIgnoreCase(cursor.getString(58));
                status = cursor.getString(4);
                itemId = cursor.getInt(0);
                userId = cursor.getInt(16);
                conversationId = cursor.getInt(13);
                // Column 54 is read as an int, so any positive count means support chats exist.
                hasSupportChats = cursor.getInt(54) > 0;
                email = cursor.getString(11);
                bankSlipUrl = cursor.getString(55);
                variantHash = cursor.getString(56);
                title = cursor.getString(1);
                bankSlipUrl = cursor.getString(55);
                price = cursor.getDouble(50);
                viewTypes.add(CARD_VIEW_HEADER);

                if (isSeller) {
                    // Adiciona o card de informações do usuário somente quando o usuário for seller
                    viewTypes.add(CARD_VIEW_USER_DATA);
                }

                // The middle cards are dropped only when the item is DELETED and the deal status
                // is CANCELLED or EXPIRED. A deleted item in any other status, or a live item in
                // any status, still shows them. Example: DELETED with COMPLETED passes, while
                // DELETED with EXPIRED keeps only the header, the user card for sellers, and
                // support.
                if (!"DELETED".equals(cursor.getString(32)) || (!"CANCELLED".equals(status) && !"EXPIRED".equals(status))) {

                    // Adiciona o card de pagamento completo ou pendente
                    if (TextUtils.isEmpty(cursor.getString(27)) || "ACCEPTED".equals(status)
                            || "PROCESSING_PAYMENT".equals(status) || "AWAITING_PAYMENT".equals(status)) {

                        // The pending branch is taken when there is no receipt date or the status
                        // is still in a payment phase. An EXPIRED status in that branch gets no
                        // payment card at all. Any other status with a receipt date gets the
                        // completed card instead.
                        if (!"EXPIRED".equals(status)) {
                            viewTypes.add(CARD_VIEW_PAYMENT_PENDING);
                        }
                    } else {
                        viewTypes.add(CARD_VIEW_PAYMENT_COMPLETE);
                    }

                    // Adiciona o card de envio quando há um provedor de envio
                    if (!TextUtils.isEmpty(cursor.getString(36))) {

                        // A non-empty shipping provider is enough for the full shipment card,
                        // whatever the shipping status column holds.
                        viewTypes.add(CARD_VIEW_SHIPMENT_COMPLETE);
                    } else {

                        // Adiciona o card sem envio
                        if (!"ACCEPTED".equals(status)) {
                            // With no provider, ACCEPTED shows no shipment card, and every other
                            // status shows the static one.
                            viewTypes.add(CARD_VIEW_SHIPMENT_PENDING);
                        }
                    }

                    // Adiciona o card de feedback quando já há comentário ou o status for expired ou disputed.
                    // O card de rating pendente não deve aparecer quando o status for awaiting_payment
                    // ou cancelled ou completed

                    if (cursor.getString(20) != null || cursor.getString(22) != null
                            || "EXPIRED".equals(status) || "DISPUTED".equals(status)) {

                        // A comment from either side (column 20 or 22), or an EXPIRED or DISPUTED
                        // status, chooses the feedback card over the pending rating card.
                        viewTypes.add(CARD_VIEW_FEEDBACK);
                    } else {
                        if (!"AWAITING_PAYMENT".equals(status) && !"CANCELLED".equals(status)
                                && !"COMPLETED".equals(status)) {

                            // When there is no comment, AWAITING_PAYMENT, CANCELLED and COMPLETED
                            // show neither rating card.
                            viewTypes.add(CARD_VIEW_RATING_PENDING);
                        }
                    }
                }

                // Adiciona o card de help
                viewTypes.add(CARD_VIEW_SUPPORT);
            }
        }
        // Runs on every path, including an empty result, so the RecyclerView drops stale cards.
        this.notifyDataSetChanged();
    }

    /**
     * Replaces the data source and returns the previous cursor, which is not closed here. Passing
     * the current cursor again does nothing and returns null, so a caller that closes the returned
     * cursor must allow for null. The observer moves from the old cursor to the new one before the
     * rebuild, so later changes to the new cursor reach rebuildItems.
     */
    public Cursor swapCursor(Cursor newCursor) {
        if (newCursor == cursor) {
            return null;
        }

        Cursor oldCursor = cursor;
        if (oldCursor != null && observer != null) {
            oldCursor.unregisterDataSetObserver(observer);
        }

        cursor = newCursor;
        if (cursor != null) {
            if (observer != null) {
                cursor.registerDataSetObserver(observer);
            }
            // A new non-null cursor counts as ready at once, without waiting for onChanged.
            cursorReady = true;
            rebuildItems();
        } else {
            cursorReady = false;
            rebuildItems();
        }

        return oldCursor;
    }

    /**
     * This and the following getters return the values cached by the last rebuild that found a
     * row. Before any such rebuild they give the field defaults: false, null or 0.
     */
    public boolean isSeller() {
        return isSeller;
    }

    public String getVariantHash() {
        return variantHash;
    }

    public String getBankSlipUrl() {
        return bankSlipUrl;
    }

    public int getItemId() {
        return itemId;
    }

    public int getUserId() {
        return userId;
    }

    public String getEmail() {
        return email;
    }

    public String getTitle() {
        return title;
    }

    public double getPrice() {
        return price;
    }

    public boolean hasSupportChats() {
        return hasSupportChats;
    }

    public int getConversationId() {
        return conversationId;
    }

    /**
     * Shared click target for every card. Subclasses register themselves as the listener for their
     * clickable views, and onClick dispatches on the view id. A new button therefore needs both a
     * setOnClickListener call in its holder and a matching id branch here.
     */
    public static class BaseViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        private final ActionListener listener;
        public BaseViewHolder(View itemView, ActionListener listener) {
            super(itemView);
            this.listener = listener;
        }

        @Override
        public void onClick(View view) {
            final int id = view.getId();
            if (id == R.id.img_item_photo) {
                listener.onItemClick();
            } else if (id == R.id.img_avatar || id == R.id.img_avatar_feedback_left) {
                listener.onClickUser();
            } else if (id == R.id.btn_chat) {
                listener.onChatClick();
            } else if (id == R.id.btn_email) {
                listener.onEmailClick();
            } else if (id == R.id.btn_pay) {
                // The pay and shipment callbacks receive the view's tag as a String, set by the
                // binders. For pay it is PAY_WITH_YOP_PAY, PAY or bank_slip; for shipment it is a
                // PLP code or a tracking number. A view with no tag passes null, and a tag that is
                // not a String throws ClassCastException.
                listener.onPayClick((String) view.getTag());
            } else if (id == R.id.btn_rate_now) {
                listener.onRateClick();
            } else if (id == R.id.btn_shipment) {
                listener.onShipmentClick((String) view.getTag());
            } else if (id == R.id.btn_help) {
                listener.onHelpClick();
            }
        }

        /**
         * True when the named action appears in any of the three next-action columns, 17 to 19.
         * Null columns never match because equals is called on button, which therefore must be
         * non-null.
         */
        boolean hasAction(Cursor cursor, String button) {

            if (button.equals(cursor.getString(17))
             || button.equals(cursor.getString(18))
             || button.equals(cursor.getString(19))) {

                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Implemented by the host. Each method matches one id branch in BaseViewHolder.onClick.
     */
    public interface ActionListener {
        void onPayClick(String id);
        void onItemClick();
        void onShipmentClick(String trackingNumber);
        void onEmailClick();
        void onChatClick();
        void onRateClick();
        void onHelpClick();
        void onClickUser();
    }

    /**
     * Header card with the photo, title, price, acceptance date, a deleted marker and up to two
     * feature rows.
     */
    static class ItemViewHolder extends BaseViewHolder {

        private final TextView dateText;
        private final TextView deletedText;
        private final SimpleDraweeView itemPhoto;
        private final TextView itemTitleText;
        private final TextView itemPriceText;
        private final TextView firstFeatureName;
        private final TextView firstFeatureValue;
        private final TextView secondFeatureName;
        private final TextView secondFeatureValue;

        ItemViewHolder(View itemView, ActionListener listener, String status) {
            super(itemView, listener);
            itemPhoto = (SimpleDraweeView) itemView.findViewById(R.id.img_item_photo);
            dateText = (TextView) itemView.findViewById(R.id.txt_date);
            deletedText = (TextView) itemView.findViewById(R.id.txt_deleted);
            firstFeatureName = (TextView) itemView.findViewById(R.id.txt_first_feature_name);
            firstFeatureValue = (TextView) itemView.findViewById(R.id.txt_first_feature_value);
            itemPriceText = (TextView) itemView.findViewById(R.id.txt_item_price);
            itemTitleText = (TextView) itemView.findViewById(R.id.txt_item_title);
            secondFeatureName = (TextView) itemView.findViewById(R.id.txt_second_feature_name);
            secondFeatureValue = (TextView) itemView.findViewById(R.id.txt_second_feature_value);

            if (!"DELETED".equals(status)) {
                itemPhoto.setOnClickListener(this);
            }
        }

        /**
         * Hides all four feature views first, so a reused holder does not keep stale features. It
         * then fills slot one from the first map entry and slot two from any later entry. HashMap
         * order is unspecified, so which of two features appears first can vary.
         */
        private void bindItem(Cursor cursor, ImageUrlBuilder imageLoader, HashMap<String, String> features) {
            String title = cursor.getString(1);
            itemPhoto.setImageURI(imageLoader.avatarUri(cursor.getString(2)));
            itemTitleText.setText(title);
            itemPriceText.setText(cursor.getString(5));
            dateText.setText(FormatUtils.formatDate(cursor.getString(15)));
            // The deleted marker is read from the row on every bind, unlike the photo click, which
            // is wired once in the constructor.
            if ("DELETED".equals(cursor.getString(32))) {
                deletedText.setVisibility(View.VISIBLE);
            } else {
                deletedText.setVisibility(View.GONE);
            }
            firstFeatureName.setVisibility(View.GONE);
            firstFeatureValue.setVisibility(View.GONE);
            secondFeatureName.setVisibility(View.GONE);
            secondFeatureValue.setVisibility(View.GONE);

            boolean firstFeatures = false;
            for (Map.Entry<String, String> featuresSet : features.entrySet()) {

                String key = featuresSet.getKey();
                String value = features.get(key);

                if (firstFeatures) {
                    secondFeatureName.setText(key);
                    secondFeatureValue.setText(value);
                    secondFeatureName.setVisibility(View.VISIBLE);
                    secondFeatureValue.setVisibility(View.VISIBLE);
                } else {
                    firstFeatureName.setText(key);
                    firstFeatureValue.setText(value);
                    firstFeatureName.setVisibility(View.VISIBLE);
                    firstFeatureValue.setVisibility(View.VISIBLE);
                    firstFeatures = true;
                }
            }
        }
    }

    /**
     * User card, added only for sellers. It shows the counterparty's avatar, name, username,
     * phone, CPF and email, with chat and email buttons.
     */
    static class UserViewHolder extends BaseViewHolder {

        private final SimpleDraweeView avatarView;
        private final TextView nameText;
        private final TextView usernameText;
        private final TextView phoneText;
        private final TextView cpfText;
        private final TextView emailText;
        private final Button chatButton;
        private final Button emailButton;


        UserViewHolder(View itemView, ActionListener listener) {
            super(itemView, listener);
            chatButton = (Button) itemView.findViewById(R.id.btn_chat);
            emailButton = (Button) itemView.findViewById(R.id.btn_email);
            avatarView = (SimpleDraweeView) itemView.findViewById(R.id.img_avatar);
            cpfText = (TextView) itemView.findViewById(R.id.txt_cpf);
            emailText = (TextView) itemView.findViewById(R.id.txt_email);
            nameText = (TextView) itemView.findViewById(R.id.txt_name);
            phoneText = (TextView) itemView.findViewById(R.id.txt_phone);
            usernameText = (TextView) itemView.findViewById(R.id.txt_username);

            avatarView.setOnClickListener(this);
            emailButton.setOnClickListener(this);
            chatButton.setOnClickListener(this);
        }

        private void bindUser(Cursor cursor, Resources resources, ImageUrlBuilder imageLoader) {
            avatarView.setImageURI(imageLoader.thumbnailUri(cursor.getString(7)));
            String name = cursor.getString(8);
            String lastname = cursor.getString(9);
            // Shown when either part of the name is non-empty. String.format prints a null part as
            // the text null, so a first name of "A" with a null last name shows "A null". When
            // both parts are empty, the view's visibility is left as it was.
            if (!TextUtils.isEmpty(name) || !TextUtils.isEmpty(lastname)) {
                nameText.setText(String.format("%s %s", name, lastname));
                nameText.setVisibility(View.VISIBLE);
            }

            usernameText.setText(cursor.getString(10));
            String phone = cursor.getString(12);
            // Phone and CPF are each shown through a placeholder string only when non-empty, and
            // are hidden otherwise.
            if (!TextUtils.isEmpty(phone)) {
                phoneText.setText(resources.getString(R.string.deal_phone_placeholder, phone));
                phoneText.setVisibility(View.VISIBLE);
            } else {
                phoneText.setVisibility(View.GONE);
            }

            String cpf = cursor.getString(59);
            if (!TextUtils.isEmpty(cpf)) {
                cpfText.setText(resources.getString(R.string.deal_cpf_placeholder, cpf));
                cpfText.setVisibility(View.VISIBLE);
            } else {
                cpfText.setVisibility(View.GONE);
            }

            String email = cursor.getString(11);
            // The email line is always set, even when the column is empty or null.
            emailText.setText(resources.getString(R.string.deal_email_placeholder, email));
        }
    }

    /**
     * Pending payment card. Its labels, hint and pay button depend on the role and the deal
     * status.
     */
    static class PaymentViewHolder extends BaseViewHolder {
        private final Button payButton;
        private final TextView haveToPayText;
        private final TextView hintProductText;
        private final TextView productText;
        private final TextView shipmentText;
        private final TextView shipmentPriceText;
        private final TextView paymentStatusText;
        private final TextView totalPayText;
        private final TextView productPriceText;
        private final TextView totalProductPriceText;
        private final TextView yopPayPendingText;
        private final TextView yopPayPricePendingText;

        PaymentViewHolder(View itemView, ActionListener listener) {
            super(itemView, listener);

            payButton = (Button) itemView.findViewById(R.id.btn_pay);
            haveToPayText = (TextView) itemView.findViewById(R.id.txt_have_to_pay);
            hintProductText = (TextView) itemView.findViewById(R.id.txt_hint_product);
            productText = (TextView) itemView.findViewById(R.id.txt_product);
            productPriceText = (TextView) itemView.findViewById(R.id.txt_product_price);
            shipmentText = (TextView) itemView.findViewById(R.id.txt_shipment);
            shipmentPriceText = (TextView) itemView.findViewById(R.id.txt_shipment_price);
            paymentStatusText = (TextView) itemView.findViewById(R.id.txt_status_payment);
            totalPayText = (TextView) itemView.findViewById(R.id.txt_total_pay_product);
            totalProductPriceText = (TextView) itemView.findViewById(R.id.txt_total_product_price);
            yopPayPendingText = (TextView) itemView.findViewById(R.id.txt_yop_pay_pending);
            yopPayPricePendingText = (TextView) itemView.findViewById(R.id.txt_yop_pay_price_pending);

            payButton.setOnClickListener(this);
        }

        /**
         * Acts only for buyers. Every call in this class passes false, so the button is always
         * shown, relabelled and restyled with the bag icon and red background.
         */
        private void styleButton(boolean isSeller, Button button, int title) {
            if (!isSeller) {
                button.setVisibility(View.VISIBLE);
                button.setText(title);
                button.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_bag, 0);
                button.setBackgroundResource(R.drawable.red_button_pressed);
            }
        }

        /**
         * The shipping lines are only touched for buyers. For sellers they keep whatever
         * visibility the layout or an earlier bind left.
         */
        private void bindPayment(Cursor cursor, boolean isSeller, String status, Resources resources) {
            if (!isSeller) {
                String shipmentPrice = cursor.getString(48);
                if (!TextUtils.isEmpty(shipmentPrice)) {
                    shipmentText.setVisibility(View.VISIBLE);
                    shipmentPriceText.setVisibility(View.VISIBLE);
                    shipmentPriceText.setText(shipmentPrice);
                } else {
                    shipmentText.setVisibility(View.GONE);
                    shipmentPriceText.setVisibility(View.GONE);
                }
            }
            String itemPrice = cursor.getString(5);
            productPriceText.setText(itemPrice);
            String totalPrice = cursor.getString(57);

            // The total falls back in order: column 57, then column 30, then the item price from
            // column 5. The assignment inside the condition runs only when column 57 is empty.
            // Example: with 57 empty and 30 set, the total shows column 30; with both empty, it
            // repeats the product price.
            if (!TextUtils.isEmpty(totalPrice) || !TextUtils.isEmpty(totalPrice = cursor.getString(30))) {
                itemPrice = totalPrice;
            }
            totalProductPriceText.setText(itemPrice);

            // Controlar aqui se existe o cash yop
            String yopPayPending = cursor.getString(31);
            // Any credit is shown as a deduction, with "- " before the amount.
            if (!TextUtils.isEmpty(yopPayPending)) {
                yopPayPendingText.setVisibility(View.VISIBLE);
                yopPayPricePendingText.setVisibility(View.VISIBLE);
                yopPayPendingText.setText(R.string.yop_cash_credit);
                yopPayPricePendingText.setText(String.format("- %s", yopPayPending));
            } else {
                yopPayPendingText.setVisibility(View.GONE);
                yopPayPricePendingText.setVisibility(View.GONE);
            }

            // A null status leaves every status-dependent view as inflated or as last bound.
            if (status != null) {
                // Sellers see status text only, and the pay button is never made visible on this
                // path. For a status outside CANCELLED, COMPLETED and ACCEPTED, the
                // arranged-payment text appears when PAY_WITH_YOP_PAY is not among the next
                // actions, and the pending text when it is.
                if (isSeller) {
                    if ("CANCELLED".equals(status)) {
                        paymentStatusText.setText(R.string.sale_cancelled);
                        haveToPayText.setVisibility(View.GONE);
                        totalPayText.setText(R.string.total_payed);
                    } else if ("COMPLETED".equals(status)) {
                        haveToPayText.setVisibility(View.GONE);
                        totalPayText.setText(R.string.total_payed);
                        paymentStatusText.setText(R.string.payed);
                    } else if ("ACCEPTED".equals(status)) {
                        paymentStatusText.setText(R.string.pend_pay);
                        haveToPayText.setText(R.string.amount_charge);
                    } else if (!hasAction(cursor, "PAY_WITH_YOP_PAY")) {
                        paymentStatusText.setText(R.string.payment_to_be_arragned);
                    } else {
                        paymentStatusText.setText(R.string.pending_payment);
                    }

                    hintProductText.setVisibility(View.GONE);
                } else {
                    // Buyer labels: PROCESSING_PAYMENT uses the neutral total and amount labels,
                    // and every other status uses the amount-due labels. The switch below may
                    // override them.
                    if ("PROCESSING_PAYMENT".equals(status)) {
                        totalPayText.setText(R.string.total);
                        haveToPayText.setText(R.string.amount);
                    } else {
                        totalPayText.setText(R.string.total_to_pay);
                        haveToPayText.setText(R.string.amount_due);
                    }

                    switch (status) {
                        // The tag chosen here is the value onPayClick receives. A null column 14
                        // means no processing payment date was recorded, which gives the
                        // first-purchase wording. A value there gives the rejected-payment wording
                        // and the pay-again label.
                        case "ACCEPTED": {
                            payButton.setVisibility(View.VISIBLE);
                            if (hasAction(cursor, "PAY_WITH_YOP_PAY")) {
                                payButton.setTag("PAY_WITH_YOP_PAY");
                            } else {
                                payButton.setTag("PAY");
                            }
                            if (cursor.isNull(14)) {
                                paymentStatusText.setText(R.string.pending_payment);
                                hintProductText.setText(R.string.product_in_buying_process);
                                styleButton(false, payButton, R.string.purchase_offer);
                            } else {
                                paymentStatusText.setText(R.string.pending_payment);
                                hintProductText.setText(R.string.payment_rejected);
                                styleButton(false, payButton, R.string.pay_again);
                            }

                            break;
                        }

                        // Builds the hint from the expiration date in column 53 and the slip
                        // number in column 61, joined by a space. The button is tagged bank_slip
                        // so the click handler can tell it apart from the card-payment tags.
                        case "AWAITING_PAYMENT": {
                            paymentStatusText.setText(R.string.pending_payment);
                            String bankSlipTitle = resources.getString(
                                    R.string.bank_slip_expiration_title, FormatUtils.formatShortDate(
                                            cursor.getString(53))
                            );
                            String bankSlipSubtitle = resources.getString(
                                    R.string.bank_slip_expiration_subtitle,
                                    cursor.getString(61)
                            );
                            hintProductText.setText(String.format("%s %s", bankSlipTitle, bankSlipSubtitle));
                            payButton.setVisibility(View.VISIBLE);
                            payButton.setText(R.string.view_bank_slip);
                            payButton.setBackgroundResource(R.drawable.light_green_rounded_button_pressed);
                            payButton.setTag("bank_slip");
                            break;
                        }

                        case "PROCESSING_PAYMENT": {
                            paymentStatusText.setText(R.string.processing_payment);
                            hintProductText.setText(R.string.thanks_for_payment);
                            payButton.setVisibility(View.GONE);
                            break;
                        }

                        case "COMPLETED": {
                            paymentStatusText.setText(R.string.payment_to_be_arragned);
                            haveToPayText.setText(R.string.payed);
                            totalPayText.setText(R.string.total_payed);
                            hintProductText.setVisibility(View.GONE);
                            break;
                        }

                        case "CANCELLED": {
                            paymentStatusText.setText(R.string.purchase_cancelled);
                            haveToPayText.setText(R.string.payed);
                            totalPayText.setText(R.string.total_payed);
                            hintProductText.setVisibility(View.GONE);
                            break;
                        }

                        // The pay button appears only when PAY_WITH_YOP_PAY is a next action.
                        // Otherwise both the hint and the button are hidden.
                        case "AWAITING_BOTH_FEEDBACKS": {
                            paymentStatusText.setText(R.string.payment_to_be_arragned);
                            hintProductText.setText(R.string.do_not_put_off_for_tomorrow);
                            if (hasAction(cursor, "PAY_WITH_YOP_PAY")) {
                                payButton.setText(R.string.pay_now);
                                payButton.setBackgroundResource(R.drawable.light_green_rounded_button_pressed);
                                payButton.setVisibility(View.VISIBLE);
                                payButton.setTag("PAY_WITH_YOP_PAY");
                            } else {
                                hintProductText.setVisibility(View.GONE);
                                payButton.setVisibility(View.GONE);
                            }

                            break;
                        }

                        // Other statuses change the labels only when a ready-to-rate date exists
                        // and no processing payment date does. Otherwise the labels set before the
                        // switch stand.
                        default: {
                            if (!cursor.isNull(24) && cursor.isNull(14)) {
                                paymentStatusText.setText(R.string.payment_to_be_arragned);
                                haveToPayText.setText(R.string.payed);
                                totalPayText.setText(R.string.total_payed);
                                hintProductText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Completed payment card. The seller side shows the fee, net credit and installment
     * commission; the buyer side shows the card, receipt, credit used, total paid and
     * installments.
     */
    static class PaymentCompletedViewHolder extends BaseViewHolder {
        private final TextView creditCardText;
        private final TextView installmentsText;
        private final TextView receiptNumberText;
        private final TextView haveToPayFinishText;
        private final TextView productFinishText;
        private final TextView totalToCheckinText;
        private final TextView totalToCheckinPriceText;
        private final TextView yopPayFinishText;
        private final TextView yopPayPriceFinishText;
        private final TextView productPriceFinishText;
        private final TextView shippingFinishText;
        private final TextView shippingPriceFinishText;
        private final TextView statusPaymentFinishText;
        private final TextView totalPayProductFinishText;
        private final TextView totalProductPriceFinishText;
        private final TextView costCommisionText;
        private final TextView costCommisionPriceText;
        private final TextView costCommision2Text;
        private final TextView costCommisionPrice2Text;
        private final TextView yourBuyerPayText;
        private final CardView card;

        PaymentCompletedViewHolder(View itemView, ActionListener listener) {
            super(itemView, listener);

            card = (CardView) itemView.findViewById(R.id.card_payment_completed);
            installmentsText = (TextView) itemView.findViewById(R.id.txt_buyer_installments);
            costCommisionText = (TextView) itemView.findViewById(R.id.txt_cost_comision);
            costCommision2Text = (TextView) itemView.findViewById(R.id.txt_cost_comision2);
            costCommisionPriceText = (TextView) itemView.findViewById(R.id.txt_cost_comision_price);
            costCommisionPrice2Text = (TextView) itemView.findViewById(R.id.txt_cost_comision_price2);
            creditCardText = (TextView) itemView.findViewById(R.id.txt_credit_card);
            haveToPayFinishText = (TextView) itemView.findViewById(R.id.txt_have_to_pay_finish);
            productFinishText = (TextView) itemView.findViewById(R.id.txt_product_finish);
            productPriceFinishText = (TextView) itemView.findViewById(R.id.txt_product_price_finish);
            receiptNumberText = (TextView) itemView.findViewById(R.id.txt_receipt_number);
            shippingFinishText = (TextView) itemView.findViewById(R.id.txt_shipping_finish);
            shippingPriceFinishText = (TextView) itemView.findViewById(R.id.txt_shipping_price_finish);
            statusPaymentFinishText = (TextView) itemView.findViewById(R.id.txt_status_payment_finish);
            totalPayProductFinishText = (TextView) itemView.findViewById(R.id.txt_total_pay_product_finish);
            totalProductPriceFinishText = (TextView) itemView.findViewById(R.id.txt_total_product_price_finish);
            totalToCheckinText = (TextView) itemView.findViewById(R.id.txt_total_to_checkin);
            totalToCheckinPriceText = (TextView) itemView.findViewById(R.id.txt_total_to_checkin_price);
            yopPayFinishText = (TextView) itemView.findViewById(R.id.txt_yop_pay_finish);
            yopPayPriceFinishText = (TextView) itemView.findViewById(R.id.txt_yop_pay_price_finish);
            yourBuyerPayText = (TextView) itemView.findViewById(R.id.txt_your_buyer_pay);
        }

        void bindPaymentCompleted(Cursor cursor, Resources resources, Context context, boolean isSeller) {
            // The bid id from column 3 serves as the receipt number shown to buyers.
            int receiptNumber = cursor.getInt(3);
            String productPrice = cursor.getString(5);
            productPriceFinishText.setText(productPrice);

            // Only "bank_slip" and "iugu" in deal.type set the payment label. Other values leave it
            // as it was.
            String paymentMethod = cursor.getString(52);
            if ("bank_slip".equals(paymentMethod)) {
                haveToPayFinishText.setVisibility(View.VISIBLE);
                haveToPayFinishText.setText(R.string.payment_through_bank_slip);
            } else {
                if ("iugu".equals(paymentMethod)) {
                    haveToPayFinishText.setVisibility(View.VISIBLE);
                    haveToPayFinishText.setText(R.string.payment_made);
                }
            }

            // The installment count controls the extra rows on both sides. A count of 0 or 1 shows
            // none of them.
            int installments = cursor.getInt(33);
            if (isSeller) {
                creditCardText.setVisibility(View.GONE);
                yourBuyerPayText.setVisibility(View.VISIBLE);
                productFinishText.setText(R.string.item);
                yopPayFinishText.setText(R.string.yop_pay_fee);
                // The fee from column 26 is shown as a deduction, and the seller's total becomes
                // the escrow amount from column 25.
                yopPayPriceFinishText.setText(String.format("- %s", cursor.getString(26)));
                yopPayFinishText.setVisibility(View.VISIBLE);
                yopPayPriceFinishText.setVisibility(View.VISIBLE);

                int color = ContextCompat.getColor(context, R.color.gray_333);
                totalPayProductFinishText.setTextColor(color);
                totalProductPriceFinishText.setTextColor(color);
                totalPayProductFinishText.setText(R.string.your_credit_in_yop);
                totalProductPriceFinishText.setText(cursor.getString(25));
                yopPayFinishText.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                yopPayPriceFinishText.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));

                // The commission rows appear only for more than one installment. The second copy
                // gets a "-" prefix with no space: for example, column 34 holding "5,00" gives
                // "5,00" and "-5,00".
                if (installments > 1) {
                    costCommisionText.setVisibility(View.VISIBLE);
                    costCommisionPriceText.setVisibility(View.VISIBLE);
                    costCommision2Text.setVisibility(View.VISIBLE);
                    costCommisionPrice2Text.setVisibility(View.VISIBLE);
                    totalToCheckinText.setVisibility(View.VISIBLE);
                    totalToCheckinPriceText.setVisibility(View.VISIBLE);
                    costCommisionPriceText.setText(cursor.getString(34));
                    costCommisionPrice2Text.setText(String.format("-%s", cursor.getString(34)));
                    // total_to_checkin
                    totalToCheckinPriceText.setText(cursor.getString(51));
                }
            } else {
                // The card line is shown only when a card number exists. It displays the last
                // digits through AppUtils.lastDigits with a count of 4, and column 28 chooses the
                // card icon.
                if (!TextUtils.isEmpty(cursor.getString(29))) {
                    creditCardText.setVisibility(View.VISIBLE);
                    creditCardText.setText(resources.getString(
                            R.string.ending_in, AppUtils.lastDigits(cursor.getString(29), 4)));
                    creditCardText.setCompoundDrawablesWithIntrinsicBounds(
                            AppUtils.cardIconRes(cursor.getString(28)), 0, 0, 0);
                }

                // Formats with the fixed brazilLocale so digits do not follow the device locale.
                // Example: bid id 42 gives "#42 " followed by the formatted receipt date.
                receiptNumberText.setText(String.format(ApiUrls.brazilLocale, "#%d %s",
                        receiptNumber, FormatUtils.formatDate(cursor.getString(27))));
                receiptNumberText.setVisibility(View.VISIBLE);
                productFinishText.setText(R.string.product);
                String yopPay = cursor.getString(31);
                // The credit line is only made visible here, never hidden. When the column is
                // empty it keeps its earlier state.
                if (!TextUtils.isEmpty(yopPay)) {
                    yopPayFinishText.setVisibility(View.VISIBLE);
                    yopPayPriceFinishText.setVisibility(View.VISIBLE);
                    yopPayFinishText.setText(R.string.yop_cash_credit);
                    yopPayPriceFinishText.setText(String.format("- %s", yopPay));
                }

                totalPayProductFinishText.setText(R.string.total_payed);
                totalProductPriceFinishText.setText(cursor.getString(30));
                // The installment text receives the count and the per-installment price from
                // column 35.
                if (installments > 1) {
                    installmentsText.setVisibility(View.VISIBLE);
                    installmentsText.setText(context.getString(R.string.installments_qty_pay_item,
                            installments, cursor.getString(35)));
                }
            }

            // The shipping rows are only made visible. When the price is empty they keep the
            // layout's initial visibility.
            String shippingPrice = cursor.getString(48);
            if (!TextUtils.isEmpty(shippingPrice)) {
                shippingPriceFinishText.setVisibility(View.VISIBLE);
                shippingFinishText.setVisibility(View.VISIBLE);
                shippingPriceFinishText.setText(shippingPrice);
            }
        }
    }

    /**
     * Shipment card showing the provider status, shipping method, tracking data and delivery
     * address.
     */
    static class ShipmentViewHolder extends BaseViewHolder {
        private final Button shipmentButton;
        private final TextView shipmentInfo;
        private final TextView neighborhoodText;
        private final TextView noTrackingText;
        private final TextView phoneText;
        private final TextView stateText;
        private final TextView statusText;
        private final TextView streetText;
        private final TextView titleText;
        private final TextView trackingText;
        private final TextView shippingMethodText;

        ShipmentViewHolder(View view, ActionListener actionlistener) {
            super(view, actionlistener);
            shipmentButton = (Button) view.findViewById(R.id.btn_shipment);
            shipmentInfo = (TextView) view.findViewById(R.id.txt_shipment_info);
            neighborhoodText = (TextView) view.findViewById(R.id.txt_shipment_neighborhood);
            noTrackingText = (TextView) view.findViewById(R.id.txt_shipment_no_tracking_number);
            phoneText = (TextView) view.findViewById(R.id.txt_shipment_phone);
            stateText = (TextView) view.findViewById(R.id.txt_shipment_state);
            statusText = (TextView) view.findViewById(R.id.txt_shipment_status_description);
            streetText = (TextView) view.findViewById(R.id.txt_shipment_street);
            titleText = (TextView) view.findViewById(R.id.txt_shipment_title);
            trackingText = (TextView) view.findViewById(R.id.txt_shipment_tracking_number);
            shippingMethodText = (TextView) view.findViewById(R.id.txt_shipping_method);
            shipmentButton.setOnClickListener(this);
        }

        /**
         * Status texts and icons apply only when the provider is CORREIOS. Any other provider gets
         * the simple method label. Free shipping means any positive value in column 60.
         */
        private void bindShipment(Cursor cursor, Context context, boolean isSeller, String status, Resources resources) {
            String trackingNumber = cursor.getString(39);
            String shippingProvider = cursor.getString(36);
            boolean freeShipping = cursor.getInt(60) > 0;
            if ("CORREIOS".equals(shippingProvider)) {

                Drawable correiosDrawable;
                // Each known shipping status sets the title text and picks a drawable. An unknown
                // value leaves the title untouched and sets no drawable.
                switch (cursor.getString(38)) {
                    case "PENDING": {
                        correiosDrawable = ContextCompat.getDrawable(context, R.drawable.ic_pending);
                        titleText.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(context, R.drawable.ic_pending), null);
                        titleText.setText(R.string.shipment_status_pending);
                        statusText.setVisibility(View.VISIBLE);
                        if (isSeller) {
                            statusText.setText(R.string.shipment_status_pending_desc_seller);
                        } else {
                            statusText.setText(R.string.shipment_status_pending_desc);
                        }
                        break;
                    }
                    case "IN_PROGRESS": {
                        correiosDrawable = ContextCompat.getDrawable(context, R.drawable.ic_truck_transit);
                        titleText.setText(R.string.shipment_status_in_progress);
                        statusText.setVisibility(View.GONE);
                        break;
                    }
                    case "COMPLETED": {
                        correiosDrawable = ContextCompat.getDrawable(context, R.drawable.ic_truck_correios);
                        titleText.setText(R.string.shipment_status_completed);
                        statusText.setText(R.string.shipment_status_complete_desc);
                        statusText.setVisibility(View.VISIBLE);
                        break;
                    }
                    default: {
                        correiosDrawable = null;
                    }
                }

                // The drawable chosen above is placed to the right of the title, with 6 px of
                // padding.
                shippingMethodText.setText(R.string.correios_shipping_method);
                if (correiosDrawable != null) {
                    titleText.setCompoundDrawablesWithIntrinsicBounds(null, null, correiosDrawable, null);
                    titleText.setCompoundDrawablePadding(6);
                }
            } else {
                shippingMethodText.setText(R.string.simple_shipping_method);
            }

            // Runs after the provider label is set, so free shipping replaces the method text,
            // colour and icon.
            if (freeShipping) {
                shippingMethodText.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, R.drawable.ic_free_shipping_deals), null, null, null);
                shippingMethodText.setCompoundDrawablePadding(6);
                shippingMethodText.setTextColor(ContextCompat.getColor(context, R.color.green_8bc34a));
                shippingMethodText.setText(R.string.free_shipping);
            }

            // Sellers get the action button unless payment is still processing, in which case the
            // button keeps its earlier state. With no tracking number, CORREIOS deals tag the
            // button with the PLP code from column 37, and other providers relabel it for entering
            // a number. Once a number exists, the button is hidden and the number is shown
            // instead.
            if (isSeller) {
                statusText.setVisibility(View.VISIBLE);
                if (!"PROCESSING_PAYMENT".equals(status)) {

                    shipmentButton.setVisibility(View.VISIBLE);
                    if (TextUtils.isEmpty(trackingNumber)) {
                        if ("CORREIOS".equals(shippingProvider)) {
                            String plpCode = cursor.getString(37);
                            shipmentButton.setText(R.string.share_correios_plp);
                            shipmentButton.setTag(plpCode);
                        } else {
                            shipmentButton.setText(R.string.enter_tracking_number);
                        }
                    } else {
                        String trackingTile = String.format("%s %s", new Object[]{
                                resources.getString(R.string.tracking_number), trackingNumber});
                        // Colours the label up to and including the first colon. If the label text
                        // has no colon, indexOf returns -1, the end becomes 0, and the span covers
                        // nothing.
                        Spannable trackingText = new SpannableString(trackingTile);
                        trackingText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context,
                                R.color.gray_333)), 0, trackingTile.indexOf(":") + 1, 33);
                        this.trackingText.setText(trackingText);
                        shipmentButton.setVisibility(View.GONE);
                        noTrackingText.setVisibility(View.GONE);
                        this.trackingText.setVisibility(View.VISIBLE);
                    }
                }

            } else {

                // Buyer side: with no tracking number, the no-tracking notice appears only for a
                // non-CORREIOS provider, and only when column 49 equals 1.
                if (TextUtils.isEmpty(trackingNumber)) {
                    if (!"CORREIOS".equals(shippingProvider) && !isSeller) {
                        // Sem código de rastreio: mostra o aviso quando ready_for_shipping for 1
                        if (cursor.getInt(49) == 1) {
                            noTrackingText.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    // When a tracking number exists, the button is labelled to track the shipment
                    // and carries the number as its tag for onShipmentClick.
                    shipmentButton.setText(R.string.track_shipment);
                    noTrackingText.setVisibility(View.GONE);
                    trackingText.setVisibility(View.VISIBLE);
                    String trackingTile = String.format("%s %s", new Object[]{
                            resources.getString(R.string.tracking_number), trackingNumber});
                    Spannable trackingText = new SpannableString(trackingTile);
                    trackingText.setSpan(new ForegroundColorSpan(
                            ContextCompat.getColor(context, R.color.gray_333)),
                            0, trackingTile.indexOf(":") + 1, 33);
                    this.trackingText.setText(trackingText);
                    shipmentButton.setVisibility(View.VISIBLE);
                    shipmentButton.setTag(trackingNumber);
                }

            }
            // Address lines: street and number, then neighbourhood, then CEP, city and state
            // joined by commas. A null part prints as the text null.
            streetText.setText(String.format("%s, %s", cursor.getString(44), cursor.getString(45)));
            String ship = cursor.getString(46);
            // The optional comments line is only made visible, never hidden.
            if (!TextUtils.isEmpty(ship)) {
                shipmentInfo.setText(ship);
                shipmentInfo.setVisibility(View.VISIBLE);
            }
            neighborhoodText.setText(cursor.getString(42));
            stateText.setText(String.format("%s, %s, %s", cursor.getString(40), cursor.getString(41), cursor.getString(43)));
            ship = cursor.getString(47);
            // The literal text null is treated like an empty phone and clears the field.
            if (!TextUtils.isEmpty(ship) && !ship.equalsIgnoreCase("null")) {
                phoneText.setText(ship);
                return;
            }
            phoneText.setText("");
        }
    }

    /**
     * Pending rating card with the rate button, a pending label and a hint.
     */
    static class RatingViewHolder extends BaseViewHolder {
        private final Button rateButton;
        private final TextView hintText;
        private final TextView pendingText;

        RatingViewHolder(View view, ActionListener actionlistener) {
            super(view, actionlistener);
            rateButton = (Button) view.findViewById(R.id.btn_rate_now);
            hintText = (TextView) view.findViewById(R.id.txt_feedback_hint);
            pendingText = (TextView) view.findViewById(R.id.txt_feedback_pending);
            rateButton.setOnClickListener(this);
        }

        /**
         * The button state comes first from the RATE action. The ACCEPTED and PROCESSING_PAYMENT
         * case then disables the button whatever the actions say. Other statuses change only the
         * button.
         */
        private void bindRatingState(Cursor cursor, Resources resources, String status, boolean isSeller) {
            if (hasAction(cursor, "RATE")) {
                rateButton.setEnabled(true);
                rateButton.setText(R.string.rate_now);
            } else {
                rateButton.setText(R.string.leave_feedback);
                rateButton.setEnabled(false);
            }
            if (status != null) {
                switch (status) {
                    case "AWAITING_SELLER_FEEDBACK":
                    case "AWAITING_BUYER_FEEDBACK":
                    case "AWAITING_BOTH_FEEDBACKS":
                    case "AWAITING_YOUR_FEEDBACK": {
                        // The day count from column 6 goes into a role-specific hint string, for
                        // example 3 giving the text for three days left.
                        int days = cursor.getInt(6);
                        pendingText.setText(isSeller ? R.string.sale_pending : R.string.purchase_pending);
                        if (isSeller) {
                            hintText.setText(resources.getString(R.string.have_you_already_received, days));
                        } else {
                            hintText.setText(resources.getString(R.string.have_you_already_paid, days));
                        }
                        break;
                    }
                    case "PROCESSING_PAYMENT":
                    case "ACCEPTED": {
                        pendingText.setText(isSeller ? R.string.sale_pending : R.string.purchase_pending);
                        hintText.setText(isSeller ? R.string.no_rate_until : R.string.you_cant_rate_this_conv);
                        rateButton.setEnabled(false);
                        rateButton.setText(R.string.no_ratings);
                    }
                }
            }
        }
    }

    /**
     * Feedback card. The left side shows the counterparty from the row, and the right side shows
     * the current user from PreferenceStore.
     */
    static class FeedbackViewHolder extends BaseViewHolder {
        private final SimpleDraweeView leftAvatar;
        private final SimpleDraweeView rightAvatar;
        private final AppCompatImageView leftFeedbackIcon;
        private final AppCompatImageView rightFeedbackIcon;
        private final TextView pendingText;
        private final TextView leftHintText;
        private final TextView rightHintText;
        private final TextView leftUsername;
        private final TextView rightUsername;

        FeedbackViewHolder(View view, ActionListener actionlistener) {
            super(view, actionlistener);
            leftAvatar = (SimpleDraweeView) view.findViewById(R.id.img_avatar_feedback_left);
            rightAvatar = (SimpleDraweeView) view.findViewById(R.id.img_avatar_feedback_right);
            leftFeedbackIcon = (AppCompatImageView) view.findViewById(R.id.img_feedback_left);
            rightFeedbackIcon = (AppCompatImageView) view.findViewById(R.id.img_feedback_right);
            pendingText = (TextView) view.findViewById(R.id.txt_feedback_complete_pending);
            leftHintText = (TextView) view.findViewById(R.id.txt_hint_feedback_left);
            rightHintText = (TextView) view.findViewById(R.id.txt_hint_feedback_right);
            leftUsername = (TextView) view.findViewById(R.id.txt_username_left);
            rightUsername = (TextView) view.findViewById(R.id.txt_username_right);
            // Only the left avatar is clickable, and it routes to onClickUser through the shared
            // onClick.
            leftAvatar.setOnClickListener(this);
        }

        private void bindFeedback(Cursor cursor, Context context, String status, ImageUrlBuilder loader, boolean isSeller, Resources resources) {
            leftAvatar.setImageURI(loader.thumbnailUri(cursor.getString(7)));
            leftUsername.setText(cursor.getString(10));
            rightUsername.setText(PreferenceStore.getMyUsername(context));
            rightAvatar.setImageURI(loader.thumbnailUri(PreferenceStore.getMyPhoto(context)));
            // The status sets the summary text and icon. Statuses not listed keep the earlier
            // ones.
            if (status != null) {
                switch (status) {
                    case "AWAITING_SELLER_FEEDBACK":
                    case "AWAITING_BUYER_FEEDBACK":
                        pendingText.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(context, R.drawable.ic_pending), null);
                        pendingText.setText(isSeller ? R.string.sale_pending : R.string.purchase_pending);
                        break;
                    case "COMPLETED":
                        pendingText.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(context, R.drawable.ic_done), null);
                        pendingText.setText(isSeller ? R.string.sale_fulfilled : R.string.purchase_fulfilled);
                        break;
                    case "EXPIRED":
                        pendingText.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(context, R.drawable.ic_cancel), null);
                        pendingText.setText(isSeller ? R.string.sale_expired : R.string.purchase_expired);
                        rightHintText.setText("-");
                        leftHintText.setText("-");
                        break;
                    case "CANCELLED":
                        pendingText.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(context, R.drawable.ic_cancel), null);
                        pendingText.setText(isSeller ? R.string.sale_cancelled : R.string.purchase_cancelled);
                        break;
                    case "DISPUTED":
                        pendingText.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(context, R.drawable.ic_dispute), null);
                        pendingText.setText(isSeller ? R.string.sale_disputed : R.string.purchase_disputed);
                }
            }

            // The comment columns pair with rating columns: 20 with 21 and 22 with 23. For a
            // seller, the right side (own feedback) reads 22/23 and the left side 20/21; for a
            // buyer the pairs are swapped.
            String right_comment;
            if (isSeller) {
                right_comment = cursor.getString(22);
            } else {
                right_comment = cursor.getString(20);
            }
            if (right_comment != null) {
                rightHintText.setText(resources.getString(R.string.feedback_comment, right_comment));
                int review = 0;
                if (isSeller) {
                    review = cursor.getInt(23);
                } else {
                    review = cursor.getInt(21);
                }
                // Ratings -1, 0 and 1 map to the negative, neutral and positive icons. Any other
                // value leaves the icon unchanged.
                switch (review) {
                    case -1: {
                        rightFeedbackIcon.setImageResource(R.drawable.ic_rating_negative_red);
                        break;
                    }
                    case 0: {
                        rightFeedbackIcon.setImageResource(R.drawable.ic_rating_neutral_grey);
                        break;
                    }
                    case 1: {
                        rightFeedbackIcon.setImageResource(R.drawable.ic_rating_positive_green);
                        break;
                    }
                }
            } else {
                rightHintText.setText("-");
                // With no comment, a day count in column 6 of zero or less shows the
                // missing-feedback text. Otherwise the text shows the days remaining. Both cases
                // use the clock icon.
                if (cursor.getInt(6) <= 0) {
                    rightFeedbackIcon.setImageResource(R.drawable.ic_clock_rating);
                    rightHintText.setText(R.string.feedback_missing);
                } else {
                    rightFeedbackIcon.setImageResource(R.drawable.ic_clock_rating);
                    rightHintText.setText(resources.getString(R.string.feedback_days, cursor.getString(6)));
                }

            }

            // Mirrors the right side with the pairs reversed, so the two sides never show the same
            // comment column.
            String left_comment;
            if (isSeller) {
                left_comment = cursor.getString(20);
            } else {
                left_comment = cursor.getString(22);
            }
            if (left_comment == null) {
                leftHintText.setText("-");
                if (cursor.getInt(6) <= 0) {
                    leftFeedbackIcon.setImageResource(R.drawable.ic_clock_rating);
                    leftHintText.setText(R.string.feedback_missing);
                } else {
                    leftFeedbackIcon.setImageResource(R.drawable.ic_clock_rating);
                    leftHintText.setText(resources.getString(R.string.feedback_days, cursor.getString(6)));
                }

            } else {
                leftHintText.setText(resources.getString(R.string.feedback_comment, left_comment));
                int review = 0;
                if (isSeller) {
                    review = cursor.getInt(21);
                } else {
                    review = cursor.getInt(23);
                }
                switch (review) {
                    case -1: {
                        leftFeedbackIcon.setImageResource(R.drawable.ic_rating_negative_red);
                        break;
                    }
                    case 0: {
                        leftFeedbackIcon.setImageResource(R.drawable.ic_rating_neutral_grey);
                        break;
                    }
                    case 1: {
                        leftFeedbackIcon.setImageResource(R.drawable.ic_rating_positive_green);
                        break;
                    }

                }
            }
        }
    }
}
