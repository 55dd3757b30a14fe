/*
 * Shows interests from a cursor as cards with a name, an image chosen from the image id column,
 * and a like mark. Like state comes from the map passed to setLikes, which also recounts how many
 * entries are liked. A tap on a card flips the mark on screen, adjusts the running count, and
 * reports both the new count and the new like value to the InterestListener. The map itself is not
 * changed here, so a row keeps its bound state until setLikes is called again.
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

import java.util.LinkedHashMap;

/**
 * {@link CursorAdapter} implementation that is responsible for providing views that represent
 * interests' items. Delegates interactions through {@link InterestListener}
 */
public class InterestAdapter extends CursorAdapter {

    private final LayoutInflater inflater;
    private final InterestListener listener;
    /**
     * Number of interests currently liked. setLikes sets it from the map, and each tap moves it by
     * one.
     */
    private int selectedCount = 0;
    /**
     * Maps interest id to like value, where 1 means liked; ids absent from the map count as 0.
     */
    private LinkedHashMap<Integer, Integer> likes = new LinkedHashMap<>();

    public InterestAdapter(Context context, InterestListener listener) {
        super(context, null, 0);
        inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(R.layout.list_item_interest, parent, false);
        InterestViewHolder interestViewHolder = new InterestViewHolder(view);
        // The holder is stored as the view tag so bindView can reuse its looked-up children when
        // the row view is recycled.
        view.setTag(interestViewHolder);
        return view;
    }

    //Here we can do the "heavy" processing of the view -- this method is called on
    // the UI thread so be careful about processing in here.
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final InterestViewHolder holder = (InterestViewHolder) view.getTag();
        final int id = cursor.getInt(0);
        // Captured once per bind. The click listener below reads this value, so it reflects the
        // map at bind time rather than any taps since then.
        final int selected;
        int image_id = cursor.getInt(2);
        String name = cursor.getString(1);
        holder.titleText.setText(name);
        if (null == likes.get(id)) {
            selected = 0;
        } else {
            selected = likes.get(id);
        }

        int image = resolveInterestImage(image_id);
        // An image id with no drawable, such as 15, is only logged, and the image view is left
        // untouched.
        if (image == -1) {
            Logger.log("Resource not found: id" + id + "image id:" + image_id);
        } else {
            holder.interestImage.setImageResource(image);
        }

        // The background alternates in pairs by image id: remainders 0 and 1 give gray and 2 and 3
        // give the card colour. So ids 4 and 5 are gray, while 6 and 7 are not.
        if (image_id % 4 == 0 || image_id % 4 == 1) {
            holder.container.setBackgroundColor(ContextCompat.getColor(context, R.color.gray_f5f5f5));
        } else {
            holder.container.setBackgroundColor(ContextCompat.getColor(context, R.color.bkg_card));
        }
        // Only 0 and 1 are handled; any other like value leaves the icon as it was.
        switch (selected) {
            case 0:
                holder.selectIcon.setVisibility(View.GONE);
                break;
            case 1:
                holder.selectIcon.setVisibility(View.VISIBLE);
                holder.selectIcon.setImageResource(R.drawable.ic_onboarding_like);
                break;
        }
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //if not selected
                if (selected != 1) {
                    // The row was not liked at bind time, so the tap adds a like: the count goes
                    // up and the icon shows.
                    setSelectedCount(getSelectedCount() + 1);
                    holder.selectIcon.setVisibility(View.VISIBLE);
                    holder.selectIcon.setImageResource(R.drawable.ic_onboarding_like);
                } else {
                    holder.selectIcon.setVisibility(View.GONE);
                    setSelectedCount(getSelectedCount() - 1);
                }
                if (listener != null) {
                    listener.onSelectionCountChanged(getSelectedCount());
                    // The reported value is the opposite of the bound one: 1 if the row was
                    // unliked, 0 if it was liked.
                    listener.onInterestChanged(id, selected == 1 ? 0 : 1);
                }
            }
        });
    }

    /**
     * Rebinds every visible row against the new map. selectedCount is recounted from it.
     */
    public void setLikes(LinkedHashMap<Integer, Integer> likes) {
        // The map is kept by reference, not copied. Entries equal to 1 are counted, and null
        // values are skipped.
        this.likes = likes;
        int count = 0;
        for (Integer like : likes.values()) {
            if (like != null && like == 1) {
                count++;
            }
        }
        setSelectedCount(count);
        notifyDataSetChanged();
    }

    private int getSelectedCount() {
        return selectedCount;
    }

    private void setSelectedCount(int selectedCount) {
        this.selectedCount = selectedCount;
    }

    /**
     * Maps image ids 1 to 14 and 16 to bundled drawables and returns -1 for anything else, which
     * bindView treats as missing.
     */
    private int resolveInterestImage(int imageid){
        int image;
        switch (imageid) {
            case 1:
                image = R.drawable.interest_1;
                break;
            case 2:
                image = R.drawable.interest_2;
                break;
            case 3:
                image = R.drawable.interest_3;
                break;
            case 4:
                image = R.drawable.interest_4;
                break;
            case 5:
                image = R.drawable.interest_5;
                break;
            case 6:
                image = R.drawable.interest_6;
                break;
            case 7:
                image = R.drawable.interest_7;
                break;
            case 8:
                image = R.drawable.interest_8;
                break;
            case 9:
                image = R.drawable.interest_9;
                break;
            case 10:
                image = R.drawable.interest_10;
                break;
            case 11:
                image = R.drawable.interest_11;
                break;
            case 12:
                image = R.drawable.interest_12;
                break;
            case 13:
                image = R.drawable.interest_13;
                break;
            case 14:
                image = R.drawable.interest_14;
                break;
            case 16:
                image = R.drawable.interest_16;
                break;
            default:
                image = -1;
        }
        return image;
    }
    public static class InterestViewHolder {
        private final View container;
        private final ImageView interestImage;
        private final TextView titleText;
        private final ImageView selectIcon;

        public InterestViewHolder(View view) {
            this.container = view.findViewById(R.id.lyt_container);
            this.interestImage = (ImageView) view.findViewById(R.id.img_interest_item);
            this.titleText = (TextView) view.findViewById(R.id.txt_title_interest);
            this.selectIcon = (ImageView) view.findViewById(R.id.img_select_interest);
        }
    }

    /**
     * Receives the running like count and, on each tap, the interest id with its new like value.
     */
    public interface InterestListener {
        void onSelectionCountChanged(int selectedCount);

        void onInterestChanged(int id, int like);
    }
}
