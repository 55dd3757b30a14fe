/*
 * Lists subcategories in a ListView, showing each one's name and item count, and reports the
 * chosen category id to a SubcategoryClickListener. Rows are recycled through a holder stored as
 * the row view's tag. The list passed to the constructor is held by reference, so later changes to
 * it show after the next rebind.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Subcategories list view adapter
 */
public class SubcategoryAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final ArrayList<CategoryItem> categories;
    private final SubcategoryClickListener listener;

    public SubcategoryAdapter(Context context, ArrayList<CategoryItem> categoryItems, SubcategoryClickListener listener) {
        inflater = LayoutInflater.from(context);
        categories = categoryItems;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public Object getItem(int i) {
        return categories.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Row ids are simply positions, so they are not stable across list changes.
        return i;
    }

    @Override
    public View getView(final int position, View existing, ViewGroup viewGroup) {
        SubcategoryViewHolder holder;
        // A new row is inflated and its holder attached as the tag only when there is no view to
        // reuse. A recycled row's holder comes back from getTag.
        if (existing == null) {
            existing = inflater.inflate(R.layout.list_item_subcategories, viewGroup, false);
            holder = new SubcategoryViewHolder(existing);
            existing.setTag(holder);
        } else {
            holder = (SubcategoryViewHolder)existing.getTag();
        }

        holder.nameView.setText(categories.get(position).getName());
        // For example, an item count of 12 displays as "( 12 )".
        holder.countView.setText("( " + categories.get(position).getItemsCount() + " )");

        // A fresh listener is set on every bind so a recycled row reports the category at its
        // current position, not the one it was first built for.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The category is looked up at click time, so a list changed after binding affects
                // which id is reported.
                listener.onCategorySelected(categories.get(position).getId());
            }
        });

        return existing;
    }

    static class SubcategoryViewHolder {

        private final LinearLayout container;
        private final TextView nameView;
        private final TextView countView;

        public SubcategoryViewHolder(View view) {
            container = (LinearLayout)view.findViewById(R.id.lyt_container);
            nameView = (TextView)view.findViewById(R.id.txt_category_name);
            countView = (TextView)view.findViewById(R.id.txt_items_count);
        }
    }

    public interface SubcategoryClickListener {

        void onCategorySelected(long categoryId);
    }
}
