/*
 * Asks the user to rate the other party and forwards the answer to RatingCommentFragment. The
 * arguments carry the bid, the seller flag, the resolution code and a failure cause from the
 * previous step. The radio listener turns the choice into a rating, and Continue pushes the
 * comment screen onto the back stack with all of them. For a seller the question and labels are
 * replaced; a buyer sees the layout's own texts.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

public class FeedbackStep2Fragment extends Fragment {

    /**
     * 1, 0 or -1, the same scale FeedbackResultFragment maps to positive, neutral and negative
     * icons. It stays 0 until a radio is checked.
     */
    private int rating;

    private String resolutionType;

    /**
     * Empty when coming straight from step 1; steps 5 and 6 pass the label of the chosen problem.
     */
    private String transactionFailureCause;

    private boolean seller;

    private int bidId;

    public static FeedbackStep2Fragment newInstance(int bidId, boolean seller, String resolutionType,
                                                    String transactionFailureCause) {
        FeedbackStep2Fragment fragment = new FeedbackStep2Fragment();
        Bundle params = new Bundle();
        params.putInt("EXTRA_BID_ID", bidId);
        params.putBoolean("SELLER", seller);
        params.putString("RESOLUTION_TYPE", resolutionType);
        params.putString("transaction_failure_cause", transactionFailureCause);
        fragment.setArguments(params);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bidId = getArguments().getInt("EXTRA_BID_ID", -1);
        seller = getArguments().getBoolean("SELLER", false);
        resolutionType = getArguments().getString("RESOLUTION_TYPE");
        // Defaults to an empty string when the argument is missing.
        transactionFailureCause = getArguments().getString("transaction_failure_cause", "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_feedback_step_2, container, false);
        if(seller) {
            TextView question = (TextView) view.findViewById(R.id.txt_first);
            question.setText(getString(R.string.seller_step_2_question));

            RadioButton radioButton = (RadioButton) view.findViewById(R.id.radio_first);
            radioButton.setText(getString(R.string.seller_step_2_opt_a));
            radioButton = (RadioButton) view.findViewById(R.id.radio_second);
            radioButton.setText(getString(R.string.seller_step_2_opt_b));
            radioButton = (RadioButton) view.findViewById(R.id.radio_third);
            radioButton.setText(getString(R.string.seller_step_2_opt_c));
        }

        final Button continueButton = (Button) view.findViewById(R.id.btn_continue);
        final RadioGroup stepGroup = (RadioGroup) view.findViewById(R.id.radio_step);
        stepGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any selection enables Continue. The first radio gives 1, the second 0, and any
                // other id -1.
                continueButton.setEnabled(true);
                if(checkedId == R.id.radio_first) {
                    rating = 1;
                } else if(checkedId == R.id.radio_second) {
                    rating = 0;
                } else {
                    rating = -1;
                }
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The comment screen replaces this step and joins the back stack, so Back returns
                // here.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, RatingCommentFragment.newInstance(
                                bidId,
                                seller,
                                rating,
                                resolutionType,
                                transactionFailureCause))
                        .addToBackStack(null)
                        .commit();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen name reported depends only on the seller flag.
        Analytics.trackScreen(this, seller ? "SellerRateTellAboutBuyer" : "BuyerRateTellAboutSeller");
    }
}
