/*
 * Each static method forwards its arguments to one Android call on the given activity or service,
 * or to a constructor, and returns that call's result unchanged. Callers in MainActivity and
 * ProximityService reach each method only inside their own SDK version checks.
 */
package com.calnolor;

import android.app.NotificationChannel;
import android.content.ComponentName;
import android.content.Intent;

/**
 * Holds calls to APIs that are newer than the minimum supported SDK level.
 */
public final class ApiHelper {

    public static int checkPermission(MainActivity activity, String permission) {
        return activity.checkSelfPermission(permission);
    }

    public static NotificationChannel newNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static ComponentName startServiceInForeground(MainActivity activity, Intent intent) {
        return activity.startForegroundService(intent);
    }

    /**
     * Looks the system service up by class instead of by name string; the result comes back as
     * Object for the caller to cast.
     */
    public static Object systemService(ProximityService service, Class<?> cls) {
        return service.getSystemService(cls);
    }

    public static void requestPermission(MainActivity activity, String[] perms, int req) {
        activity.requestPermissions(perms, req);
    }
}
