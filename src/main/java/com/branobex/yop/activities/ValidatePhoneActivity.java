/*
 * Asks for a phone number and starts its SMS code verification. onCreate picks the payment or
 * plain layout from the is_from_payment extra, and the continue button builds the full number and
 * runs PhoneCodeSender. When that succeeds with request code 13, onSuccess opens
 * ValidatePhoneCodeActivity with the returned auth code, the number and the payment flag.
 */
package com.branobex.yop.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import unnamed.Analytics;
import unnamed.R;
import unnamed.BaseActivity;
import unnamed.PhoneCodeSender;
import unnamed.ApiTaskCallback;

public class ValidatePhoneActivity extends BaseActivity implements ApiTaskCallback {

    /**
     * Set on click and read in onSuccess, so the code screen gets the same number that was sent.
     */
    private String phoneNumber;
    private boolean fromPayment;

    @Override
    protected String getScreenName() {
        return fromPayment ? "ScreenViewValidatePhonePayment" : null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fromPayment = getIntent().getBooleanExtra("is_from_payment", false);
        if (fromPayment) {
            setContentView(R.layout.activity_validate_phone_payment);
            setActionBarTitle(R.string.payed);
        } else {
            setContentView(R.layout.activity_validate_phone);
            setActionBarTitle(R.string.phone_validation);
        }

        final Button button = (Button) findViewById(R.id.btn_continue);
        final EditText phoneInput = (EditText) findViewById(R.id.phone_number);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phoneNumberInput = phoneInput.getText().toString();
                // Input of 5 characters or fewer is ignored without a message. Input containing
                // "+" anywhere is used as entered; any other input gets the prefix_brasil string
                // and a space in front, e.g. "11 99999 0000" becomes that prefix followed by " 11
                // 99999 0000".
                if (phoneNumberInput.length() > 5) {
                    if (phoneNumberInput.contains("+")) {
                        phoneNumber = phoneNumberInput;
                    } else {
                        phoneNumber = getString(R.string.prefix_brasil) + " " + phoneNumberInput;
                    }
                    Analytics.trackEvent(ValidatePhoneActivity.this, "MGMInvitee", "SendPhone");
                    new PhoneCodeSender(ValidatePhoneActivity.this,
                            ValidatePhoneActivity.this, phoneNumber).execute();
                }
            }
        });
    }

    @Override
    public void onSuccess(int requestCode, Bundle data) {
        if (requestCode == 13) {
            Intent intent = new Intent(ValidatePhoneActivity.this, ValidatePhoneCodeActivity.class);
            intent.putExtra("auth_code", data.getString("authCode"));
            intent.putExtra("phone_number", phoneNumber);
            intent.putExtra("is_from_payment", fromPayment);
            // FLAG_ACTIVITY_FORWARD_RESULT passes this activity's result target on to the code
            // screen, so the result that screen sets reaches whoever started this one.
            intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(intent);
            // Only in the payment flow does this screen close, so back from the code screen skips
            // it there.
            if (fromPayment) {
                finish();
            }
        }
    }

    @Override
    public void onError(int requestCode, String errorCode) {

    }
}
