/*
 * Collects the written-comment step of a rating flow and submits it. newInstance packs the bid id,
 * role, rating and resolution details into arguments, which onCreate copies to fields. The text
 * watcher enables the continue button only while the trimmed comment is non-empty. Pressing the
 * button hides the keyboard and asks DialogManager to launch request 15; when onAction is called
 * back with 15, a FeedbackTask sends the comment with the stored values. A success with request
 * code 22 replaces the container with FeedbackResultFragment, built from the returned data.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class RatingCommentFragment extends Fragment implements ApiTaskCallback, DialogManager.ActivityLaunchCallback {

    /**
     * Picks the subtitle and the analytics screen name, and is sent with the feedback and passed
     * on to the result screen.
     */
    private boolean seller;
    private int rating;
    private int bidId;
    private String resolutionType;
    private String transactionFailureCause;
    private EditText commentInput;

    public static RatingCommentFragment newInstance(int objectId, boolean seller, int rating, String resolutionType, String transactionFailureCause) {
        RatingCommentFragment commentFragment = new RatingCommentFragment();
        Bundle args = new Bundle();
        args.putInt("EXTRA_BID_ID", objectId);
        args.putBoolean("SELLER", seller);
        args.putInt("EXTRA_RATING", rating);
        args.putString("RESOLUTION_TYPE", resolutionType);
        args.putString("transaction_failure_cause", transactionFailureCause);

        commentFragment.setArguments(args);
        return commentFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bidId = getArguments().getInt("EXTRA_BID_ID", -1);
        seller = getArguments().getBoolean("SELLER", false);
        // No default is given, so a missing rating reads as 0.
        rating = getArguments().getInt("EXTRA_RATING");
        resolutionType = getArguments().getString("RESOLUTION_TYPE");
        // A missing or null cause becomes an empty string, so FeedbackTask never receives null for
        // it.
        transactionFailureCause = getArguments().getString("transaction_failure_cause", "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_feedback_step_3, container, false);

        Button continueButton = (Button) rootView.findViewById(R.id.btn_continue);
        commentInput = (EditText) rootView.findViewById(R.id.input_comment);

        // Only the seller gets a different subtitle; otherwise the text comes from the layout.
        if (seller) ((TextView) rootView.findViewById(R.id.txt_first)).setText(R.string.seller_step_3_subtitle);

        commentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Trimming keeps the button disabled for input made only of spaces, although the
                // text later sent to FeedbackTask is not trimmed.
                String comment = s.toString().trim();
                continueButton.setEnabled(comment.length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.hideKeyboard(getActivity(), v);
                // Sending waits for onAction, so request code 15 here must match the case handled
                // there.
                DialogManager.getInstance().launch(getActivity(), RatingCommentFragment.this, 15);
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.trackScreen(RatingCommentFragment.this, seller ? "SellerRateComments" : "BuyerRateComments");
    }

    @Override
    public void onAction(int requestCode, Bundle activityResult) {
        switch (requestCode) {
            case 15:
                // The comment is read at this point, so edits made while the dialog was open are
                // included.
                new FeedbackTask(this, getActivity(), bidId, rating, commentInput.getText().toString(), resolutionType, seller, transactionFailureCause)
                        .execute();
                break;
        }
    }

    @Override
    public void onSuccess(int requestCode, Bundle resultData) {
        switch (requestCode) {
            case 22:
                String comment = resultData.getString("comment");
                int userRating = resultData.getInt("rate");
                // Falls back to -1 when the result carries no user id.
                int userId = resultData.getInt("userId", -1);

                FragmentActivity activity = getActivity();
                // The activity can be gone by the time the task reports back, and the screen
                // change is then skipped.
                if (activity != null) {
                    activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, FeedbackResultFragment.newInstance(seller, comment, userRating, userId)).addToBackStack(null).commit();
                }
                break;
        }
    }

    /**
     * Errors leave the screen as it is, with the comment still in place.
     */
    @Override
    public void onError(int requestCode, String errorMessage) {

    }
}
