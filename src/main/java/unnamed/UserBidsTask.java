package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class UserBidsTask extends ApiTask {

    private final int lastResultId;
    private final String role;
    private final String statusFilter;

    public UserBidsTask(Context context, ApiTaskCallback listener, String role, int lastResultId, String statusFilter) {
        super(context, listener, 99, false);
        this.role = role;
        this.lastResultId = lastResultId;
        this.statusFilter = statusFilter;
    }

    /**
     * Lists the user's bids that have a deal, in the given role and closed within the last six
     * months, 20 per page.
     */
    protected Integer fetchUserBids(Void... params) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, -6);
        // US-locale pattern with milliseconds and a numeric zone offset. The cutoff is now
        // minus six calendar months.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);

        int userId = AppPreferences.getUserId(context);
        Cursor cursor = context.getContentResolver().query(DataContract.Users.contentUri, new String[]{"username"}, "_id = " + userId, null, null);
        // A profile sync is requested when no user id is saved (-1) or the user row is missing
        // locally. The bid request goes ahead either way, for the id saved after the sync.
        if (userId == -1 || ((cursor != null) && (cursor.getCount() == 0))) {
            // user is not in the local database yet
            YopSyncAdapter.syncUserProfile(context);
            userId = AppPreferences.getUserId(context);
        }
        if (cursor != null) {
            cursor.close();
        }

        Uri.Builder builder = ApiUrls.userBidsUrl(userId);
        builder.appendQueryParameter("has-deal", String.valueOf(true));
        builder.appendQueryParameter("as-role", role);
        builder.appendQueryParameter("closed-after", sdf.format(cal.getTime()));
        builder.appendQueryParameter("count", "30");

        // Only a positive lastResultId pages. The first page is signalled by -1, which also clears
        // stored results below.
        if (lastResultId > 0) {
            builder.appendQueryParameter("last-result-id", String.valueOf(lastResultId));
        }

        // The open and ready-to-rate filters apply only to the seller role. statusFilter
        // "SELLEROPEN" asks for open bids; any other value sends open=false.
        if ("SELLER".equals(role)) {
            boolean openStatus = "SELLEROPEN".equals(statusFilter);
            builder.appendQueryParameter("open", String.valueOf(openStatus));
            builder.appendQueryParameter("ready-to-rate", String.valueOf(true));
        }

        final ApiClient.ApiResponse response = ApiClient.getInstance().get(context, builder, null, "market-user-bids.v1");

        if (response.isSuccess()) {
            // Only exactly -1 clears the earlier rows for this statusFilter. 0 neither pages nor
            // clears.
            if (lastResultId == -1) {
                context.getContentResolver().delete(DataContract.RatingDealResult.contentUri, "key=?", new String[]{statusFilter});
            }

            BidSynchronizer synchronizer = new BidSynchronizer();
            synchronizer.syncBids(context, response.getBody(), statusFilter);
        }

        return response.getResultType();
    }

    @Override
    protected Integer doInBackground(Void... params) {
        return fetchUserBids(params);
    }
}
