/*
 * Shows a breadcrumb trail of categories in a RecyclerView, with one "all categories" placeholder
 * row when the list is null or empty. The last crumb is bold and gets wider margins. When
 * showArrow is set, it also gets an arrow drawable chosen by arrowUp. Earlier crumbs get a plain
 * arrow. setCategories, setShowArrow and setArrowUp change this shared state and ask RecyclerView
 * to rebind. Each holder turns a tap into a CategoryClickListener call according to the expandable
 * and selectable flags set when it was bound.
 */
package unnamed;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Category breadcrumb list adapter
 */
public class CategoryBreadcrumbAdapter extends RecyclerView.Adapter {

    private final CategoryClickListener listener;

    private ArrayList<CategoryItem> categories;
    /**
     * Controls both the last crumb's arrow and whether tapping that crumb reports anything.
     */
    private boolean showArrow;
    /**
     * true selects ic_arrow_spinner_red and false selects ic_arrow_spinner_red_up for the last
     * crumb.
     */
    private boolean arrowUp;
    /**
     * 8 dp converted to pixels with the system display density; at density 2.0 this is 16 px.
     */
    private final int spacing;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The cast holds because createHolder only returns CategoryViewHolder.
        bindHolder((CategoryViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public CategoryBreadcrumbAdapter(CategoryClickListener categoryClickListener, ArrayList<CategoryItem> initialCategories) {
        listener = categoryClickListener;
        categories = initialCategories;
        // Only a null list starts with the arrow shown. An empty non-null list still renders the
        // placeholder, which sets its own selectable flag.
        showArrow = initialCategories == null;
        spacing = (int)(8 * Resources.getSystem().getDisplayMetrics().density);
        arrowUp = true;
    }

    public CategoryViewHolder createHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_breadcrumb, parent, false);
        return new CategoryViewHolder(itemView, listener);
    }

    public void bindHolder(final CategoryViewHolder holder, final int position) {
        int leftMargin;
        int rightMargin = 0;
        // Placeholder row: id -1, expandable and selectable, so a tap always reports (-1, true).
        if (categories == null || categories.size() == 0) {
            holder.nameView.setText(R.string.all_categories);
            holder.nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_spinner_red, 0);
            holder.categoryId = -1;
            holder.expandable = true;
            holder.selectable = true;
            leftMargin = spacing;
        } else {
            CategoryItem item = categories.get(position);
            holder.categoryId = item.getId();
            // Only the last crumb is expandable. Earlier crumbs report show=false when tapped.
            holder.expandable = position == categories.size() - 1;
            // The last crumb responds to taps only while showArrow is true.
            holder.selectable = showArrow;
            final String categoryName = item.getName();
            if (position == categories.size() - 1) {
                Spannable span = new SpannableString(categoryName);
                span.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, categoryName.length(), 0);
                holder.nameView.setText(span);
                if (showArrow) {
                    int arrowId = arrowUp ? R.drawable.ic_arrow_spinner_red : R.drawable.ic_arrow_spinner_red_up;
                    holder.nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, arrowId, 0);
                } else {
                    holder.nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
                // At 16 px spacing the last crumb gets left 32 px and right 64 px.
                rightMargin = spacing * 4;
                leftMargin = spacing * 2;
            } else {
                Spannable span = new SpannableString(categoryName);
                span.setSpan(new StyleSpan(android.graphics.Typeface.NORMAL), 0, categoryName.length(), 0);
                holder.nameView.setText(span);
                holder.nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_red, 0);
                leftMargin = spacing;
            }
        }
        // With two or more crumbs, each item wraps its content so the crumbs sit side by side. A
        // single crumb or the placeholder fills the width.
        if(categories != null && categories.size() > 1) {
            holder.container.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            holder.container.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)holder.nameView.getLayoutParams();
        // The top and bottom margins are always one spacing unit. Left and right depend on the
        // branch above.
        params.setMargins(leftMargin, spacing, rightMargin, spacing);
    }

    /**
     * Replaces the list reference and rebinds every row. showArrow is forced on for the single
     * "all" entry and otherwise keeps its previous value.
     */
    public void setCategories(ArrayList<CategoryItem> categories) {
        this.categories = categories;
        if(isAllCategories()) {
            showArrow = true;
        }
        notifyDataSetChanged();
    }

    private boolean isAllCategories() {
        // A one-element list whose only id is -1. This differs from the null or empty case, which
        // renders the built-in placeholder.
        return categories != null && categories.size() == 1 && categories.get(0).getId() == -1;
    }

    /**
     * Ignored while the list is the single "all" entry, so its arrow cannot be hidden. Otherwise
     * only the last row is rebound.
     */
    public void setShowArrow(boolean show) {
        if(!isAllCategories()) {
            showArrow = show;
            notifyItemChanged(getItemCount() - 1);
        }
    }

    /**
     * getItemCount() - 1 is the last crumb, or index 0 when only the placeholder is shown.
     */
    public void setArrowUp(boolean up) {
        arrowUp = up;
        notifyItemChanged(getItemCount() - 1);
    }

    @Override
    public int getItemCount() {
        // Never returns 0, because a null or empty list still yields the placeholder row.
        return categories == null || categories.size() == 0 ? 1 : categories.size();
    }

    public static class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final CategoryClickListener listener;
        private long categoryId;
        private boolean expandable;
        private boolean selectable;

        private final View container;
        private final TextView nameView;

        public CategoryViewHolder(View itemView, CategoryClickListener listener) {
            super(itemView);
            container = itemView.findViewById(R.id.lyt_container);
            nameView = (TextView)itemView.findViewById(R.id.txt_category_name);
            container.setOnClickListener(this);

            this.listener = listener;
        }

        @Override
        public void onClick(View view) {
            // An expandable crumb reports show=true only when selectable, and a tap is otherwise
            // ignored. A non-expandable crumb always reports show=false.
            if(expandable) {
                if(selectable) {
                    listener.onCategoryClicked(categoryId, true);
                }
            } else {
                listener.onCategoryClicked(categoryId, false);
            }
        }
    }

    public interface CategoryClickListener {

        void onCategoryClicked(long categoryId, boolean show);
    }
}
