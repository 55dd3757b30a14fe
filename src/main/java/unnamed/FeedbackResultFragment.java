/*
 * Shows the last screen of the rating flow and closes the host activity with RESULT_OK when
 * Continue is pressed. When a user id is passed, onCreate starts a cursor loader for that user's
 * row. onCreateView then shows the quoted comment and binds the name and avatar views, and
 * onLoadFinished fills them with the name, a rating icon and a thumbnail. Without a user id no
 * loader runs and only the question text changes, chosen by the seller flag. onResume reloads the
 * user each time and reports a seller or buyer screen name to Analytics.
 */
package unnamed;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.ContextCompat;
import unnamed.DataContract.Users;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

public class FeedbackResultFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Column order matters: onLoadFinished reads the username at index 0 and the photo at index 1.
     */
    private static final String[] USER_PROJECTION = {
            "users.username",
            "users.photo"
    };

    private static final int LOADER_ID = 0;

    private boolean seller;

    private SimpleDraweeView avatarView;
    private TextView usernameView;

    /**
     * -1, the default when the argument is absent, means there is no user to show; hasUser is
     * derived from it once in onCreate.
     */
    private int userId;
    private boolean hasUser;
    private int rate;
    private String comment;

    /**
     * These keys must match the ones onCreate reads. Passing -1 as userId gives the screen without
     * the user block, and then rate and comment are never read.
     */
    public static FeedbackResultFragment newInstance(boolean seller, String comment, int rate, int userId) {
        FeedbackResultFragment fragment = new FeedbackResultFragment();
        Bundle params = new Bundle();
        params.putBoolean("SELLER", seller);
        params.putString("comment", comment);
        params.putInt("rate", rate);
        params.putInt("user_id", userId);
        fragment.setArguments(params);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        seller = getArguments().getBoolean("SELLER", false);
        userId = getArguments().getInt("user_id",-1);
        hasUser = (userId != -1);
        if (hasUser) {
            rate = getArguments().getInt("rate");
            comment = getArguments().getString("comment",null);
            // This is the only place the loader is first started, and only when hasUser is true.
            // So onLoadFinished runs only in that case and can use usernameView and avatarView,
            // which onCreateView binds under the same condition.
            getLoaderManager().initLoader(LOADER_ID,null,this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feedback_step_4, container, false);
        TextView question = (TextView) view.findViewById(R.id.txt_first);
        if (hasUser) {
            view.findViewById(R.id.rl_comment).setVisibility(View.VISIBLE);
            TextView commentView = (TextView) view.findViewById(R.id.comment);
            // The comment is wrapped in double quotes, so great seller is shown as "great seller".
            commentView.setText(String.format("\"%s\"", comment));
            question.setText(R.string.rating_received);
            usernameView = (TextView) view.findViewById(R.id.username);
            avatarView = (SimpleDraweeView) view.findViewById(R.id.img_avatar);
        } else if (seller) {
            question.setText(R.string.seller_step_4_subtitle);
        }
        Button continueButton = (Button) view.findViewById(R.id.btn_continue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                // The activity is reached only while the fragment is attached, so nothing happens
                // on a click after detaching.
                if (activity != null) {
                    Analytics.trackEvent(getActivity(), null, null, null, "ClickContinueRate");
                    // RESULT_OK is set before finish so the launching activity receives it.
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                }
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (hasUser) {
            // restartLoader drops the previous load and queries again, so coming back to this
            // screen picks up changes to the user row.
            getLoaderManager().restartLoader(LOADER_ID, null, this);
        }
        Analytics.trackScreen(this, seller ? "SellerRateEnd" : "BuyerRateEnd");
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // Any other id gets null; LOADER_ID is the only id this class starts.
        if (id == LOADER_ID) {
            return new CursorLoader(getActivity(),
                    Users.uriForId(userId),
                    USER_PROJECTION, null, null, null);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A null or empty cursor leaves the name and avatar as they were laid out.
        if (loader.getId() == LOADER_ID && cursor != null && cursor.moveToFirst()) {
            usernameView.setText(cursor.getString(0));
            // rate uses -1, 0 and 1 for a negative, neutral and positive icon, drawn to the left
            // of the name; any other value leaves the name without an icon.
            switch (rate) {
                case -1:
                    usernameView.setCompoundDrawablesWithIntrinsicBounds(
                            ContextCompat.getDrawable(getActivity(), R.drawable.ic_rating_negative_red), null, null, null);
                    break;
                case 0:
                    usernameView.setCompoundDrawablesWithIntrinsicBounds(
                            ContextCompat.getDrawable(getActivity(), R.drawable.ic_rating_neutral_grey), null, null, null);
                    break;
                case 1:
                    usernameView.setCompoundDrawablesWithIntrinsicBounds(
                            ContextCompat.getDrawable(getActivity(), R.drawable.ic_rating_positive_green), null, null, null);
                    break;
                default:
                    break;
            }
            // ImageUrlBuilder turns the photo column into a thumbnail URI before the Fresco view
            // loads it.
            avatarView.setImageURI(new ImageUrlBuilder(getActivity()).thumbnailUri(cursor.getString(1)));
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
