package com.jalvibex.library.Checks.buffer;

import android.app.Activity;
import android.app.Application;
import android.view.MotionEvent;
import android.view.View;

import com.jalvibex.library.JalvibexManager;
import com.jalvibex.library.events.ActivityCallbacks;
import com.jalvibex.library.serverapi.data.event.TouchEvent;

import java.util.UUID;

/**
 * Records touches on started activities into the current bundle (touches.json).
 */
public class EventBuffer {
    private final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new ActivityCallbacks() {
        @Override
        public void onActivityStarted(Activity activity) {
            if (activity.getWindow() == null) {
                return;
            }
            View decor = activity.getWindow().getDecorView();
            decor.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    record(event);
                    return false;
                }
            });
        }
    };

    public Application.ActivityLifecycleCallbacks getLifecycleCallbacks() {
        return lifecycleCallbacks;
    }

    private void record(MotionEvent motionEvent) {
        String type;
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
        touch.x = (int) motionEvent.getX();
        touch.y = (int) motionEvent.getY();
        touch.force = motionEvent.getPressure();
        touch.tool = TouchEvent.TOOL_TOUCH;
        touch.majorRadius = motionEvent.getTouchMajor();
        touch.minorRadius = motionEvent.getTouchMinor();
        JalvibexManager.getInstance().getEventRecorder().addEvent(touch);
    }
}
