/*
 * Binds rows of an address cursor into RecyclerView rows and reports row taps to a caller-supplied
 * AddressClickListener. The constructor passes null to the superclass as the initial cursor.
 * bindView reads columns by fixed index and stores column 0 and a completeness flag in the holder.
 * The holder's click handler passes those two stored values to the listener.
 */
package unnamed;
import android.support.v4.content.ContextCompat;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Addresses list adapter
 */
public class AddressListAdapter extends CursorRecyclerAdapter<RecyclerView.ViewHolder> {

    /**
     * Shared by every holder created in onCreateViewHolder, so all rows report to the same
     * callback.
     */
    private final AddressClickListener listener;

    public AddressListAdapter(Context context, AddressClickListener listener) {
        super(context, null);
        this.listener = listener;
    }

    @Override
    protected void bindView(RecyclerView.ViewHolder holder, Cursor cursor, Context context) {
        // The cast holds because onCreateViewHolder only returns AddressViewHolder instances.
        AddressViewHolder addressViewHolder = (AddressViewHolder) holder;
        // Holders are recycled between rows, so clickability, visibility and colour are reset on
        // every bind rather than trusting the previous row's state.
        addressViewHolder.itemView.setClickable(true);
        addressViewHolder.selectImage.setClickable(false);
        addressViewHolder.selectImage.setVisibility(View.VISIBLE);
        addressViewHolder.progressBar.setVisibility(View.GONE);
        addressViewHolder.streetView.setTextColor(ContextCompat.getColor(context, R.color.gray_333));
        // The click callback receives the value of column 0, not the adapter position.
        addressViewHolder.position = cursor.getInt(0);
        addressViewHolder.cityView.setText(cursor.getString(1) + " " + cursor.getString(2));
        // Column 4 is shown before column 3 on the street line.
        addressViewHolder.streetView.setText(cursor.getString(4) + " " + cursor.getString(3));
        String recipientName = cursor.getString(5);
        // An empty name hides the view and clears its text, so the row collapses instead of
        // leaving a blank line.
        if(!TextUtils.isEmpty(recipientName)) {
            addressViewHolder.nameView.setVisibility(View.VISIBLE);
            addressViewHolder.nameView.setText(cursor.getString(5));
        } else {
            addressViewHolder.nameView.setText("");
            addressViewHolder.nameView.setVisibility(View.GONE);
        }
        // true when the recipient name or column 6 is missing
        addressViewHolder.isComplete = TextUtils.isEmpty(recipientName) || TextUtils.isEmpty(cursor.getString(6));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.addresses_adapter, parent, false);
        return new AddressViewHolder(view, listener);
    }

    /**
     * position and isComplete are rewritten by bindView on each bind and read by onClick, so a tap
     * reports the row most recently bound to this holder.
     */
    static final class AddressViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        int position;
        boolean isComplete;
        final TextView nameView;
        final TextView streetView;
        final TextView cityView;
        final ImageView selectImage;
        final ProgressBar progressBar;

        private final AddressClickListener listener;

        public AddressViewHolder(View itemView, AddressClickListener listener) {
            super(itemView);
            nameView = (TextView)itemView.findViewById(R.id.txt_recipient_name);
            streetView = (TextView)itemView.findViewById(R.id.txt_street);
            cityView = (TextView)itemView.findViewById(R.id.txt_city);
            selectImage = (ImageView)itemView.findViewById(R.id.img_select);
            progressBar = (ProgressBar)itemView.findViewById(R.id.progressBar1);
            itemView.setOnClickListener(this);

            this.listener = listener;
        }

        @Override
        public void onClick(View view) {
            listener.onAddressClicked(position, isComplete);
        }
    }

    public interface AddressClickListener {

        void onAddressClicked(int position, boolean isComplete);
    }
}
