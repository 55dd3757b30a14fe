/*
 * Shows buy and sell conversation rows, plus a loading row that is recognised by Integer.MAX_VALUE
 * in column 11; the nested ActivityFeedAdapter shows the activity feed. For conversations, a
 * per-position map records which rows are flipped to a selected "back" side showing a check icon.
 * flipToBack, flipToFront and resetFlips change that map and trigger a rebind, and bindView then
 * runs a two-half flip animation whose end callback updates the map. ActivityFeedAdapter maps the
 * type string in column 7 to ten view types, each with its own layout, click callback and seen or
 * unseen colors. Both adapters find the next page key in the second-to-last row and check the last
 * row for the loading marker.
 */
package unnamed;
import android.support.v4.content.ContextCompat;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.Date;
import java.util.HashMap;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

/**
 * Notification cursor adapter which displays buy&sell offers and messages.
 */
public class NotificationAdapter extends CursorAdapter {

    /**
     * When true, tapping the avatar does nothing, so rows cannot be flipped from the list.
     */
    private final boolean readOnly;
    /**
     * Maps list position to flip state: absent means front side, false means a flip to the back is
     * requested or running, and true means the back (check icon) is showing.
     */
    private HashMap<Integer, Boolean> selectedItems = new HashMap<>();
    /**
     * The position whose flip back to the front is pending, or -1 for none; bindView consumes it
     * once.
     */
    private int selectedPosition = -1;

    /**
     * Caches the views of one conversation row; checkIcon and the two images are swapped by the
     * flip.
     */
    static class NotificationHolder {
        final SimpleDraweeView avatarImage;
        final SimpleDraweeView itemImage;
        final TextView titleText;
        final TextView statusText;
        final TextView unreadText;
        final TextView dateText;
        final RelativeLayout statusBackground;
        final ImageView checkMsgIcon;
        final RelativeLayout selectedContainer;
        final ImageView checkIcon;

        public NotificationHolder(View view) {
            avatarImage = (SimpleDraweeView) view.findViewById(R.id.img_notification_avatar);
            itemImage = (SimpleDraweeView) view.findViewById(R.id.img_notification_item);
            titleText = (TextView) view.findViewById(R.id.txt_notification_title);
            statusText = (TextView) view.findViewById(R.id.txt_notification_status);
            unreadText = (TextView) view.findViewById(R.id.txt_notification_unread_msg);
            dateText = (TextView) view.findViewById(R.id.txt_notification_date);
            statusBackground = (RelativeLayout) view.findViewById(R.id.lyt_bkg_status);
            checkMsgIcon = (ImageView) view.findViewById(R.id.img_check_msg);
            selectedContainer = (RelativeLayout) view.findViewById(R.id.lyt_container_selected);
            checkIcon = (ImageView) view.findViewById(R.id.img_check);
        }
    }

    private final LayoutInflater inflater;
    private final ImageUrlBuilder imageUrlResolver;
    private final Context context;
    /**
     * Each of the two Animation instances is shared by all rows, so starting it on one row and
     * setting its listener affects whichever row used it last.
     */
    private final Animation slideInAnimation;
    private final Animation slideOutAnimation;

    /**
     * View types returned by getViewKind; VIEW_COUNT must exceed the largest of them.
     */
    public static final int VIEW_TYPE_NOTIFICATION = 0;
    public static final int VIEW_TYPE_LOADING = 1;
    public static final int VIEW_COUNT = 2;

    /**
     * Loads both halves of the flip once; they are reused for every row.
     */
    public NotificationAdapter(Activity context, boolean readOnly) {
        super(context, null, 0);

        this.inflater = LayoutInflater.from(context);
        this.imageUrlResolver = new ImageUrlBuilder(context);
        this.context = context;
        this.slideInAnimation = AnimationUtils.loadAnimation(this.context, R.anim.from_middle);
        this.slideOutAnimation = AnimationUtils.loadAnimation(this.context, R.anim.to_middle);

        this.readOnly = readOnly;
    }

    /**
     * Marks the position for a flip to the back; the rebind that follows runs the animation, and
     * its end sets the entry to true.
     */
    public void flipToBack(int position) {
        selectedItems.put(position, false);
        notifyDataSetChanged();
    }

