/*
 * Asks what went wrong and passes the chosen label on to step 2 as the failure cause. Step 1 opens
 * it for a seller whose second option is checked, and for a buyer who chose neither the first nor
 * the second option. A seller gets a different question, four relabelled options and a visible
 * divider. A buyer sees the layout's texts, with the fourth option and the divider left as laid
 * out.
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

public class FeedbackStep5Fragment extends Fragment {

    /**
     * The label text of the checked radio, not its id, so it follows the string resources and the
     * locale. It is null until a choice is made.
     */
    private String selectedOption;

    private String resolution;

    private boolean seller;

    private int bidId;

    public static FeedbackStep5Fragment newInstance(int bidId, boolean seller, String resolution) {
        FeedbackStep5Fragment fragment = new FeedbackStep5Fragment();
        Bundle params = new Bundle();
        params.putInt("EXTRA_BID_ID", bidId);
        params.putBoolean("SELLER", seller);
        params.putString("RESOLUTION_TYPE", resolution);
        fragment.setArguments(params);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bidId = getArguments().getInt("EXTRA_BID_ID", -1);
        seller = getArguments().getBoolean("SELLER", false);
        // The resolution code is only carried through to step 2; this screen does not read it.
        resolution = getArguments().getString("RESOLUTION_TYPE");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_feedback_step_5, container, false);
        // Looked up before the seller branch because only the seller case changes its text and
        // visibility.
        RadioButton  fourthRadio = (RadioButton) view.findViewById(R.id.radio_fourth);


        if(seller) {
            TextView question = (TextView) view.findViewById(R.id.txt_first);
            question.setText(getString(R.string.seller_step_5_question));

            RadioButton radioButton = (RadioButton) view.findViewById(R.id.radio_first);
            radioButton.setText(getString(R.string.seller_step_5_opt_a));
            radioButton = (RadioButton) view.findViewById(R.id.radio_second);
            radioButton.setText(getString(R.string.seller_step_5_opt_b));
            radioButton = (RadioButton) view.findViewById(R.id.radio_third);
            radioButton.setText(getString(R.string.seller_step_5_opt_c));
            fourthRadio.setText(getString(R.string.seller_step_5_opt_d));

            fourthRadio.setVisibility(View.VISIBLE);
            view.findViewById(R.id.divider).setVisibility(View.VISIBLE);
        }

        final Button continueButton = (Button) view.findViewById(R.id.btn_continue);
        final RadioGroup stepGroup = (RadioGroup) view.findViewById(R.id.radio_step);
        stepGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Looks up the checked radio inside this screen's inflated view to read its label.
                RadioButton checkedRadioBtn = (RadioButton) view.findViewById(checkedId);
                selectedOption = checkedRadioBtn.getText().toString();
                continueButton.setEnabled(true);
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // resolution is forwarded unchanged, and selectedOption becomes step 2's failure
                // cause.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, FeedbackStep2Fragment.newInstance(bidId, seller, resolution, selectedOption))
                        .addToBackStack(null)
                        .commit();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen name depends only on the seller flag.
        Analytics.trackScreen(this, seller ? "SellerRateProblems" : "BuyerRateProblems");
    }
}
