/*
 * Builds a fixed list of six rows. Row 0 is a heading with only the subtitle text visible; rows 1
 * to 5 are tips with a background image, an ok icon, a not-ok icon, a title and a subtitle.
 * Because rows are recycled, getView reuses a tagged TipViewHolder and sets visibility and padding
 * for every view on each bind. bindTipImages picks the three drawables for a tip row. Row 5 has no
 * not-ok icon, so that icon is hidden after showTipViews makes it visible.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TipsAdapter extends BaseAdapter {

    private final LayoutInflater inflater;

    public TipsAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // One heading plus five tips; getView and bindTipImages handle only positions 0 to 5.
        return 6;
    }

    @Override
    public Object getItem(int position) {
        // The item is just its position, since all content comes from resources chosen in getView.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        TipViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.list_item_more_tips, parent, false);
            holder = new TipViewHolder(view);
            // The holder rides on the view tag so a recycled row skips the findViewById lookups.
            view.setTag(holder);
        } else {
            holder = (TipViewHolder) view.getTag();
        }

        // Reset first because only the last tip gives the text block a top padding; without this,
        // a recycled view would carry that padding into other rows. Padding values here are in
        // pixels, as setPadding takes them.
        holder.textsLayout.setPadding(0, 0, 0, 0);
        switch (position) {
            case 0: { // Title
                holder.backgroundImage.setVisibility(View.GONE);
                holder.okIcon.setVisibility(View.GONE);
                holder.notOkIcon.setVisibility(View.GONE);
                holder.titleText.setVisibility(View.GONE);
                holder.textsLayout.setVisibility(View.VISIBLE);
                // The heading row never calls bindTipImages, which would throw for position 0.
                holder.subtitleText.setPadding(0, 15, 0, 20);
                holder.subtitleText.setText(R.string.more_tips_title);
                break;
            }
            case 1: { // First tip
                bindTipImages(position, holder);
                // Rows alternate which icon gets a top offset. Rows 1 and 3 push the not-ok icon
                // down (by 50 and 35), rows 2 and 4 push the ok icon down (by 50), and the other
                // icon and the subtitle are reset to 0.
                holder.notOkIcon.setPadding(0, 50, 0, 0);
                holder.okIcon.setPadding(0, 0, 0, 0);
                holder.subtitleText.setPadding(0, 0, 0, 0);
                showTipViews(holder);
                holder.titleText.setText(R.string.tip1_title);
                holder.subtitleText.setText(R.string.tip1_subtitle);
                break;
            }
            case 2: { // Second tip
                bindTipImages(position, holder);
                holder.okIcon.setPadding(0, 50, 0, 0);
                holder.notOkIcon.setPadding(0, 0, 0, 0);
                holder.subtitleText.setPadding(0, 0, 0, 0);
                showTipViews(holder);
                holder.titleText.setText(R.string.tip2_title);
                holder.subtitleText.setText(R.string.tip2_subtitle);
                break;
            }
            case 3: { // Third tip
                bindTipImages(position, holder);
                holder.notOkIcon.setPadding(0, 35, 0, 0);
                holder.okIcon.setPadding(0, 0, 0, 0);
                holder.subtitleText.setPadding(0, 0, 0, 0);
                showTipViews(holder);
                holder.titleText.setText(R.string.tip3_title);
                holder.subtitleText.setText(R.string.tip3_subtitle);
                break;
            }
            case 4: { // Fourth tip
                bindTipImages(position, holder);
                holder.okIcon.setPadding(0, 50, 0, 0);
                holder.notOkIcon.setPadding(0, 0, 0, 0);
                holder.subtitleText.setPadding(0, 0, 0, 0);
                showTipViews(holder);
                holder.titleText.setText(R.string.tip4_title);
                holder.subtitleText.setText(R.string.tip4_subtitle);
                break;
            }
            case 5: { // Last tip
                bindTipImages(position, holder);
                showTipViews(holder);
                // Must come after showTipViews, which would otherwise make the empty not-ok icon
                // visible again.
                holder.notOkIcon.setVisibility(View.GONE);
                holder.okIcon.setPadding(0, 0, 0, 0);
                holder.notOkIcon.setPadding(0, 0, 0, 0);
                holder.subtitleText.setPadding(0, 0, 0, 0);
                holder.textsLayout.setPadding(0, 15, 0, 0);
                holder.titleText.setText(R.string.tip5_title);
                holder.subtitleText.setText(R.string.tip5_subtitle);
                break;
            }
        }
        return view;
    }

    /**
     * Leaves textsLayout alone; its visibility is set only in the heading row.
     */
    private void showTipViews(TipViewHolder holder) {
        holder.backgroundImage.setVisibility(View.VISIBLE);
        holder.okIcon.setVisibility(View.VISIBLE);
        holder.notOkIcon.setVisibility(View.VISIBLE);
        holder.titleText.setVisibility(View.VISIBLE);
    }

    /**
     * Sets the three images for tip rows 1 to 5 and throws ArrayIndexOutOfBoundsException for any
     * other position. For row 5 the not-ok value is -1, which the check at the end skips, so the
     * recycled view keeps whatever image it held; getView hides that view for row 5.
     */
    private void bindTipImages(int position, TipViewHolder holder) {
        final int backgroundImageDrawable;
        final int okIconDrawable;
        final int notOkIconDrawable;
        switch (position) {
            case 1: {
                backgroundImageDrawable = R.drawable.more_tips_bkg1;
                okIconDrawable = R.drawable.tip1_ok;
                notOkIconDrawable = R.drawable.tip1_not_ok;
                break;
            }
            case 2: {
                backgroundImageDrawable = R.drawable.more_tips_bkg2;
                okIconDrawable = R.drawable.tip2_ok;
                notOkIconDrawable = R.drawable.tip2_not_ok;
                break;
            }
            case 3: {
                backgroundImageDrawable = R.drawable.more_tips_bkg3;
                okIconDrawable = R.drawable.tip3_ok;
                notOkIconDrawable = R.drawable.tip3_not_ok;
                break;
            }
            case 4: {
                backgroundImageDrawable = R.drawable.more_tips_bkg4;
                okIconDrawable = R.drawable.tip4_ok;
                notOkIconDrawable = R.drawable.tip4_not_ok;
                break;
            }
            case 5: {
                backgroundImageDrawable = R.drawable.more_tips_bkg5;
                okIconDrawable = R.drawable.tip5;
                notOkIconDrawable = -1; // No crossed icon for this tip
                break;
            }
            default:
                throw new ArrayIndexOutOfBoundsException();
        }
        holder.backgroundImage.setImageResource(backgroundImageDrawable);
        holder.okIcon.setImageResource(okIconDrawable);
        if (notOkIconDrawable > 0) {
            holder.notOkIcon.setImageResource(notOkIconDrawable);
        }
    }

    /**
     * Caches the six child views of a row, looked up once when the row view is inflated.
     */
    static class TipViewHolder {

        final ImageView backgroundImage;
        final ImageView okIcon;
        final ImageView notOkIcon;
        final TextView titleText;
        final TextView subtitleText;
        final LinearLayout textsLayout;

        private TipViewHolder(View view) {
            backgroundImage = (ImageView) view.findViewById(R.id.img_bkg_tip);
            okIcon = (ImageView) view.findViewById(R.id.img_ok);
            notOkIcon = (ImageView) view.findViewById(R.id.img_not_ok);
            titleText = (TextView) view.findViewById(R.id.txt_title_tip);
            subtitleText = (TextView) view.findViewById(R.id.txt_subtitle_tip);
            textsLayout = (LinearLayout) view.findViewById(R.id.lyt_texts);
        }
    }
}
