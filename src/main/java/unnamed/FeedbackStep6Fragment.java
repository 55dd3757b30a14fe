/*
 * Reached from step 1's second buyer option. The user picks a reason, and that label's text goes
 * to step 2 as the failure cause, together with the bid, the seller flag and the resolution code.
 * Unlike step 5 it has no seller variant. It reports the same Analytics screen name as step 2.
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

public class FeedbackStep6Fragment extends Fragment {

    /**
     * Label text of the checked radio, read in the listener; it is null until a radio is checked.
     */
    private String selectedOption;

    private String resolutionType;

    private boolean seller;

    private int bidId;

    public static FeedbackStep6Fragment newInstance(int bidId, boolean seller, String resolutionType) {
        FeedbackStep6Fragment fragment = new FeedbackStep6Fragment();
        Bundle params = new Bundle();
        params.putInt("EXTRA_BID_ID", bidId);
        params.putBoolean("SELLER", seller);
        params.putString("RESOLUTION_TYPE", resolutionType);
        fragment.setArguments(params);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bidId = getArguments().getInt("EXTRA_BID_ID", -1);
        seller = getArguments().getBoolean("SELLER", false);
        resolutionType = getArguments().getString("RESOLUTION_TYPE");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_feedback_step_6, container, false);
        final Button continueButton = (Button) view.findViewById(R.id.btn_continue);
        final RadioGroup stepGroup = (RadioGroup) view.findViewById(R.id.radio_step);
        stepGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // view is the inflated layout held as final, so the lookup only finds radios on
                // this screen.
                RadioButton checkedRadioBtn = (RadioButton) view.findViewById(checkedId);
                selectedOption = checkedRadioBtn.getText().toString();
                continueButton.setEnabled(true);
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Step 2 replaces this screen on the back stack, so Back returns here with the
                // choice kept.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, FeedbackStep2Fragment.newInstance(bidId, seller, resolutionType, selectedOption))
                        .addToBackStack(null)
                        .commit();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.trackScreen(this, seller ? "SellerRateTellAboutBuyer" : "BuyerRateTellAboutSeller");
    }
}
