/*
 * Lists email and push notification switches under two section headers, in one flat list of
 * strings. The constructor lays the list out as email header, email keys, push header, push keys,
 * and keeps the email key count to tell the sections apart. getItemViewType uses that count to
 * split header rows from switch rows, and getView binds each kind with its own layout and holder.
 * Toggling a switch writes straight into the map it came from, and getEmailSetting and
 * getPushSetting read those maps back.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class NotificationSettingsAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final List<String> items;
    private final int emailCount;

    /**
     * Both maps are the caller's own instances, so toggles made in the list show up in the
     * caller's maps too.
     */
    private final HashMap<String, Boolean> emailSettings;
    private final HashMap<String, Boolean> pushSettings;

    public NotificationSettingsAdapter(Context context, HashMap<String, Boolean> emailSettings, HashMap<String, Boolean> pushSettings) {
        inflater = LayoutInflater.from(context);
        this.emailSettings = emailSettings;
        this.pushSettings = pushSettings;

        // The keys are copied once, in the maps' key-set iteration order, so keys added to the
        // maps later do not appear as rows.
        Collection mappings = new ArrayList(this.emailSettings.keySet());
        Collection mappings2 = new ArrayList(this.pushSettings.keySet());
        items = new ArrayList<>();
        items.add(context.getResources().getString(R.string.email_notifications));
        items.addAll(mappings);
        items.add(context.getResources().getString(R.string.push_notifications));
        items.addAll(mappings2);
        // Example: 3 email keys and 2 push keys give 7 items, with headers at 0 and 4, email rows
        // at 1 to 3 and push rows at 5 and 6.
        emailCount = mappings.size();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getViewTypeCount()
    {
        return 2;
    }

    // Type 0 is a section header: the email header at 0 and the push header right after the email entries.
    @Override
    public int getItemViewType(int position)
    {
        return position == 0 || position == 1 + emailCount?  0: 1;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        // The view type picks the layout, so a recycled view always matches the holder kind read
        // from its tag.
        int type = getItemViewType(i);

        if (type == 0) {

            NotificationViewHolder holder;

            if (view == null) {
                view = inflater.inflate(R.layout.list_item_notification_title, viewGroup, false);
                holder = new NotificationViewHolder();
                holder.titleView = (TextView) view.findViewById(R.id.txt_list_item_notification_title);
                view.setTag(holder);
            } else {
                holder = (NotificationViewHolder) view.getTag();
            }

            holder.titleView.setText(items.get(i));
            // Only the first header hides its divider, so the push header is set apart from the
            // email rows above it.
            view.findViewById(R.id.divider_title).setVisibility(i == 0 ? View.GONE : View.VISIBLE);

        } else {
            NotificationViewHolder holder;

            if (view == null) {
                view = inflater.inflate(R.layout.list_item_notification, viewGroup, false);
                holder = new NotificationViewHolder();
                holder.titleView = (TextView) view.findViewById(R.id.txt_list_item_notification);
                holder.toggle = (ToggleButton) view.findViewById(R.id.switch_notification);
                view.setTag(holder);
            } else {
                holder = (NotificationViewHolder) view.getTag();
            }

            final String key = items.get(i);

            // A key with no title resource of its own shows under its own name.
            int titleRes = getNotificationTitleRes(key);
            if (titleRes != -1) holder.titleView.setText(titleRes); else holder.titleView.setText(key);

            // Header positions were handled above, so here 1 to emailCount are email rows; with 3
            // email keys, position 3 reads emailSettings and position 5 reads pushSettings.
            if (i <= emailCount) {
                Boolean value = emailSettings.get(key);

                // A key with no value, or a null value, shows as off.
                holder.toggle.setChecked(value != null ? value : false);

                // A new listener is set on each bind, replacing the one a recycled row carried, so
                // the toggle writes to the key it now shows. A click listener is used because
                // setChecked above does not fire it.
                holder.toggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        boolean isChecked = ((ToggleButton) view).isChecked();
                        emailSettings.put(key, isChecked);
                    }
                });
            } else {
                Boolean value = pushSettings.get(key);

                holder.toggle.setChecked(value != null ? value : false);

                holder.toggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        boolean isChecked = ((ToggleButton) view).isChecked();
                        pushSettings.put(key, isChecked);
                    }
                });
            }
        }

        return view;
    }

    /**
     * The result is null for a key the map does not hold.
     */
    public Boolean getPushSetting(String key) {
        return pushSettings.get(key);
    }

    public Boolean getEmailSetting(String key) {
        return emailSettings.get(key);
    }

    /**
     * Header rows fill only titleView, so toggle stays null in their holders.
     */
    static class NotificationViewHolder {
        TextView titleView;
        ToggleButton toggle;

        private NotificationViewHolder() {}
    }

    /**
     * Returns -1 for any key outside the listed cases, which makes getView show the raw key
     * instead.
     */
    private int getNotificationTitleRes(String notification) {
        int stringId = -1;
        switch (notification) {
            case "new_offer":
                stringId = R.string.new_offer_notification;
                break;
            case "new_comment":
                stringId = R.string.new_comment_notification;
                break;
            case "new_comment_subscribed":
                stringId = R.string.new_comment_subscribed_notification;
                break;
            case "new_chat":
                stringId = R.string.new_chat_notification;
                break;
            case "new_follower":
                stringId = R.string.new_follower_notification;
                break;
            case "item_listed":
                stringId = R.string.item_listed_notification;
                break;
            case "offer_status_changed":
                stringId = R.string.offer_status_changed_notification;
                break;
            case "new_feedback":
                stringId = R.string.new_feedback_notification;
                break;
        }
        return stringId;
    }
}
