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

/**
 * Notification cursor adapter which displays buy&sell offers and messages.
 */
public class NotificationAdapter extends CursorAdapter {

    /**
     * When true, avatar taps do not flip the row or start a long click.
     */
    private final boolean readOnly;
    /**
     * Maps a cursor position to its flip state: false means the flip to the back has been
     * requested, true means the back (check icon) is showing, and a missing key means the front.
     * Keys are positions, so they refer to rows of the current cursor.
     */
    private HashMap<Integer, Boolean> selectedItems = new HashMap<>();
    /**
     * The one position that animates back to the front on its next bind, or -1 for none.
     */
    private int selectedPosition = -1;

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
    private final Animation slideInAnimation;
    private final Animation slideOutAnimation;

    public static final int VIEW_TYPE_NOTIFICATION = 0;
    public static final int VIEW_TYPE_LOADING = 1;
    public static final int VIEW_COUNT = 2;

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
     * The next bind of this row runs the flip-out. The animation end then stores true.
     */
    public void flipToBack(int position) {
        selectedItems.put(position, false);
        notifyDataSetChanged();
    }

    /**
     * Removing the key alone would snap the row to the front. Recording the position lets the next
     * bind animate instead.
     */
    public void flipToFront(int position) {
        selectedPosition = position;
        selectedItems.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Clears all flips without animation; rows show their front at the next bind.
     */
    public void resetFlips(){
        selectedItems = new HashMap<>();
        notifyDataSetChanged();
    }

    /**
     * Reads column 11 of the second-to-last row, so the last row (the loading footer when present)
     * is skipped. Returns -1 for no cursor or fewer than two rows.
     */
    public int getLastNotificationId() {
        Cursor cursor = getCursor();
        return cursor != null && cursor.moveToLast() && cursor.moveToPrevious() ?
                Integer.parseInt(cursor.getString(11)) : -1;
    }

    /**
     * The footer row is marked by Integer.MAX_VALUE in column 11, the same test getViewKind uses.
     */
    public boolean hasLoadingFooter() {
        Cursor cursor = getCursor();
        return cursor != null && cursor.moveToLast() && cursor.getInt(11) == Integer.MAX_VALUE;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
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

            final int position = cursor.getPosition();
            // Column 1 is the unread count, and any positive value marks the row as new.
            final boolean isNew = cursor.getInt(1) > 0;
            final int pushed = cursor.getInt(1);
            final String type = cursor.getString(12);
            final boolean isPushed = cursor.getInt(13) > 0;
            final int version = cursor.getInt(14);
            // Column 12 chooses the title: column 5 for BUYER rows, column 3 otherwise.
            if(type.equals("BUYER")){
                holder.titleText.setText(cursor.getString(5));
            } else {
                holder.titleText.setText(cursor.getString(3));
            }

            if (isNew) {
                if (selectedItems.containsKey(cursor.getPosition())) {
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
                    if (selectedPosition != -1 && selectedPosition == position) {
                        // Cleared before starting the flip so the animation runs only once. The
                        // front path never stores its position argument.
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
                    holder.unreadText.setText(String.valueOf(pushed));
                }
            } else {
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

                    // Read ticks are shown only when column 14 matches the saved version.
                    // Otherwise resource 0 clears the icon.
                    if (version == AppPreferences.getSavedVersion(context)) {
                        if (isPushed) {
                            holder.checkMsgIcon.setImageResource(R.drawable.ic_check_msg_on);
                        } else {
                            holder.checkMsgIcon.setImageResource(R.drawable.ic_check_msg_off);
                        }
                    }else {
                        holder.checkMsgIcon.setImageResource(0);
                    }
                    holder.unreadText.setVisibility(View.GONE);
                }

            }

            holder.avatarImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!readOnly) {
                        flipToBack(position);
                        // Also fires the row's long-click handling, as if the row had been
                        // pressed.
                        view.performLongClick();
                    }
                }
            });

            // Column 7 is the date. An unparsable value blanks the text so a recycled row does not
            // keep an old date.
            Date date = FormatUtils.parseDate(cursor.getString(7));
            if (date != null) {
                holder.dateText.setText(DateUtils.getRelativeTimeSpanString(date.getTime()));
            } else {
                holder.dateText.setText("");
            }
            final String urlImage = cursor.getString(4);
            holder.avatarImage.setImageURI(imageUrlResolver.thumbnailUri(urlImage));

            final String urlItemImage = cursor.getString(6);
            holder.itemImage.setImageURI(imageUrlResolver.thumbnailUri(urlItemImage));
            String typeContent = cursor.getString(9);
            String lastMessage = cursor.getString(8);

            // Column 9 replaces photo and location previews with fixed strings in place of the raw
            // column 8 body.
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
            if (lastMessage != null) {
                holder.statusText.setText(lastMessage);
            }

        } else {
            LoadingViewHolder holder = (LoadingViewHolder) view.getTag();
            holder.progressBar.setIndeterminate(true);
        }

    }

    @Override
    public int getItemViewType(int position) {
        return getViewKind((Cursor) getItem(position));
    }

    private int getViewKind(Cursor cursor) {
        return cursor != null && cursor.getInt(11) == Integer.MAX_VALUE ? VIEW_TYPE_LOADING : VIEW_TYPE_NOTIFICATION;
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_COUNT;
    }

    /**
     * A two-phase flip: slide out, swap the faces at the end, then slide in. Both Animation
     * instances are shared by all rows, so each call replaces the listener of the previous one.
     */
    private void runFlipAnimation(final Animation animation, final NotificationHolder holder, final boolean showFront, final int position) {
        holder.selectedContainer.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation1) {
                if (!showFront) {
                    holder.avatarImage.setVisibility(View.GONE);
                    holder.itemImage.setVisibility(View.GONE);
                    holder.checkIcon.setVisibility(View.VISIBLE);
                    // Storing true makes later binds show the back directly instead of animating
                    // again.
                    selectedItems.put(position, true);
                    // Chaining happens only after the out phase; the slide-in ends without
                    // starting another animation.
                    if (animation1.equals(slideOutAnimation)) {
                        runFlipAnimation(slideInAnimation, holder, false, position);
                    }
                } else {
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


}
