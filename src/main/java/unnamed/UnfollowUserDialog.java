/*
 * Confirmation dialog for unfollowing a user. setUserInfo has to be called before the view is
 * created, because the view reads the avatar, username, id and source it stores. The view shows
 * the avatar and an HTML prompt containing the username. Confirming starts a FollowTask and
 * dismisses the dialog, while cancelling only dismisses. Creating the view also sends an analytics
 * event.
 */
package unnamed;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

public class UnfollowUserDialog extends DialogFragment {

    /**
     * These fields are not kept in the fragment arguments or saved state, so they hold values only
     * on the instance setUserInfo was called on.
     */
    private String avatarUrl;
    private String username;
    private int userId;
    private String source;

    public void setUserInfo(String avatarUrl, String username, int userId, String source) {
        this.avatarUrl = avatarUrl;
        this.username = username;
        this.userId = userId;
        this.source = source;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        // A plain Dialog without a title bar, so only the inflated layout shows; being cancelable,
        // back or an outside touch closes it.
        Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_unfollow_user, container, false);
        final Button txtUnfollow = (Button) v.findViewById(R.id.txt_unfollow);
        final Button txtCancel = (Button) v.findViewById(R.id.txt_cancel);
        TextView txtUsername = (TextView) v.findViewById(R.id.txt_username);

        final SimpleDraweeView imgAvatar = (SimpleDraweeView) v.findViewById(R.id.img_profile_avatar);
        imgAvatar.setImageURI(new ImageUrlBuilder(getActivity()).listUri(avatarUrl));

        // API 24 and up use the Html.fromHtml overload with a mode flag; older versions use the
        // single-argument form. In both, the unfollow_user string is formatted with the username
        // first.
        if (Build.VERSION.SDK_INT >= 24)
            txtUsername.setText(Html.fromHtml(String.format(getString(R.string.unfollow_user), username), Html.FROM_HTML_MODE_LEGACY));
        else
            //noinspection deprecation
            txtUsername.setText(Html.fromHtml(String.format(getString(R.string.unfollow_user), username)));

        txtUnfollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts the FollowTask with false and the caller's source, then closes the
                // dialog.
                new FollowTask(getActivity(), userId, false, source).execute();
                UnfollowUserDialog.this.dismiss();
            }
        });
        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UnfollowUserDialog.this.dismiss();
            }
        });
        Analytics.sendEvent(getActivity(), "PopUp", "Unfollow");
        return v;
    }
}
