/*
 * Holds one selectable product option: its key, id, price, display names, selection and stock,
 * plus a color parsed from the option JSON for COLOR variants. It is Parcelable and compares by
 * key alone, and VariantAdapter draws each one as a list row.
 */
package unnamed;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductVariant implements Parcelable {
	public static final Creator<ProductVariant> CREATOR = new Creator<ProductVariant>() {
		@Override
		public ProductVariant createFromParcel(final Parcel in) {
			return new ProductVariant(in);
		}

		@Override
		public ProductVariant[] newArray(final int size) {
			return new ProductVariant[size];
		}

	};

	private String name;
	private String secondaryName;

	private boolean selected;
	private int stock;
	private final String id;
	private final String optionsJson;
	private final String key;
	/**
	 * -99 marks no color. It is used for non-COLOR types and for COLOR variants whose hex code is
	 * missing or cannot be parsed.
	 */
	private final int color;
	private final Double price;

	public ProductVariant(String defaultName, double defaultPrice, final String opts,
						  final String key, final String type, final String id, final Double price,
						  String priceText) {
		this.optionsJson = opts;
		this.key = key;
		// A positive price overrides the defaults, and the price text becomes both names. A null
		// or zero price falls back, so price 0.0 uses defaultPrice and defaultName.
		if (price != null && price > 0) {
			this.price = price;
			name = priceText;
			secondaryName = priceText;
		} else {
			this.price = defaultPrice;
			name = defaultName;
			secondaryName = defaultName;
		}
		this.id = id;
		stock = 0;
		// type must be non-null. For COLOR, opts must be a JSON object whose entry named by key
		// holds hex_code; any JSON error leaves hexCode null.
		if (type.equals("COLOR")) {
			String hexCode = null;

			try {
				JSONObject js = new JSONObject(opts);
				hexCode = js.getJSONObject(key).getString("hex_code");
			} catch (JSONException e) {
				//ignore
			}
			int colorParsed = -99;
			if (hexCode != null) {
				try {
					// Color.parseColor accepts forms such as #RRGGBB and throws
					// IllegalArgumentException for others, which leaves -99.
					colorParsed = Color.parseColor(hexCode);
				} catch (IllegalArgumentException ex) {
					//ignore
				}
			}
			this.color = colorParsed;
		} else {
			this.color = -99;
		}
	}

	public String getDisplayName() {
		// Identical names are shown once; otherwise both are joined, so Blue and Large give Blue -
		// Large.
		return name.equals(secondaryName) ? name :
				String.format("%s - %s", name, secondaryName);
	}

	public String getKey() {
		return key;
	}

	public int getColor() {
		return color;
	}

	public Double getPrice() {
		return price;
	}

	public String getId() {
		return id;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSecondaryName(String secondaryName) {
		this.secondaryName = secondaryName;
	}

	public int getStock() {
		return stock;
	}

	public void setStock(int stock) {
		this.stock = stock;
	}

	@Override
	public int hashCode() {
		// Equality and hash use only key, which must be non-null. Two variants with one key are
		// equal whatever their price, stock or selection.
		return key.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ProductVariant && key.equals(((ProductVariant)o).getKey());
	}

	/* parcelable */
	private ProductVariant(final Parcel in) {
		id = in.readString();
		optionsJson = in.readString();
		key = in.readString();
		color = in.readInt();
		// A leading byte tells whether a price follows: 0 means null, and anything else means a
		// double is read. The field order must mirror writeToParcel.
		price = in.readByte() == 0 ? null : in.readDouble();
		name = in.readString();
		secondaryName = in.readString();
		selected = in.readByte() != 0;
		stock = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeString(id);
		parcel.writeString(optionsJson);
		parcel.writeString(key);
		parcel.writeInt(color);
		if (price == null) {
			parcel.writeByte((byte) 0);
		} else {
			parcel.writeByte((byte) 1);
			parcel.writeDouble(price);
		}
		parcel.writeString(name);
		parcel.writeString(secondaryName);
		parcel.writeByte((byte) (selected ? 1 : 0));
		parcel.writeInt(stock);
	}
}
