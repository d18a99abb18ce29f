/*
 * Runs as a foreground service that watches sensors and reports its state in one ongoing
 * notification. With a proximity sensor it holds a proximity screen-off wake lock and only reports
 * near or far. Without one it registers light and accelerometer listeners, keeps the latest
 * reading of each in fields, and adds or removes a full-screen black overlay window when both
 * readings cross their thresholds. onDestroy unregisters listeners, removes the overlay, releases
 * the wake lock and clears the shared running flag that MainActivity reads.
 */
package com.calnolor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;

public class ProximityService extends Service implements SensorEventListener {

    private static final String CHANNEL_ID = "proximity_channel";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Same preferences file and key as MainActivity, so clearing the flag here changes its button
     * label on the next refresh.
     */
    private static final String PREFS_NAME = "calnolor_prefs";
    private static final String KEY_RUNNING = "is_running";

    // Fallback sensor: light threshold
    private static final float LIGHT_THRESHOLD = 10f; // lux
    // Fallback sensor: tilt threshold (accelerometer Y axis — vertical)
    private static final float TILT_THRESHOLD = 6f; // m/s^2

    private SensorManager sensorManager;
    private WindowManager windowManager;
    private View overlayView;
    private PowerManager.WakeLock proximityWakeLock;

    // Sensors
    private boolean useProximity;
    /**
     * Starts high so the fallback never counts as dark before the first light reading; with no
     * light sensor it stays 999, 999 < 10 is false, and the overlay never shows.
     */
    private float currentLight = 999f;
    /**
     * Holds the absolute Y acceleration; starting at 0 means no block until a reading above 6
     * arrives, and none ever does without an accelerometer.
     */
    private float currentTiltY = 0f; // accelerometer Y axis
    /**
     * Set and cleared together with overlayView, so it is true exactly while the overlay is
     * attached.
     */
    private boolean overlayShowing = false;

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called first so the service is in the foreground before sensor setup; the text is
        // replaced once the mode is known.
        startForeground(NOTIFICATION_ID, buildNotification("Starting..."));

        Sensor proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        useProximity = proximitySensor != null;

        if (useProximity) {
            // The wake lock is what turns the screen off while something is near; the listener
            // below only updates the notification text.
            acquireProximityWakeLock();
            sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
            updateNotification("Proximity sensor active");
        } else {
            // Fallback: light + accelerometer
            Sensor lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
            Sensor accelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

            if (lightSensor != null) {
                sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
            if (accelSensor != null) {
                sensorManager.registerListener(this, accelSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }

            // With neither sensor the service keeps running; only its notification text changes.
            if (lightSensor == null && accelSensor == null) {
                updateNotification("No sensors available!");
            } else {
                updateNotification("Light + accelerometer mode");
            }
        }

        // Asks the system to recreate the service after it is killed, which runs onStartCommand
        // again; the intent is never read here.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Removes this listener from every sensor it was registered with.
        sensorManager.unregisterListener(this);
        removeOverlay();
        releaseProximityWakeLock();
        // Runs on every destruction, including a stop from MainActivity, so the stored flag ends
        // up false.
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putBoolean(KEY_RUNNING, false).apply();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (useProximity) {
            handleProximitySensor(event);
        } else {
            handleFallbackSensors(event);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    private void handleProximitySensor(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_PROXIMITY) return;
        // A reading below the sensor's maximum range counts as near: with a 5 cm range, 0 reads
        // near and 5 reads far.
        boolean near = event.values[0] < event.sensor.getMaximumRange();
        updateNotification(near ? "NEAR — screen blocked" : "FAR — screen normal");
    }

    private void handleFallbackSensors(SensorEvent event) {
        // Each event updates only its own reading; the other keeps its last value, so the decision
        // below always combines the latest of both.
        if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
            currentLight = event.values[0];
        } else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // The absolute value counts either upright orientation: Y = -9.8 becomes 9.8, above 6.
            currentTiltY = Math.abs(event.values[1]); // Y axis — vertical tilt
        }

        boolean dark = currentLight < LIGHT_THRESHOLD;
        boolean tiltedUp = currentTiltY > TILT_THRESHOLD;

        // Block the screen when it is dark AND the phone is held upright
        boolean blocked = dark && tiltedUp;

        // The overlay and text change only when the state flips, not on every event. Example: 3
        // lux and tilt 8 block and add the overlay; light rising to 12 lux removes it.
        if (blocked && !overlayShowing) {
            showOverlay();
            updateNotification("BLOCKED (light=" + (int) currentLight + " tilt=" + (int) currentTiltY + ")");
        } else if (!blocked && overlayShowing) {
            removeOverlay();
            updateNotification("Normal (light=" + (int) currentLight + " tilt=" + (int) currentTiltY + ")");
        }
    }

    private void showOverlay() {
        // Guards against adding a second window while one is attached.
        if (overlayView != null) return;

        overlayView = new View(this);
        overlayView.setBackgroundColor(Color.BLACK);

        // Apps must use TYPE_APPLICATION_OVERLAY from API 26 and TYPE_SYSTEM_ALERT before it; both
        // rely on the overlay permission MainActivity asks for.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

        // The overlay takes every touch, so none reach the windows below. FLAG_NOT_FOCUSABLE
        // leaves key input with them.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.OPAQUE
        );
        params.gravity = Gravity.CENTER;

        windowManager.addView(overlayView, params);
        overlayShowing = true;
    }

    private void removeOverlay() {
        if (overlayView != null) {
            // Both fields reset together so the next showOverlay builds and adds a fresh view.
            windowManager.removeView(overlayView);
            overlayView = null;
            overlayShowing = false;
        }
    }

    private void acquireProximityWakeLock() {
        // Acquired once; a repeated start command finds the field set and keeps the existing lock.
        if (proximityWakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            proximityWakeLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "calnolor:proximity");
            // No timeout is given, so the lock stays held until onDestroy releases it.
            proximityWakeLock.acquire();
        }
    }

    private void releaseProximityWakeLock() {
        // isHeld is checked because releasing a lock that is not held throws.
        if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
            proximityWakeLock.release();
            proximityWakeLock = null;
        }
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist from API 26; IMPORTANCE_LOW shows the notification without sound, and
            // recreating an existing channel ID leaves it unchanged.
            NotificationChannel channel = ApiHelper.newNotificationChannel(CHANNEL_ID, "Proximity Monitor", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Shows when proximity monitoring is active");
            NotificationManager nm = (NotificationManager) ApiHelper.systemService(this, NotificationManager.class);
            nm.createNotificationChannel(channel);
        }
    }

    private Notification buildNotification(String text) {
        // Tapping the notification opens MainActivity; FLAG_IMMUTABLE is required for
        // PendingIntents from API 31.
        PendingIntent pi = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        // Ongoing so the user cannot swipe it away; it uses the channel created in onCreate.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Screen Locker")
                .setContentText(text)
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setContentIntent(pi)
                .setOngoing(true)
                .build();
    }

    private void updateNotification(String text) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Posting under the ID passed to startForeground replaces the foreground notification in
        // place instead of adding a second one.
        nm.notify(NOTIFICATION_ID, buildNotification(text));
    }
}
