/*
 * Shows a list of code/label entries as single text rows, with each row's label as its item and
 * its code as its item id. The super constructor gets a layout but no data, so the row count comes
 * only from the overridden getCount and the list held here. getView inflates its own row layout
 * and keeps the text view in a holder tagged on the row, so recycled rows skip the lookup.
 */
package unnamed;
import android.support.v4.content.ContextCompat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class BankAccountAdapter extends ArrayAdapter {

    private final List<CodeLabel> accounts;
    private final LayoutInflater inflater;
    private final boolean dimmed;

    public BankAccountAdapter(Context context, List<CodeLabel> accounts, boolean dimmBankAccount) {
        super(context, R.layout.spinner_bank_account);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.accounts = accounts;
        dimmed = dimmBankAccount;
    }

    @Override
    public Object getItem(int i) {
        return getAccountName(i);
    }

    @Override
    public long getItemId(int i) {
        // Listeners that receive an item id get the entry's code, not its position.
        return accounts.get(i).getCode();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        BankAccountViewHolder holder;

        // A null view means a fresh row; otherwise the holder tagged on it when it was created is
        // reused.
        if (view == null) {
            view = inflater.inflate(R.layout.spinner_nothing_selected, parent, false);
            holder = new BankAccountViewHolder(view);
            view.setTag(holder);
        }
        else {
            holder = (BankAccountViewHolder) view.getTag();
        }

        holder.nameView.setText(getAccountName(position));

        // dimmed is fixed for the adapter's life, so every row gets the same colour and a recycled
        // row never carries another row's colour.
        if (dimmed) {
            holder.nameView.setTextColor(ContextCompat.getColor(getContext(), R.color.gray_ccc));
        }

        return view;
    }

    @Override
    public int getCount() {
        // A null list reads as zero rows, so the indexing methods are never asked for a position.
        return accounts != null? accounts.size(): 0;
    }

    public String getAccountName(int position) {
        return accounts.get(position).getLabel();
    }

    public static class BankAccountViewHolder {
        public final TextView nameView;

        public BankAccountViewHolder(View view) {
            nameView = (TextView) view.findViewById(R.id.textView2);
        }
    }
}
