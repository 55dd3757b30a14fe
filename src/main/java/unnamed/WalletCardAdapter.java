/*
 * ListView adapter that shows saved cards from a cursor, one row each, with a remove button.
 * newView inflates the row and tags it with a holder. bindView fills that holder from columns 0–2
 * and stores the listener and card ID in it, so the button reports the card currently bound to
 * that row.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.TextView;

public class WalletCardAdapter extends CursorAdapter {

    private final CardRemoveListener listener;

    public WalletCardAdapter(Context context, CardRemoveListener listener) {
        // Starts with no cursor and with auto-requery off; the caller must supply data later, for
        // example through changeCursor or swapCursor.
        super(context, null, false);
        this.listener = listener;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_card_yop_money, parent, false);
        root.setTag(new CardViewHolder(root));
        return root;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        CardViewHolder holder = (CardViewHolder) view.getTag();
        String cardNumber = cursor.getString(2);
        holder.numberView.setText(AppUtils.formatCardNumber(cardNumber));
        String cardName = cursor.getString(1);
        // Upper-cases the first character with Brazilian Portuguese rules, so 'visa' becomes
        // 'Visa'. The name must be non-null and non-empty, because substring(0, 1) throws on an
        // empty string.
        cardName = cardName.substring(0, 1).toUpperCase(ApiUrls.brazilLocale) + cardName.substring(1);
        holder.nameView.setText(cardName);
        // Set again on every bind because recycled rows reuse the holder. The click handler reads
        // both fields at click time, so it reports the card shown now.
        holder.listener = listener;
        holder.cardId = cursor.getInt(0);
    }

    public interface CardRemoveListener {
        void onRemoveCard(int cardId);
    }

    static class CardViewHolder {
        private final TextView nameView;
        private final TextView numberView;
        private final Button removeButton;
        private CardRemoveListener listener;
        private int cardId;

        public CardViewHolder(View root) {
            nameView = (TextView) root.findViewById(R.id.wallet_name);
            numberView = (TextView) root.findViewById(R.id.wallet_card_number);
            removeButton = (Button) root.findViewById(R.id.btn_remove_card);
            // The listener is registered once per holder. It stays unset until the first bind, so
            // a click before binding would find no listener.
            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onRemoveCard(cardId);
                }
            });
        }

    }
}
