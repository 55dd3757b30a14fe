package com.branobex.yop.util;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewStub;

/**
 * RecyclerView that drives a pull-to-refresh spinner and an empty view. While updating, the
 * spinner shows; once an update ends, or the data changes outside an update, the empty view is
 * inflated from its stub (the first time) and shown when the adapter holds no rows, and hidden
 * otherwise.
 */
public class CARecyclerView extends RecyclerView {

    /**
     * Called once, right after the empty view has been inflated from its stub.
     */
    public interface OnEmptyViewListener {
        void onEmptyViewInflated(View emptyView);
    }

    /**
     * Same listener, under the name some screens use.
     */
    public interface EmptyViewListener extends OnEmptyViewListener {
    }

    /**
     * Same listener, under the name some screens use.
     */
    public interface EmptyViewCallback extends OnEmptyViewListener {
    }

    /**
     * Same listener, for screens that name the method onEmptyInflated.
     */
    public interface OnEmptyInflatedListener extends OnEmptyViewListener {
        void onEmptyInflated(View emptyView);

        @Override
        default void onEmptyViewInflated(View emptyView) {
            onEmptyInflated(emptyView);
        }
    }

    private SwipeRefreshLayout refreshLayout;
    private ViewStub emptyStub;
    private View emptyView;
    private OnEmptyViewListener emptyListener;
    private boolean updating;

    private final AdapterDataObserver dataObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyView();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyView();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyView();
        }
    };

    public CARecyclerView(Context context) {
        super(context);
    }

    public CARecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CARecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(@Nullable Adapter adapter) {
        Adapter old = getAdapter();
        if (old != null) {
            old.unregisterAdapterDataObserver(dataObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(dataObserver);
        }
        updateEmptyView();
    }

    /**
     * Pulling the layout calls listener.onRefresh; the spinner then follows setUpdating.
     */
    public void setRefreshLayout(SwipeRefreshLayout refreshLayout, SwipeRefreshLayout.OnRefreshListener listener) {
        this.refreshLayout = refreshLayout;
        if (refreshLayout != null) {
            refreshLayout.setOnRefreshListener(listener);
            refreshLayout.setRefreshing(updating);
        }
    }

    /**
     * The stub needs its layout resource set before the view is first found empty.
     */
    public void setEmptyView(ViewStub stub, OnEmptyViewListener listener) {
        this.emptyStub = stub;
        this.emptyListener = listener;
        updateEmptyView();
    }

    public void setEmptyViewStub(ViewStub stub, OnEmptyViewListener listener) {
        setEmptyView(stub, listener);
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

    private void updateEmptyView() {
        Adapter adapter = getAdapter();
        boolean empty = adapter == null || adapter.getItemCount() == 0;
        if (empty && !updating && adapter != null) {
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
