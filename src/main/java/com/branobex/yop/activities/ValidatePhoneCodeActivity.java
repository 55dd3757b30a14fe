/*
 * Confirms the SMS code sent to a phone number. It takes the number and auth code from the
 * previous screen, shows a two-minute countdown, and sends a code through PhoneCodeVerifier when
 * the user taps done or when an SMS Retriever broadcast delivers it. Success for request code 25
 * starts a profile reload and returns RESULT_OK with EXTRA_GO_TO_CREDIT_CARD true; in the payment
 * layout a bank-slip button returns RESULT_OK with that extra false. The receiver is registered in
 * onResume and unregistered in onPause, and the timer is cancelled in onDestroy.
 */
package com.branobex.yop.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import unnamed.Analytics;
import unnamed.R;
import unnamed.BaseActivity;
import unnamed.PhoneCodeVerifier;
import unnamed.ApiTaskCallback;
import unnamed.UserProfileLoader;

public class ValidatePhoneCodeActivity extends BaseActivity implements ApiTaskCallback {

    private String phoneNumber;
    private String authCode;
    private TextView timerText;
    private EditText codeInput;
    private boolean fromPayment;
    private CountDownTimer timer;

    @Override
    protected String getScreenName() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fromPayment = getIntent().getBooleanExtra("is_from_payment", false);
        if (fromPayment) {
            setContentView(R.layout.activity_validate_phone_code_payment);
            setActionBarTitle(R.string.phone_validation);
            // The go_bank_slip view is looked up only in this branch, where the payment layout has
            // been set.
            findViewById(R.id.go_bank_slip).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("EXTRA_GO_TO_CREDIT_CARD", false);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        } else {
            setContentView(R.layout.activity_validate_phone_code);
            setActionBarTitle(R.string.confirmation);
        }

        phoneNumber = getIntent().getStringExtra("phone_number");
        authCode = getIntent().getStringExtra("auth_code");
        codeInput = (EditText) findViewById(R.id.etxt_validate_code);
        final Button button = (Button) findViewById(R.id.btn_validate_done);
        timerText = (TextView) findViewById(R.id.txt_timer);
        TextView confirmationText = (TextView) findViewById(R.id.txt_sent_confirmation);
        confirmationText.setText(String.format(getString(R.string.validate_phone_sent_a_confirmation), phoneNumber));

        // Runs 120000 ms with a tick every 1000 ms; each tick shows the whole seconds left (119,
        // 118, ...) and the text is hidden when time runs out.
        timer = new CountDownTimer(120000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                timerText.setText(String.format(getString(R.string.sms_should_arrive),
                        Long.toString(millisUntilFinished / 1000)));
            }

            @Override
            public void onFinish() {
                timerText.setVisibility(View.GONE);
            }
        };
        timer.start();

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends whatever is in the field; in the payment flow the event is logged on each
                // tap, before the verifier returns.
                verifyCode(codeInput.getText().toString());
                if (fromPayment) {
                    Analytics.trackEvent(ValidatePhoneCodeActivity.this, "PhoneValidated", "Payment");
                }
            }
        });
        // Setup SMS verification with Google API
        SmsRetrieverClient client = SmsRetriever.getClient(this);
        // Starts listening for a matching SMS; it arrives later as an SMS_RETRIEVED_ACTION
        // broadcast that smsReceiver handles only while registered between onResume and onPause.
        client.startSmsRetriever();
    }

    private void verifyCode(String code) {
        // Both the done button and smsReceiver go through here, always pairing the code with the
        // number and auth code from the intent.
        new PhoneCodeVerifier(this, this, phoneNumber, authCode, code).execute();
    }

    @Override
    public void onSuccess(int requestCode, Bundle data) {
        // The profile load is only started; the result is set and the activity finishes without
        // waiting for it.
        if (requestCode == 25) {
            UserProfileLoader userLoader = new UserProfileLoader(this, -1, null);
            userLoader.loadUser();

            Intent intent = new Intent();
            intent.putExtra("EXTRA_GO_TO_CREDIT_CARD", true);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onError(int requestCode, String errorCode) {
        // Only "REUSED" gets its own message; any other error code, including null, shows the
        // invalid_promo_code text.
        if (errorCode != null && errorCode.equals("REUSED")) {
            Toast.makeText(this, getString(R.string.validate_phone_error_reused), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, getString(R.string.invalid_promo_code), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A successful SMS is reduced to its code by removing "[#] " and keeping the text before the
     * first space, e.g. "[#] 482913 is your code" gives "482913"; a message with no space is used
     * whole. The code is filled into the field, the timer text is hidden and verification starts.
     */
    private final BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get SMS message contents
            if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
                Bundle extras = intent.getExtras();
                Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);

                if (status != null && status.getStatusCode() == CommonStatusCodes.SUCCESS) {
                    String message = (String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);
                    if (message != null) {
                        message = message.replace("[#] ", "");
                        int lim = message.indexOf(" ");
                        String code = lim < 0 ? message : message.substring(0, lim);

                        codeInput.setText(code);
                        timerText.setVisibility(View.GONE);
                        verifyCode(code);
                    }
                }
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so codes are only taken while the screen is
        // in the foreground.
        registerReceiver(smsReceiver, new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION));
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(smsReceiver);
    }

    @Override
    protected void onDestroy() {
        if (timer != null) {
            // Cancelling stops further ticks from updating views of a destroyed activity.
            timer.cancel();
        }
        super.onDestroy();
    }
}
