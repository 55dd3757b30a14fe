/*
 * First step of the rating flow: asks whether the item was sent or received and decides which step
 * comes next. Each time the view is created, a RatingResolutionTask runs for the bid. Its reply
 * arrives in onSuccess with the allowed resolutions and a tracking number. onSuccess relabels the
 * radios for a seller or a buyer and records whether a buyer may report a failed or aborted
 * transaction. The radio listener turns the checked option into a resolution code and enables
 * Continue, and showNextStep replaces the container with step 2, 5 or 6 on the back stack. Buyer
 * options that are not allowed stay clickable but open a dialog instead.
 */
package unnamed;
import android.support.v4.content.ContextCompat;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.branobex.yop.activities.DealDetailActivity;
import com.branobex.yop.base.activities.WebActivity;

import java.util.ArrayList;
import java.util.List;

public class FeedbackStep1Fragment extends Fragment implements ApiTaskCallback {

    private RadioGroup stepGroup;
    private RadioButton firstRadio;
    private RadioButton secondRadio;
    private RadioButton thirdRadio;
    private Button continueButton;

    /**
     * Resolution code handed to the next step. It is set by the radio listener or by the dialog's
     * continue button, and is null until one of them runs.
     */
    private String resolution;
    private String itemDescription;

    private boolean seller;

    /**
     * -1 when the argument is missing. It is passed unchanged to the task, to the next steps and
     * to DealDetailActivity.
     */
    private int bidId;

    /**
     * Both flags start false and are set only from the server's resolution list in onSuccess.
     * While a flag is false, the matching buyer option cannot lead to the next step through the
     * radio listener.
     */
    private boolean transactionFailed;
    private boolean transactionAborted;

    /**
     * These argument keys must match the ones onCreate reads.
     */
    public static FeedbackStep1Fragment newInstance(int bidId, boolean seller, String itemDescription) {
        FeedbackStep1Fragment fragment = new FeedbackStep1Fragment();
        Bundle params = new Bundle();
        params.putInt("EXTRA_BID_ID", bidId);
        params.putBoolean("SELLER", seller);
        params.putString("EXTRA_ITEM_DESCRIPTION", itemDescription);
        fragment.setArguments(params);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bidId = getArguments().getInt("EXTRA_BID_ID", -1);
        seller = getArguments().getBoolean("SELLER", false);
        itemDescription = getArguments().getString("EXTRA_ITEM_DESCRIPTION");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_feedback_step_1, container, false);
        firstRadio = (RadioButton) view.findViewById(R.id.radio_first);
        secondRadio = (RadioButton) view.findViewById(R.id.radio_second);
        thirdRadio =(RadioButton) view.findViewById(R.id.radio_third);
        // The task starts on every onCreateView, so returning to this step through the back stack
        // queries the resolutions again. The reply comes back through onSuccess.
        RatingResolutionTask ratingResolutionTask = new RatingResolutionTask(getActivity(), this, bidId);
        ratingResolutionTask.execute();

        if(seller) {
            TextView question = (TextView) view.findViewById(R.id.txt_first);
            // The seller question is a format string filled with the item description.
            question.setText(String.format(getString(R.string.seller_step_1_question), itemDescription));
        }

        continueButton = (Button) view.findViewById(R.id.btn_continue);
        stepGroup = (RadioGroup) view.findViewById(R.id.radio_step);
        stepGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // checkedId is -1 when the group is cleared, which disables Continue.
                continueButton.setEnabled(checkedId != -1);

