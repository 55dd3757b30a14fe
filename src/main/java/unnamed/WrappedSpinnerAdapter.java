/*
 * Wraps a spinner adapter and inserts a prompt at position 0, shifting every wrapped item down by
 * one. At positions above 0, views come from the wrapped adapter at position - 1. At position 0,
 * getView inflates promptResource, and getDropDownView inflates dropDownResource or returns a
 * blank View when none was given. Observers and stable ids are delegated to the wrapped adapter,
 * and the prompt row is disabled.
 */
package unnamed;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;

public class WrappedSpinnerAdapter implements ListAdapter, SpinnerAdapter {
    protected final SpinnerAdapter wrappedAdapter;
    protected final Context context;
    protected final int promptResource;
    protected final int dropDownResource;
    protected final LayoutInflater inflater;

    public WrappedSpinnerAdapter(SpinnerAdapter wrappedAdapter, int promptResource, Context context) {
        // -1 as dropDownResource means no drop-down prompt layout.
        this(wrappedAdapter, promptResource, -1, context);
    }

    public WrappedSpinnerAdapter(SpinnerAdapter wrappedAdapter, int promptResource, int dropDownResource, Context context) {
        this.wrappedAdapter = wrappedAdapter;
        this.context = context;
        this.promptResource = promptResource;
        this.dropDownResource = dropDownResource;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            return getPromptView(parent);
        } else {
            // convertView is not handed on, so a recycled prompt view never reaches the wrapped
            // adapter; wrapped views are built anew on each call.
            return wrappedAdapter.getView(position - 1, null, parent);
        }
    }

    protected View getPromptView(ViewGroup parent) {
        return inflater.inflate(promptResource, parent, false);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            return dropDownResource == -1 ? new View(context) : getDropDownPromptView(parent);
        } else {
            return wrappedAdapter.getDropDownView(position - 1, null, parent);
        }
    }

    protected View getDropDownPromptView(ViewGroup parent) {
        return inflater.inflate(dropDownResource, parent, false);
    }

    @Override
    public int getCount() {
        // An empty wrapped adapter gives 0, so even the prompt is hidden; 3 wrapped items give 4
        // rows.
        return wrappedAdapter.getCount() == 0 ? 0 : wrappedAdapter.getCount() + 1;
    }

    @Override
    public Object getItem(int position) {
        return position == 0 ? null : wrappedAdapter.getItem(position - 1);
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // Position 0 gets id -1, and position 3 gets the wrapped id of item 2.
        return position >= 1 ? wrappedAdapter.getItemId(position - 1) : position - 1;
    }

    @Override
    public boolean hasStableIds() {
        return wrappedAdapter.hasStableIds();
    }

    @Override
    public boolean isEmpty() {
        return wrappedAdapter.isEmpty();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        wrappedAdapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        wrappedAdapter.unregisterDataSetObserver(observer);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Only the prompt at position 0 is disabled, which is why areAllItemsEnabled returns false.
     */
    @Override
    public boolean isEnabled(int position) {
        return position != 0;
    }
}
