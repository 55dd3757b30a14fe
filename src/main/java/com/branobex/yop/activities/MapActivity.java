package com.branobex.yop.activities;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import unnamed.BaseActivity;
import unnamed.LocationTask;
import unnamed.R;
import unnamed.ApiTaskCallback;

/**
 * Shows a place, or lets the user pick one, without a map: the coordinates and the place name are
 * shown as text.
 * <p>
 * In: extra_latitude and extra_longitude (double), extra_location (the place name, optional),
 * extra_editable (default true), extra_send_location (the pick is a location to send in a chat),
 * extra_accuracy and extra_circle (whether the point is exact, or an area around it), extra_marker
 * and extra_zoom (how a map would draw it; a text view has no use for them).
 * <p>
 * Editable, the coordinates can be typed or taken from the device's last known location, and
 * confirming looks the place name up and returns RESULT_OK with extra_latitude, extra_longitude
 * and extra_location. Read-only, the place can be opened in a maps app.
 */
public class MapActivity extends BaseActivity implements ApiTaskCallback {

    private static final int REQUEST_LOCATION_PERMISSION = 5;

    private EditText latitudeEdit;
    private EditText longitudeEdit;
    private TextView placeText;

    private double latitude;
    private double longitude;
    private String placeName;
    /**
     * Set while a confirmed pick waits for its place name.
     */
    private boolean confirming;
    /**
     * The coordinates placeName belongs to; typing others calls for a new lookup.
     */
    private double placeLatitude;
    private double placeLongitude;
    private double lookupLatitude;
    private double lookupLongitude;
    /**
     * Lookups not yet answered; only the answer to the latest one is used.
     */
    private int pendingLookups;

