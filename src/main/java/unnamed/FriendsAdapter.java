/*
 * RecyclerView adapter over a cursor of users with two fixed rows in front of the data. Position 0
 * is the find-friends header, position 1 a list title, and position p ≥ 2 shows cursor row p−2. A
 * data row whose column 0 holds Integer.MAX_VALUE is shown as a loading row. Binding reads cursor
 * columns by fixed index and copies the row's values into the holder, whose click handler later
 * passes them to a FriendsListener. Setters for the header's two find rows trigger a full rebind.
 * getItemViewType moves the shared cursor, so any read of the cursor must position it again after
 * that call.
 */
package unnamed;
import android.support.v4.content.ContextCompat;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

public class FriendsAdapter extends CursorRecyclerAdapter {

    private final FriendsListener listener;
    private final ImageUrlBuilder imageUrls;
    /**
     * Read once at construction; -1 hides the follow button on every row.
     */
    private final int currentUserId;

    /**
     * These flags affect only the header row (view type 0).
     */
    private boolean facebookHidden = false;
    private boolean contactsHidden = false;

    public FriendsAdapter(Activity context, FriendsListener listener) {
        // Starts with no cursor; getItemCount then reports a single item, so only the header
        // shows.
        super(context, null);
        imageUrls = new ImageUrlBuilder(context);
        currentUserId = AppPreferences.getUserId(context);
        this.listener = listener;
    }

    public void setFacebookHidden(boolean facebookHidden) {
        this.facebookHidden = facebookHidden;
        // Rebinds every visible row so the header picks up the new flag.
        notifyDataSetChanged();
    }

    public void setContactsHidden(boolean contactsHidden) {
        this.contactsHidden = contactsHidden;
        notifyDataSetChanged();
    }

    @Override
    public void bindView(RecyclerView.ViewHolder holder, Cursor cursor, Context context) {
        bindUserView((UserViewHolder) holder, cursor, context);
    }


