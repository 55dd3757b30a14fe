/*
 * Shows the rows of a Cursor in a RecyclerView, using the "_id" column as the stable item id.
 * cursorValid decides whether the cursor may be read: the constructor and swapCursor set it, and
 * the inner observer sets it again whenever the cursor reports a change or is invalidated.
 * onBindViewHolder moves the cursor to the row before calling the subclass's bindView.
 * changeCursor builds on swapCursor and also closes the cursor it replaces.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.support.v7.widget.RecyclerView;

/**
 * RecyclerView adapter backed by a Cursor that has an "_id" column.
 * @param <VH>
 */
public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    protected final Context context;
    protected boolean cursorValid;
    protected Cursor cursor;
    private int idColumnIndex;
    private final DataSetObserver changeObserver;

    protected CursorRecyclerAdapter(Context context, Cursor cursor) {
        this.context = context;
        this.cursor = cursor;
        cursorValid = cursor != null;
        // getColumnIndex returns -1 when "_id" is missing, so getItemId would then fail;
        // swapCursor uses getColumnIndexOrThrow and fails at once instead.
        idColumnIndex = cursorValid ? this.cursor.getColumnIndex("_id") : -1;
        changeObserver = new CursorObserver();
        if (this.cursor != null) {
            this.cursor.registerDataSetObserver(changeObserver);
        }
    }

    protected Cursor getCursor() {
        return cursor;
    }

    @Override
    public int getItemCount() {
        // With no valid cursor the list is empty, so RecyclerView never binds a row then.
        return (cursorValid && cursor != null) ? cursor.getCount() : 0;
    }

    @Override
    public long getItemId(int position) {
        // Returns 0 when the cursor is invalid or the row cannot be reached.
        return (cursorValid && cursor != null && cursor.moveToPosition(position)) ? cursor.getLong(idColumnIndex) : 0;
    }

    @Override
    public void setHasStableIds(boolean hasStableIds) {
        // The argument is ignored; stable ids stay on, because getItemId always returns row ids.
        super.setHasStableIds(true);//must have stable ids
    }

    @Override
    public void onBindViewHolder(VH viewHolder, int position) {
        if (!cursorValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        if (!cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        // The cursor is already moved to the row, so bindView reads the current row and must not
        // move it.
        bindView(viewHolder, cursor, context);
    }

    protected abstract void bindView(VH viewHolder, Cursor cursor, Context context);

    /**
     * Swap in a new Cursor, returning the old Cursor. The returned old Cursor
     * is <em>not</em> closed.
     */
    public Cursor swapCursor(Cursor newCursor) {
        Cursor oldCursor;
        // Returns null for the same cursor so that changeCursor does not close the cursor still in
        // use.
        if (newCursor == this.cursor) {
            return null;
        } else {
            oldCursor = this.cursor;
            if (oldCursor != null && changeObserver != null) {
                oldCursor.unregisterDataSetObserver(changeObserver);
            }
            this.cursor = newCursor;
            if (this.cursor != null) {
                if (changeObserver != null) this.cursor.registerDataSetObserver(changeObserver);
                idColumnIndex = newCursor.getColumnIndexOrThrow("_id");
                cursorValid = true;
                // Both branches notify, so RecyclerView reloads the whole list after any swap.
                notifyDataSetChanged();
            } else {
                this.idColumnIndex = -1;
                this.cursorValid = false;
                notifyDataSetChanged();
            }
        }

        return oldCursor;
    }

    class CursorObserver extends DataSetObserver {

        private CursorObserver() {
        }

        @Override
        public void onChanged() {
            super.onChanged();
            // The observer's callbacks switch cursorValid and reload the list when the cursor
            // changes or becomes invalid.
            cursorValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            cursorValid = false;
            notifyDataSetChanged();
        }
    }

    /**
     * Swaps in a new Cursor like swapCursor and closes the old one.
     */
    public void changeCursor(Cursor newCursor) {
        Cursor old = swapCursor(newCursor);
        if (old != null) {
            old.close();
        }
    }
}
