/*
 * Backs an AdapterView inbox of offer conversations with a CursorAdapter that mixes ordinary
 * conversation rows with a loading row. A row is a loading row exactly when column 11 holds
 * Integer.MAX_VALUE. viewTypeOf applies that test for getItemViewType, newView and bindView alike,
 * so recycled views come back with a holder of the matching kind. newView inflates a layout and
 * stores its holder as the view tag, and bindView reads the tag back and fills it from the cursor.
 * Taps on an avatar reach the OfferClickListener with the offer id.
 */
package unnamed;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.CursorAdapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.Date;

public class OffersInboxAdapter extends CursorAdapter {

    private final LayoutInflater inflater;
    private final OfferClickListener listener;
    private final ImageUrlBuilder imageUris;

    public OffersInboxAdapter(Activity context, OfferClickListener listener) {
        // Starts without a cursor and with flags 0, so the base adapter registers no content
        // observer.
        super(context, null, 0);
        inflater = LayoutInflater.from(context);
        this.listener = listener;
        imageUris = new ImageUrlBuilder(context);
    }

    /**
     * Returns column 11 of the second-to-last row, or -1 when there is no cursor or there are
     * fewer than two rows. When a loading row is last, this is the id of the last real item.
     */
    public int getPreviousItemId() {
        Cursor c = getCursor();
        int lastId = -1;
        if (c != null && c.moveToLast() && c.moveToPrevious()) {
            lastId = c.getInt(11);
        }
        return lastId;
    }

    public boolean hasLoadingItem() {
        Cursor c = getCursor();
        boolean loadingItem = false;
        // True only when the last row carries the Integer.MAX_VALUE marker in column 11.
        if (c != null && c.moveToLast() && c.getInt(11) == Integer.MAX_VALUE) {
            loadingItem = true;
        }
        return loadingItem;
    }

    @Override
    public int getItemViewType(int position) {
        Cursor cursor = (Cursor) getItem(position);
        return viewTypeOf(cursor);
    }

    private int viewTypeOf(Cursor cursor) {
        final int viewType;
        // A null cursor, which CursorAdapter.getItem returns when its data is invalid, counts as
        // an ordinary row.
        if (cursor == null || cursor.getInt(11) != Integer.MAX_VALUE) {
            viewType = 0;
        } else {
            viewType = 1;
        }
        return viewType;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view;
        if (viewTypeOf(cursor) == 0) {
            view = inflater.inflate(R.layout.list_item_offers_received, parent, false);
            view.setTag(new ItemViewHolder(view));
        } else {
            view = inflater.inflate(R.layout.loading_view, parent, false);
            view.setTag(new LoadingViewHolder(view));
        }
        return view;
    }

    @Override
    public void bindView(View view, final Context context, final Cursor cursor) {
        if (viewTypeOf(cursor) == 0) {
            // bind view holder
            ItemViewHolder holder = (ItemViewHolder) view.getTag();
            // Column 1 is the unread count. Both branches set every styled property, so a recycled
            // view does not keep the look of the row it showed before.
            boolean unread = cursor.getInt(1) > 0;
            int unreadCounter = cursor.getInt(1);
            if (unread) {
                holder.username.setTextColor(ContextCompat.getColor(context, R.color.gray_dark));
                view.setBackgroundResource(R.drawable.item_inbox_unread_background);
                holder.username.setTypeface(Typeface.DEFAULT_BOLD);
                holder.lastMessage.setTextColor(ContextCompat.getColor(context, R.color.gray_dark));
                holder.unreadBadge.setText(String.valueOf(unreadCounter));
                holder.unreadBadge.setVisibility(View.VISIBLE);
            } else {
                holder.username.setTextColor(ContextCompat.getColor(context, R.color.secondary_text_color));
                view.setBackgroundResource(R.drawable.item_inbox_background);
                holder.username.setTypeface(Typeface.DEFAULT);
                holder.lastMessage.setTextColor(ContextCompat.getColor(context, R.color.gray_light));
                holder.unreadBadge.setVisibility(View.GONE);
            }
            holder.username.setText(cursor.getString(3));
            // Column 7 is a date string; if it cannot be parsed, the date is blanked rather than
            // left over from a recycled row.
            Date date = FormatUtils.parseDate(cursor.getString(7));
            if (date != null) {
                holder.date.setText(DateUtils.getRelativeTimeSpanString(date.getTime()));
            } else {
                holder.date.setText("");
            }
            int offerId = cursor.getInt(2);
            // The offer id is kept on the avatar's tag so the click listener reports the row
            // currently bound to this view, not the row bound when the listener was created.
            holder.avatar.setTag(offerId);
            String imageUrl = cursor.getString(4);
            Uri avatarUri = imageUris.thumbnailUri(imageUrl);
            holder.avatar.setImageURI(avatarUri);
            holder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onOfferClick((Integer) v.getTag());
                }
            });
            // Column 9 chooses the preview: photo and location messages get fixed strings, any
            // other type shows the text in column 8, and a null type hides the preview line.
            String messageType = cursor.getString(9);
            String lastMessage = null;
            if (messageType != null) {
                switch (messageType) {
                    case "PHOTO":
                        lastMessage = context.getString(R.string.new_chat_image_received);
                        break;
                    case "LOCATION":
                        lastMessage = context.getString(R.string.new_chat_location_received);
                        break;
                    default:
                        lastMessage = cursor.getString(8);
                        break;
                }
            }
            if (lastMessage == null) {
                holder.lastMessage.setVisibility(View.GONE);
            } else {
                holder.lastMessage.setVisibility(View.VISIBLE);
                holder.lastMessage.setText(lastMessage);
            }
            String bidTitle = cursor.getString(10);
            // Column 10 is the bid title; an empty or null title hides the line, and any other
            // title is shown after the offered label.
            if (!TextUtils.isEmpty(bidTitle)) {
                holder.bidTitle.setVisibility(View.VISIBLE);
                String bidText = String.format("%s %s", mContext.getString(R.string.offered), bidTitle);
                holder.bidTitle.setText(bidText);
            } else {
                holder.bidTitle.setVisibility(View.GONE);
            }
        } else {
            LoadingViewHolder loadingHolder = (LoadingViewHolder) view.getTag();
            // Loading rows carry no data; their progress bar is only kept indeterminate.
            loadingHolder.progressBar.setIndeterminate(true);
        }
    }

    static class ItemViewHolder {
        final TextView username;
        final TextView date;
        final TextView bidTitle;
        final TextView lastMessage;
        final SimpleDraweeView avatar;
        final TextView unreadBadge;

        public ItemViewHolder(View view) {
            username = (TextView) view.findViewById(R.id.txt_item_inbox_username);
            date = (TextView) view.findViewById(R.id.txt_item_inbox_date);
            bidTitle = (TextView) view.findViewById(R.id.txt_item_inbox_bid_title);
            lastMessage = (TextView) view.findViewById(R.id.txt_item_inbox_last_msg);
            avatar = (SimpleDraweeView) view.findViewById(R.id.img_item_inbox_avatar);
            unreadBadge = (TextView) view.findViewById(R.id.txt_item_unread_msg);
        }
    }

    public interface OfferClickListener {

        void onOfferClick(int offerId);
    }
}
