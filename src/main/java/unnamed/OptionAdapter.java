/*
 * Lists Feature options as radio buttons and reports a tap to an OptionSelectedListener as the
 * tapped option's key, value and label. A row is checked when its value equals the selectedValue
 * given at construction, which does not change afterwards.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;

import java.util.ArrayList;

public class OptionAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final ArrayList<Feature> options;
    private final OptionSelectedListener listener;
    private final String selectedValue;

    public OptionAdapter(Context context,
                         ArrayList<Feature> options,
                         OptionSelectedListener listener,
                         String selectedValue) {
        this.options = options;
        this.listener = listener;
        this.inflater = LayoutInflater.from(context);
        this.selectedValue = selectedValue;
    }

    @Override
    public int getCount() {
        return options.size();
    }

    @Override
    public Object getItem(int position) {
        return options.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The row layout's root must be a RadioButton, since the view is cast to one below whether
        // it was inflated or recycled.
        View selectView = convertView;
        if (selectView == null) {
            selectView = inflater.inflate(R.layout.list_item_option, parent, false);
        }
        // The listener is set on every bind, so a recycled view reports the position it now shows,
        // not the one it was created for.
        selectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchSelection(
                        options.get(position).getKey(),
                        options.get(position).getValue(),
                        options.get(position).getLabel());
                // Redraws all rows after reporting; the checked state still comes from
                // selectedValue.
                notifyDataSetChanged();
            }
        });
        ((RadioButton)selectView).setText(options.get(position).getValue());
        ((RadioButton)selectView).setChecked(options.get(position).getValue().equals(selectedValue));
        return selectView;
    }

    private void dispatchSelection(String selectedKey, String value,String label) {
        listener.onOptionSelected(selectedKey, value,label);
    }

    public interface OptionSelectedListener {
        void onOptionSelected(String key, String optionValue, String label);
    }
}
