/*
 * Shows saved cards from a cursor as RecyclerView rows and reports taps by card id.
 * onCreateViewHolder inflates a row whose holder owns the click listener. bindView casts each
 * recycled holder back to CardViewHolder and refreshes it from the current cursor row, where
 * column 0 is the id, 1 the holder name and 2 the card number.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class CreditCardAdapter extends CursorRecyclerAdapter {

    private final IndexClickListener listener;

    public CreditCardAdapter(Context context, IndexClickListener listener) {
        // Starts with a null cursor, so the list is empty until a cursor is supplied.
        super(context, null);
        this.listener = listener;
    }

    @Override
    protected void bindView(RecyclerView.ViewHolder vh, Cursor cursor, Context context) {
        bindCardViewHolder((CardViewHolder) vh, cursor, context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCardViewHolder(parent, viewType);
    }

    protected void bindCardViewHolder(CardViewHolder holder, Cursor cursor, Context context) {
        // The id is cached in the holder because its click listener is set once per holder and
        // must report whichever row was bound to it last.
        holder.cardId = cursor.getInt(0);
        holder.cardText.setText(String.format(context.getString(R.string.cc_ending_in),
                AppUtils.formatCardHolder(cursor.getString(1)),
                AppUtils.maskCardNumber(cursor.getString(2), 4)));
    }

    public CardViewHolder createCardViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_credit_cards, parent, false);
        return new CardViewHolder(view, listener);
    }

    public static class CardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView cardText;
        private final IndexClickListener listener;
        private int cardId;

        public CardViewHolder(View v, IndexClickListener listener) {
            super(v);
            cardText = (TextView) v.findViewById(R.id.txt_card);
            this.listener = listener;
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            listener.onIndexClick(cardId);
        }
    }

}
