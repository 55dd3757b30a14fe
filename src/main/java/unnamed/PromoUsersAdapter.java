/*
 * Binds cursor rows of promotion users to avatar images in a RecyclerView. onCreateViewHolder and
 * bindView delegate to createHolder and bindUser. bindUser reads the cursor by column index in the
 * order of PROJECTION_COLUMNS. Tapping an avatar logs an analytics event and opens that user's
 * profile screen.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.branobex.yop.activities.ProfileActivity;

public class PromoUsersAdapter extends CursorRecyclerAdapter {

    /**
     * bindUser reads columns by index, 1 for the user id and 2 for the image, so a query must
     * request the columns in exactly this order.
     */
    public static final String[] PROJECTION_COLUMNS = {
            "promotion_users._id",
            "promotion_users.user_id",
            "promotion_users.image"
    };

    private final ImageUrlBuilder imageResolver;

    public PromoUsersAdapter(Context context, Cursor c, ImageUrlBuilder imageResolver) {
        super(context, c);
        this.imageResolver = imageResolver;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void bindView(RecyclerView.ViewHolder viewholder, Cursor cursor, Context context) {
        bindUser(((PromoUserViewHolder) viewholder), cursor, context);
    }

    public void bindUser(final PromoUserViewHolder holder, final Cursor cursor, final Context context) {

        // The stored image path is turned into a displayable URI by the shared ImageUrlBuilder.
        holder.avatar.setImageURI(imageResolver.listUri(cursor.getString(2)));

        // The id is read now because the cursor will later sit on other rows, and the click
        // listener needs this row's value.
        final int userId = cursor.getInt(1);

        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.trackEvent(context, "App", "CampaignUsers");
                Intent i = new Intent(context, ProfileActivity.class);
                // The profile screen receives the user id under the "idUser" extra.
                i.putExtra("idUser", userId);
                context.startActivity(i);
            }
        });
    }

    /**
     * The view type is ignored, because every row uses the same layout.
     */
    public PromoUserViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_promo_users, parent, false);
        return new PromoUserViewHolder(view);
    }


    public static class PromoUserViewHolder extends RecyclerView.ViewHolder {
        private final ImageView avatar;

        public PromoUserViewHolder(View view) {
            super(view);
            this.avatar = (ImageView) view.findViewById(R.id.img_promo_user);
        }
    }
}
