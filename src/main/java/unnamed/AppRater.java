/*
 * Shows a custom rating dialog and routes the user by star count. Low ratings lead to a feedback
 * email, a top rating leads to the store listing, and middle ratings get a thank-you only. Each
 * step reports to Analytics. The Dialog and its views are captured by the click listeners, so all
 * state lives in the views rather than in fields. The mail helpers gather device data, the app
 * version and the stored profile into a formatted body and hand it to an ACTION_SEND intent.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class AppRater {


    /**
     * Opens the market details page through a market: URI. When no activity can handle that URI,
     * the exception is swallowed and the tap does nothing.
     */
    private static void openPlayStore(Context context) {
        try {
            Uri uri = Uri.parse("market://details?id=com.branobex.yop");
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            context.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
        }
    }

    /**
     * The context must be an Activity, because it is cast below to check isFinishing. The method
     * returns right after setup, and every outcome is driven by the listeners.
     */
    public static void showRatingDialog(final Context context) {
        final Dialog dialog = new Dialog(context);

        //remove the dialog title
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        //set app_rater_dialog Content
        dialog.setContentView(R.layout.dialog_app_rater);
        //set backgound as transparent
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Rating bar on Rating Dialog
        final RatingBar ratingBar = (RatingBar) dialog.findViewById(R.id.rating_app);
        // All views come from R.layout.dialog_app_rater. The listeners below toggle their
        // visibility to turn the same dialog into the thank-you screen instead of opening a new
        // one.
        final TextView titleText = (TextView) dialog.findViewById(R.id.txt_rating_title);
        final TextView likeAppText = (TextView) dialog.findViewById(R.id.txt_rater_like_app);
        final TextView thanksText = (TextView) dialog.findViewById(R.id.txt_rater_thanks);
        final TextView sendRatingButton = (TextView) dialog.findViewById(R.id.txt_send_rating);
        final TextView commentRatingText = (TextView) dialog.findViewById(R.id.txt_comment_rating);

        // Button on Rating Dialog
        sendRatingButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The float rating is truncated, so 4.5 stars counts as 4. A value of 0 means no
                // star was chosen, so the click is ignored and the dialog stays as it is.
                int ratingValue = (int) ratingBar.getRating();
                if (ratingValue > 0) {
                    // Hiding the send button prevents a second submission from this dialog.
                    sendRatingButton.setVisibility(View.GONE);
                    Map<String, Object> props = new HashMap<String, Object>();
                    props.put("Stars", ratingValue);
                    Analytics.trackEvent(context, "App", "RateUsSend", props);
                    // Every branch swaps the rating view for a thank-you text. The branches differ
                    // in that text and in what the comment view does.
                    switch (ratingValue) {
                        // For 1 or 2 stars, a comment link is shown that opens the feedback email
                        // and then closes the dialog.
                        case 1:
                        case 2:
                            titleText.setText(R.string.rate_title_thanks);
                            ratingBar.setVisibility(View.GONE);
                            likeAppText.setVisibility(View.GONE);

                            thanksText.setText(R.string.rate_message_thanks_feedback);
                            thanksText.setVisibility(View.VISIBLE);

                            commentRatingText.setVisibility(View.VISIBLE);
                            commentRatingText.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    Analytics.trackEvent(context, "App", "RateUsComment");
                                    AppRater.sendFeedbackEmail(context);
                                    dialog.dismiss();
                                }
                            });


                            break;
                        // 3 and 4 stars get the same thank-you text and no follow-up action, and
                        // the comment view stays hidden.
                        case 3:
                            titleText.setText(R.string.rate_title_thanks);
                            ratingBar.setVisibility(View.GONE);
                            likeAppText.setVisibility(View.GONE);

                            thanksText.setText(R.string.rate_message_thanks_keep_working);
                            thanksText.setVisibility(View.VISIBLE);
                            commentRatingText.setVisibility(View.GONE);
                            break;
                        case 4:
                            titleText.setText(R.string.rate_title_thanks);
                            ratingBar.setVisibility(View.GONE);
                            likeAppText.setVisibility(View.GONE);

                            thanksText.setText(R.string.rate_message_thanks_keep_working);
                            thanksText.setVisibility(View.VISIBLE);
                            commentRatingText.setVisibility(View.GONE);
                            break;
                        // For 5 stars, the comment view is reused as a store button by changing
                        // its text and its listener.
                        case 5:
                            titleText.setText(R.string.rate_title_thanks);
                            ratingBar.setVisibility(View.GONE);
                            likeAppText.setVisibility(View.GONE);

                            thanksText.setText(R.string.rate_message_thanks_store);
                            thanksText.setVisibility(View.VISIBLE);

                            commentRatingText.setVisibility(View.VISIBLE);
                            commentRatingText.setText(R.string.rate_message_btn_store);
                            commentRatingText.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // The dialog is dismissed before the store intent starts. If
                                    // no store app exists, openPlayStore does nothing, so the user
                                    // only sees the dialog close.
                                    dialog.dismiss();
                                    AppRater.openPlayStore(context);
                                    Analytics.trackEvent(context, "App", "RateUsStore");
                                }
                            });
                            break;
                    }
                    // Every rating above 0 also sends a second record with the star count through
                    // logEvent, in addition to the trackEvent above.
                    HashMap<String, Object> event = new HashMap<String, Object>();
                    event.put("Stars", ratingValue);
                    Analytics.logEvent(context, event, null, null, "ClickUserRate");
                }
            }
        });

        //Make "cancel" as action
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            // A back press or an outside tap counts as declining. It is tracked first, then the
            // dialog is dismissed.
            @Override
            public void onCancel(DialogInterface arg0) {
                Analytics.trackEvent(context, "App", "AppRateKeepBrowsing");
                dialog.dismiss();
            }
        });

        //show the dialog
        if (!((Activity) context).isFinishing()) {
            dialog.show();
        }
        // PopUpRate is tracked even when the dialog was not shown because the Activity was
        // finishing.
        Analytics.trackEvent(context, "App", "PopUpRate");
    }

    /**
     * The body is R.string.feedback_detail formatted with the device, OS release, stored nickname,
     * stored email and app version, in that order. The string's placeholders must follow that
     * order.
     */
    private static void sendFeedbackEmail(Context context) {
        // Three Build fields are joined in the shape "MANUFACTURER PRODUCT (MODEL)".
        String device = String.format("%s %s (%s)", Build.MANUFACTURER, Build.PRODUCT, Build.MODEL);

        String version;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            // An empty version keeps the format call working when the package lookup fails.
            version = "";
        }

        String nick = PreferenceStore.getMyUsername(context);
        String email = PreferenceStore.getMyEmail(context);

        String emailDetail = String.format(
                context.getString(R.string.feedback_detail),
                device, Build.VERSION.RELEASE, nick, email, version);


        Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);

        sendIntent.setType("text/plain");
        sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"suporte@mail.example"});
        sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getString(R.string.email_support_feedback));
        sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailDetail);
        try {
            // The first attempt targets one specific mail compose activity by class name. If that
            // app is absent, startActivity throws ActivityNotFoundException and the generic intent
            // below is used instead.
            sendIntent.setClassName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");
            context.startActivity(sendIntent);
        } catch (android.content.ActivityNotFoundException ANFE) {

            // The fallback intent has no component, so any ACTION_SEND handler may take it. This
            // call is not guarded, so on a device with no handler the exception reaches the
            // caller.
            Intent saIntent = new Intent(android.content.Intent.ACTION_SEND);
            saIntent.setType("text/plain");
            saIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"support@mail.example"});
            saIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getString(R.string.email_support_feedback));
            saIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailDetail);
            context.startActivity(saIntent);
        }
    }

    /**
     * R.string.chat_support_detail receives eight arguments in this order: device, release, nick,
     * chatId, email, userName, the language string and version. chatId is an int, so its
     * placeholder must accept an integer. The caller supplies the subject.
     */
    public static void sendChatSupportEmail(Context context, int chatId, String userName, String emailSupport) {
        String device = String.format("%s %s (%s)", Build.MANUFACTURER, Build.PRODUCT, Build.MODEL);

        String version;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            version = "";
        }

        String nick = PreferenceStore.getMyUsername(context);
        String email = PreferenceStore.getMyEmail(context);

        String emailDetail = String.format(
                context.getString(R.string.chat_support_detail),
                device, Build.VERSION.RELEASE, nick, chatId, email, userName, context.getString(R.string.languaje), version);


        Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);

        sendIntent.setType("text/plain");
        sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
        sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSupport);
        sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailDetail);
        // The intent has no explicit component and startActivity is not wrapped, so a missing
        // handler surfaces as an exception.
        context.startActivity(sendIntent);
    }
}
