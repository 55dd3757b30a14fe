/*
 * Lists coupon rows with a title header where a group starts and a footer image on the last row.
 * Each row shows the coupon's date range, texts and the amount used, which is computed from the
 * initial and balance prices. The valid flag in column 9 drives both the grouping and the styling:
 * bindView compares each row's flag with the previous row's to decide whether a group title starts
 * there, then applyStyle sets the icon and text colors for valid or expired coupons. Since
 * bindView moves the cursor while reading, it depends on CursorAdapter placing the cursor on the
 * row before each bind.
 */
package unnamed;
import android.support.v4.content.ContextCompat;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;

/**
 * Coupons cursor adapter with headers and footers.
 */
public class CouponAdapter extends CursorAdapter {

    /**
     * Kept from the constructor so that newView does not have to look it up on each call.
     */
    private final LayoutInflater inflater;

    public CouponAdapter(Context context) {
        // Starts without a cursor; rows appear once one is supplied through the CursorAdapter API.
        super(context, null, 0);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // One layout serves every row, so there is a single view type and the holder cast in
        // bindView always succeeds.
        View view = inflater.inflate(R.layout.list_item_yop_money, parent, false);
        CouponHolder couponHolder = new CouponHolder(view);
        view.setTag(couponHolder);

        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        CouponHolder couponHolder = (CouponHolder) view.getTag();
        // Shows column 4, then column 3, each passed through FormatUtils.formatDate and joined
        // with " - ".
        couponHolder.expirationDate.setText(String.format("%s - %s", FormatUtils.formatDate(cursor.getString(4)),
                FormatUtils.formatDate(cursor.getString(3))));
        couponHolder.couponDescription.setText(cursor.getString(5));
        couponHolder.couponTitle.setText(cursor.getString(6));
        couponHolder.couponAmount.setText(cursor.getString(7));
        couponHolder.couponBalance.setText(cursor.getString(8));

        // A fixed "0.00" pattern, so 37.5 prints as "37.50"; a new instance is made on every bind.
        DecimalFormat format = new DecimalFormat("0.00");
        double initialPrice = cursor.getDouble(1);
        double balancePrice = cursor.getDouble(2);
        // The amount used is column 1 minus column 2, for example 50.0 - 12.5 gives "-<currency>
        // 37.50".
        couponHolder.couponUsed.setText(String.format("-%s %s", AppPreferences.getCurrentCurrency(context), format.format(initialPrice - balancePrice)));
        int isValid = cursor.getInt(9);
        // Any positive value in column 9 counts as valid; 0 or null counts as expired.
        boolean flagValid = isValid > 0;
        // The first row always shows the group title and never the footer.
        if (cursor.isFirst()) {
            couponHolder.footerImage.setVisibility(View.GONE);
            couponHolder.mainTitle.setVisibility(View.VISIBLE);
            if (flagValid)  {
                couponHolder.mainTitle.setText(R.string.valid_promo_yop_pay);
                // A valid first row hides the header image; an expired first row leaves it as the
                // recycled view had it.
                couponHolder.headerImage.setVisibility(View.GONE);
            } else {
                couponHolder.mainTitle.setText(R.string.expired_promo_yop_pay);
            }
        } else {
            // Only the last row shows the footer image, so a single-row list has none.
            couponHolder.footerImage.setVisibility(cursor.isLast() ? View.VISIBLE : View.GONE);
            // Steps back one row to read the previous coupon's flag; after this the cursor rests
            // on that previous row, so any read of the current row must come before this line.
            cursor.moveToPrevious();
            boolean isPreviousCouponValid = cursor.getInt(9) > 0;
            // When validity changes between neighbours a group boundary is reached, and the title
            // shown is always the expired one. For example, with flags 1, 1, 0 only row 0 (valid
            // title) and row 2 (expired title and header image) show a title.
            if (flagValid != isPreviousCouponValid) {
                couponHolder.mainTitle.setVisibility(View.VISIBLE);
                couponHolder.mainTitle.setText(R.string.expired_promo_yop_pay);
                couponHolder.headerImage.setVisibility(View.VISIBLE);
            } else {
                couponHolder.mainTitle.setVisibility(View.GONE);
                couponHolder.headerImage.setVisibility(View.GONE);
            }
        }
        // Styling uses the flag read before the cursor moved, so it reflects the current row.
        applyStyle(flagValid, couponHolder, context);
    }

