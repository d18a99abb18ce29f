/*
 * Shows a toggle button and a status line that start and stop ProximityService. The running flag
 * lives in private shared preferences under a key the service also clears in its onDestroy, and
 * onResume rereads it so the label catches up. Starting goes through startProximityService, which
 * returns early until it has notification permission on API 33+, and overlay permission when there
 * is no proximity sensor. The notification-permission result calls it again.
 */
package com.calnolor;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {

    /**
     * Lets onRequestPermissionsResult tell the notification-permission answer apart from other
     * requests.
     */
    private static final int REQ_NOTIFICATION = 1;
    /**
     * Name and key must match those in ProximityService, which writes false under this key when it
     * is destroyed.
     */
    private static final String PREFS_NAME = "calnolor_prefs";
    private static final String KEY_RUNNING = "is_running";

    private Button toggleButton;
    private TextView statusText;
    private SharedPreferences prefs;
    /**
     * Decides whether overlay permission is needed and which mode the status text names; the
     * service does its own sensor lookup.
     */
    private boolean hasProximitySensor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        toggleButton = findViewById(R.id.toggleButton);
        statusText = findViewById(R.id.statusText);
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // getDefaultSensor returns null when the device lacks the sensor, which means the fallback
        // mode.
        hasProximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) != null;

        toggleButton.setOnClickListener(v -> {
            // The stored flag, not a query of the service, picks the branch; stopping clears the
            // flag at once instead of waiting for the service's onDestroy.
            if (isRunning()) {
                stopService(new Intent(this, ProximityService.class));
                setRunning(false);
                updateUI();
            } else {
                startProximityService();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes after returning from a permission screen, or after the service cleared the
        // flag while this activity was hidden.
        updateUI();
    }

    private void startProximityService() {
        // Request notification permission on API 33+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ApiHelper.checkPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ApiHelper.requestPermission(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIFICATION);
                // Nothing is started yet; the answer arrives in onRequestPermissionsResult, which
                // calls this method again if granted.
                return;
            }
        }

        // Request overlay permission for fallback mode (no proximity sensor)
        if (!hasProximitySensor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Toast.makeText(this, "Overlay permission needed (no proximity sensor). Grant it, then tap Start again.",
                        Toast.LENGTH_LONG).show();
                startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
                // Nothing resumes after the settings screen; the user must tap Start again.
                return;
            }
        }

        Intent serviceIntent = new Intent(this, ProximityService.class);
        // From API 26 the service must promote itself to the foreground soon after this call,
        // which ProximityService does first in onStartCommand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ApiHelper.startServiceInForeground(this, serviceIntent);
        } else {
            startService(serviceIntent);
        }
        // The flag is set as soon as the start request is sent, before the service has run
        // onStartCommand.
        setRunning(true);
        updateUI();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_NOTIFICATION) {
            // An empty result array comes from an interrupted request and is treated as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startProximityService();
            } else {
                Toast.makeText(this, "Notification permission required for background service", Toast.LENGTH_LONG).show();
            }
        }
    }

    private boolean isRunning() {
        return prefs.getBoolean(KEY_RUNNING, false);
    }

    private void setRunning(boolean running) {
        // apply writes to disk asynchronously but updates the in-memory value at once, so the
        // updateUI call that follows reads the new state.
        prefs.edit().putBoolean(KEY_RUNNING, running).apply();
    }

    private void updateUI() {
        boolean running = isRunning();
        toggleButton.setText(running ? "Stop" : "Start");

        // Mirrors the service's choice of proximity sensor when present, otherwise light and
        // accelerometer.
        String sensorType = hasProximitySensor ? "proximity sensor" : "light + accelerometer";
        statusText.setText(running ? "Monitoring active (" + sensorType + ")" : "Monitoring stopped");
    }
}
