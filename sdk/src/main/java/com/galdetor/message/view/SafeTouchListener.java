/*
 * Base touch listener that returns onSafeTouch's result. If onSafeTouch throws, the throwable is
 * logged and false is returned, so the event is not consumed.
 */
package com.galdetor.message.view;

import android.view.MotionEvent;
import android.view.View;

import com.galdetor.core.util.Logger;

public abstract class SafeTouchListener implements View.OnTouchListener {
    public void onAfterTouch() {
    }

    public abstract boolean onSafeTouch(View view, MotionEvent motionEvent);

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        try {
            return onSafeTouch(view, motionEvent);
        } catch (Throwable t) {
            Logger.logException(t);
            return false;
        } finally {
            try {
                // The finally block runs after the return value is computed but before onTouch
                // returns. It runs for every touch, whether onSafeTouch succeeded or threw.
                onAfterTouch();
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
    }
}
