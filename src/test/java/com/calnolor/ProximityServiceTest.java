/*
 * Robolectric tests of ProximityService, which is started through MainActivity's toggle so that
 * the service runs from the intent the activity really sends. Each test first adds fake sensors,
 * then calls start, then feeds sensor events and checks the foreground notification text, the wake
 * lock, the overlay windows and the registered listeners. The sensors shadow and the main
 * controller are shared by the helpers: sensors must be added before start, and windows needs
 * main, which start sets.
 */
package com.calnolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ProximityServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The one shadow sensor manager that the service registers with and that send delivers events
     * through.
     */
    private final ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
    /**
     * Set only by start. windows and the destroy test read it, so they must run after start.
     */
    private ActivityController<MainActivity> main;

    private Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        sensors.addSensor(sensor);
        return sensor;
    }

    /** Taps Start in MainActivity and runs the service from the intent that it started. */
    private ServiceController<ProximityService> start() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Overlays are allowed up front so the tap starts the service even when no proximity
        // sensor was added.
        ShadowSettings.setCanDrawOverlays(true);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.toggleButton).performClick();
        // startCommand(0, 1) passes no flags and start id 1 after create.
        return Robolectric.buildService(ProximityService.class, shadowOf(main.get()).getNextStartedService())
                .create().startCommand(0, 1);
    }

    private Notification notification() {
        // Id 1 is the foreground notification id that
        // proximityModeHoldsWakeLockAndReportsNearAndFar asserts.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    private String notificationText() {
        return shadowOf(notification()).getContentText().toString();
    }

    private void send(Sensor sensor, float... values) {
        // Delivers one event to every listener registered for this sensor. The values are the
        // event's value array, for example x, y, z for the accelerometer.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build());
    }

    /** The windows that the service added: all but MainActivity's. */
    private List<View> windows(ProximityService service) {
        // The window manager also holds MainActivity's decor view. Removing it leaves only the
        // overlay views the service added.
        ShadowWindowManagerImpl windowManager = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        List<View> views = new ArrayList<>(windowManager.getViews());
        views.remove(main.get().getWindow().getDecorView());
        return views;
    }

    @Test
    public void proximityModeHoldsWakeLockAndReportsNearAndFar() {
        Sensor proximity = addSensor(Sensor.TYPE_PROXIMITY);
        // With a maximum range of 5, a reading of 0 is reported as NEAR and a reading of 5 is
        // reported as FAR.
        shadowOf(proximity).setMaximumRange(5f);
        ServiceController<ProximityService> controller = start();

        assertEquals(1, shadowOf(controller.get()).getLastForegroundNotificationId());
        assertEquals("Screen Locker", shadowOf(notification()).getContentTitle().toString());
        assertEquals("Proximity sensor active", notificationText());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // Reads the lock's private mFlags field by reflection to check that the lock was made as a
        // proximity screen-off wake lock.
        assertEquals(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, (int) ReflectionHelpers.getField(lock, "mFlags"));
        assertTrue(sensors.hasListener(controller.get(), proximity));

        send(proximity, 0f);
        assertEquals("NEAR — screen blocked", notificationText());
        send(proximity, 5f);
        assertEquals("FAR — screen normal", notificationText());

        // Destroying the service releases the wake lock.
        controller.destroy();
        assertFalse(lock.isHeld());
    }

    @Test
    public void fallbackModeBlocksWhenDarkAndUpright() {
        Sensor light = addSensor(Sensor.TYPE_LIGHT);
        Sensor accel = addSensor(Sensor.TYPE_ACCELEROMETER);
        ProximityService service = start().get();
        assertEquals("Light + accelerometer mode", notificationText());
        assertTrue(sensors.hasListener(service, light));
        assertTrue(sensors.hasListener(service, accel));

        // Darkness alone adds no overlay. The accelerometer reading below must also arrive.
        send(light, 5f);
        assertTrue(windows(service).isEmpty());
        // An upright reading with y at -9.5 adds one overlay, and the notification shows it as
        // tilt=9. The y reading of 9.8 in the destroy test also blocks, so the sign of y does not
        // stop blocking.
        send(accel, 0f, -9.5f, 0f);
        assertEquals(1, windows(service).size());
        // The overlay takes the touches, so none reach the apps below it.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) windows(service).get(0).getLayoutParams();
        // FLAG_NOT_TOUCHABLE is clear, so the overlay receives the touches.
        assertEquals(0, params.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        assertEquals("BLOCKED (light=5 tilt=9)", notificationText());

        // A light reading of 50 removes the overlay, and the last tilt, 9, still appears in the
        // text.
        send(light, 50f);
        assertTrue(windows(service).isEmpty());
        assertEquals("Normal (light=50 tilt=9)", notificationText());

        // Going dark again brings the overlay back. Then a flat reading with y at 2 and z at 9.5
        // removes it and shows tilt=2.
        send(light, 5f);
        assertEquals(1, windows(service).size());
        send(accel, 0f, 2f, 9.5f);
        assertTrue(windows(service).isEmpty());
        assertEquals("Normal (light=5 tilt=2)", notificationText());
    }

    @Test
    public void withoutSensorsListensToNothing() {
        start();
        // With neither proximity nor light and accelerometer sensors, the service reports this
        // text and registers no listener.
        assertEquals("No sensors available!", notificationText());
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void destroyUndoesEverythingAndClearsTheRunningFlag() {
        Sensor light = addSensor(Sensor.TYPE_LIGHT);
        Sensor accel = addSensor(Sensor.TYPE_ACCELEROMETER);
        ServiceController<ProximityService> controller = start();
        ProximityService service = controller.get();
        send(light, 1f);
        send(accel, 0f, 9.8f, 0f);
        assertEquals(1, windows(service).size());

        controller.destroy();
        assertTrue(windows(service).isEmpty());
        assertFalse(sensors.hasListener(service));
        // Pausing and resuming makes the activity redraw its state, which now shows stopped after
        // the service was destroyed.
        main.pause().resume();
        assertEquals("Monitoring stopped", ((TextView) main.get().findViewById(R.id.statusText)).getText().toString());
        assertEquals("Start", ((TextView) main.get().findViewById(R.id.toggleButton)).getText().toString());
    }

    @Test
    public void notificationOpensMainActivity() {
        start();
        // The notification's content intent targets MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification().contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
