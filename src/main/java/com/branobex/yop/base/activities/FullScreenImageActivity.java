/*
 * Shows product images full screen in a swipeable pager with a dot indicator, and hides the system
 * bars for immersive viewing. Images come from one of two sources. The first is a single imageUrl
 * passed in the intent. The second, used when a positive item id is given, is the item-images
 * provider: loader 0 queries it, filtered by variant hash, and hands the cursor to the adapter. A
 * delayed handler message and image taps switch the system UI between hidden and shown, and the
 * visibility listener fades the page indicator to match. Back hands the current page index to the
 * caller.
 */
package com.branobex.yop.base.activities;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.imagepipeline.request.ImageRequest;
import com.branobex.yop.base.util.CirclePageIndicator;

import unnamed.R;
import android.support.v4.content.ContextCompat;
import unnamed.ImageTapDetector;
import unnamed.ImageUrlBuilder;
import android.support.v4.view.PagerAdapter;
import unnamed.DataContract;
import unnamed.ZoomableImageView;

/**
 * Activity to view a product image full screen mode.
 */
public class FullScreenImageActivity extends Activity implements
        LoaderManager.LoaderCallbacks<Cursor>, ImageTapDetector.OnImageTapListener {

    private ImagePagerAdapter adapter;
    private ViewPager pager;
    private CirclePageIndicator pageIndicator;
    private View decorView;
    /**
     * Page to open once images load, or -1 when the intent omits it.
     */
    private int position;
    /**
     * Item whose images are queried; -1 when absent, and the loader only runs when this is
     * positive.
     */
    private int itemId;
    /**
     * Variant filter for the image query; null falls back to DEFAULT_VARIANT.
     */
    private String variantHash;

    /**
     * the handler used to hide the system UI.
     */
    private final Handler hideHandler = new Handler() {

        // Any message hides the system UI whatever its code; only message 0 is ever sent or
        // removed.
        @Override
        public void handleMessage(Message msg) {
            hideSystemUi();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_image);
        Intent intent = getIntent();
        position = intent.getIntExtra("position", -1);
        itemId = intent.getIntExtra("item_id", -1);
        variantHash = intent.getStringExtra("variant_hash");
        pageIndicator = (CirclePageIndicator) findViewById(R.id.titles);
        pager =  (ViewPager) findViewById(R.id.pager);
        // A non-null imageUrl extra makes the adapter report exactly one page, even if the loader
        // later supplies rows.
        adapter = new ImagePagerAdapter(this, intent.
                getStringExtra("imageUrl"));
        pager.setAdapter(adapter);
        pageIndicator.setViewPager(pager);
        // Without a positive item id no loader runs, and the pager depends on the imageUrl extra
        // alone.
        if(itemId > 0) {
            getLoaderManager().initLoader(0, null, this);
        }
        decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // animate UI showing or hiding
                boolean visible = (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0;
                // When the bars hide, the indicator fades out and slides down by its own height.
                // When they show, it returns to full opacity and its resting offset.
                pageIndicator.animate().
                        alpha(visible ? 1f : 0f).
                        translationY(visible ? 0 : pageIndicator.getHeight());
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus) {
            // Goes immersive 300 ms after focus is gained. Losing focus cancels any pending hide,
            // so none fires while the window lacks focus.
            scheduleHide(300);
        } else {
            hideHandler.removeMessages(0);
        }
    }

    /**
     * Schedule a system UI hide
     * @param delayMillis milliseconds to wait until hiding it.
     */
    private void scheduleHide(int delayMillis) {
        // Removing the queued message first keeps at most one hide pending, so repeated calls
        // restart the delay rather than stacking.
        hideHandler.removeMessages(0);
        hideHandler.sendEmptyMessageDelayed(0, delayMillis);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(itemId > 0) {
            // Loader 0 was created by initLoader in onCreate; restarting it here requeries the
            // images each time the activity resumes.
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Example: with no variant_hash extra, the bound argument is DEFAULT_VARIANT. Rows must
        // match the item id, have a non-null url and match the hash, and zOrder sets the page
        // order.
        String hash = variantHash == null ? "DEFAULT_VARIANT" : variantHash;
        return new CursorLoader(this, DataContract.ItemImages.CONTENT_URI, null,
                "item_id = " + itemId + " AND url IS NOT NULL AND variant_hash = ?",
                new String[]{hash}, "zOrder ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Only loader id 0 is ever started, and the check keeps any other id away from the
        // adapter.
        if (loader.getId() == 0) {
            adapter.swapCursor(data);
            // Position 0 is already the first page and -1 means none was given, so only 1 to
            // count-1 moves the pager. For example, position 2 with 3 rows jumps straight to the
            // third page without animation.
            if (position > 0 && position < adapter.getCount()) {
                // move pager to selected position
                pager.setCurrentItem(position, false);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if(loader.getId() == 0) {
            // Drops the adapter's reference to the cursor the loader is releasing.
            adapter.swapCursor((Cursor)null);
        }
    }

    /**
     * Hides the system UI. This makes the activity reach the full screen mode.
     */
    private void hideSystemUi() {
        // The immersive flags need KitKat; on older versions nothing changes and the bars stay.
        // IMMERSIVE lets an edge swipe bring the bars back, which the visibility listener then
        // reports.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
    }

    /**
     * Shows the system UI. This restore the non-fullscreen mode.
     */
    private void showSystemUi() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Only the LAYOUT_* flags are kept, so content stays laid out full screen while the
            // bars reappear over it.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

    @Override
    public void onBackPressed() {
        // returns the selected image position
        Intent i = new Intent();
        // The indicator tracks the pager it was bound to in onCreate, so its current page is the
        // image being viewed.
        i.putExtra("image_selected", pageIndicator.getCurrentPage());
        setResult(RESULT_CANCELED, i);
        finish();
    }

    /**
     * The paginated image adapter.
     */
    class ImagePagerAdapter extends PagerAdapter {

        /**
         * Single image URL from the intent; when non-null, getCount reports one page.
         */
        private final String url;
        private final Context context;
        private Cursor cursor;
        /**
         * Set only when a non-null cursor is swapped in. getCount and createPageView check this
         * flag together with the cursor itself.
         */
        private boolean hasCursor;

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // createPageView adds the view to the container and returns it as the page key that
            // isViewFromObject compares against.
            return createPageView(container, position);
        }

        private ImagePagerAdapter(Context context, String url) {
            super();
            this.url = url;
            this.context = context;
        }

        public void swapCursor(Cursor c) {
            // Swapping in the same cursor does nothing. A new non-null cursor calls
            // notifyDataSetChanged so the pager recounts its pages, while a null only clears the
            // flag.
            if (c != cursor) {
                this.cursor = c;
                if (c != null) {
                    hasCursor = true;
                    notifyDataSetChanged();
                } else {
                    hasCursor = false;
                }
            }
        }

        @Override
        public int getCount() {
            // Example: url null with a 3-row cursor gives 3 pages; a non-null url gives 1 whatever
            // the cursor; url null with no cursor gives 0.
            return url == null ? (hasCursor && cursor != null ? cursor.getCount() : 0) : 1;
        }

        /**
         * A cursor row's "url" column is used over the url field; with neither, an empty string is
         * passed on. The cursor is moved to the page index; past its rows, the url field is used.
         */
        public View createPageView(ViewGroup container, int position) {

            ZoomableImageView imageView = new ZoomableImageView(this.context);
            String url;

            if(this.hasCursor && this.cursor != null && cursor.moveToPosition(position)) {
                url = cursor.getString(cursor.getColumnIndex("url"));
            } else {
                url = this.url != null ? this.url : "";
            }

            // The chosen URL passes through ImageUrlBuilder.whiteCropUri before Fresco builds the
            // request.
            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(ImageRequest.
                            fromUri(new ImageUrlBuilder((Activity) this.context).
                                    whiteCropUri(url))).build();

            // Images scale to fit the page and show the progress_bar drawable while loading.
            GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(this.context.getResources())
                    .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                    .setProgressBarImage(ContextCompat
                            .getDrawable(this.context, R.drawable.progress_bar))
                    .build();
            imageView.setController(controller);
            imageView.setHierarchy(hierarchy);
            // Taps on the image reach the activity's onTap, which toggles the system UI.
            imageView.setTapListener(new ImageTapDetector(imageView, FullScreenImageActivity.this));
            // Each page fills the pager; destroyItem later removes this same view when the pager
            // discards the page.
            container.addView(imageView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Pages are keyed by their own view, so an identity comparison is enough.
            return view == o;
        }
    }

    @Override
    public void onTap() {
        // toogle full screen mode on and off
        if((decorView.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
            // A clear HIDE_NAVIGATION bit means the bars are showing, so go immersive; otherwise
            // restore them. This is the same bit the visibility listener tests, so toggling and
            // the indicator animation agree.
            hideSystemUi();
        } else {
            showSystemUi();
        }
    }
}
