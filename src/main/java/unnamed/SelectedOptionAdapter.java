/*
 * Lists selectable options, each row showing the option's name and its current choice or a gray
 * placeholder. The current choice comes from selectedOptions, matched to an option by key. A row
 * tap hands that option to the OnOptionSelectedListener. The adapter itself never changes
 * selectedOptions.
 */
package unnamed;
import android.support.v4.content.ContextCompat;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class SelectedOptionAdapter extends RecyclerView.Adapter<SelectedOptionAdapter.OptionViewHolder> {

    private final Context context;
    private final ArrayList<Feature> options;
    private final OnOptionSelectedListener listener;
    /**
     * Entries here are matched to options by key; an entry's name is the text shown as that
     * option's choice.
     */
    private ArrayList<Feature> selectedOptions;

    /**
     * selectedOptions may be null or empty. In that case the unselected placeholder is shown.
     */
    public SelectedOptionAdapter(Context context, ArrayList<Feature> options, OnOptionSelectedListener listener, ArrayList<Feature> selectedOptions) {
        this.options = options;
        this.listener = listener;
        this.selectedOptions = selectedOptions;
        this.context = context;
    }

    @Override
    public SelectedOptionAdapter.OptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_option_selected, parent, false);
        return new OptionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SelectedOptionAdapter.OptionViewHolder holder, final int position) {
        final Feature feature = options.get(position);
        String title = feature.getName();
        holder.titleView.setText(title);
        // The placeholder and its colour are set first, so a recycled row does not keep a previous
        // option's choice when nothing matches.
        holder.selectedView.setText(R.string.unselected_option);
        holder.selectedView.setTextColor(ContextCompat.getColor(context, R.color.gray_bcbcbc));

        // Show the current selection of the first selected entry with the same key.
        if (selectedOptions != null && selectedOptions.size() > 0) {
            for(Feature option : selectedOptions) {
                if (feature.getKey().equals(option.getKey())) {
                    // A matched entry with an empty key still shows the placeholder rather than
                    // its name.
                    if (!option.getKey().equals("")) {
                        String sub = option.getName();
                        holder.selectedView.setText(sub);
                        holder.selectedView.setTextColor(ContextCompat.getColor(context, R.color.gray_606060));
                    }
                    else {
                        holder.selectedView.setText(R.string.unselected_option);
                        holder.selectedView.setTextColor(ContextCompat.getColor(context, R.color.gray_bcbcbc));
                    }
                    // Only the first entry with a matching key counts; later entries with the same
                    // key are ignored.
                    break;
                }
            }
        }

        // The listener gets the option the row shows; any change to the shown choice is up to the
        // listener's owner.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onOptionSelected(feature);
            }
        });
    }

    @Override
    public int getItemCount() {
        // The row count comes from options alone; selected entries whose keys match no option are
        // never shown.
        return options.size();
    }

    public interface OnOptionSelectedListener {
        void onOptionSelected(Feature feature);
    }

    public static class OptionViewHolder extends RecyclerView.ViewHolder {

        private final TextView titleView;
        private final TextView selectedView;

        public OptionViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.txt_option_title);
            selectedView = (TextView) itemView.findViewById(R.id.txt_option_selected);
        }
    }
}
