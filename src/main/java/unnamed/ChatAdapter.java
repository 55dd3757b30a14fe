/*
 * Binds each row of a chat message cursor to one of four row layouts: messages from the peer, the
 * current user's own messages, system notices and service notices. getViewKind decides the layout
 * from the message-kind column and the sender column, and newView, getItemViewType and bindView
 * all depend on it, so a recycled row always has a holder of the matching class in its tag.
 * bindView fills the row by kind: peer and own messages go through bindBody (text, photo, location
 * or bid offer) and bindDate. Service rows may gain clickable spans that report back through
 * ChatListener. The peer name must be set with setPeerName before bid-offer rows are bound,
 * because their text embeds it.
 */
package unnamed;
import android.support.v4.content.ContextCompat;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.CursorAdapter;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Messages cursor adapter for 1:1 chat.
 */
public class ChatAdapter extends CursorAdapter {

    /**
     * Row kinds returned by getViewKind; they must stay in the range 0 to VIEW_TYPE_COUNT - 1,
     * because the list keeps one recycle pool per view type.
     */
    private static final int VIEW_TYPE_FRIEND = 0;
    private static final int VIEW_TYPE_MY = 1;
    private static final int VIEW_TYPE_SYS = 2;
    private static final int VIEW_TYPE_SERVICE = 3;
    private static final int VIEW_TYPE_COUNT = 4;

    /**
     * Built once from the activity and reused for every newView call.
     */
    private final LayoutInflater inflater;
    /**
     * Compared with column 5 of each row to tell the user's own messages from the peer's.
     */
    private final long currentUserId;
    private final Context context;
    /**
     * Filled only by setPeerName; stays null until then, and String.format writes "null" into a
     * bid-offer text bound before it is set.
     */
    private String peerName;
    private final ChatListener listener;
    private final ImageUrlBuilder imageUrlResolver;
    /**
     * Starts with no cursor (null, flags 0), so the list shows nothing until a cursor is supplied
     * through the CursorAdapter API.
     */
    public ChatAdapter(Activity context, long currentUserId, ChatListener listener) {
        // Flags 0 turns off auto-requery; cursor changes must be pushed in from outside.
        super(context, null, 0);
        inflater = LayoutInflater.from(context);
        this.currentUserId = currentUserId;
        this.context = context;
        this.listener = listener;
        // One URL builder per adapter, shared by the avatar thumbnails and the photo messages.
        this.imageUrlResolver = new ImageUrlBuilder(context);
    }

    @Override
    public int getViewTypeCount() {
        // Four kinds, matching the four constants above.
        return VIEW_TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        // getItem moves the adapter's cursor to the position and returns that same cursor, so
        // getViewKind reads the row being asked about.
        Cursor c = (Cursor) getItem(position);

        return getViewKind(c);
    }

    private int getViewKind(Cursor c) {
        // Column 10 holds the message kind; the two named kinds win before the sender check is
        // made. For example, a row with "TYPE_YOP_MESSAGE" becomes VIEW_TYPE_SERVICE whoever sent
        // it.
        String type = c.getString(10);

        if("TYPE_SYSTEM_MESSAGE".equals(type))
            return VIEW_TYPE_SYS;
        else if("TYPE_YOP_MESSAGE".equals(type))
            return VIEW_TYPE_SERVICE;
        else if (c.getLong(5) == currentUserId) {
            // Column 5 equals the logged-in user's id, so the message is the user's own and is
            // drawn on the sender side.
            return VIEW_TYPE_MY;
        } else {
            // Any other sender, including a null column that reads as 0, is drawn as the peer
            // unless currentUserId is also 0.
            return VIEW_TYPE_FRIEND;
        }
    }

    /**
     * Returns column 0 of the first row as an int, or -1 when the cursor is empty or absent.
     */
    public int getLastId() {
        // getItem(0) repositions the shared cursor on row 0 as a side effect.
        return getCount() > 0 ? ((Cursor) getItem(0)).getInt(0) : -1;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = null;
        // The layout is chosen from the row's kind, and the matching holder is stored as the tag
        // so that bindView can cast it back without checking.
        int type = getViewKind(cursor);
        switch (type) {
            case VIEW_TYPE_FRIEND:
                view = inflater.inflate(R.layout.list_item_chat_receiver, parent, false);
                view.setTag(new ReceiverHolder(view));
                break;
            case VIEW_TYPE_MY:
                view = inflater.inflate(R.layout.list_item_chat_sender, parent, false);
                view.setTag(new SenderHolder(view));
                break;
            case VIEW_TYPE_SYS:
                view = inflater.inflate(R.layout.list_item_chat_system, parent, false);
                view.setTag(new SystemHolder(view));
                break;
            case VIEW_TYPE_SERVICE:
                view = inflater.inflate(R.layout.list_item_chat_yop, parent, false);
                view.setTag(new ServiceHolder(view));
                break;
        }

        return view;
    }

