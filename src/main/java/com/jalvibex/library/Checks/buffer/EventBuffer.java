/*
 * Records touch-downs and touch-ups in each started activity. It replaces the window callback with
 * a dynamic proxy that notes dispatchTouchEvent calls and then forwards every call to the previous
 * callback. The host must register getLifecycleCallbacks() with the Application for any of this to
 * happen. Each recorded touch becomes a TouchEvent with a fresh random id and goes to the
 * library's event recorder.
 */
package com.jalvibex.library.Checks.buffer;

import android.app.Activity;
import android.app.Application;
import android.view.MotionEvent;
import android.view.Window;

import com.jalvibex.library.JalvibexManager;
import com.jalvibex.library.events.ActivityCallbacks;
import com.jalvibex.library.serverapi.data.event.TouchEvent;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.UUID;

/**
 * Records touches on started activities into the current bundle (touches.json).
 */
public class EventBuffer {
    private final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new ActivityCallbacks() {
        @Override
        public void onActivityStarted(Activity activity) {
            // The window's callback sees every touch before the views do, those that a view
            // consumes included. A callback that is already a proxy is this recorder's, from an
            // earlier start.
            final Window window = activity.getWindow();
            // Without this check, each restart would add another layer of proxy and one touch
            // would be recorded once per layer.
            if (window == null || Proxy.isProxyClass(window.getCallback().getClass())) {
                return;
            }
            // The previous callback is captured so that the proxy can delegate every method to it,
            // not only touches.
            final Window.Callback callback = window.getCallback();
            window.setCallback((Window.Callback) Proxy.newProxyInstance(Window.Callback.class.getClassLoader(),
                    new Class<?>[]{Window.Callback.class}, new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            if (method.getName().equals("dispatchTouchEvent")) {
                                // The touch is recorded before it is dispatched, so it is noted
                                // even if the callback later throws.
                                record((MotionEvent) args[0]);
                            }
                            try {
                                return method.invoke(callback, args);
                            } catch (InvocationTargetException e) {
                                // Rethrows the callback's own exception instead of the reflection
                                // wrapper, so callers see the same failure they would without the
                                // proxy.
                                throw e.getCause();
                            }
                        }
                    }));
        }
    };

    public Application.ActivityLifecycleCallbacks getLifecycleCallbacks() {
        return lifecycleCallbacks;
    }

    private void record(MotionEvent motionEvent) {
        String type;
        // Keeps only down and up actions; moves, cancels and extra-pointer actions return without
        // recording anything.
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                type = "down";
                break;
            case MotionEvent.ACTION_UP:
                type = "up";
                break;
            default:
                return;
        }
        TouchEvent touch = new TouchEvent();
        touch.id = UUID.randomUUID().toString();
        touch.type = type;
        // Coordinates of the first pointer, truncated to whole pixels.
        touch.x = (int) motionEvent.getX();
        touch.y = (int) motionEvent.getY();
        touch.force = motionEvent.getPressure();
        touch.tool = TouchEvent.TOOL_TOUCH;
        touch.majorRadius = motionEvent.getTouchMajor();
        touch.minorRadius = motionEvent.getTouchMinor();
        JalvibexManager.getInstance().getEventRecorder().addEvent(touch);
    }
}
