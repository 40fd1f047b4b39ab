package com.jalvibex.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.jalvibex.library.frame.CaptureManager;
import com.jalvibex.library.logs.LogcatManager;
import com.jalvibex.library.network.NetworkEventRecorder;
import com.jalvibex.library.send.SendBundleManager;

import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Test helpers: run the main looper until a condition holds, and forget the library's singletons
 * as a process restart would.
 */
public final class JalvibexTestSupport {
    private JalvibexTestSupport() {
    }

    /**
     * A device always has the sticky battery broadcast, free storage and an accelerometer, which
     * Robolectric lacks.
     */
    public static void prepareDevice(Application application) {
        application.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));
        ShadowStatFs.registerStats("/data", 1000000, 500000, 500000);
        shadowOf((SensorManager) application.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drops the library's singletons and stops their scheduled work, as a new process would start without them. */
    public static void newProcess() throws Exception {
        for (Class<?> cls : new Class<?>[]{Jalvibex.class, JalvibexManager.class, SendBundleManager.class,
                NetworkEventRecorder.class, LogcatManager.class, CaptureManager.class}) {
            Field field = cls.getDeclaredField("instance");
            field.setAccessible(true);
            if (field.get(null) instanceof JalvibexManager) {
                ((JalvibexManager) field.get(null)).getPrimaryExecutor().shutdownNow();
                ((JalvibexManager) field.get(null)).getSecondaryExecutor().shutdownNow();
            }
            field.set(null, null);
        }
    }
}
