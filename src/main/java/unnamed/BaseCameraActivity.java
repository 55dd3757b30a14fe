/*
 * Base for the camera screens. It inflates the shared camera layout and keeps the file of the
 * photo in progress across activity recreation through instance state. It ends with either
 * RESULT_OK and a media URI or RESULT_CANCELED. Subclasses supply stopCamera, which runs on every
 * pause, and the back button behaves like the dismiss button.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.branobex.yop.activities.MoreTipsActivity;

import java.io.File;

public abstract class BaseCameraActivity extends BaseActivity {

    protected File photoFile;
    protected Button flashButton;

    protected abstract void stopCamera();

    @Override protected String getScreenName() {
        return "CameraView";
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        flashButton = (Button) findViewById(R.id.btnFlash);
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // photoFile may still be null here if no photo was started; it is restored as-is in
        // onRestoreInstanceState.
        outState.putSerializable("CURRENT_PHOTO_FILE", photoFile);
    }

    @Override public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        photoFile = (File) savedInstanceState.getSerializable("CURRENT_PHOTO_FILE");
    }

    protected void returnResult(Uri uri) {
        Intent data = new Intent();
        // The request-code extra is always 1, whatever code the caller used to start this
        // activity.
        data.putExtra("INTENT_EXTRA_REQUEST_CODE", 1);
        data.putExtra("INTENT_EXTRA_MEDIA_URI", uri);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    public void onClickDismissCamera(View view) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override public void onBackPressed() {
        onClickDismissCamera(null);
    }

    public void onClickMoreTips(View view) {
        startActivity(new Intent(this, MoreTipsActivity.class));
    }

    @Override protected void onPause() {
        // Runs before super.onPause, so the camera is stopped on every pause, including when the
        // activity is leaving.
        stopCamera();
        super.onPause();
    }
}
