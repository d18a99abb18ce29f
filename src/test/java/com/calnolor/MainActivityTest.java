/*
 * Robolectric tests that drive MainActivity only through its toggle button and the permission
 * callback, then check the button and status text, the ProximityService start or stop the activity
 * records, and the "is_running" flag in the "calnolor_prefs" preferences. open decides whether a
 * proximity sensor exists before the activity is built. tapStart grants the notification
 * permission before the activity is built and then taps. assertStarted bundles the three signs of
 * a started state that several tests share.
 */
package com.calnolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Serves both as the permission list granted to the shadow application and as the permissions
     * argument passed to onRequestPermissionsResult.
     */
    private static final String[] NOTIFICATIONS = {Manifest.permission.POST_NOTIFICATIONS};

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The sensor is added to the shadow sensor manager before setupActivity runs the activity's
     * create, start and resume. With false no sensor is added, so the device has no proximity
     * sensor.
     */
    private MainActivity open(boolean proximitySensor) {
        if (proximitySensor) {
            shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                    .addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
        }
        return Robolectric.setupActivity(MainActivity.class);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void tap(MainActivity activity) {
        activity.findViewById(R.id.toggleButton).performClick();
    }

    /** Taps Start with the notification permission granted. */
    private MainActivity tapStart(boolean proximitySensor) {
        // Granting before the activity exists means the tap goes on to start monitoring instead of
        // asking for the permission.
        shadowOf(app).grantPermissions(NOTIFICATIONS);
        MainActivity activity = open(proximitySensor);
        tap(activity);
        return activity;
    }

    private static void assertStarted(MainActivity activity) {
        // getNextStartedService takes the next recorded start, so the service must have been
        // started exactly by the preceding tap or callback.
        assertEquals(ProximityService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertEquals("Stop", text(activity, R.id.toggleButton));
        // The default is false, so a missing key fails the check just as a stored false would.
        assertTrue(activity.getSharedPreferences("calnolor_prefs", Context.MODE_PRIVATE).getBoolean("is_running", false));
    }

    @Test
    public void opensStopped() {
        MainActivity activity = open(true);
        assertEquals("Start", text(activity, R.id.toggleButton));
        assertEquals("Monitoring stopped", text(activity, R.id.statusText));
    }

    @Test
    public void asksForNotificationPermission() {
        MainActivity activity = open(true);
        tap(activity);
        // Without the grant, the tap requests the permission and starts nothing.
        assertEquals(NOTIFICATIONS[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(shadowOf(activity).getNextStartedService());

        // A denial and an empty result array each show the same toast, giving a count of two, and
        // neither starts the service.
        activity.onRequestPermissionsResult(1, NOTIFICATIONS, new int[]{PackageManager.PERMISSION_DENIED});
        activity.onRequestPermissionsResult(1, NOTIFICATIONS, new int[0]);
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Notification permission required for background service", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedService());

        // The shadow grant is made before the callback, so the granted state matches the result
        // array passed next.
        shadowOf(app).grantPermissions(NOTIFICATIONS);
        activity.onRequestPermissionsResult(1, NOTIFICATIONS, new int[]{PackageManager.PERMISSION_GRANTED});
        assertStarted(activity);
    }

    @Test
    public void startsWithProximitySensor() {
        MainActivity activity = tapStart(true);
        assertStarted(activity);
        assertEquals("Monitoring active (proximity sensor)", text(activity, R.id.statusText));
    }

    @Test
    public void startsWithoutProximitySensorOnceOverlaysAreAllowed() {
        // With no proximity sensor and overlays not yet allowed, the tap shows a toast and opens
        // the overlay settings screen for this package instead of starting the service.
        MainActivity activity = tapStart(false);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Overlay permission needed"));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:com.calnolor", settings.getDataString());
        assertNull(shadowOf(activity).getNextStartedService());
        assertEquals("Monitoring stopped", text(activity, R.id.statusText));

        // Once overlays are allowed, the same activity starts the service on a second tap in light
        // and accelerometer mode.
        ShadowSettings.setCanDrawOverlays(true);
        tap(activity);
        assertStarted(activity);
        assertEquals("Monitoring active (light + accelerometer)", text(activity, R.id.statusText));
    }

    @Test
    public void stops() {
        MainActivity activity = tapStart(true);
        // The second tap on a running activity stops the service rather than starting it again.
        tap(activity);
        assertEquals(ProximityService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        assertEquals("Start", text(activity, R.id.toggleButton));
        assertEquals("Monitoring stopped", text(activity, R.id.statusText));
        assertFalse(activity.getSharedPreferences("calnolor_prefs", Context.MODE_PRIVATE).getBoolean("is_running", true));
    }
}