    /**
     * Records the position so that the next bind animates it back to the front, and drops its
     * entry so that the row is treated as unselected.
     */
    public void flipToFront(int position) {
        selectedPosition = position;
        selectedItems.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Replaces the map instead of clearing it, and the rebind shows every row on its front side
     * without animating.
     */
    public void resetFlips(){
        selectedItems = new HashMap<>();
        notifyDataSetChanged();
    }

    /**
     * Reads column 11 of the second-to-last row, skipping the final row; it returns -1 when there
     * is no cursor or fewer than two rows.
     */
    public int getLastNotificationId() {
        Cursor cursor = getCursor();
        // Integer.parseInt throws NumberFormatException if that column is not a plain integer
        // string.
        return cursor != null && cursor.moveToLast() && cursor.moveToPrevious() ?
                Integer.parseInt(cursor.getString(11)) : -1;
    }

    public boolean hasLoadingFooter() {
        Cursor cursor = getCursor();
        // True when the last row carries the loading marker Integer.MAX_VALUE in column 11; moving
        // the cursor here changes its position for later readers.
        return cursor != null && cursor.moveToLast() && cursor.getInt(11) == Integer.MAX_VALUE;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Loading rows get a layout of their own and a LoadingViewHolder; every other row gets the
        // notification layout.
        int type = getViewKind(cursor);
        View view = null;
        if (type == VIEW_TYPE_NOTIFICATION) {
            view = inflater.inflate(R.layout.list_item_notification_buy_sell, parent, false);
            view.setTag(new NotificationHolder(view));
        } else {
            view = inflater.inflate(R.layout.loading_view, parent, false);
            view.setTag(new LoadingViewHolder(view));
        }

        return view;
    }

    @Override
    public void bindView(final View view, Context context, Cursor cursor) {

        if (getViewKind(cursor) == VIEW_TYPE_NOTIFICATION) {
            final NotificationHolder holder = (NotificationHolder) view.getTag();

            // Captured as final so that the click listener below refers to this row's position,
            // not to the cursor's later one.
            final int position = cursor.getPosition();
            // Column 1 serves both as the new flag (greater than zero) and as the unread count
            // shown in the badge.
            final boolean isNew = cursor.getInt(1) > 0;
            final int pushed = cursor.getInt(1);
            // Column 12 decides which name column is shown: "BUYER" rows use column 5 and all
            // others column 3; type must not be null or equals throws.
            final String type = cursor.getString(12);
            // Column 13 drives the read check icon, and column 14 is compared with the current
            // user id below.
            final boolean isPushed = cursor.getInt(13) > 0;
            final int version = cursor.getInt(14);
            if(type.equals("BUYER")){
                holder.titleText.setText(cursor.getString(5));
            } else {
                holder.titleText.setText(cursor.getString(3));
            }

            // New and read rows share the flip logic but differ in colors: new rows get the buy
            // and sell background and an unread badge.
            if (isNew) {
                // A key present means the row is selected; false starts the flip out, and true
                // draws the back side without animating.
                if (selectedItems.containsKey(cursor.getPosition())) {
                    // Uses the adapter's stored context; the context parameter of bindView hides
                    // the field elsewhere in this method.
                    holder.statusBackground.setBackgroundColor(ContextCompat.getColor(this.context, R.color.gray_eee));
                    if (!selectedItems.get(position)) {
                        runFlipAnimation(slideOutAnimation, holder, false, position);
                    } else {
                        holder.avatarImage.setVisibility(View.GONE);
                        holder.itemImage.setVisibility(View.GONE);
                        holder.checkIcon.setVisibility(View.VISIBLE);
                    }
                } else {
                    holder.statusBackground.setBackgroundColor(ContextCompat.getColor(context, R.color.notification_buy_sell_background));
                    // A pending flip back to the front is consumed here, so it plays once for that
                    // position and later binds draw the front statically.
                    if (selectedPosition != -1 && selectedPosition == position) {
                        selectedPosition = -1;
                        runFlipAnimation(slideOutAnimation, holder, true, selectedPosition);

                    } else {
                        holder.avatarImage.setVisibility(View.VISIBLE);
                        holder.itemImage.setVisibility(View.VISIBLE);
                        holder.checkIcon.setVisibility(View.GONE);
                    }
                    holder.titleText.setTextColor(ContextCompat.getColor(context, R.color.gray_445963));
                    holder.statusText.setTextColor(ContextCompat.getColor(context, R.color.gray_445963));
                    holder.dateText.setTextColor(ContextCompat.getColor(context, R.color.gray_445963));
                    holder.unreadText.setVisibility(View.VISIBLE);
                    // Shows the value of column 1 as the unread count, for example "3".
                    holder.unreadText.setText(String.valueOf(pushed));
                }
            } else {
                // The same selection handling as for new rows, keyed by the captured position.
                if (selectedItems.containsKey(position)) {
                    holder.statusBackground.setBackgroundColor(ContextCompat.getColor(this.context, R.color.gray_eee));
                    if (!selectedItems.get(position)) {
                        runFlipAnimation(slideOutAnimation, holder, false, position);
                    } else {
                        holder.avatarImage.setVisibility(View.GONE);
                        holder.itemImage.setVisibility(View.GONE);
                        holder.checkIcon.setVisibility(View.VISIBLE);
                    }
                } else {
                    holder.statusBackground.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
                    if (selectedPosition != -1 && selectedPosition == position) {
                        selectedPosition = -1;
                        runFlipAnimation(slideOutAnimation, holder, true, selectedPosition);
                    } else {
                        holder.avatarImage.setVisibility(View.VISIBLE);
                        holder.itemImage.setVisibility(View.VISIBLE);
                        holder.checkIcon.setVisibility(View.GONE);
                    }
                    holder.titleText.setTextColor(ContextCompat.getColor(context, R.color.gray_333));
                    holder.statusText.setTextColor(ContextCompat.getColor(context, R.color.gray_333));
                    holder.dateText.setTextColor(ContextCompat.getColor(context, R.color.gray_9d9d9d));

                    // The read check only appears when column 14 matches the logged-in user id;
                    // otherwise the icon is cleared with resource 0.
                    if (version == AppPreferences.getUserId(context)) {
                        if (isPushed) {
                            holder.checkMsgIcon.setImageResource(R.drawable.ic_check_msg_on);
                        } else {
                            holder.checkMsgIcon.setImageResource(R.drawable.ic_check_msg_off);
                        }
                    }else {
                        holder.checkMsgIcon.setImageResource(0);
                    }
                    // Read rows never show the unread badge.
                    holder.unreadText.setVisibility(View.GONE);
                }

            }

            // A new listener per bind, capturing this row's position and root view.
            holder.avatarImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!readOnly) {
                        // Requests the flip to the back, then fires the row's own long-click
                        // handling, so selection and the long-click action happen together.
                        flipToBack(position);
                        view.performLongClick();
                    }
                }
            });

            // Column 7 holds the date; when it cannot be parsed the text is cleared rather than
            // left from a recycled row.
            Date date = FormatUtils.parseDate(cursor.getString(7));
            if (date != null) {
                holder.dateText.setText(DateUtils.getRelativeTimeSpanString(date.getTime()));
            } else {
                holder.dateText.setText("");
            }
            // Column 4 feeds the avatar and column 6 the item picture, both as thumbnails.
            final String urlImage = cursor.getString(4);
            holder.avatarImage.setImageURI(imageUrlResolver.thumbnailUri(urlImage));

            final String urlItemImage = cursor.getString(6);
            holder.itemImage.setImageURI(imageUrlResolver.thumbnailUri(urlItemImage));
            // Column 9 is the last message's content type and column 8 its text; photo and
            // location messages are replaced by localized labels.
            String typeContent = cursor.getString(9);
            String lastMessage = cursor.getString(8);

            if (typeContent != null) {
                switch (typeContent) {
                    case "PHOTO":
                        lastMessage = context.getString(R.string.new_chat_image_received);
                        break;
                    case "LOCATION":
                        lastMessage = context.getString(R.string.new_chat_location_received);
                        break;
                }
            }
            // A null last message leaves statusText as the recycled row had it.
            if (lastMessage != null) {
                holder.statusText.setText(lastMessage);
            }

        } else {
            LoadingViewHolder holder = (LoadingViewHolder) view.getTag();
            // The loading row only needs its spinner set to indeterminate.
            holder.progressBar.setIndeterminate(true);
        }

    }

    @Override
    public int getItemViewType(int position) {
        // getItem positions the cursor on the row before it is classified.
        return getViewKind((Cursor) getItem(position));
    }

    private int getViewKind(Cursor cursor) {
        // A null cursor counts as a notification row; any row with Integer.MAX_VALUE in column 11
        // is the loading footer.
        return cursor != null && cursor.getInt(11) == Integer.MAX_VALUE ? VIEW_TYPE_LOADING : VIEW_TYPE_NOTIFICATION;
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_COUNT;
    }

    /**
     * Plays one half of a flip on the selected container; when the fade-out half ends it swaps the
     * visible side and chains the fade-in half with the same direction, and the fade-in half's end
     * swaps again but does not chain, so the sequence stops after two halves.
     */
    private void runFlipAnimation(final Animation animation, final NotificationHolder holder, final boolean showFront, final int position) {
        // The animation is started before its listener is set; the end callback still arrives,
        // because it fires only after the animation has run.
        holder.selectedContainer.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation1) {
                // showFront false means the target is the back: images hidden, check icon shown,
                // and the position recorded as fully flipped.
                if (!showFront) {
                    holder.avatarImage.setVisibility(View.GONE);
                    holder.itemImage.setVisibility(View.GONE);
                    holder.checkIcon.setVisibility(View.VISIBLE);
                    // After this, rebinds draw the back statically instead of animating it again.
                    selectedItems.put(position, true);
                    // equals on Animation is identity, so only the end of the shared fade-out
                    // instance starts the second half.
                    if (animation1.equals(slideOutAnimation)) {
                        runFlipAnimation(slideInAnimation, holder, false, position);
                    }
                } else {
                    // The front side shows the two images and hides the check icon; no map entry
                    // is added, because flipToFront has already removed it.
                    holder.avatarImage.setVisibility(View.VISIBLE);
                    holder.itemImage.setVisibility(View.VISIBLE);
                    holder.checkIcon.setVisibility(View.GONE);
                    if (animation1.equals(slideOutAnimation)) {
                        runFlipAnimation(slideInAnimation, holder, true, position);
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }


    // The activity feed adapter (the feed NotificationsFragment shows). It was written under this
    // class's name too, so it lives here under its own.
    public static class ActivityFeedAdapter extends CursorAdapter {

        /**
         * Receives every tap from feed rows; it is shared by the adapter and by each
         * NotificationViewHolder.
         */
        private final NotificationListener listener;
        private final LayoutInflater inflater;
        private final ImageUrlBuilder imageUrls;
        /**
         * Kept to resolve drawables and colors in the follow-button styling.
         */
        private final Context activity;

        /**
         * One callback per kind of feed action; the two onItemClick overloads are told apart by
         * argument type, one taking a user id and the other an item code.
         */
        public interface NotificationListener {
            void onItemClick(int userId);
            void onItemClick(String itemCode);
            void onYopCashClick();
            void onClickFollow(int userId, boolean newState, String avatarUrl, String username);
            void onRatingClick(int userId);
            void onShippingClick(String trackingUrl);
            void onBankSlipClick(int bankSlipId);
        }

        /**
         * Holder shared by the follow, message and simple layouts; not every layout has every
         * view, and a view missing from its layout stays null.
         */
        static class NotificationViewHolder {
            final View container, userLayout;
            final SimpleDraweeView avatar, avatar2;
            final ImageView icon, yopCashIcon;
            final TextView message, title, date, followButton;
            final View statusBackground;
            final NotificationListener listener;
            /**
             * Reassigned on each bind and read by nameSpan when tapped, so a click always reports
             * the row currently bound to the holder.
             */
            int userId;

             /**
              * A single span per holder, reused on every bind; it reads userId at click time
              * rather than capturing a value.
              */
             final NoUnderlineClickableSpan nameSpan = new NoUnderlineClickableSpan() {
                @Override
                public void onClick(View widget) {
                    listener.onItemClick(userId);
                }
            };

            private NotificationViewHolder(View view, NotificationListener listener) {
                container = view.findViewById(R.id.lyt_main);
                userLayout = view.findViewById(R.id.lyt_notification_user);
                avatar = (SimpleDraweeView) view.findViewById(R.id.img_notification_avatar_1);
                avatar2 = (SimpleDraweeView) view.findViewById(R.id.img_notification_avatar_2);
                yopCashIcon = (ImageView) view.findViewById(R.id.img_notification_yop_cash_icn);
                title = (TextView) view.findViewById(R.id.txt_notification_title);
                message = (TextView) view.findViewById(R.id.txt_notification_msg);
                date = (TextView) view.findViewById(R.id.txt_notification_date);
                statusBackground = view.findViewById(R.id.lyt_bkg_status);
                icon = (ImageView) view.findViewById(R.id.img_notification_icn);
                followButton = (TextView) view.findViewById(R.id.btn_follow);
                this.listener = listener;
            }
        }

        /**
         * Holder for bank-slip rows, which have their own layout with an item image and a
         * subtitle.
         */
        static class BankSlipViewHolder {
            private final View container;
            private final SimpleDraweeView avatar, itemImage;
            private final TextView title, subtitle, viewBankslip;

            private BankSlipViewHolder(View view) {
                container = view.findViewById(R.id.lyt_main);
                avatar = (SimpleDraweeView) view.findViewById(R.id.img_notification_avatar);
                itemImage = (SimpleDraweeView) view.findViewById(R.id.img_notification_item);
                title = (TextView) view.findViewById(R.id.txt_notification_title);
                subtitle = (TextView) view.findViewById(R.id.txt_notification_subtitle);
                viewBankslip = (TextView) view.findViewById(R.id.txt_view_bankslip);
            }
        }

        /**
         * Resolved once in the constructor and used by highlightName for every highlighted name.
         */
        private final int highlightColor;

        public ActivityFeedAdapter(Activity activity, NotificationListener listener) {
            super(activity, null, 0);
            this.listener = listener;
            this.inflater = LayoutInflater.from(activity);
            this.imageUrls = new ImageUrlBuilder(activity);
            this.activity = activity;
            // The listener may be null only if no row is ever tapped, since every click path calls
            // it.
            this.highlightColor = ContextCompat.getColor(activity, R.color.red_follow);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view;
            // The mapped type picks the layout; types 0 and 6 share the follow layout; 1, 2, 3, 4
            // and 7 the message layout; 5 is the loading row, 8 the bank slip and 9 the simple
            // layout.
            int notificationType = notificationType(cursor);

            switch (notificationType) {
                case 0:
                case 6:
                    view = inflater.inflate(R.layout.list_item_notification_follow, parent, false);
                    view.setTag(new NotificationViewHolder(view, this.listener));
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                case 7:
                    view = inflater.inflate(R.layout.list_item_notification_msg, parent, false);
                    view.setTag(new NotificationViewHolder(view, this.listener));
                    break;
                case 5:
                    view = inflater.inflate(R.layout.loading_view, parent, false);
                    view.setTag(new LoadingViewHolder(view));
                    break;
                case 8:
                    view = inflater.inflate(R.layout.list_item_notification_bankslip, parent, false);
                    view.setTag(new BankSlipViewHolder(view));
                    break;
                case 9:
                    view = inflater.inflate(R.layout.list_item_notification_simple, parent, false);
                    view.setTag(new NotificationViewHolder(view, this.listener));
                    break;
                default:
                    // Type strings not listed in notificationType map to -1 and fail here, so a
                    // new server type needs a case both here and in bindView.
                    throw new RuntimeException("Unsupported type: " + notificationType);
            }

            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Column 11 above zero means seen; each branch switches background and text colors on
            // it.
            boolean seen = cursor.getInt(11) > 0;

            int notificationType = notificationType(cursor);
            switch (notificationType) {
                case 0:
                case 6: {
                    // Column 8 is the date in every branch that shows one; column 1 is the user
                    // id, column 2 the name and column 3 the avatar.
                    Date date = FormatUtils.parseDate(cursor.getString(8));
                    final NotificationViewHolder holder = (NotificationViewHolder) view.getTag();
                    // Column 4 above zero means the user already follows this person; it chooses
                    // the button style and the state sent on tap.
                    final boolean isFollowing = cursor.getInt(4) > 0;
                    final String avatarUrl = cursor.getString(3);
                    holder.avatar.setImageURI(imageUrls.thumbnailUri(cursor.getString(3)));

                    final int userId = cursor.getInt(1);
                    String name = cursor.getString(2);
                    holder.userId = userId;

                    String msg;
                    int startIndex;
                    // For a new follower, the message is expected to begin with the name, so the
                    // highlight starts at 0; for a social friend the name's position is searched
                    // for.
                    if (notificationType == 0) {
                        msg = context.getString(R.string.feed_start_folowing_you, name);
                        holder.icon.setImageResource(R.drawable.icn_notification_check);
                        startIndex = 0;
                    } else {
                        msg = context.getString(R.string.notifications_social_friend_is_new, name);
                        holder.icon.setImageResource(R.drawable.ic_notification_fb);
                        // If the name does not appear in the formatted message, indexOf returns -1
                        // and the span range starts there.
                        startIndex = msg.indexOf(name);
                    }

                    // For example, with the name "Ana" at index 0 the click, color and bold spans
                    // cover indices 0 to 3.
                    CharSequence spannable = highlightName(msg, startIndex, startIndex + name.length(), holder.nameSpan);
                    holder.message.setText(spannable);
                    holder.message.setMovementMethod(LinkMovementMethod.getInstance());

                    CharSequence time = "";
                    if (date != null) {
                        time = DateUtils.getRelativeTimeSpanString(date.getTime());
                    }
                    holder.date.setText(time);

                    holder.avatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onItemClick(userId);
                        }
                    });
                    if (isFollowing) {
                        styleAsFollowing(holder.followButton);
                    } else {
                        styleAsFollow(holder.followButton);
                    }

                    final String finalAvatarUrl = avatarUrl;
                    final String finalName = name;
                    final boolean followState = isFollowing;
                    // Sends the opposite of the state shown, so a tap on "Follow" requests
                    // following (true); the row only changes once the data is rebound.
                    holder.followButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onClickFollow(userId, !followState, finalAvatarUrl, finalName);
                        }
                    });

                    // Seen rows use the buy and sell background with darker text; unseen rows use
                    // white.
                    if(seen){
                        holder.statusBackground.setBackgroundColor(ContextCompat.getColor(context, R.color.notification_buy_sell_background));
                        holder.date.setTextColor(ContextCompat.getColor(context, R.color.gray_445963));
                        holder.message.setTextColor(ContextCompat.getColor(context, R.color.gray_445963));
                    }else{
                        holder.statusBackground.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
                        holder.date.setTextColor(ContextCompat.getColor(context, R.color.gray_9d9d9d));
                        holder.message.setTextColor(ContextCompat.getColor(context, R.color.gray_333));
                    }
                    break;
                }

                case 1: {
                    Date date = FormatUtils.parseDate(cursor.getString(8));

                    final NotificationViewHolder holder = (NotificationViewHolder) view.getTag();

                    holder.title.setVisibility(View.GONE);
                    holder.yopCashIcon.setVisibility(View.GONE);
                    // Message-layout rows share one holder, so every branch sets the title, cash
                    // icon and user area visibility again for recycled views.
                    holder.userLayout.setVisibility(View.VISIBLE);

                    holder.avatar.setImageURI(imageUrls.thumbnailUri(cursor.getString(3)));
                    // Column 5 supplies the second avatar next to the rater's avatar from column
                    // 3.
                    holder.avatar2.setImageURI(imageUrls.thumbnailUri(cursor.getString(5)));

                    CharSequence time = "";
                    if (date != null) {
                        time = DateUtils.getRelativeTimeSpanString(date.getTime());
                    }
                    holder.date.setText(time);

                    final String username = cursor.getString(2);
                    String msg = context.getString(R.string.notifications_rating_activity, username);

                    // The tap reports the logged-in user's id, while holder.userId, used by the
                    // name span, gets the rater's id from column 1.
                    final int userId = AppPreferences.getUserId(context);
                    holder.userId = cursor.getInt(1);
                    holder.container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onRatingClick(userId);
                        }
                    });
                    if(seen){
                        holder.container.setBackgroundColor(ContextCompat.getColor(context, R.color.notification_buy_sell_background));
                        holder.date.setTextColor(ContextCompat.getColor(context, R.color.gray_445963));
                        holder.message.setTextColor(ContextCompat.getColor(context, R.color.gray_445963));
                    }else{
                        holder.container.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
                        holder.date.setTextColor(ContextCompat.getColor(context, R.color.gray_9d9d9d));
                        holder.message.setTextColor(ContextCompat.getColor(context, R.color.gray_333));
                    }
                    // The name is assumed to lead the formatted text, so the spans cover 0 to the
                    // username's length.
                    holder.message.setText(highlightName(msg, 0, username.length(), holder.nameSpan));
                    holder.message.setMovementMethod(LinkMovementMethod.getInstance());
                    break;
                }

                case 2: {
                    Date date = FormatUtils.parseDate(cursor.getString(8));
                    NotificationViewHolder holder2 = (NotificationViewHolder) view.getTag();

                    holder2.title.setVisibility(View.GONE);
                    holder2.yopCashIcon.setVisibility(View.VISIBLE);
                    // INVISIBLE rather than GONE keeps the space of the user area, so the text
                    // lines up with other rows.
                    holder2.userLayout.setVisibility(View.INVISIBLE);

                    CharSequence time = "";
                    if (date != null) {
                        time = DateUtils.getRelativeTimeSpanString(date.getTime());
                    }
                    holder2.date.setText(time);

                    // Column 10 is the day count as a string and column 9 the description; a
                    // non-numeric count throws NumberFormatException in parseInt.
                    String days = cursor.getString(10);
                    String desc = cursor.getString(9);
                    String msg;
                    // Chooses the plural string for counts above 1: "3" uses the plural form, and
                    // "1" or "0" uses the singular one.
                    if (Integer.parseInt(days) > 1) {
                        msg = context.getString(R.string.notifications_days_to_expire_activity, desc, days);
                    } else {
                        msg = context.getString(R.string.notifications_day_to_expire_activity, desc, days);
                    }

                    // Only the description is bolded, located by its first match in the formatted
                    // message.
                    int index_start = msg.indexOf(desc);
                    Spannable spannable = new SpannableString(msg);
                    spannable.setSpan(new StyleSpan(Typeface.BOLD), index_start, index_start + desc.length(), 0);
                    holder2.message.setText(spannable);

                    holder2.yopCashIcon.setImageResource(R.drawable.icn_notification_coupon_yc);
                    holder2.container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onYopCashClick();
                        }
                    });
                    if(seen){
                        holder2.container.setBackgroundColor(ContextCompat.getColor(context, R.color.notification_buy_sell_background));
                        holder2.date.setTextColor(ContextCompat.getColor(context, R.color.gray_445963));
                        holder2.message.setTextColor(ContextCompat.getColor(context, R.color.gray_445963));
                    }else{
                        holder2.container.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
                        holder2.date.setTextColor(ContextCompat.getColor(context, R.color.gray_9d9d9d));
                        holder2.message.setTextColor(ContextCompat.getColor(context, R.color.gray_333));
                    }
                    break;
                }

                // This branch sets the click listener and seen colors like the other cash rows.
                case 3: {
                    Date date = FormatUtils.parseDate(cursor.getString(8));
                    NotificationViewHolder holder2 = (NotificationViewHolder) view.getTag();

                    holder2.title.setVisibility(View.GONE);
                    holder2.yopCashIcon.setVisibility(View.VISIBLE);
                    holder2.userLayout.setVisibility(View.INVISIBLE);

                    CharSequence time = "";
                    if (date != null) {
                        time = DateUtils.getRelativeTimeSpanString(date.getTime());
                    }
                    holder2.date.setText(time);

                    // Expired cash shows only the description, bolded like the about-to-expire
                    // rows.
                    String desc = cursor.getString(9);
                    holder2.yopCashIcon.setImageResource(R.drawable.icn_notification_coupon_yc);

                    String msg;
                    msg = context.getString(R.string.notifications_expired_money_activity, desc);

                    int index_start = msg.indexOf(desc);
                    Spannable spannable = new SpannableString(msg);
                    spannable.setSpan(new StyleSpan(Typeface.BOLD), index_start, index_start + desc.length(), 0);
                    holder2.message.setText(spannable);
                    holder2.container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onYopCashClick();
                        }
                    });
                    if(seen){
                        holder2.container.setBackgroundColor(ContextCompat.getColor(context, R.color.notification_buy_sell_background));
                        holder2.date.setTextColor(ContextCompat.getColor(context, R.color.gray_445963));
                        holder2.message.setTextColor(ContextCompat.getColor(context, R.color.gray_445963));
                    }else{
                        holder2.container.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
                        holder2.date.setTextColor(ContextCompat.getColor(context, R.color.gray_9d9d9d));
                        holder2.message.setTextColor(ContextCompat.getColor(context, R.color.gray_333));
                    }
                    break;
                }

                case 4: {

                    // New-cash rows take their description from column 17 instead of column 9.
                    String desc = cursor.getString(17);
                    Date date = FormatUtils.parseDate(cursor.getString(8));
                    NotificationViewHolder holder2 = (NotificationViewHolder) view.getTag();

                    holder2.title.setVisibility(View.GONE);
                    holder2.yopCashIcon.setVisibility(View.VISIBLE);
                    holder2.userLayout.setVisibility(View.INVISIBLE);


                    CharSequence time = "";
                    if (date != null) {
                        time = DateUtils.getRelativeTimeSpanString(date.getTime());
                    }
                    holder2.date.setText(time);
                    // Sets the title from column 12, although the title view stays hidden for this
                    // branch.
                    holder2.title.setText(cursor.getString(12));

                    String msg;
                    msg = context.getString(R.string.yop_cash_notification, desc);

                    int index_start = msg.indexOf(desc);
                    Spannable spannable = new SpannableString(msg);
                    spannable.setSpan(new StyleSpan(Typeface.BOLD), index_start, index_start + desc.length(), 0);
                    holder2.message.setText(spannable);

                    // Uses a different icon from the expiry rows.
                    holder2.yopCashIcon.setImageResource(R.drawable.icn_notification_yc);
                    holder2.container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onYopCashClick();
                        }
                    });
                    if(seen){
                        holder2.container.setBackgroundColor(ContextCompat.getColor(context, R.color.notification_buy_sell_background));
                        holder2.date.setTextColor(ContextCompat.getColor(context, R.color.gray_445963));
                        holder2.message.setTextColor(ContextCompat.getColor(context, R.color.gray_445963));
                    }else{
                        holder2.container.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
                        holder2.date.setTextColor(ContextCompat.getColor(context, R.color.gray_9d9d9d));
                        holder2.message.setTextColor(ContextCompat.getColor(context, R.color.gray_333));
                    }
                    break;
                }

                case 5: {
                    LoadingViewHolder holder = (LoadingViewHolder) view.getTag();
                    // Loading rows only start their indeterminate spinner.
                    holder.progressBar.setIndeterminate(true);
                    break;
                }

                case 7: {
                    NotificationViewHolder holder = (NotificationViewHolder) view.getTag();
                    holder.title.setVisibility(View.GONE);
                    holder.yopCashIcon.setVisibility(View.GONE);
                    holder.userLayout.setVisibility(View.VISIBLE);
                    // Made visible explicitly because the message layout is shared with the other
                    // types.
                    holder.date.setVisibility(View.VISIBLE);

                    Date date = FormatUtils.parseDate(cursor.getString(8));
                    CharSequence time = "";
                    if (date != null) {
                        time = DateUtils.getRelativeTimeSpanString(date.getTime());
                    }
                    holder.date.setText(time);

                    // Fresco's res:/ scheme loads a drawable resource by its id, here the Facebook
                    // icon shown as the second avatar.
                    Uri uri = Uri.parse("res:/" + R.drawable.icn_facebook);

                    holder.avatar.setImageURI(imageUrls.thumbnailUri(cursor.getString(3)));
                    holder.avatar2.setImageURI(uri);

                    String name = cursor.getString(2);
                    String msg = context.getString(R.string.notifications_social_friend_is_not_followed, name);
                    // Set before the span is shown, so a tap on the name reports this friend's id
                    // from column 1.
                    holder.userId = cursor.getInt(1);

                    int index_start = msg.indexOf(name);
                    holder.message.setText(highlightName(msg, index_start, index_start + name.length(), holder.nameSpan));
                    holder.message.setMovementMethod(LinkMovementMethod.getInstance());
                    if(seen){
                        holder.container.setBackgroundColor(ContextCompat.getColor(context, R.color.notification_buy_sell_background));
                        holder.date.setTextColor(ContextCompat.getColor(context, R.color.gray_445963));
                        holder.message.setTextColor(ContextCompat.getColor(context, R.color.gray_445963));
                    }else{
                        holder.container.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
                        holder.date.setTextColor(ContextCompat.getColor(context, R.color.gray_9d9d9d));
                        holder.message.setTextColor(ContextCompat.getColor(context, R.color.gray_333));
                    }
                    break;
                }

                case 8: {
                    BankSlipViewHolder bankSlipHolder = (BankSlipViewHolder) view.getTag();
                    // Column 13 is the slip code, column 18 the subtitle, column 15 the slip id
                    // and column 14 the expiry date string.
                    final String bankSlipCode = cursor.getString(13);
                    final String bankSlipSubtitle = cursor.getString(18);
                    final int bankSlipId = cursor.getInt(15);

                    View.OnClickListener onOpenClick = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onItemClick(bankSlipCode);
                        }
                    };

                    View.OnClickListener onBuyAgainClick = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onBankSlipClick(bankSlipId);
                        }
                    };

                    String logo = cursor.getString(3);
                    String itemImage = cursor.getString(5);
                    bankSlipHolder.avatar.setImageURI(imageUrls.thumbnailUri(logo));
                    bankSlipHolder.itemImage.setImageURI(imageUrls.thumbnailUri(itemImage));
                    String date = cursor.getString(14);

                    // The sign of the value chooses the state: zero or above shows the expiry date
                    // and opens the slip on tap, and below zero shows the expired text and sends
                    // the slip id to buy again.
                    int days = FormatUtils.daysSince(date);
                    if (days >= 0) {
                        // Formats with ApiUrls.brazilLocale so that the date and subtitle follow
                        // that locale, whatever the device locale is.
                        bankSlipHolder.title.setText(String.format(ApiUrls.brazilLocale, context.getString(R.string.bank_slip_expiration_title), FormatUtils.formatShortDate(date)));
                        bankSlipHolder.subtitle.setText(String.format(ApiUrls.brazilLocale, context.getString(R.string.bank_slip_expiration_subtitle), bankSlipSubtitle));
                        bankSlipHolder.viewBankslip.setVisibility(View.VISIBLE);
                        bankSlipHolder.container.setOnClickListener(onOpenClick);
                    } else {
                        bankSlipHolder.title.setText(R.string.bankslip_expired);
                        bankSlipHolder.subtitle.setText(R.string.buy_again);
                        bankSlipHolder.viewBankslip.setVisibility(View.GONE);
                        bankSlipHolder.container.setOnClickListener(onBuyAgainClick);
                    }
                    // Bank-slip rows change only the background; their text colors come from the
                    // layout.
                    if(seen){
                        bankSlipHolder.container.setBackgroundColor(ContextCompat.getColor(context, R.color.notification_buy_sell_background));
                    }else{
                        bankSlipHolder.container.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
                    }
                    break;
                }

                case 9: {
                    NotificationViewHolder holderSimple = (NotificationViewHolder) view.getTag();
                    // Column 16 holds the tracking code passed on tap; title and message are fixed
                    // strings.
                    final String trackingCode = cursor.getString(16);
                    holderSimple.container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onShippingClick(trackingCode);
                        }
                    });
                    Date date = FormatUtils.parseDate(cursor.getString(8));
                    String itemImage = cursor.getString(5);
                    holderSimple.avatar.setImageURI(imageUrls.thumbnailUri(itemImage));
                    holderSimple.title.setText(R.string.notification_simple_title);
                    holderSimple.message.setText(R.string.notification_simple_subtitle);
                    CharSequence time = "";
                    if (date != null) {
                        time = DateUtils.getRelativeTimeSpanString(date.getTime());
                    }
                    holderSimple.date.setText(time);
                    if(seen){
                        holderSimple.container.setBackgroundColor(ContextCompat.getColor(context, R.color.notification_buy_sell_background));
                    }else{
                        holderSimple.container.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
                    }
                    break;
                }
            }
        }

        @Override
        public int getViewTypeCount() {
            // Ten types, 0 to 9, one for each mapped string; notificationType's -1 is outside this
            // range and newView throws for it.
            return 10;
        }

        private int notificationType(Cursor cursor) {
            // Column 7 holds the type string; a null value makes the String switch throw
            // NullPointerException.
            switch (cursor.getString(7)) {
                case "RATING_RECEIVED":
                    return 1;
                case "YOP_CASH_ABOUT_TO_EXPIRE":
                    return 2;
                case "YOP_CASH_EXPIRED":
                    return 3;
                case "NEW_YOP_CASH":
                    return 4;
                // The lowercase "loading" marks the footer row that isLoadingAtEnd also detects
                // through column 6.
                case "loading":
                    return 5;
                case "NEW_FOLLOWER":
                    return 0;
                case "SOCIAL_FRIEND_IS_NEW_AT_YOP":
                    return 6;
                case "SOCIAL_FRIEND_IS_NOT_FOLLOWED":
                    return 7;
                case "NEW_BANK_SLIP":
                    return 8;
                case "SHIPPING_IN_PROGRESS":
                    return 9;
                default:
                    return -1;
            }
        }

        @Override
        public int getItemViewType(int position) {
            // getItem moves the cursor to the position, so the type is read from the right row.
            Cursor cursor = (Cursor) getItem(position);
            return notificationType(cursor);
        }
	
        private void styleAsFollow(TextView view){//red borders with white background

            // Sets visibility, background, icon, text and color, so a recycled "Following" button
            // is fully restyled.
            view.setVisibility(View.VISIBLE);
            view.setBackgroundResource(R.drawable.red_border_white_button_pressed);
            view.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(activity, R.drawable.icn_follow), null, null, null);
            view.setText(R.string.follow_user);
            view.setTextColor(ContextCompat.getColor(activity, R.color.swipe_refresh_color2));
        }

        private void styleAsFollowing(TextView view){//red background with white text
            view.setVisibility(View.VISIBLE);
            view.setBackgroundResource(R.drawable.follow_red_pressed);
            view.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(activity, R.drawable.icn_following), null, null, null);
            view.setText(R.string.following_user);
            view.setTextColor(ContextCompat.getColor(activity, R.color.white));
        }

        /**
         * Reads column 6 of the second-to-last row, skipping the final row; it returns -1 without
         * a cursor or with fewer than two rows.
         */
        public int getLastPageKey() {
            Cursor cursor = getCursor();
            if (cursor == null) {
                return -1;
            }

            if (cursor.moveToLast() && cursor.moveToPrevious()) {
                // parseInt throws NumberFormatException if column 6 there is not an integer
                // string.
                return Integer.parseInt(cursor.getString(6));
            }

            return -1;
        }

        /**
         * True only when the last row holds Integer.MAX_VALUE in column 6; the cursor is left on
         * the last row.
         */
        public boolean isLoadingAtEnd() {
            Cursor cursor = getCursor();
            if (cursor == null) {
                return false;
            }

            return cursor.moveToLast() && cursor.getInt(6) == Integer.MAX_VALUE;
        }

        /**
         * The click span, color and bold all cover start to end.
         */
        private CharSequence highlightName(CharSequence msg, int start, int end, NoUnderlineClickableSpan span) {
            // A fresh Spannable on each call, so spans never pile up on a reused text; the shared
            // nameSpan instance simply moves to the new text.
            Spannable spannable = new SpannableString(msg);
            spannable.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new ForegroundColorSpan(highlightColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Bold is set with flags 0, so it is not bound to an inclusive or exclusive edge the
            // way the other two spans are.
            spannable.setSpan(new StyleSpan(Typeface.BOLD), start, end, 0);
            return spannable;
        }
    }
}
