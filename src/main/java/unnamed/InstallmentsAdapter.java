/*
 * Lists payment installment options from a cursor and reports the index of the tapped row. Each
 * row shows the installment count, an interest label and a formatted price. Column 0 is read as
 * the index, column 1 as the price text and column 2 as the installment count.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class InstallmentsAdapter extends CursorRecyclerAdapter<RecyclerView.ViewHolder> {

    private final IndexClickListener listener;

    public InstallmentsAdapter(Context context, IndexClickListener listener) {
        super(context, null);
        this.listener = listener;
    }

    @Override
    protected void bindView(RecyclerView.ViewHolder vh, Cursor cursor, Context context) {
        final InstallmentViewHolder holder = (InstallmentViewHolder) vh;
        final int index = cursor.getInt(0);
        final int installmentValue = cursor.getInt(2);
        holder.installmentsText.setText(String.format(context.getString(R.string.installments_qty), installmentValue));
        // Only a single installment gets the no-interest label: a count of 1 shows it, and a count
        // of 3 shows the interest label.
        if (installmentValue == 1) holder.withoutInterestText.setText(R.string.installments_no_interest);
        else holder.withoutInterestText.setText(R.string.installments_interest);
        // The price text and the 0.60f argument go to AppUtils.formatPrice, and SPANNABLE stores
        // the displayed text as a Spannable.
        holder.priceText.setText(
                AppUtils.formatPrice(cursor.getString(1), 0.60f),
                TextView.BufferType.SPANNABLE);

        // A new listener is attached on every bind so it captures this row's index, which stays
        // correct when the holder is recycled for another row.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onIndexClick(index);
                // Rebinds every visible row after the listener has handled the tap.
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.installments_adapter, parent, false);
        return new InstallmentViewHolder(view);
    }

    final static class InstallmentViewHolder extends RecyclerView.ViewHolder {

        private final TextView priceText;
        private final TextView installmentsText;
        private final TextView withoutInterestText;

        public InstallmentViewHolder(View view) {
            super(view);
            installmentsText = (TextView) view.findViewById(R.id.installments_txt);
            priceText = (TextView) view.findViewById(R.id.txt_price);
            withoutInterestText = (TextView) view.findViewById(R.id.txt_without);
        }
    }
}
