/*
 * Abstract base fragment that forwards InfiniteScrollFragment's scroll-direction changes to the
 * host activity as camera show/hide calls, and handles item-list actions. A like tap packs its
 * values into a Bundle and hands it to DialogManager with action id 3; onAction later unpacks the
 * same keys for that id into a FavoriteTask. An item tap opens ItemDetailActivity with the item
 * and source ids. The host must implement CameraToggleListener, and the reference to it is held
 * only between onAttach and onDetach.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.branobex.yop.base.activities.ItemDetailActivity;

/**
 * Base Fragment that contains the logic to propagate Camera visibility
 * changes to containing Activity.
 */
public abstract class BaseItemFragment extends InfiniteScrollFragment implements
        ItemListAdapter.ItemActionListener, DialogManager.ActivityLaunchCallback {
    /**
     * Host activity captured in onAttach and cleared in onDetach; it is null outside that window,
     * so every use checks it first.
     */
    protected CameraToggleListener cameraListener;

    /**
     * Interface implemented by Activities to be notified of camera
     * visibility changes.
     */
    public interface CameraToggleListener {
        void setCameraHidden(boolean hidden);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without the interface fails at attach time with a RuntimeException, not later on
        // the first scroll.
        if (context instanceof CameraToggleListener) {
            cameraListener = (CameraToggleListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement ShowHideCameraInterface");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference stops calls into, and retention of, an activity the fragment has
        // left.
        cameraListener = null;
    }

    @Override
    protected void onScrollDirectionChanged(boolean scrollingDown) {
        super.onScrollDirectionChanged(scrollingDown);
        if (cameraListener != null) {
            // The direction flag is passed straight through, so scrolling down hides the camera
            // and scrolling up shows it.
            cameraListener.setCameraHidden(scrollingDown);
        }
    }

    @Override
    public void onAction(int actionId, Bundle data) {
        switch (actionId) {
            case 3: {
                final FragmentActivity activity = getActivity();
                if (activity != null) {
                    // These keys mirror the ones written in onClickLike, so the two methods must
                    // change together.
                    int favorites = data.getInt("extra_favorites");
                    int itemId = data.getInt("extra_item_id");
                    boolean isFavorite = data.getBoolean("extra_favorited");
                    boolean doubleClick = data.getBoolean("extra_double_tap");
                    String sourceId = data.getString("extra_source_id");

                    // A double-tap like is labelled "Double_Click" and any other like "List" in
                    // the FavoriteTask arguments.
                    FavoriteTask task = new FavoriteTask(activity, itemId, isFavorite,
                            favorites, doubleClick ? "Double_Click" : "List",
                            sourceId);
                    task.execute();
                }
                break;
            }
        }
    }

    @Override
    public void onClickLike(int itemId, boolean isFavorite, int favorites, boolean doubleTapped, String sourceId) {
        Bundle favData = new Bundle(5);
        favData.putInt("extra_item_id", itemId);
        favData.putBoolean("extra_favorited", isFavorite);
        favData.putInt("extra_favorites", favorites);
        favData.putBoolean("extra_double_tap", doubleTapped);
        favData.putString("extra_source_id", sourceId);
        // Action id 3 with this fragment as callback is the id that onAction switches on.
        DialogManager.getInstance().launchForResult(getActivity(), this, 3, favData);
    }

    @Override
    public void onItemClick(int itemId, String sourceId) {
        final FragmentActivity activity = getActivity();
        // getActivity() is null once detached, so a late click is ignored rather than building an
        // Intent without a context.
        if (activity != null) {
            Intent intent = new Intent(activity, ItemDetailActivity.class);
            intent.putExtra("item_id", itemId);
            intent.putExtra("source_id", sourceId);
            startActivity(intent);
        }
    }
}