                // The seller argument, not the server's list, chooses which codes are used. For a
                // seller the second radio means not sent, and every other id, including -1, means
                // sent.
                if(seller) {
                    if(checkedId == R.id.radio_second) {
                        resolution = "SELLER_ITEM_NOT_SENT";
                        Analytics.trackEvent(getActivity(), null, null, null, "ClickSentItemOption");
                    } else {
                        resolution = "SELLER_ITEM_SENT";
                    }
                } else {
                    if(checkedId == R.id.radio_first) {
                        Analytics.trackEvent(getActivity(), null, null, null, "ClickReceivedItemOption");
                        resolution = "BUYER_TRANSACTION_COMPLETED";
                    } else if(checkedId == R.id.radio_second) {
                        // When the server did not allow this outcome, Continue is disabled again
                        // and resolution keeps its previous value.
                        if(transactionFailed) {
                            resolution = "BUYER_TRANSACTION_FAILED";
                        } else {
                            continueButton.setEnabled(false);
                        }
                    } else if(checkedId == R.id.radio_third) {
                        if(transactionAborted) {
                            resolution = "BUYER_TRANSACTION_ABORTED";
                        } else {
                            continueButton.setEnabled(false);
                        }
                    }
                }
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNextStep();
            }
        });
        view.findViewById(R.id.lyt_alert_policy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the policy page in the in-app web activity.
                Intent intent = new Intent(getActivity(), WebActivity.class);
                intent.putExtra("url", "https://ajuda.example/hc/pt-br/articles/115002714607");
                startActivity(intent);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.trackScreen(this, seller ? "SellerRateStart" : "BuyerRateStart");
    }

    @Override
    public void onSuccess(int taskId, Bundle data) {

        // Only replies for task id 36 are handled, and only while attached. Any other id is ignored.
        if(taskId == 36 && getActivity() != null) {
            // The tracking number is later compared with the literal string "null" to tell whether
            // there is one.
            final String trackingNumber = data.getString("trackingNumber");
            // The resolution string is split on commas, and each piece loses its square brackets
            // and double quotes. So ["SELLER_ITEM_SENT","SELLER_ITEM_NOT_SENT"] gives
            // SELLER_ITEM_SENT and SELLER_ITEM_NOT_SENT.
            String[] resolutionsUnsorted = data.getString("resolution").split(",");
            List<String> resolutions = new ArrayList<>();

            for (int i = 0; i < resolutionsUnsorted.length; i++) {
                resolutions.add(resolutionsUnsorted[i].replaceAll("[\\[\"\\]]",""));
            }

            // Either seller code switches to the two-option seller layout, with the third radio
            // hidden. Otherwise the three-option buyer layout is shown.
            if (resolutions.contains("SELLER_ITEM_SENT") || resolutions.contains("SELLER_ITEM_NOT_SENT")) {
                //seller
                firstRadio.setText(R.string.seller_step_1_opt_a);
                firstRadio.setCompoundDrawablesWithIntrinsicBounds(R.drawable.img_feedback_on, 0,
                        R.drawable.radiobutton_status,0);
                firstRadio.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_666));
                secondRadio.setText(R.string.seller_step_1_opt_b);
                secondRadio.setCompoundDrawablesWithIntrinsicBounds(R.drawable.img_feedback_on, 0,
                        R.drawable.radiobutton_status,0);
                secondRadio.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_666));
                firstRadio.setVisibility(View.VISIBLE);
                secondRadio.setVisibility(View.VISIBLE);
                thirdRadio.setVisibility(View.GONE);
            } else {
                //buyer
                firstRadio.setText(R.string.buyer_step_1_opt_a);
                secondRadio.setText(R.string.buyer_step_1_opt_b);
                thirdRadio.setText(R.string.buyer_step_1_opt_c);
                firstRadio.setVisibility(View.VISIBLE);
                secondRadio.setVisibility(View.VISIBLE);
                thirdRadio.setVisibility(View.VISIBLE);
                firstRadio.setCompoundDrawablesWithIntrinsicBounds(R.drawable.img_feedback_ok, 0,
                        R.drawable.radiobutton_status,0);

                // If BUYER_TRANSACTION_FAILED is allowed, the second option keeps the normal
                // colour and the flag lets the radio listener set that code. Otherwise it is
                // greyed out, and its click listener unchecks it and opens dialog 1.
                if (resolutions.contains("BUYER_TRANSACTION_FAILED")) {
                    secondRadio.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_666));
                    transactionFailed = true;
                } else if (!resolutions.contains("BUYER_TRANSACTION_FAILED")){
                    secondRadio.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_bcbcbc));
                    secondRadio.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // garante que o secondRadio nunca fique checado
                            secondRadio.setChecked(false);
                            showCancelDialog(1, trackingNumber);
                        }
                    });
                }

                // The third option follows the same rule, with BUYER_TRANSACTION_ABORTED and
                // dialog 2.
                if (resolutions.contains("BUYER_TRANSACTION_ABORTED")) {
                    thirdRadio.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_666));
                    transactionAborted = true;
                } else if (!resolutions.contains("BUYER_TRANSACTION_ABORTED")){
                    thirdRadio.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_bcbcbc));
                    thirdRadio.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // garante que o thirdRadio nunca fique checado
                            thirdRadio.setChecked(false);
                            showCancelDialog(2, trackingNumber);
                        }
                    });
                }
            }
        }
    }

    /**
     * Errors are ignored: the radios keep their layout labels and both buyer flags stay false.
     */
    @Override
    public void onError(int taskId, String message) {

    }

    /**
     * Builds a dialog without a title from dialog_cancel_buy. Dialog 1 is about a failed
     * transaction and dialog 2 about an aborted one. Any other value shows the layout unchanged,
     * with only the close icon wired up.
     */
    private void showCancelDialog(int dialog, final String trackingNumber) {

        final Dialog alert = new Dialog(getActivity());
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alert.setContentView(R.layout.dialog_cancel_buy);

        Button btnFollow = (Button) alert.findViewById(R.id.btn_follow);
        Button btnView = (Button) alert.findViewById(R.id.btn_view);
        TextView txtTitle = (TextView) alert.findViewById(R.id.txt_title);
        ImageView imgClose = (ImageView) alert.findViewById(R.id.img_close);

        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.cancel();
            }
        });

        switch (dialog) {

            case 1: //transação falhou

                // Continuing the complaint sets the failed code before showNextStep, which still
                // routes by whichever radio is checked.
                btnView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alert.cancel();
                        resolution = "BUYER_TRANSACTION_FAILED";
                        showNextStep();
                    }
                });

                // When the failure is allowed, both buttons show. With no tracking number, Follow
                // just closes the dialog; with one, it opens the deal details for this bid and
                // number. When the failure is not allowed, only the unavailable message and the
                // close icon remain.
                if (transactionFailed) {
                    btnView.setVisibility(View.VISIBLE);
                    btnFollow.setVisibility(View.VISIBLE);
                    if(trackingNumber.equals("null")) {
                        txtTitle.setText(R.string.alert_start_complain);
                        btnFollow.setText(R.string.cancel);
                        btnView.setText(R.string.btn_alert_continue_complain);
                        btnFollow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                alert.cancel();
                            }
                        });
                    } else {
                        txtTitle.setText(R.string.alert_start_complain_number);
                        btnFollow.setText(R.string.track_shipment);
                        btnView.setText(R.string.btn_alert_continue_complain);
                        btnFollow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                alert.cancel();
                                Intent intent = new Intent(getActivity(), DealDetailActivity.class);
                                intent.putExtra("extra_bid_id", bidId);
                                intent.putExtra("tracking_number", trackingNumber);
                                startActivity(intent);
                            }
                        });
                    }

                } else {
                    btnView.setVisibility(View.GONE);
                    btnFollow.setVisibility(View.GONE);
                    txtTitle.setText(R.string.dialog_unavailable);
                }

                break;

            case 2: //abortou transação

                // For an aborted transaction with no tracking number, only a message is shown.
                // With a number, only Follow is visible, and it opens the deal details.
                if(trackingNumber.equals("null")) {
                    btnView.setVisibility(View.GONE);
                    btnFollow.setVisibility(View.GONE);
                    txtTitle.setText(R.string.dialog_without_number);
                } else {
                    btnView.setVisibility(View.GONE);
                    btnFollow.setVisibility(View.VISIBLE);
                    btnFollow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            alert.cancel();
                            Intent intent = new Intent(getActivity(), DealDetailActivity.class);
                            intent.putExtra("extra_bid_id", bidId);
                            intent.putExtra("tracking_number", trackingNumber);
                            startActivity(intent);
                        }
                    });
                }

                break;

        }

        alert.show();
    }

    /**
     * Routes by the checked radio and passes bidId, the seller flag and resolution on. For a
     * seller, the second radio goes to step 5 and anything else to step 2 with an empty failure
     * cause. For a buyer, the first radio goes to step 2, the second to step 6, and anything else,
     * including no selection, to step 5. Each replacement joins the back stack, so Back returns
     * here.
     */
    private void showNextStep() {

        if(seller) {
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container,
                        stepGroup.getCheckedRadioButtonId() == R.id.radio_second ?
                        FeedbackStep5Fragment.newInstance(bidId, seller, resolution) :
                        FeedbackStep2Fragment.newInstance(bidId, seller, resolution, ""))
                    .addToBackStack(null)
                    .commit();
        } else {

            if (stepGroup.getCheckedRadioButtonId() == R.id.radio_first) {
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, FeedbackStep2Fragment.newInstance(bidId, seller, resolution, ""))
                        .addToBackStack(null)
                        .commit();
            } else if (stepGroup.getCheckedRadioButtonId() == R.id.radio_second){
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, FeedbackStep6Fragment.newInstance(bidId, seller, resolution))
                        .addToBackStack(null)
                        .commit();
            } else {
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, FeedbackStep5Fragment.newInstance(bidId, seller, resolution))
                        .addToBackStack(null)
                        .commit();
            }
        }
    }
}
