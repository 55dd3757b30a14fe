/*
 * Collects and validates a CPF number, then saves it through SetIdentificationNumberTask. A
 * payment_object extra switches between a buyer layout and a seller layout. The buyer flow
 * continues to payment once the number is saved; the seller flow returns RESULT_OK to its caller.
 * The confirm button is enabled only while the text watcher judges the field valid, and the task
 * reports back to this activity's onSuccess or onError.
 */
package com.branobex.yop.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.branobex.yop.base.activities.WebActivity;

import unnamed.Analytics;
import unnamed.R;
import unnamed.BaseActivity;
import unnamed.AppUtils;
import unnamed.PaymentObject;
import unnamed.ApiTaskCallback;
import unnamed.SetIdentificationNumberTask;

/**
 * Confirm CPF activity class
 */
public class ConfirmCpfActivity extends BaseActivity implements ApiTaskCallback {
    private PaymentObject paymentObject;
    private EditText cpfField;
    private TextInputLayout cpfLayout;
    private Button confirmButton;

    @Override
    protected String getScreenName() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null result, meaning no payment_object extra, selects the seller flow for the rest of
        // the activity's life.
        paymentObject = getIntent().getParcelableExtra("payment_object");
        if (paymentObject != null) {
            setContentView(R.layout.activity_confirm_cpf_buyer);
            setActionBarTitle(R.string.enter_your_cpf);
        } else {
            setContentView(R.layout.activity_confirm_cpf_seller);
            setActionBarTitle(R.string.sell);
        }

        cpfField = (EditText) findViewById(R.id.etxt_cpf);
        confirmButton = (Button) findViewById(R.id.btn_cpf_confirm);
        cpfLayout = (TextInputLayout) findViewById(R.id.txt_lyt_cpf);
        SpannableString content = new SpannableString(getString(R.string.CPF_btn));
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);

        View btnPay = findViewById(R.id.lyt_alert_pay);
        // findViewById returns null when the inflated layout has no such view, so the listener is
        // attached only when the view is found.
        if (btnPay != null)
            btnPay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent buyerPay = new Intent(ConfirmCpfActivity.this, WebActivity.class);
                    buyerPay.putExtra("url", "https://app.example/content/payment/buyer");
                    buyerPay.putExtra("title", R.string.yop_pay_definition);
                    startActivity(buyerPay);
                }
            });

        cpfField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Validation runs on every edit. Fewer than 11 characters shows a required-field
                // error; from 11 characters on, AppUtils.isValidCpf decides. The button is enabled
                // only when that check passes.
                if (s.length() < 11) {
                    cpfLayout.setError(getString(R.string.required_field));
                    confirmButton.setEnabled(false);
                } else {
                    if (AppUtils.isValidCpf((CharSequence) s.toString())) {
                        cpfLayout.setError("");
                        confirmButton.setEnabled(true);
                    } else {
                        cpfLayout.setError(getString(R.string.invalid_cpf));
                        confirmButton.setEnabled(false);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String cpfNumber = cpfField.getText().toString();
                // Only the buyer flow is tracked; the number is sent exactly as typed.
                if (paymentObject != null) {
                    Analytics.trackEvent(ConfirmCpfActivity.this, "Click", "EnterCPFBuyers");
                }

                new SetIdentificationNumberTask(ConfirmCpfActivity.this, ConfirmCpfActivity.this, cpfNumber).execute();
            }
        });
    }

    @Override
    public void onSuccess(int responseCode, Bundle extras) {
        // Only response code 32 continues, and other codes do nothing. The else pairs with the
        // inner payment check, so code 32 either opens the payment intent built by PaymentObject
        // or returns RESULT_OK and finishes.
        if (responseCode == 32)
            if (paymentObject != null) {
                // Make payment
                startActivity(paymentObject.buildIntent(this));
            } else {
                // Return result and finish activity
                setResult(RESULT_OK, new Intent());
                finish();
            }
    }

    @Override
    public void onError(int requestCode, String error) {
        // Every failure shows the same connection-error toast and leaves the screen open so the
        // user can retry.
        Toast.makeText(this, R.string.error_ws_error_connection, Toast.LENGTH_LONG).show();
    }
}
