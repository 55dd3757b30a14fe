/*
 * Abstract set of navigation and action hooks that screens call to open search, maps, chats,
 * profiles, offers and listings, and to update or create listing fragments.
 * BaseApplication.createNavigator supplies instances for a given event type and title. The only
 * state is the type and title, both fixed in the constructor and visible to subclasses.
 */
package unnamed;

import android.app.FragmentManager;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;

import com.branobex.yop.base.activities.ItemDetailActivity;

import java.io.Serializable;
import java.util.Map;

public abstract class Navigator {

    protected final int type;
    protected final String title;

    public Navigator(int type, String title) {
        this.type = type;
        this.title = title;
    }

    public abstract void openSearch(Context context, Serializable data);

    public abstract void openMap(Context context, double latitude, double longitude, String itemTitle);

    public abstract Fragment createFragment(int itemDistance);

    public abstract void sellItem(Context context);

    /**
     * The filter and sort state arrives as ten separate ints. Since they share one type, the
     * compiler cannot catch arguments passed in the wrong order.
     */
    public abstract void updateFragment(Fragment fragment, Cursor cursor, int categoryFilterId,
                                 int subcategoryFilterId, int minPriceFilter, int maxPriceFilter,
                                 int selectedDistance, int sortMode, int sortFieldIndex, int loadMoreFilter);

    public abstract void openProfile(BaseActivity activity, int eventType);

    public abstract void openBuyNow(BaseActivity activity, int eventType, Map<String, Object> params, String extra);

    public abstract void showPrompt(Context context, int id);

    public abstract void openChat(Context context, String type, int id, String name);

    public abstract void fetchLocation(ItemDetailActivity activity);

    public abstract boolean canShowOffers();

    public abstract void openOffers(Context context);

    public abstract void openListings(Context context);

    public abstract void reportItem(Context context);

    public abstract void openSupportChat(Context context);

    public abstract void onClickLike(Context context, boolean like, int itemId);

    /**
     * Takes both the activity and a FragmentManager from android.app, not from the support
     * library.
     */
    public abstract void onClickFollow(BaseActivity activity, FragmentManager fragmentManager, boolean follow, String actionName, String displayName, int userId);

    public abstract void openReview(ApiTaskCallback callback, AnalyticsTracker analytics, Context context, String itemId);
}
