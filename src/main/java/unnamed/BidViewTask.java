/*
 * Fetches one bid from the API in the background and, when the call succeeds, passes the response
 * body to BidSynchronizer.syncOrder to be stored. doInBackground only delegates to fetchBidView,
 * which returns the response's result type whether or not the call succeeded.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;

public class BidViewTask extends ApiTask {

    private final int bidId;

    public BidViewTask(Context context, int bidId) {
        super(context, null, 99, false);
        this.bidId = bidId;
    }

    protected Integer fetchBidView(Void... params) {
        Uri.Builder builder = ApiUrls.bidUrl(bidId);
        final ApiClient.ApiResponse response = ApiClient.getInstance().get(context, builder, null, "market-bid-view.v3");

        if (response.isSuccess()) {
            BidSynchronizer synchronizer = new BidSynchronizer();
            synchronizer.syncOrder(context, response.getBody());
        }
        return response.getResultType();
    }

    @Override
    protected Integer doInBackground(Void... params) {
        return fetchBidView(params);
    }
}
