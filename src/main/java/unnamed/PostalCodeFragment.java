/*
 * A checkout step that takes an eight-character code for a PaymentObject's item and requests a
 * shipping estimate through ShippingEstimateTask. On success it replaces itself with
 * AddressFragment. newInstance passes the PaymentObject as a parcelable argument, and onCreate
 * reads it by calling getArguments() directly, so the argument must be supplied. The enter button
 * is enabled only while the input is exactly eight characters long. Errors for action id 34 appear
 * as a dialog when the message is "404" and as an inline field error otherwise. Two information
 * rows open WebActivity pages.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.branobex.yop.base.activities.WebActivity;

public class PostalCodeFragment extends Fragment implements ApiTaskCallback {

    private PaymentObject paymentObject;
    /**
     * Kept as a field so onError can mark the input invalid after the view has been built.
     */
    private TextInputLayout cepLayout;

    public static PostalCodeFragment newInstance(PaymentObject paymentObject) {
        PostalCodeFragment fragment = new PostalCodeFragment();
        Bundle args = new Bundle();
        args.putParcelable("payment", paymentObject);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        paymentObject = getArguments().getParcelable("payment");
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.trackScreen(this, "CEPSent");
    }

    @Override
    public void onAttach(Context context) {
        // After super.onAttach the host activity is available; it must be a BaseActivity for the
        // title call that follows.
        super.onAttach(context);
        ((BaseActivity) getActivity()).setActionBarTitle(R.string.shipment_toolbar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_cep_correios, container, false);

        rootView.findViewById(R.id.lyt_alert_cep).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens WebActivity with a fixed page; the title extra is passed as the string
                // resource id, an int, not the resolved text.
                Intent intent = new Intent(getActivity(), WebActivity.class);
                intent.putExtra("url", "https://shop.example/content/shipping/buyer");
                intent.putExtra("title", R.string.yop_shipment_definition);
                startActivity(intent);
            }
        });

        rootView.findViewById(R.id.lyt_alert_pay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as the shipping row, using the payment page and title resource.
                Intent intent = new Intent(getActivity(), WebActivity.class);
                intent.putExtra("url", "https://shop.example/content/pagamento/buyer");
                intent.putExtra("title", R.string.yop_pay_definition);
                startActivity(intent);
            }
        });

        // Find input views
        final EditText cepEditText = rootView.findViewById(R.id.edit_cep);
        final Button enterButton = rootView.findViewById(R.id.btn_enter_cep);
        cepLayout = rootView.findViewById(R.id.text_input_cep);
        cepEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Ignore.
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only the length is checked: exactly 8 characters enables the button and 7 or 9
                // disable it, whatever the characters are.
                if (s.toString().length() == 8) {
                    enterButton.setEnabled(true);
                } else {
                    enterButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Ignore.
            }
        });

        enterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The raw text goes to ShippingEstimateTask with this fragment as callback, so the
                // result comes back to onSuccess or onError.
                new ShippingEstimateTask(PostalCodeFragment.this, getActivity(),
                        paymentObject.getItemId(), cepEditText.getText().toString())
                        .runRequest();
            }
        });

        return rootView;
    }

    @Override
    public void onSuccess(int actionId, Bundle bundle) {
        // Shipping estimate request has finished correctly, let's go to the next step in the checkout flow
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // The address step replaces this one and is added to the back stack, so Back returns
            // here; commitAllowingStateLoss lets the commit proceed even if the activity has
            // already saved its state.
            activity.getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.container, AddressFragment.newInstance(paymentObject, -1))
                        .addToBackStack(null)
                        .commitAllowingStateLoss();
        }
    }

    @Override
    public void onError(int actionId, String errorMessage) {

        // Errors from any other action id are ignored.
        if (actionId == 34) {
            // The message "404" opens a dialog asking for another code; any other message for
            // action 34 marks the field invalid inline.
            if (errorMessage.equals("404")) {
                FragmentActivity activity = getActivity();
                if(activity != null) {

                    Analytics.trackEvent(activity, "PopUp", "TryAnotherCEP");
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.cep_not_found)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    builder.show();
                }
            } else {
                // The activity check keeps getString from running on a detached fragment, where it
                // would throw.
                if (getActivity() != null) {
                    cepLayout.setErrorEnabled(true);
                    cepLayout.setError(getString(R.string.cep_not_valid));
                }
            }
        }
    }

}
