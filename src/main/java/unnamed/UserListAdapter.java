/*
 * Shows a cursor of user rows as a list, where any row whose column 0 holds Integer.MAX_VALUE is
 * drawn as a loading row instead of a user. newView inflates one of two layouts and tags it with a
 * holder, and bindView later reads that tag to fill the row, so both must agree on the view type
 * that viewTypeOf picks. User rows get a follow button whose clicks go to the listener; it is
 * shown only when a user id is stored and the row is not that user. getNextPageId and
 * isLoadingAtEnd read column 8 near the end of the cursor for paging.
 */
package unnamed;
import android.support.v4.content.ContextCompat;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

public class UserListAdapter extends CursorAdapter {

    private final LayoutInflater inflater;
    private final UserFollowListener listener;
    /**
     * Read once at construction; -1 hides every follow button.
     */
    private final int currentUserId;
    private final ImageUrlBuilder imageUrls;
    private final Context context;

    public interface UserFollowListener {
        /**
         * bindView passes the clicked row's id, the inverted follow state, the blocked flag, and
         * the strings from columns 2, 1 and 10, in that order.
         */
        void onClickFollow(int userId, boolean newValue, boolean isBlocked, String avatarurl, String name, String emailHash);
    }

    public UserListAdapter(Activity activity, UserFollowListener listener) {
        // Starts with no cursor and flags 0, so no content observer is registered; rows appear
        // only once a cursor is supplied.
        super(activity, null, 0);
        this.inflater = LayoutInflater.from(activity);
        this.listener = listener;
        this.currentUserId = AppPreferences.getUserId(activity);
        this.imageUrls = new ImageUrlBuilder(activity);
        this.context = activity;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view;
        if (viewTypeOf(cursor) == UserViewHolder.ITEM_TYPE) {
            view = inflater.inflate(R.layout.list_item_users, parent, false);
            view.setTag(new UserViewHolder(view));
        } else {
            view = inflater.inflate(R.layout.loading_view, parent, false);
            view.setTag(new LoadingViewHolder(view));
        }

        return view;
    }

    static class UserViewHolder {
        private final TextView usernameView, fullNameView, followButton;
        private final SimpleDraweeView avatar;
        /**
         * Doubles as the adapter's view type value for user rows; loading rows use 1.
         */
        static final int ITEM_TYPE = 0;

        public UserViewHolder(View view) {
            this.usernameView = (TextView) view.findViewById(R.id.txt_item_user_username);
            this.fullNameView = (TextView) view.findViewById(R.id.txt_item_user_full_name);
            this.followButton = (TextView) view.findViewById(R.id.btn_item_user_follow);
            this.avatar = (SimpleDraweeView) view.findViewById(R.id.img_item_user_avatar);
        }
    }

    public int getNextPageId() {
        Cursor cursor = getCursor();
        if (cursor == null) {
            return -1;
        }
        // Reads the row before the last one, so a cursor with fewer than two rows yields -1.
        if (cursor.moveToLast() && cursor.moveToPrevious()) {
            return cursor.getInt(8);
        }
        return -1;
    }

    public boolean isLoadingAtEnd() {
        Cursor cursor = getCursor();
        if (cursor == null) {
            return false;
        }
        // False for an empty cursor, since moveToLast fails before column 8 is read.
        return cursor.moveToLast() && cursor.getInt(8) == Integer.MAX_VALUE;
    }

    // 1 marks the loading row, 0 a user row
    private int viewTypeOf(Cursor cursor) {
        // A null cursor counts as a user row, so a missing item never selects the loading layout.
        return cursor == null || cursor.getInt(0) != Integer.MAX_VALUE ? UserViewHolder.ITEM_TYPE : 1;
    }

    @Override
    public int getItemViewType(int position) {
        Cursor cursor = (Cursor) getItem(position);
        return viewTypeOf(cursor);
    }

    @Override
    public int getViewTypeCount() {
        // Must cover both values viewTypeOf returns, or list recycling could hand a view of the
        // wrong layout to bindView.
        return 2;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        if (viewTypeOf(cursor) == UserViewHolder.ITEM_TYPE) {
            final UserViewHolder holder = (UserViewHolder) view.getTag();
            holder.usernameView.setText(cursor.getString(1));
            // Built from whichever names are present: only first name "Ann" gives "Ann " with a
            // trailing space, and both null give an empty string.
            String fullName = "";
            String firstName = cursor.getString(4);
            String lastName = cursor.getString(5);
            if (firstName != null) {
                fullName += firstName + " ";
            }
            if (lastName != null) {
                fullName += lastName;
            }
            holder.fullNameView.setText(fullName);
            final int userId = cursor.getInt(0);
            final boolean isFollowing = cursor.getInt(3) > 0;
            final boolean isBlocked = cursor.getInt(6) > 0;
            final String avatarUrl = cursor.getString(2);
            final String name = cursor.getString(1);
            final String bonificationUrl = cursor.getString(10);


            // INVISIBLE rather than GONE keeps the button's space, so rows without it keep the
            // same layout.
            if (currentUserId != -1 && userId != currentUserId) {
                holder.followButton.setVisibility(View.VISIBLE);
                // The blocked style clears the text and shows only the icon.
                if(isBlocked){
                    holder.followButton.setBackgroundResource(R.drawable.block_red_pressed);
                    holder.followButton.setText("");
                    holder.followButton.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this.context, R.drawable.ic_user_bloqued_white), null, null, null);
                    holder.followButton.setPadding(16, 0, 16, 0);
                }else if (isFollowing) {
                    holder.followButton.setBackgroundResource(R.drawable.follow_red_pressed);
                    holder.followButton.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this.context, R.drawable.icn_following), null, null, null);
                    holder.followButton.setText(R.string.following_user);
                    holder.followButton.setTextColor(ContextCompat.getColor(this.context, R.color.white));
                } else {
                    holder.followButton.setBackgroundResource(R.drawable.red_border_white_button_pressed);
                    holder.followButton.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this.context, R.drawable.icn_follow), null, null, null);
                    holder.followButton.setText(R.string.follow_user);
                    holder.followButton.setTextColor(ContextCompat.getColor(this.context, R.color.swipe_refresh_color2));
                }

                // A new listener is set on every bind, capturing this row's final values, so a
                // recycled button never reports an earlier row.
                holder.followButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onClickFollow(userId, !isFollowing, isBlocked, avatarUrl, name, bonificationUrl);
                    }
                });
            } else {
                holder.followButton.setVisibility(View.INVISIBLE);
            }

            final String logo = cursor.getString(2);
            // Column 2 is also the avatar URL passed to the listener; here it goes through
            // imageUrls.listUri before loading.
            holder.avatar.setImageURI(imageUrls.listUri(logo));
        } else {
            LoadingViewHolder loading = (LoadingViewHolder) view.getTag();
            // Loading rows need no data from the cursor; the progress bar is only set to
            // indeterminate.
            loading.progressBar.setIndeterminate(true);
        }
    }
}
