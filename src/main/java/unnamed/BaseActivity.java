/*
 * Base for the app's activities. It installs the layout's toolbar as the action bar with a back
 * arrow, reports the screen and any deep link to the AnalyticsTracker held by the application, and
 * flushes that tracker on pause. Every tracker lookup casts getApplication() to BaseApplication,
 * so the app's Application class must extend it or a ClassCastException follows. Subclasses supply
 * getScreenName, which onResume reports together with the deep link read in onCreate.
 */
package unnamed;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public abstract class BaseActivity extends AppCompatActivity {
    private Uri deepLinkUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both extras may be absent from the launching intent, in which case null is passed on to
        // the tracker.
        String notification = getIntent().getStringExtra("push_notification");
        AnalyticsTracker analyticsTracker = ((BaseApplication)getApplication()).getAppDependencies();
        analyticsTracker.trackScreen(this, notification);
        // Kept in a field so that onResume reports it on every resume, not only the first one.
        deepLinkUri = getIntent().getParcelableExtra("deep_link_uri");
    }

    @Override
    public void setContentView(int layoutId) {
        // The toolbar lookup must come after super.setContentView, because the view exists only
        // once the layout is inflated. Layouts without R.id.toolbar skip this step and use
        // whatever action bar the window already has.
        super.setContentView(layoutId);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_back);
        }
    }

    public void setActionBarTitle(int title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    public void setActionBarTitle(String title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // The home arrow finishes the activity with RESULT_CANCELED rather than navigating to a
        // parent activity.
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker analyticsTracker = ((BaseApplication)getApplication()).getAppDependencies();
        analyticsTracker.trackDeepLink(this, getScreenName(), deepLinkUri);
    }

    protected abstract String getScreenName();

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsTracker analyticsTracker = ((BaseApplication)getApplication()).getAppDependencies();
        analyticsTracker.init(getContentResolver(), this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((BaseApplication)getApplication()).getAppDependencies().flush();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Only request code 4 is handed to the fragment in R.id.container; every request code
            // still reaches the superclass afterwards.
            case 4:
                Fragment frag = getSupportFragmentManager().findFragmentById(R.id.container);
                if (frag != null) {
                    frag.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void setActionBarElevated(boolean elevated) {
        // Elevation is set only on API 21 and above; on older versions this method does nothing.
        if (Build.VERSION.SDK_INT >= 21) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                // Passing false sets elevation to 0 rather than restoring any earlier value.
                actionBar.setElevation(elevated ? getResources().getDimension(R.dimen.default_elevation) : 0);
            }
        }
    }

    public AnalyticsTracker getAppDependencies() {
        return ((BaseApplication)getApplication()).getAppDependencies();
    }

    public boolean isDebugMode() {
        return ((BaseApplication)getApplication()).isLoggedIn();
    }

    public boolean isOnline() {
        return ((BaseApplication)getApplication()).isPremium();
    }

    public int getVersionCode() {
        return ((BaseApplication)getApplication()).getVersionCode();
    }
}
