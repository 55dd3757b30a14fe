/*
 * Extends the item list adapter with up to two header rows above the inherited items. A promotions
 * carousel sits at position 0 and, only when the carousel is present, a horizontal strip of users
 * sits at position 1. Each header exists only while its cursor is non-null and non-empty.
 * getItemCount, getItemViewType and onBindViewHolder all shift positions by the number of header
 * rows before delegating to the base adapter. Carousel pages are built from promotion rows into a
 * CarouselPagerAdapter, and a Timer posts an auto-scroll task through a Handler so the pager moves
 * on the thread that bound it, which stopAutoScroll and startAutoScroll pause and resume.
 */
package unnamed;
import android.support.v4.content.ContextCompat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.branobex.yop.activities.ItemsActivity;
import com.branobex.yop.activities.LoginActivity;
import com.branobex.yop.base.activities.WebActivity;
import com.branobex.yop.base.util.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class PromotionsAdapter extends ItemListAdapter {

    /**
     * Projection for promotion rows; bindCarousel reads them by these indexes: 0 id, 1 name, 2
     * description, 3 image, 4 link, 5 auth flag.
     */
    public static final String[] PROMOTION_COLUMNS = new String[]{"promotions._id",
            "promotions.name",
            "promotions.description",
            "promotions.image",
            "promotions.link",
            "promotions.require_auth"};

    /**
     * One shared adapter for the users strip; bindUsers attaches it to whichever holder is bound
     * and hands it the current users cursor.
     */
    private PromoUsersAdapter usersAdapter;

    private Cursor usersCursor;
    private Cursor promotionsCursor;

    private Timer autoScrollTimer;
    private Handler handler;
    private Runnable autoScrollTask;
    /**
     * Next page the auto-scroll task will show; it is also overwritten with each page the pager
     * reports as selected.
     */
    private int carouselPosition;

    public PromotionsAdapter(Activity context, ItemListAdapter.ItemActionListener listener, boolean keepBids, boolean showPriceSymbol, AnalyticsTracker tracker) {
        super(context, listener, showPriceSymbol, tracker);
        usersAdapter = new PromoUsersAdapter(context, null, new ImageUrlBuilder(context));
    }

    private void bindCarousel(RecyclerView.ViewHolder holder, Cursor promotionsCursor, Context context) {
        // A missing or closed cursor leaves the holder as it was.
        if (promotionsCursor == null || promotionsCursor.isClosed()) return;
        final CarouselViewHolder carouselHolder = (CarouselViewHolder) holder;

        // The carousel switches to its secure mode whenever a users cursor is present at bind
        // time.
        boolean secure = usersCursor != null;
        ArrayList<CarouselItem> pagerItems = new ArrayList<>();
        for (int i = 0; i < promotionsCursor.getCount(); i++) {
            if (!promotionsCursor.moveToPosition(i)) continue;
            int promoId = promotionsCursor.getInt(0);
            String imageUrl = promotionsCursor.getString(3);
            String link = promotionsCursor.getString(4);
            String promoDescription = promotionsCursor.getString(2);
            String promoName = promotionsCursor.getString(1);
            // Any positive value in column 5 means the promotion's link needs auth parameters
            // appended.
            boolean requireAuth = promotionsCursor.getInt(5) > 0;
            pagerItems.add(new CarouselItem(promoId, imageUrl, link, promoDescription, secure, promoName, i, requireAuth));
        }
        CarouselPagerAdapter adapter = new CarouselPagerAdapter(pagerItems, context);
        carouselHolder.pager.setAdapter(adapter);
        carouselHolder.pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int i) {
                carouselPosition = i;
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        carouselHolder.pageIndicator.setFillColor(ContextCompat.getColor(context, R.color.btn_light_green));
        carouselHolder.pageIndicator.setStrokeColor(ContextCompat.getColor(context, R.color.white_transparent_90));
        carouselHolder.pageIndicator.setRadius(context.getResources().getDimension(R.dimen.circle_indicator_radius_small));
        carouselHolder.pageIndicator.setViewPager(carouselHolder.pager);

        final int size = pagerItems.size();
        if (size > 0) {
            // The Handler binds to the looper of the binding thread, so Timer ticks on a
            // background thread become pager moves on that thread.
            handler = new Handler();
            autoScrollTask = new Runnable() {
                @Override
                public void run() {
                    // Shows carouselPosition and then advances it, wrapping to 0 when it reaches
                    // the item count, so with 3 items the pages go 0, 1, 2, 0.
                    if (carouselPosition == size) carouselPosition = 0;
                    carouselHolder.pager.setCurrentItem(carouselPosition++, true);
                }
            };

            // Cancelling first stops a rebind from leaving a second timer running; on this path
            // the timer ticks every 3000 ms after a 3000 ms delay.
            if (autoScrollTimer != null) autoScrollTimer.cancel();

            autoScrollTimer = new Timer();
            autoScrollTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (handler != null) handler.post(autoScrollTask);
                }
            }, 3000, 3000);
        }
    }

    private void bindUsers(RecyclerView.ViewHolder holder, Cursor usersCursor, Context context) {
        UsersViewHolder usersHolder = (UsersViewHolder) holder;
        // The layout manager and list settings are rebuilt on every bind, and then the shared
        // adapter gets the current users cursor.
        LinearLayoutManager layout = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        usersHolder.usersList.setLayoutManager(layout);
        usersHolder.usersList.setScrollingTouchSlop(RecyclerView.TOUCH_SLOP_PAGING);
        usersHolder.usersList.setHasFixedSize(true);
        usersHolder.usersList.setAdapter(usersAdapter);
        usersAdapter.swapCursor(usersCursor);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Rows are bound from the inherited cursor, so binding before that cursor is valid is
        // treated as a programming error.
        if (cursorValid == false) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }

        // Maps adapter positions to item rows. Position 5 binds cursor row 3 with both headers and
        // row 4 with only the carousel. Without a carousel it binds row 5, even if users are
        // loaded.
        if (promotionsCursor != null) {
            if (position == 0) {
                bindCarousel(holder, promotionsCursor, context);
                return;
            }

            if (usersCursor != null) {
                if (position == 1) {
                    bindUsers(holder, usersCursor, context);
                    return;
                }
                position -= 2;
            } else position -= 1;
        }

        // A position the cursor cannot reach means the counts and the cursor disagree, so this
        // fails loudly instead of binding the wrong row.
        if (!cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        bindView(holder, cursor, context);
    }

    /**
     * Only cancels the timer; the Handler and task stay in place so startAutoScroll can resume
     * them.
     */
    public void stopAutoScroll() {
        if (autoScrollTimer != null) autoScrollTimer.cancel();
    }

    /**
     * Replaces any running timer with one that ticks every 2500 ms. The task runs only after a
     * carousel with items has been bound and has set the Handler.
     */
    public void startAutoScroll() {
        if (autoScrollTimer != null) autoScrollTimer.cancel();
        autoScrollTimer = new Timer();
        autoScrollTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (handler != null) handler.post(autoScrollTask);
            }
        }, 2500, 2500);
    }

    public void setPromotionsCursor(Cursor promotionsCursor) {
        if (this.promotionsCursor != null) {
            // The adapter owns the promotions cursor it holds and closes the old one before
            // replacing it.
            this.promotionsCursor.close();
            this.promotionsCursor = null;
        }

        // A null or empty cursor leaves the field null, which removes the carousel row and with it
        // the users row.
        if (promotionsCursor != null && promotionsCursor.getCount() > 0) {
            this.promotionsCursor = promotionsCursor;
        }
        // The carousel row comes or goes with the cursor, so every row may move.
        notifyDataSetChanged();
    }

    public void setUsersCursor(Cursor usersCursor) {
        // Follows the same ownership rule as promotions: the old users cursor is closed, and an
        // empty one is dropped so the users row disappears.
        if (this.usersCursor != null) {
            this.usersCursor.close();
            this.usersCursor = null;
        }
        if (usersCursor != null && usersCursor.getCount() > 0){
            this.usersCursor = usersCursor;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // With 10 items, a carousel and users, the count is 12; a users cursor without promotions
        // adds nothing. Until the cursor is valid the list is empty.
        if (cursorValid && cursor != null) {
            int itemCount = super.getItemCount();
            if (promotionsCursor != null) {
                itemCount += 1;
                if (usersCursor != null) itemCount += 1;
            }
            return itemCount;
        }
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Types 0 and 1 are reserved for the carousel and users rows. Other positions are shifted
        // by two when both headers are present, or by one with only the carousel, before the base
        // adapter picks their type.
        int adjustedPosition = position;

        if (promotionsCursor != null && usersCursor != null) {
            adjustedPosition -= 1;

            if (position == 1) {
                return 1;
            }

        }

        if (promotionsCursor != null) {
            adjustedPosition -= 1;

            if (position == 0) {
                return 0;
            }
        }

        return super.getItemViewType(adjustedPosition);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        View view;
        // The reserved header types get their own layouts; every other type is left to the base
        // adapter.
        switch (viewType) {
            case 0:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.carousel_view_pager, parent, false);
                holder = new CarouselViewHolder(view);
                break;
            case 1:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_promo_users, parent, false);
                holder = new UsersViewHolder(view);
                break;
            default:
                holder = super.onCreateViewHolder(parent, viewType);
        }
        return holder;
    }

    static class UsersViewHolder extends RecyclerView.ViewHolder {
        private final RecyclerView usersList;

        private UsersViewHolder(View itemView) {
            super(itemView);
            usersList = (RecyclerView) itemView.findViewById(R.id.recycler_users);
        }
    }

    static class CarouselViewHolder extends RecyclerView.ViewHolder {
        private final ViewPager pager;
        private final CirclePageIndicator pageIndicator;

        private CarouselViewHolder(View view) {
            super(view);
            pager = (ViewPager) view.findViewById(R.id.pager);
            pageIndicator = (CirclePageIndicator) view.findViewById(R.id.titles);
        }
    }

    static class CarouselPagerAdapter extends PagerAdapter {

        private final ArrayList<CarouselItem> items;
        private final Context context;
        /**
         * Holds the page most recently inflated by instantiateItem.
         */
        private ViewGroup currentView;

        private CarouselPagerAdapter(ArrayList<CarouselItem> pagerItems, Context context) {
            this.items = pagerItems;
            this.context = context;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            currentView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.view_carousel_images, container, false);
            SimpleDraweeView imageView = (SimpleDraweeView) currentView.findViewById(R.id.img_carousel);
            final TextView promoDescriptionTxt = (TextView) currentView.findViewById(R.id.txt_promo_description);
            TextView defaultPromoTxt = (TextView) currentView.findViewById(R.id.txt_title);
            final String imageUrl;
            // Secure mode is read from the first item, and every item carries the same flag
            // because bindCarousel gives them all one value. In secure mode every page shows item
            // 0.
            boolean secure = items != null && items.get(0).isSecure();

            final CarouselItem pagerItem = items != null ? items.get(secure ? 0 : position) : null;

            if (pagerItem != null) {
                imageUrl = pagerItem.getImageUrl();
                boolean secureUser = AppPreferences.isSecurePayment(context);
                // Stored images go through ImageUrlBuilder.bannerUri. A missing image falls back
                // to a bundled drawable with a login prompt whose text depends on the
                // secure-payment preference.
                if (imageUrl != null) {
                    imageView.setImageURI(ImageUrlBuilder.bannerUri(imageUrl));
                } else {
                    imageView.setImageURI(Uri.parse("res:/" + R.drawable.carousel_banner_background));
                    defaultPromoTxt.setVisibility(View.VISIBLE);
                    if (secureUser) {
                        defaultPromoTxt.setText(context.getString(R.string.campaing_not_logged_br));
                    } else {
                        defaultPromoTxt.setText(context.getString(R.string.campaing_not_logged));
                    }
                }
                // In secure mode only the second page shows the description, and no page gets a
                // click handler.
                if (secure) {
                    if (position > 0) {
                        promoDescriptionTxt.setVisibility(View.VISIBLE);
                        promoDescriptionTxt.setText(pagerItem.getDescription());
                    } else {
                        promoDescriptionTxt.setVisibility(View.GONE);
                    }
                } else {
                    final CarouselItem clickedItem = pagerItem;

                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Analytics.trackEventWithProperty(context, "App", "Campaign", "label", clickedItem.getName());
                            String link = clickedItem.getLink();
                            Intent intent;
                            // Without a link, a tap opens the promotion's item list, or login when
                            // the promotion has no image. With a link it opens the web screen;
                            // when the promotion requires auth, an instance parameter is appended,
                            // plus a token when a registration id is stored.
                            if (link == null || link.isEmpty()) {
                                if (imageUrl != null) {
                                    intent = new Intent(context, ItemsActivity.class);
                                    intent.putExtra("promotion_id", clickedItem.getId());
                                } else {
                                    intent = new Intent(context, LoginActivity.class);
                                }
                            } else {
                                if (clickedItem.requiresAuth()) {
                                    link = link + "?instance=" + PreferenceStore.getInstanceId(context);
                                    if (AppPreferences.hasRegistrationId(context))
                                        link = link + "&token=" + PreferenceStore.getToken(context);
                                }
                                intent = new Intent(context, WebActivity.class);
                                intent.putExtra("url", link);
                                intent.putExtra("title_string", clickedItem.getName());
                            }
                            context.startActivity(intent);
                        }
                    });
                }
            }
            // The inflated page is itself the key object, which isViewFromObject compares by
            // identity and destroyItem removes.
            container.addView(currentView);
            return currentView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            int promoSize = 0;
            if (items != null) {
                // Secure mode always has two pages; otherwise there is one page per promotion, and
                // a null list gives none.
                promoSize = items.get(0).isSecure() ? 2 : items.size();
            }
            return promoSize;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }
    }

}
