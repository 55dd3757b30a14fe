/*
 * Collects a shipping tracking number for one bid and sends it to the server. onCreate reads the
 * bid id from the launching intent, then a text watcher checks each keystroke: it flags a wrong
 * character at each position and enables the submit button only when the whole 13-character string
 * matches the letter-digit-letter format. The click handler puts the text in a JSON object, posts
 * it through RequestTask to the bid's URL with a vendor media type, and then closes the screen.
 */
package com.branobex.yop.activities;

import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiUrls;
import unnamed.R;
import unnamed.BaseActivity;
import unnamed.AppUtils;
import unnamed.RequestTask;

public class TrackingNumberActivity extends BaseActivity {

    /**
     * Bid the number belongs to, from the "bid_id" extra; -1 when the extra is absent, and then
     * the click handler sends nothing.
     */
    private int bidId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tracking_number);
        setActionBarTitle(getString(R.string.simple_shipping));

        bidId = getIntent().getIntExtra("bid_id", -1);

        final EditText text = (EditText) findViewById(R.id.edit_tracking);
        final Button button = (Button) findViewById(R.id.btn_enter_tracking);
        final TextInputLayout inputLayout = (TextInputLayout) findViewById(R.id.text_input_tracking);
        AppUtils.applyTextFormatter(this, text);

        text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                int size = charSequence.toString().length();
                // Any length other than 13 disables the button first, so a button enabled at a
                // valid 13 characters turns off again as soon as one character is added or
                // removed.
                if (size != 13)
                    button.setEnabled(false);
                // A complete number is 13 characters: two letters, nine digits, two letters, e.g.
                // "AB123456789CD". Only at this length can the button get enabled.
                if (size == 13) {
                    // find is used, but with exactly 13 characters the 13-character pattern can
                    // only match the whole string; e.g. "AB12345678XCD" has a letter among the
                    // digits, so it shows the error and keeps the button disabled.
                    Pattern patron = Pattern.compile("[A-Za-z]{2}[0-9]{9}[A-Za-z]{2}");
                    Matcher matcher = patron.matcher(charSequence.toString());
                    boolean validPattern = matcher.find();
                    if (validPattern) {
                        inputLayout.setError("");
                        button.setEnabled(true);
                    } else {
                        inputLayout.setError(getString(R.string.error_tracking_number));
                        button.setEnabled(false);
                    }
                } else if (size > 0) {
                    // Below 13 characters only the last typed character is checked, by position:
                    // at sizes 3 to 11 it must be a digit, at sizes 1, 2 and 12 a letter. E.g.
                    // "AB1" checks "1" as a digit and passes, while "AB1234567891" at size 12
                    // checks "1" as a letter and shows the error. Earlier characters are not
                    // rechecked until the length reaches 13.
                    String toValidate = Character.toString(charSequence.charAt(size-1));

                    if (size > 2 && size < 12) {
                        Pattern patron = Pattern.compile("[0-9]{1}");
                        Matcher matcher = patron.matcher(toValidate);
                        boolean validPattern = matcher.find();
                        if (validPattern)
                            inputLayout.setError("");
                        else
                            inputLayout.setError(getString(R.string.error_tracking_number));
                    } else {
                        Pattern patron = Pattern.compile("[A-Za-z]{1}");
                        Matcher matcher = patron.matcher(toValidate);
                        boolean validPattern = matcher.find();
                        if (validPattern)
                            inputLayout.setError("");
                        else
                            inputLayout.setError(getString(R.string.error_tracking_number));
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a bid id no request is sent, but finish below still runs, so the screen
                // closes either way.
                if (bidId != -1) {
                    String tracking = text.getText().toString();
                    JSONObject data = new JSONObject();
                    try {
                        data.put("tracking_number", tracking);
                    } catch (JSONException e) {

                    }
                    Uri.Builder builder = ApiUrls.bidUrl(bidId);
                    // The body is sent under this media type rather than plain JSON, so the server
                    // can tell it is the tracking-number payload in version 1 form.
                    MediaType mediaType =
                            MediaType.parse("application/vnd.yop-shipping-tracking-number.v1+json");
                    new RequestTask(null, TrackingNumberActivity.this, builder, data,
                            mediaType).execute();
                }
                // finish is called right after the request is started, so the activity does not
                // wait for the request's outcome.
                finish();
            }
        });
    }

    @Override
    protected String getScreenName() {
        return null;
    }
}
