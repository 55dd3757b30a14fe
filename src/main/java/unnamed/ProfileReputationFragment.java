/*
 * Shows a user's reputation: the average reply time, plus either a five-step rating bar or
 * positive, neutral and negative review counts. newInstance stores the user id and a profile flag
 * in the arguments, onCreate reads them back, and onCreateView inflates one of two layouts
 * according to that flag and finds the views the rest of the class writes to. The host must then
 * call bindCursor with a cursor and column indexes. bindCursor reads the first row, formats the
 * reply speed, fills the avatar and name in the non-profile layout, and hands off to showRating or
 * showCounts. In both layouts the reviews button and reviews area open ReviewsActivity for the
 * current userId.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TypefaceSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.branobex.yop.activities.ProfileActivity;
import com.branobex.yop.activities.ReviewsActivity;

import java.text.DecimalFormat;
import java.util.concurrent.TimeUnit;

public class ProfileReputationFragment extends Fragment {

    /**
     * Starts from the arguments (-1 when absent) and is replaced by bindCursor; the click
     * listeners read the field at click time, so they use the latest bound id.
     */
    private int userId;
    /**
     * Chooses the layout in onCreateView: speedCard and averageResponse exist only when this is
     * true, and avatar and username only when it is false, so every use of them is guarded by this
     * flag.
     */
    private boolean isProfile;
    private View speedCard;
    private TextView replySpeed;

    private TextView username;
    private SimpleDraweeView avatar;

    private TextView averageResponse;
    private ImageView value1;
    private ImageView value2;
    private ImageView value3;
    private ImageView value4;
    private ImageView value5;

    private TextView positiveCount;
    private TextView neutralCount;
    private TextView negativeCount;

    private View reputationLayout;
    private View reviewsLayout;

    /**
     * Both are created anew in each showRating call; every bar starts with barLayoutParams, and
     * highlightBar moves the lit bar to barMarginParams.
     */
    private LinearLayout.LayoutParams barLayoutParams;
    private LinearLayout.LayoutParams barMarginParams;

    /**
     * The values go into the arguments Bundle rather than fields, so the fragment gets them back
     * when the system recreates it.
     */
    public static ProfileReputationFragment newInstance(int userId, boolean isProfile) {
        ProfileReputationFragment fragment = new ProfileReputationFragment();
        Bundle args = new Bundle();
        args.putInt("user_id", userId);
        args.putBoolean("isProfile", isProfile);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be built through newInstance, because getArguments() returns null
        // otherwise and this line would throw.
        userId = getArguments().getInt("user_id", -1);
        isProfile = getArguments().getBoolean("isProfile", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        if (isProfile) {
            view = inflater.inflate(R.layout.fragment_reputation_profile, container, false);
            speedCard = view.findViewById(R.id.speed_card);
            averageResponse = (TextView) view.findViewById(R.id.txt_average_response);
        } else {
            view = inflater.inflate(R.layout.fragment_reputation_item, container, false);
            avatar = (SimpleDraweeView) view.findViewById(R.id.img_avatar);
            username = (TextView) view.findViewById(R.id.txt_username);
        }

        // These lookups run on whichever layout was inflated, so both layouts must define these
        // ids.
        replySpeed = (TextView) view.findViewById(R.id.txt_reply_speed);
        value1 = (ImageView) view.findViewById(R.id.img_value_1);
        value2 = (ImageView) view.findViewById(R.id.img_value_2);
        value3 = (ImageView) view.findViewById(R.id.img_value_3);
        value4 = (ImageView) view.findViewById(R.id.img_value_4);
        value5 = (ImageView) view.findViewById(R.id.img_value_5);

        reputationLayout = view.findViewById(R.id.lyt_reputation);
        reviewsLayout = view.findViewById(R.id.lyt_reviews);
        positiveCount = (TextView) view.findViewById(R.id.txt_profile_positive);
        neutralCount = (TextView) view.findViewById(R.id.txt_profile_neutral);
        negativeCount = (TextView) view.findViewById(R.id.txt_profile_negative);

        // The button and the reviews area share this listener, and it reads userId only when
        // clicked, so after bindCursor it opens the bound user's reviews.
        View.OnClickListener goToReviews = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent it = new Intent(getActivity(), ReviewsActivity.class);
                it.putExtra("user_id", userId);
                startActivity(it);
            }
        };

        view.findViewById(R.id.btn_view_reputation).setOnClickListener(goToReviews);
        reviewsLayout.setOnClickListener(goToReviews);

        return view;
    }

    /**
     * Must run after onCreateView, because it writes to the views found there. Only the first row
     * of c is read, and the index arguments are column positions in it. A null or empty cursor
     * leaves the views and userId unchanged.
     */
    public void bindCursor(Cursor c, int userId, int replySpeedIndex, int usernameIndex, int avatarIndex, int ratingIndex, int positiveIndex, int neutralIndex, int negativeIndex) {
        if (c != null && c.moveToFirst()) {
            this.userId = userId;

            // average reply time in minutes
            int speed = c.getInt(replySpeedIndex);
            // A speed of zero or less skips the whole reply-time block, so replySpeed keeps its
            // layout text and speedCard keeps its layout visibility.
            if (speed > 0) {
                if (isProfile)
                    speedCard.setVisibility(View.VISIBLE);
                // Two hours or less counts as a good time and gets the good-time icon and green
                // text.
                if (speed <= 120) {
                    replySpeed.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getActivity(),
                            R.drawable.ic_good_time), null, null, null);
                    replySpeed.setTextColor(ContextCompat.getColor(getActivity(), R.color.green_679));

                    if (speed < 60)
                        replySpeed.setText(String.format(getString(R.string.average_response), speed,
                                getString(R.string.min)));
                    else {
                        // Example: a speed of 95 gives hours 1 and minutes 95 - 60 = 35, and a
                        // speed of 65 gives 5, which the 00 pattern pads to 05.
                        int hours = (int) TimeUnit.MINUTES.toHours(speed);
                        DecimalFormat formatter = new DecimalFormat("00");
                        replySpeed.setText(String.format(getString(R.string.average_response_format), hours,
                                formatter.format(speed - hours * 60)));
                    }
                } else {
                    // The average-response view is shown only for slow replies, and only when
                    // userId equals UserPrefs.getUserId.
                    if (isProfile)
                        averageResponse.setVisibility(userId == AppPreferences.getUserId(getActivity()) ? View.VISIBLE : View.GONE);
                    replySpeed.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getActivity(),
                            R.drawable.ic_bad_time), null, null, null);
                    replySpeed.setTextColor(ContextCompat.getColor(getActivity(), R.color.drawer_item_text_checked));
                    // From 121 to 1439 minutes only whole hours are shown, truncated, so 300 gives
                    // 5 and 179 gives 2. A day or more shows the fixed more_than text.
                    if (speed < 1440) {
                        int hours = (int) TimeUnit.MINUTES.toHours(speed);
                        replySpeed.setText(String.format(getString(R.string.average_response), hours, getString(R.string.hours)));
                    } else {
                        replySpeed.setText(R.string.more_than);
                    }
                }
                // text after the colon is shown in medium weight
                String res = replySpeed.getText().toString();
                Spannable span = new SpannableString(res);
                span.setSpan(new TypefaceSpan("sans-serif-medium"), res.indexOf(":"), res.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                replySpeed.setText(span);
            }

            if (!isProfile) {
                avatar.setImageURI(new ImageUrlBuilder(getActivity()).listUri(c.getString(avatarIndex)));
                username.setText(c.getString(usernameIndex));
                // The listener reads the field rather than the parameter, at the moment of the
                // click.
                avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens a profile only for a positive id that differs from
                        // UserPrefs.getUserId.
                        if (ProfileReputationFragment.this.userId > 0 && ProfileReputationFragment.this.userId != AppPreferences.getUserId(getActivity())) {
                            Intent it = new Intent(getActivity(), ProfileActivity.class);
                            it.putExtra("idUser", ProfileReputationFragment.this.userId);
                            startActivity(it);
                        }
                    }
                });
            }

            // A positive rating draws the bar; zero or less falls back to the three review counts.
            int result = c.getInt(ratingIndex);
            if (result > 0)
                showRating(result);
            else
                showCounts(c.getInt(positiveIndex), c.getInt(neutralIndex), c.getInt(negativeIndex));
        }
    }

    /**
     * Hides the counts area, resets all five bars to their off images with equal weight, lights
     * the one bar that matches result, then shows the bar area. A result above 5 leaves every bar
     * off.
     */
    private void showRating(int result) {

        // These raw pixel values are used only when the fragment has no activity; otherwise 8dp
        // and 4dp are converted for the screen density, so 4dp becomes 8px at density 2.
        float f1 = 8;
        float f2 = 4;
        reviewsLayout.setVisibility(View.GONE);
        Context context = getActivity();
        if (context != null) {
            f1 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    8, context.getResources().getDisplayMetrics());
            f2 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    4, context.getResources().getDisplayMetrics());
        }

        // A width of 0 with weight 1 makes the five bars split the row evenly, and the lit bar is
        // twice as tall as the others.
        barLayoutParams = new LinearLayout.LayoutParams(0, (int) f2, 1f);
        barMarginParams = new LinearLayout.LayoutParams(0, (int) f1, 1f);
        value1.setLayoutParams(barLayoutParams);
        value2.setLayoutParams(barLayoutParams);
        value3.setLayoutParams(barLayoutParams);
        value4.setLayoutParams(barLayoutParams);
        value5.setLayoutParams(barLayoutParams);

        // Every bar is reset first because bindCursor may run more than once, and a bar lit by an
        // earlier call must be turned off.
        value1.setImageResource(R.drawable.reputation_red_off);
        value2.setImageResource(R.drawable.reputation_orange_off);
        value3.setImageResource(R.drawable.reputation_yellow_off);
        value4.setImageResource(R.drawable.reputation_light_green_off);
        value5.setImageResource(R.drawable.reputation_green_off);

        switch (result) {
            case 1:
                highlightBar(value1, R.drawable.reputation_red_on);
                break;
            case 2:
                highlightBar(value2, R.drawable.reputation_orange_on);
                break;
            case 3:
                highlightBar(value3, R.drawable.reputation_yellow_on);
                break;
            case 4:
                highlightBar(value4, R.drawable.reputation_light_green_on);
                break;
            case 5:
                highlightBar(value5, R.drawable.reputation_green_on);
                break;
        }

        reputationLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Gives the chosen bar the taller params and its on image. Both params objects get an 8dp
     * right margin, and because the other bars share barLayoutParams, they get that margin as
     * well.
     */
    private void highlightBar(ImageView bar, int drawable) {
        float m = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                getResources().getDisplayMetrics());
        barLayoutParams.setMargins(0, 0, (int) m, 0);
        barMarginParams.setMargins(0, 0, (int) m, 0);
        bar.setLayoutParams(barMarginParams);
        bar.setImageResource(drawable);
    }

    /**
     * Does the reverse of showRating: it shows the counts area and hides the bar area.
     */
    private void showCounts(int positive, int neutral, int negative) {
        positiveCount.setText(String.valueOf(positive));
        neutralCount.setText(String.valueOf(neutral));
        negativeCount.setText(String.valueOf(negative));
        reviewsLayout.setVisibility(View.VISIBLE);
        reputationLayout.setVisibility(View.GONE);
    }
}
