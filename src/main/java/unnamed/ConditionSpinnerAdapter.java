/*
 * Feeds a spinner from a cursor, using one layout for the closed selection and another for the
 * drop-down rows. Both layouts are bound the same way, with text from the cursor's "name" column.
 * It starts with no cursor and flag value 0.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

/**
 * Condition criteria spinner adapter
 */
public class ConditionSpinnerAdapter extends CursorAdapter{

    private final LayoutInflater inflater;

    public ConditionSpinnerAdapter(Context context) {
        super(context, null, 0);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View newDropDownView(Context context, Cursor cursor, ViewGroup parent) {
        // Layout for each row of the open drop-down list.
        return inflater.inflate(R.layout.spinner_item_condition, parent, false);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Layout for the selected value shown while the spinner is closed.
        return inflater.inflate(R.layout.categories_spinner_row_item_selected, parent, false);
    }

    /**
     * Casts the inflated root to TextView, so both layouts must have a TextView as their root
     * view.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView)view).setText(cursor.getString(cursor.getColumnIndex("name")));
    }
}
