/*
 * Supplies list rows for a list of ProductVariant objects and reuses each row's views through a
 * VariantViewHolder stored as the view tag. setVariants replaces the list and refreshes the views.
 * getView draws the key as the title and the display name as the price. It also shows a color
 * swatch when the variant has a color and shows availability from the variant's stock.
 */
package unnamed;
import android.support.v4.content.ContextCompat;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class VariantAdapter extends BaseAdapter {
	private List<ProductVariant> variants;
	private final LayoutInflater inflater;
	private final Context context;

	@Override
	public Object getItem(int position) {
		return getVariant(position);
	}

	public VariantAdapter(Activity context) {
		inflater = LayoutInflater.from(context);
		this.context = context;
	}

	@Override
	public int getCount() {
		// With no list set the adapter reports zero rows, so the list asks for no row while
		// variants is null.
		return variants != null? variants.size() : 0;
	}

	public ProductVariant getVariant(int position) {
		return variants != null? variants.get(position) : null;
	}

	public void setVariants(List<ProductVariant> variants) {
		this.variants = variants;
		notifyDataSetChanged();
	}

	@Override
	public long getItemId(int position) {
		// Row positions serve as ids, so an id names a different variant after setVariants changes
		// the order.
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		VariantViewHolder holder;
		// A recycled row already carries the holder put in its tag when it was first inflated.
		if (v == null) {
			v = inflater.inflate(R.layout.list_item_variant, parent, false);
			holder = new VariantViewHolder(v);
			v.setTag(holder);
		} else {
			holder = (VariantViewHolder) v.getTag();
		}

		ProductVariant variant = variants.get(position);
		String key = variant.getKey();
		String displayName = variant.getDisplayName();
		int color = variant.getColor();
		int stock = variant.getStock();
		// The radio set here can be replaced below: an out-of-stock variant shows the disabled
		// radio even when selected.
		if (variant.isSelected()) {
			holder.radio.setBackgroundResource(R.drawable.radiobutton_selected);
		} else {
			holder.radio.setBackgroundResource(R.drawable.radiobutton_active);
		}
		holder.title.setText(key);
		holder.price.setText(displayName);
		// -99 is ProductVariant's no-color value. The border is shown and hidden together with the
		// swatch.
		if (color != -99) {
			holder.colorSwatch.setVisibility(View.VISIBLE);
			holder.colorBorder.setVisibility(View.VISIBLE);
			holder.colorSwatch.setBackgroundColor(color);
		} else {
			holder.colorSwatch.setVisibility(View.GONE);
			holder.colorBorder.setVisibility(View.GONE);
		}

		// A negative stock marks the variant unavailable and hides its price text; zero or more
		// counts as in stock.
		if (stock < 0) {
			holder.title.setTextColor(ContextCompat.getColor(context, R.color.gray_bcbcbc));
			holder.price.setVisibility(View.GONE);
			holder.stock.setText(R.string.item_not_available);
			holder.radio.setBackgroundResource(R.drawable.radiobutton_disabled);
		} else {
			holder.title.setTextColor(ContextCompat.getColor(context, R.color.gray_606060));
			holder.price.setVisibility(View.VISIBLE);
			holder.stock.setText(R.string.in_stock);
		}
		return v;
	}

	/**
	 * Caches the row's subviews so that getView does not search the row again on each reuse.
	 */
	static class VariantViewHolder {
		private final TextView title;
		private final TextView price;
		private final TextView stock;
		private final View colorSwatch;
		private final View colorBorder;
		private final ImageView radio;

		public VariantViewHolder(View v) {
			title = (TextView) v.findViewById(R.id.txt_title);
			price = (TextView) v.findViewById(R.id.txt_price);
			stock = (TextView) v.findViewById(R.id.txt_stock);
			colorSwatch = v.findViewById(R.id.bkg_color);
			colorBorder = v.findViewById(R.id.bkg_color_border);
			radio = (ImageView) v.findViewById(R.id.img_radio);
		}
	}
}