    public void bindUserView(UserViewHolder holder, Cursor cursor, Context context) {
        // Recomputing the type moves the cursor to the holder's position − 2. During a bind that
        // is the same row bindUserRow selected, so the reads below stay on it.
        int viewType = getItemViewType(holder.getAdapterPosition());
        if (viewType == 0) {
            // Header rows are bound with a null cursor, so this branch must not read it. Type 1
            // and type 3 rows bind nothing.
            holder.facebookRow.setVisibility(facebookHidden ? View.GONE : View.VISIBLE);
            holder.contactsRow.setVisibility(contactsHidden ? View.GONE : View.VISIBLE);
        } else if (viewType == 2) {
            // Columns by index: 0 id, 1 username (also the display name), 2 photo, 3 following,
            // 4/5 first/last name, 6 blocked, 7 source, 10 source ID. A query that returns columns
            // in another order breaks binding.
            holder.usernameView.setText(cursor.getString(1));
            String firstName = cursor.getString(4);
            String lastName = cursor.getString(5);
            // First 'A' with last 'B' gives 'A B'; first 'A' with a null last name gives 'A ' with
            // a trailing space; both null give an empty string.
            String fullName = "";
            if (firstName != null) {
                fullName += firstName + " ";
            }
            if (lastName != null) {
                fullName += lastName;
            }
            holder.fullNameView.setText(fullName);

            holder.userId = cursor.getInt(0);
            // Integer flags: any positive value is true, while 0 or a negative value is false.
            holder.following = cursor.getInt(3) > 0;
            holder.blocked = cursor.getInt(6) > 0;
            holder.photo = cursor.getString(2);
            holder.displayName = cursor.getString(1);
            holder.sourceId = cursor.getString(10);

            // Only ADDRESS_BOOK and FACEBOOK show the badge. Any other value, null included, hides
            // it, which also clears a badge left by a recycled holder.
            String totalFriendSource = cursor.getString(7);
            if ("ADDRESS_BOOK".equals(totalFriendSource)) {
                holder.recommendedContainer.setVisibility(View.VISIBLE);
                holder.sourceText.setText(R.string.user_contact_friend);
                holder.sourceIcon.setImageResource(R.drawable.ic_contacts_ff);
            } else if ("FACEBOOK".equals(totalFriendSource)) {
                holder.recommendedContainer.setVisibility(View.VISIBLE);
                holder.sourceText.setText(R.string.user_fb_friend);
                holder.sourceIcon.setImageResource(R.drawable.ic_facebook_ff);
            } else {
                holder.recommendedContainer.setVisibility(View.GONE);
            }

            // Blocked is checked before following, so a blocked user always shows the block state.
            // The viewer's own row never gets a button.
            if (currentUserId != -1 && holder.userId != currentUserId) {
                holder.followButton.setVisibility(View.VISIBLE);
                if (holder.blocked) {
                    holder.followButton.setBackgroundResource(R.drawable.block_red_pressed);
                    holder.followButton.setText("");
                    holder.followButton.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, R.drawable.ic_user_bloqued_white), null, null, null);
                    // setPadding takes raw pixels, not density-independent units.
                    holder.followButton.setPadding(16, 0, 16, 0);
                } else if (holder.following) {
                    holder.followButton.setBackgroundResource(R.drawable.follow_red_pressed);
                    holder.followButton.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, R.drawable.icn_following), null, null, null);
                    holder.followButton.setText(R.string.following_user);
                    holder.followButton.setTextColor(ContextCompat.getColor(context, R.color.white));
                } else {
                    holder.followButton.setBackgroundResource(R.drawable.red_border_white_button_pressed);
                    holder.followButton.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, R.drawable.icn_follow), null, null, null);
                    holder.followButton.setText(R.string.follow_user);
                    holder.followButton.setTextColor(ContextCompat.getColor(context, R.color.swipe_refresh_color2));
                }
            } else {
                // INVISIBLE keeps the button's layout space in the row, unlike GONE.
                holder.followButton.setVisibility(View.INVISIBLE);
            }

            String avatar = cursor.getString(2);
            holder.avatarView.setImageURI(imageUrls.listUri(avatar));
        }

    }

    /**
     * Positions 0 and 1 are bound without a cursor. For later positions, the cursor moves to
     * position − 2, so adapter position 5 reads row 3. It throws instead of binding when the
     * cursor is invalid or the row does not exist.
     */
    public void bindUserRow(UserViewHolder holder, int position) {
        if (position < 2) {
            bindUserView(holder, null, context);
        } else {
            if (!cursorValid) {
                throw new IllegalStateException("this should only be called when the cursor is valid");
            }

            int cursorPosition = position - 2;
            if (!cursor.moveToPosition(cursorPosition)) {
                throw new IllegalStateException("couldn't move cursor to position " + cursorPosition);
            }

            bindUserView(holder, cursor, context);
        }
    }

    /**
     * Types 0 to 3 choose the layout. Any other type leaves view null, and the ViewHolder
     * constructor rejects a null item view.
     */
    public UserViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        switch (viewType) {
            case 0: // find friends header
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_find_friends, parent, false);
                break;
            case 1: // friends list title
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_list_friends_title, parent, false);
                break;
            case 2: // user row
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_users, parent, false);
                break;
            case 3: // loading row
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading_view, parent, false);
                break;
        }
        return new UserViewHolder(view, listener);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        // RecyclerView passes the view type as this argument, so it goes straight through as
        // viewType.
        return createItemViewHolder(viewGroup, position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
        bindUserRow((UserViewHolder) vh, position);
    }

    @Override
    public int getItemCount() {
        // A null or invalid cursor, or one with no rows, gives 1 item: the header only. Otherwise
        // n rows give n + 2 items, so 10 rows make 12.
        int count = 0;

        if (cursorValid && cursor != null) {
            count = super.getItemCount();
        }
        if (count == 0) {
            count = 1;
        } else {
            count += 2;
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int viewType = 2;
        if (position == 0) { // header
            viewType = 0;
        } else if (position == 1) { // header2
            viewType = 1;
        } else if (cursor.moveToPosition(position - 2)) {
            // Integer.MAX_VALUE in the ID column marks the loading row rather than a user.
            if (cursor.getInt(0) == Integer.MAX_VALUE) {
                viewType = 3;
            }
        }
        return viewType;
    }

    public int getLastItemId() {
        // Moves to the last row and then back one, so it reads column 8 of the second-to-last row.
        // With no cursor, no rows or only one row, it returns -1.
        if (cursor != null && cursor.moveToLast() && cursor.moveToPrevious()) {
            return cursor.getInt(8);
        }
        return -1;
    }

    /**
     * A single holder class serves all four view types. Views absent from the inflated layout stay
     * null, and listeners are attached only to views that exist.
     */
    public static class UserViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView sourceText;
        private final TextView usernameView;
        private final TextView fullNameView;
        private final TextView followButton;
        private final SimpleDraweeView avatarView;
        private final ImageView sourceIcon;
        private final View recommendedContainer;

        /**
         * Filled by bindUserView for user rows only. Header holders keep the defaults (0, false,
         * null).
         */
        private int userId;
        private boolean following;
        private boolean blocked;
        private View facebookRow;
        private View contactsRow;
        private String photo;
        private String displayName;
        private String sourceId;
        private final FriendsListener listener;

        public UserViewHolder(View root, FriendsListener listener) {
            super(root);
            sourceText = (TextView) root.findViewById(R.id.txt_item_user_source);
            usernameView = (TextView) root.findViewById(R.id.txt_item_user_username);
            fullNameView = (TextView) root.findViewById(R.id.txt_item_user_full_name);
            followButton = (TextView) root.findViewById(R.id.btn_item_user_follow);
            avatarView = (SimpleDraweeView) root.findViewById(R.id.img_item_user_avatar);
            sourceIcon = (ImageView) root.findViewById(R.id.img_source);
            recommendedContainer = root.findViewById(R.id.lyt_container_recommended);
            View inviteRow = root.findViewById(R.id.lyt_invite_friends);
            facebookRow = root.findViewById(R.id.lyt_find_facebook_friends);
            contactsRow = root.findViewById(R.id.lyt_find_contacts);

            if (inviteRow != null) {
                inviteRow.setOnClickListener(this);
            }
            if (facebookRow != null) {
                facebookRow.setOnClickListener(this);
            }
            if (contactsRow != null) {
                contactsRow.setOnClickListener(this);
            }

            this.listener = listener;
            // Only layouts that contain the follow button also make the whole row clickable. Those
            // clicks fall through to onClickUser.
            if (followButton != null) {
                followButton.setOnClickListener(this);
                root.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btn_item_user_follow) {
                // Passes !following, the requested new state: tapping on an already followed user
                // sends follow=false.
                listener.onClickFollow(userId, !following, blocked, photo, displayName, sourceId);
            } else if (v.getId() == R.id.lyt_find_facebook_friends) {
                listener.onFindFacebookFriendsClicked();
            } else if (v.getId() == R.id.lyt_find_contacts) {
                listener.onFindContactsClicked();
            } else if (v.getId() == R.id.lyt_invite_friends) {
                listener.onInviteFriendsClicked();
            } else {
                // Any other view, such as the row itself, opens the user with the values from the
                // last bind.
                listener.onClickUser(userId, sourceId);
            }
        }
    }

    public interface FriendsListener {
        void onClickFollow(int userId, boolean follow, boolean block, String photo, String displayName, String sourceId);

        void onClickUser(int id, String sourceId);

        void onFindFacebookFriendsClicked();

        void onFindContactsClicked();

        void onInviteFriendsClicked();
    }
}