    @Override
    protected String getScreenName() {
        return "Map";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        setActionBarTitle(R.string.map_title);

        Intent intent = getIntent();
        latitude = intent.getDoubleExtra("extra_latitude", 0.0);
        longitude = intent.getDoubleExtra("extra_longitude", 0.0);
        CharSequence location = intent.getCharSequenceExtra("extra_location");
        placeName = location != null ? location.toString() : null;
        placeLatitude = latitude;
        placeLongitude = longitude;
        boolean editable = intent.getBooleanExtra("extra_editable", true);
        boolean sendLocation = intent.getBooleanExtra("extra_send_location", false);
        boolean exact = intent.getBooleanExtra("extra_accuracy", true) && !intent.getBooleanExtra("extra_circle", false);

        placeText = (TextView) findViewById(R.id.txt_map_place);
        TextView coordinatesText = (TextView) findViewById(R.id.txt_map_coordinates);
        latitudeEdit = (EditText) findViewById(R.id.etxt_map_latitude);
        longitudeEdit = (EditText) findViewById(R.id.etxt_map_longitude);
        View editLayout = findViewById(R.id.lyt_map_edit);
        Button confirmButton = (Button) findViewById(R.id.btn_map_confirm);
        View currentButton = findViewById(R.id.btn_map_current_location);
        View openButton = findViewById(R.id.btn_map_open);

        findViewById(R.id.txt_map_approximate).setVisibility(exact ? View.GONE : View.VISIBLE);
        showPlace();

        if (editable) {
            coordinatesText.setVisibility(View.GONE);
            openButton.setVisibility(View.GONE);
            editLayout.setVisibility(View.VISIBLE);
            setCoordinateFields(latitude, longitude);
            confirmButton.setText(sendLocation ? R.string.map_send_location : R.string.map_confirm);
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirm();
                }
            });
            currentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    useCurrentLocation();
                }
            });
        } else {
            editLayout.setVisibility(View.GONE);
            coordinatesText.setVisibility(View.VISIBLE);
            coordinatesText.setText(getString(R.string.map_coordinates, latitude, longitude));
            openButton.setVisibility(View.VISIBLE);
            openButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openInMapsApp();
                }
            });
            if (TextUtils.isEmpty(placeName)) {
                lookUpPlace(latitude, longitude);
            }
        }
    }

    private void setCoordinateFields(double lat, double lon) {
        latitudeEdit.setText(String.format(Locale.US, "%.6f", lat));
        longitudeEdit.setText(String.format(Locale.US, "%.6f", lon));
    }

    private void showPlace() {
        if (TextUtils.isEmpty(placeName)) {
            placeText.setVisibility(View.GONE);
        } else {
            placeText.setVisibility(View.VISIBLE);
            placeText.setText(placeName);
        }
    }

    /**
     * Reads the typed coordinates into latitude and longitude; false, with a message, when they are
     * not a valid point.
     */
    private boolean readCoordinateFields() {
        try {
            double lat = Double.parseDouble(latitudeEdit.getText().toString().trim().replace(',', '.'));
            double lon = Double.parseDouble(longitudeEdit.getText().toString().trim().replace(',', '.'));
            if (lat >= -90 && lat <= 90 && lon >= -180 && lon <= 180) {
                latitude = lat;
                longitude = lon;
                return true;
            }
        } catch (NumberFormatException ignored) {
        }
        Toast.makeText(this, R.string.map_invalid_coordinates, Toast.LENGTH_LONG).show();
        return false;
    }

    private void confirm() {
        if (!readCoordinateFields()) {
            return;
        }
        if (!TextUtils.isEmpty(placeName) && latitude == placeLatitude && longitude == placeLongitude) {
            finishWithLocation();
        } else {
            confirming = true;
            lookUpPlace(latitude, longitude);
        }
    }

    private void lookUpPlace(double lat, double lon) {
        Location point = new Location("user");
        point.setLatitude(lat);
        point.setLongitude(lon);
        lookupLatitude = lat;
        lookupLongitude = lon;
        pendingLookups++;
        new LocationTask(this, this, point).execute();
    }

    private void finishWithLocation() {
        Intent data = new Intent();
        data.putExtra("extra_latitude", latitude);
        data.putExtra("extra_longitude", longitude);
        data.putExtra("extra_location", placeName);
        setResult(RESULT_OK, data);
        finish();
    }

    private void useCurrentLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
            return;
        }
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        if (manager != null) {
            for (String provider : manager.getProviders(true)) {
                Location fix = manager.getLastKnownLocation(provider);
                if (fix != null && (best == null || fix.getTime() > best.getTime())) {
                    best = fix;
                }
            }
        }
        if (best == null) {
            Toast.makeText(this, R.string.map_no_current_location, Toast.LENGTH_LONG).show();
            return;
        }
        latitude = best.getLatitude();
        longitude = best.getLongitude();
        setCoordinateFields(latitude, longitude);
        lookUpPlace(latitude, longitude);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_LOCATION_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                useCurrentLocation();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void openInMapsApp() {
        String label = TextUtils.isEmpty(placeName) ? "" : "(" + Uri.encode(placeName) + ")";
        Uri geo = Uri.parse(String.format(Locale.US, "geo:%f,%f?q=%f,%f%s", latitude, longitude, latitude, longitude, label));
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, geo));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.map_no_app, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The place name of the looked-up point: the nearest places, joined.
     */
    @Override
    public void onSuccess(int code, Bundle result) {
        if (--pendingLookups > 0) {
            return;
        }
        String name = result.getString("location");
        if (!TextUtils.isEmpty(name)) {
            placeName = name;
            placeLatitude = lookupLatitude;
            placeLongitude = lookupLongitude;
        }
        showPlace();
        if (confirming) {
            confirming = false;
            finishWithLocation();
        }
    }

    /**
     * Without a name the point is still returned, with whatever name it had.
     */
    @Override
    public void onError(int code, String error) {
        if (--pendingLookups > 0) {
            return;
        }
        if (confirming) {
            confirming = false;
            finishWithLocation();
        }
    }
}
