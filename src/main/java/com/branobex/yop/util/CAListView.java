/*
 * Keeps an empty view and a refresh spinner in step with a list's adapter. setAdapter registers
 * one observer on the adapter, and its callbacks, setUpdating and setEmptyViewStub all end in
 * updateEmptyView, which reads the shared updating flag and the observed adapter. The same flag
 * drives both the spinner and the empty view, so a refresh layout attached at any time starts in
 * the current state.
 */
package com.branobex.yop.util;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewStub;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView that drives a pull-to-refresh spinner and an empty view, like CARecyclerView: the empty
 * view is inflated from its stub the first time the list is found empty outside an update, and
 * shown or hidden as the rows come and go.
 */
public class CAListView extends ListView {

    /**
     * Called once, right after the empty view has been inflated from its stub.
     */
    public interface OnEmptyViewInflatedListener {
        void onEmptyViewInflated(View inflatedView);
    }

    private SwipeRefreshLayout refreshLayout;
    private ViewStub emptyStub;
    private View emptyView;
    private OnEmptyViewInflatedListener emptyListener;
    private boolean updating;
    /**
     * The exact instance the observer is registered on, so the next setAdapter can unregister from
     * it.
     */
    private ListAdapter observedAdapter;

    /**
     * Both a change and an invalidation re-check the empty state, so clearing or refilling the
     * adapter shows or hides the empty view without a call from outside.
     */
    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            updateEmptyView();
        }

        @Override
        public void onInvalidated() {
            updateEmptyView();
        }
    };

    public CAListView(Context context) {
        super(context);
    }

    public CAListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CAListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Unregister before swapping, so the old adapter's changes can no longer toggle this
        // list's empty view.
        if (observedAdapter != null) {
            observedAdapter.unregisterDataSetObserver(dataObserver);
        }
        super.setAdapter(adapter);
        observedAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataObserver);
        }
        // Checked at once, because a new adapter may already be empty or filled and send no change
        // event.
        updateEmptyView();
    }

    public void setSwipeRefreshLayout(SwipeRefreshLayout refreshLayout, SwipeRefreshLayout.OnRefreshListener listener) {
        this.refreshLayout = refreshLayout;
        if (refreshLayout != null) {
            refreshLayout.setOnRefreshListener(listener);
            // Copies the current updating state, so a layout attached during an update shows its
            // spinner straight away.
            refreshLayout.setRefreshing(updating);
        }
    }

    public void setEmptyViewStub(ViewStub stub, OnEmptyViewInflatedListener listener) {
        this.emptyStub = stub;
        this.emptyListener = listener;
        updateEmptyView();
    }

    public void setUpdating(boolean updating) {
        this.updating = updating;
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(updating);
        }
        updateEmptyView();
    }

    public boolean isUpdating() {
        return updating;
    }

    /**
     * A null adapter counts as empty but never shows the empty view, and while updating the view
     * is left as it is. For example, an adapter with 0 rows and updating false shows the view;
     * with 3 rows it hides it.
     */
    private void updateEmptyView() {
        boolean empty = observedAdapter == null || observedAdapter.isEmpty();
        if (empty && !updating && observedAdapter != null) {
            // A ViewStub leaves its parent when inflated, so a null parent means it is already
            // spent and is never inflated twice.
            if (emptyView == null && emptyStub != null && emptyStub.getParent() != null) {
                emptyView = emptyStub.inflate();
                if (emptyListener != null) {
                    emptyListener.onEmptyViewInflated(emptyView);
                }
            }
            if (emptyView != null) {
                emptyView.setVisibility(View.VISIBLE);
            }
        } else if (emptyView != null && !empty) {
            emptyView.setVisibility(View.GONE);
        }
    }
}