    /**
     * Shared by the peer, own and service rows; system rows have no date view.
     */
    private void bindDate(final MessageHolder holder, final Cursor cursor) {
        // Column 2 holds the timestamp string; when it cannot be parsed, the date view is hidden
        // rather than left with a recycled value.
        Date dateMessage = FormatUtils.parseDate(cursor.getString(2));
        if(dateMessage == null)
            holder.dateText.setVisibility(View.GONE);
        else {
            // Renders relative to now, for example "5 minutes ago", so the text is only as fresh
            // as the last bind.
            String date = DateUtils.getRelativeTimeSpanString(dateMessage.getTime()).toString();
            holder.dateText.setText(date);
            holder.dateText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void bindView(View view, Context context, final Cursor cursor) {
        // Column 3 is the body text, and column 1 is the content type (MESSAGE, PHOTO and so on),
        // which is a separate column from the message kind read by getViewKind.
        int viewType = getViewKind(cursor);

        String text = cursor.getString(3);
        // Reads column 5, the same column that getViewKind compares with currentUserId, and
        // reports it on an avatar tap.
        final int messageId = cursor.getInt(5);
        final String type = cursor.getString(1);

        switch (viewType) {
            case VIEW_TYPE_FRIEND:
                ReceiverHolder receiverHolder = (ReceiverHolder) view.getTag();
                // Column 8 supplies the avatar source; only peer rows have a userPhotoView, which
                // SenderHolder leaves null.
                receiverHolder.userPhotoView.setImageURI(imageUrlResolver.thumbnailUri(cursor.getString(8)));
                // A new listener is set on every bind, so a recycled avatar never reports the id
                // of an earlier row.
                receiverHolder.userPhotoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onMessageClick(messageId);
                    }
                });

                bindBody(receiverHolder, cursor, type);
                bindDate(receiverHolder, cursor);

                break;
            case VIEW_TYPE_MY:
                SenderHolder senderHolder = (SenderHolder) view.getTag();
                // Column 9 greater than zero means read; both branches set an icon, so no icon is
                // left over from a recycled row.
                final boolean isRead = cursor.getInt(9) > 0;
                if(isRead){
                    senderHolder.contentCheckIcon.setImageResource(R.drawable.ic_check_msg_on);
                } else {
                    senderHolder.contentCheckIcon.setImageResource(R.drawable.ic_check_msg_off);
                }
                bindBody(senderHolder, cursor, type);
                bindDate(senderHolder, cursor);

                break;
            case VIEW_TYPE_SYS:
                SystemHolder h = (SystemHolder) view.getTag();
                // System rows show only the raw text from column 3; the content type is ignored.
                h.messageText.setText(text);
                break;
            case VIEW_TYPE_SERVICE:
                ServiceHolder serviceHolder = (ServiceHolder) view.getTag();
                // Plain text is set first; the branches below may replace it with a spanned
                // version.
                serviceHolder.messageText.setText(text);
                // Clears any click handler left on this recycled row, since only search actions
                // set one again.
                serviceHolder.messageLayout.setOnClickListener(null);

                if("HINT_CONTACT_SUPPORT".equals(type)) {
                    String supportText = text;
                    // When the support address is missing, indexOf gives -1 and endMailIndex still
                    // comes out positive, so the mailIndex >= 0 test is the check that actually
                    // matters.
                    int mailIndex = supportText.indexOf("disputa@support.example");
                    int endMailIndex = mailIndex + "disputa@support.example".length();
                    Spannable messageContainer = new SpannableString(supportText);
                    if(mailIndex >= 0 && endMailIndex > 0) {
                        // The address range becomes clickable, bold and colored; the clickable
                        // span reports onContactSupportClick instead of opening mail.
                        messageContainer.setSpan(new NoUnderlineClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                              listener.onContactSupportClick();
                            }
                        }, mailIndex, endMailIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        messageContainer.setSpan(new StyleSpan(Typeface.BOLD), mailIndex, endMailIndex, 0);
                        messageContainer.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.red_follow)), mailIndex, endMailIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    serviceHolder.messageText.setText(messageContainer);
                    // Without LinkMovementMethod, taps on a ClickableSpan are not delivered.
                    serviceHolder.messageText.setMovementMethod(LinkMovementMethod.getInstance());
                } else if ("ACTION_MESSAGE".equals(type)){
                    // Column 11 is the action's item type and column 12 its search tag; both are
                    // read only for action rows.
                    String itemType = cursor.getString(11);
                    serviceHolder.messageText.setText(text);
                    if("ITEMS_SEARCH".equals(itemType)) {
                        final String searchTag = cursor.getString(12);
                        // The localized click-here phrase is located inside the message; when it
                        // is absent, only the whole-row listener below handles taps.
                        if(text.contains(context.getString(R.string.click_here))) {
                            Spannable spannable = new SpannableString(text);
                            int startIndex = text.indexOf(context.getString(R.string.click_here));
                            // Span from the first match of the phrase to its end, for example the
                            // start index plus the phrase length, so only the phrase itself is
                            // tappable.
                            spannable.setSpan(new ClickableSpan() {
                                @Override
                                public void onClick(View widget) {
                                    listener.onSearchClick(searchTag);
                                }
                            }, startIndex, startIndex + context.getString(R.string.click_here).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            serviceHolder.messageText.setText(spannable);
                        }
                        // The whole layout also fires the same search, so a tap outside the phrase
                        // still works.
                        serviceHolder.messageLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                listener.onSearchClick(searchTag);
                            }
                        });
                    }
                }

                // Service rows get a date as well; system rows do not.
                bindDate(serviceHolder, cursor);
                break;
        }
    }

    /**
     * Sets up the body area shared by peer and own rows according to the content type; the method
     * must not be called with a null type, because a switch on a null String throws
     * NullPointerException.
     */
    private void bindBody(MessageHolder holder, Cursor cursor, final String type) {
        boolean isMedia = false;
        String text = cursor.getString(3);
        // Visibility is reset first because holders are recycled; a photo row would otherwise
        // leave the text area hidden for the next text row.
        holder.messageLayout.setVisibility(View.VISIBLE);
        holder.imageLayout.setVisibility(View.GONE);
        switch (type) {
            case "PHOTO":
                // For photos, column 3 carries the media id rather than text.
                final String mediaIdPictureMessage = cursor.getString(3);
                holder.messageLayout.setVisibility(View.GONE);
                holder.imageLayout.setVisibility(View.VISIBLE);
                // The photo is loaded through avatarUri, and a tap passes the type and the media
                // id to the listener.
                holder.photoView.setImageURI(imageUrlResolver.avatarUri(mediaIdPictureMessage));
                holder.photoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onMediaClick(type, mediaIdPictureMessage);
                    }
                });

                break;
            case "LOCATION":
                holder.messageLayout.setVisibility(View.GONE);
                holder.imageLayout.setVisibility(View.VISIBLE);
                // Column 3 holds a JSON object with numeric "lat" and "lon" fields.
                String jsonPosition = cursor.getString(3);
                try {
                    JSONObject object = new JSONObject(jsonPosition);
                    // optDouble yields NaN for a missing or non-numeric field, and the NaN is
                    // passed on to the URL builder and to the click callback.
                    final double latitude = object.optDouble("lat");
                    final double longitude = object.optDouble("lon");
                    String urlImage = AppUtils.mapUrl(latitude, longitude, 250, 250, "16");
                    // An empty URL leaves the photo view and its click handler as they were from
                    // the previous bind.
                    if (!TextUtils.isEmpty(urlImage)) {
                        holder.photoView.setImageURI(Uri.parse(urlImage));
                        holder.photoView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                listener.onLocationClick(latitude, longitude);
                            }
                        });
                    }
                } catch (JSONException e) {
                    // malformed position: no map preview
                    holder.imageLayout.setVisibility(View.GONE);
                }
                break;

            case "MESSAGE":
                // Resets the bold style and centered gravity that other branches or recycled rows
                // may have left behind.
                holder.messageText.setTypeface(null, Typeface.NORMAL);
                holder.messageText.setGravity(Gravity.START);

                break;
            case "BID_OFFER":
                // Column 4 is the campaign name and column 6 the coupon id; the offer price comes
                // from column 7.
                String campaingName = cursor.getString(4);
                String coupondId = cursor.getString(6);

                int myType = getViewKind(cursor);
                // The long offer text is only built for offers from the peer that carry a coupon
                // id; the user's own offers, or offers without one, fall to the short form.
                if(coupondId != null && myType == VIEW_TYPE_FRIEND){
                    double bidIdPrice = cursor.getDouble(7);
                    // The price is cut to an int, so 149.9 shows as "149", and peerName fills the
                    // first slot.
                    text = String.format(context.getString(R.string.made_offer_campaing), peerName, campaingName,
                            String.valueOf((int) bidIdPrice), coupondId);

                    Spannable messageContainer = new SpannableString(text);
                    // Shrinks everything from the first "(" to the end of the text to 80% size;
                    // for "Offer (id 7)" the span starts at index 6.
                    messageContainer.setSpan(new RelativeSizeSpan(0.8f), text.indexOf("("), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.messageText.setText(messageContainer);
                    // Marks the text as already set, so the plain setText below does not overwrite
                    // the spanned version.
                    isMedia = true;
                } else {
                    // The short form appends the campaign name on a new line after the body text.
                    text += "\n" + campaingName;
                }
                break;
            default:
                // Unknown types are centered and shown as plain text.
                holder.messageText.setGravity(Gravity.CENTER);
                holder.messageText.setText(text);
                break;
        }
        // Every type except the long bid offer ends with the plain text, even PHOTO and LOCATION,
        // whose text area is hidden.
        if (!isMedia) {
            holder.messageText.setText(text);
        }
    }

    /**
     * Must be called before bid-offer rows are bound, because bindBody reads the field at bind
     * time.
     */
    public void setPeerName(String peerName) {
        this.peerName = peerName;
    }

    /**
     * Base holder for the views used by bindBody and bindDate; each subclass fills only the views
     * its layout has, and the rest stay null.
     */
    static class MessageHolder {
        public TextView messageText;
        public LinearLayout messageLayout;
        public LinearLayout imageLayout;
        public TextView dateText;
        public TextView imageDateText;
        public SimpleDraweeView photoView;
        public SimpleDraweeView userPhotoView;

        /**
         * Private, so only the holder classes nested in this adapter can extend it.
         */
        private MessageHolder() {}
    }


    /**
     * Holder for the user's own messages; it adds the read-state icon and leaves userPhotoView
     * null.
     */
    static final class SenderHolder extends MessageHolder {
        public final ImageView contentCheckIcon;
        public final ImageView msgCheckIcon;

        public SenderHolder(View view) {
            messageText = (TextView) view.findViewById(R.id.txt_item_chat_message);
            messageLayout = (LinearLayout) view.findViewById(R.id.lyt_item_chat_message);
            dateText = (TextView) view.findViewById(R.id.txt_item_chat_date);
            imageDateText = (TextView) view.findViewById(R.id.txt_item_img_date);
            imageLayout = (LinearLayout) view.findViewById(R.id.lyt_item_chat_image);
            photoView = (SimpleDraweeView) view.findViewById(R.id.img_chat_item_photo);
            contentCheckIcon = (ImageView) view.findViewById(R.id.img_content_check);
            msgCheckIcon = (ImageView) view.findViewById(R.id.img_msg_check);
        }
    }

    /**
     * Holder for service rows; only the text, the layout and the date are found, which is all that
     * bindView and bindDate touch for this kind.
     */
    static final class ServiceHolder extends MessageHolder {
        public ServiceHolder(View view) {
            messageText = (TextView) view.findViewById(R.id.txt_item_chat_message);
            messageLayout = (LinearLayout) view.findViewById(R.id.lyt_item_chat_message);
            dateText = (TextView) view.findViewById(R.id.txt_item_chat_date);
        }
    }

    /**
     * Not a MessageHolder, because system rows show only text.
     */
    static final class SystemHolder {
        public final TextView messageText;

        public SystemHolder(View view) {
            messageText = (TextView) view.findViewById(R.id.txt_item_chat_message);
        }
    }

    static final class ReceiverHolder extends MessageHolder {
        public ReceiverHolder(View view) {
            messageText = (TextView) view.findViewById(R.id.txt_item_chat_message);
            messageLayout = (LinearLayout) view.findViewById(R.id.lyt_item_chat_message);
            dateText = (TextView) view.findViewById(R.id.txt_item_chat_date);
            imageDateText = (TextView) view.findViewById(R.id.txt_item_img_date);
            imageLayout = (LinearLayout) view.findViewById(R.id.lyt_item_chat_image);
            photoView = (SimpleDraweeView) view.findViewById(R.id.img_chat_item_photo);
            userPhotoView = (SimpleDraweeView) view.findViewById(R.id.img_chat_user_photo);
        }
    }

    /**
     * Callbacks through which rows report taps; each is called from a click listener created
     * during bind, on the UI thread.
     */
    public static interface ChatListener {

        void onLocationClick(double lat, double log);

        void onMessageClick(int msgID);

        void onSearchClick(String tag);

        void onMediaClick(String type, String data);

        void onContactSupportClick();
    }

}
