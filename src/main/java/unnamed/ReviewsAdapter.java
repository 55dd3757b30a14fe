/*
 * Shows reviews from a cursor as list rows with avatar, username, message, relative date, role and
 * rating icon. The adapter starts without a cursor and shows nothing until one is supplied.
 * newView inflates a row and tags a holder on it, and bindView fills that holder from fixed column
 * indexes. Tapping the avatar passes the row's column-5 value to the OnReviewClickListener.
 * getLastItemId reads column 8 of the final row.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

public class ReviewsAdapter extends CursorAdapter {

    private final LayoutInflater inflater;
    private final OnReviewClickListener listener;
    private final ImageUrlBuilder imageResolver;

    public ReviewsAdapter(Activity activity, OnReviewClickListener listener) {
        // A null cursor gives zero rows until a cursor is supplied, and flags 0 leave automatic
        // requery off.
        super(activity, null, 0);
        this.inflater = LayoutInflater.from(activity);
        this.listener = listener;
        this.imageResolver = new ImageUrlBuilder(activity);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(R.layout.list_item_reviews, parent, false);
        // The holder is built once per row view, so bindView only casts the tag.
        view.setTag(new ReviewViewHolder(view));
        return view;
    }

    /**
     * Returns column 8 of the last row, or -1 when there is no last row.
     */
    public int getLastItemId() {
        // getItem moves the adapter's cursor to the last row and returns it, so the cursor is left
        // on that row afterwards.
        Cursor c = getCount() > 0 ? (Cursor) getItem(getCount() - 1) : null;
        return c != null? c.getInt(8): -1;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        ReviewViewHolder tag = (ReviewViewHolder) view.getTag();

        // Columns read by index: 1 creation time, 2 role, 3 rating, 4 message, 5 review id, 6
        // username, 7 avatar path.
        String avatarPath = cursor.getString(7);

        tag.avatar.setImageURI(imageResolver.thumbnailUri(avatarPath));
        tag.usernameView.setText(cursor.getString(6));
        tag.messageView.setText(cursor.getString(4));

        String createdAt = cursor.getString(1);

        tag.dateView.setText(FormatUtils.relativeTime(createdAt));

        // Any role other than exactly "SELLER" is shown as buyer.
        if (cursor.getString(2).equals("SELLER")) {
            tag.roleView.setText(R.string.as_seller);
        }
        else {
            tag.roleView.setText(R.string.as_buyer);
        }

        // Rating value: 1 positive, 0 neutral, -1 negative.
        switch (cursor.getInt(3)) {
            case 1:
                tag.icon.setImageResource(R.drawable.ic_rating_positive_green);
                break;
            case 0:
                tag.icon.setImageResource(R.drawable.ic_rating_neutral_grey);
                break;
            case -1:
                tag.icon.setImageResource(R.drawable.ic_rating_negative_red);
                break;
        }

        // The id is read now because the listener fires later, after the cursor has moved to other
        // rows.
        final int reviewId = cursor.getInt(5);

        // The listener is replaced on each bind, so a recycled row reports the review it currently
        // shows.
        tag.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onReviewClick(reviewId);
            }
        });
    }

    public interface OnReviewClickListener {
        void onReviewClick(int idRating);
    }

    static class ReviewViewHolder {
        private final SimpleDraweeView avatar;
        private final ImageView icon;
        private final TextView usernameView;
        private final TextView messageView;
        private final TextView dateView;
        private final TextView roleView;

        public ReviewViewHolder(View view) {
            this.avatar = (SimpleDraweeView) view.findViewById(R.id.img_item_reviews_photo);
            this.icon = (ImageView) view.findViewById(R.id.img_activity_icn);
            this.usernameView = (TextView) view.findViewById(R.id.txt_item_reviews_username);
            this.messageView = (TextView) view.findViewById(R.id.txt_item_reviews_message);
            this.dateView = (TextView) view.findViewById(R.id.txt_item_reviews_date);
            this.roleView = (TextView) view.findViewById(R.id.txt_item_reviews_role);
        }
    }
}