    /**
     * Sets every styled view in both branches, so a recycled row never keeps colors from its
     * earlier state.
     */
    private void applyStyle(boolean flagValid, CouponHolder couponHolder, Context context) {
        if (flagValid) {
            couponHolder.couponImage.setImageResource(R.drawable.ic_yop_money_row);
            couponHolder.couponTitle.setTextColor(ContextCompat.getColor(context, R.color.gray_333));
            couponHolder.couponDescription.setTextColor(ContextCompat.getColor(context, R.color.gray_606060));
            couponHolder.couponBalance.setTextColor(ContextCompat.getColor(context, R.color.gray_333));
            couponHolder.couponUsedTitle.setTextColor(ContextCompat.getColor(context, R.color.gray_606060));
            couponHolder.couponUsed.setTextColor(ContextCompat.getColor(context, R.color.gray_9d9d9d));
            couponHolder.couponAmountTitle.setTextColor(ContextCompat.getColor(context, R.color.gray_606060));
            couponHolder.couponAmount.setTextColor(ContextCompat.getColor(context, R.color.gray_9d9d9d));
        } else {
            couponHolder.couponImage.setImageResource(R.drawable.ic_yop_money_row_disabled);
            couponHolder.couponTitle.setTextColor(ContextCompat.getColor(context, R.color.gray_747474));
            couponHolder.couponDescription.setTextColor(ContextCompat.getColor(context, R.color.gray_9d9d9d));
            couponHolder.couponBalance.setTextColor(ContextCompat.getColor(context, R.color.gray_747474));
            couponHolder.couponUsedTitle.setTextColor(ContextCompat.getColor(context, R.color.gray_9d9d9d));
            couponHolder.couponUsed.setTextColor(ContextCompat.getColor(context, R.color.gray_9d9d9d));
            couponHolder.couponAmountTitle.setTextColor(ContextCompat.getColor(context, R.color.gray_9d9d9d));
            couponHolder.couponAmount.setTextColor(ContextCompat.getColor(context, R.color.gray_9d9d9d));
        }
    }

    /**
     * Caches the view lookups from newView so that bindView does not search the layout again.
     */
    static class CouponHolder {
        private final TextView mainTitle;
        private final TextView expirationDate;
        private final TextView couponTitle;
        private final TextView couponDescription;
        private final TextView couponBalance;
        private final TextView couponUsed;
        private final TextView couponAmount;
        private final TextView couponUsedTitle;
        private final TextView couponAmountTitle;
        private final ImageView couponImage;
        private final ImageView headerImage;
        private final ImageView footerImage;

        public CouponHolder(View view) {
            mainTitle = (TextView) view.findViewById(R.id.main_title_coupon);
            expirationDate = (TextView) view.findViewById(R.id.expiration_date);
            couponTitle = (TextView) view.findViewById(R.id.coupon_title);
            couponDescription = (TextView) view.findViewById(R.id.coupon_description);
            couponBalance = (TextView) view.findViewById(R.id.coupon_balance);
            couponUsed = (TextView) view.findViewById(R.id.coupon_used);
            couponAmount = (TextView) view.findViewById(R.id.coupon_amount);
            couponUsedTitle = (TextView) view.findViewById(R.id.coupon_used_title);
            couponAmountTitle = (TextView) view.findViewById(R.id.coupon_amount_title);
            couponImage = (ImageView) view.findViewById(R.id.img_coupon);
            headerImage = (ImageView) view.findViewById(R.id.img_header);
            footerImage = (ImageView) view.findViewById(R.id.img_footer);
        }

    }
}
