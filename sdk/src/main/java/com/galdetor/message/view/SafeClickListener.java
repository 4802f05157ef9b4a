/*
 * Base click listener that runs onSafeClick and logs anything it throws. It then always calls
 * onAfterClick, whose exceptions are logged as well.
 */
package com.galdetor.message.view;

import android.view.View;

import com.galdetor.core.util.Logger;

public abstract class SafeClickListener implements View.OnClickListener {
    public void onAfterClick() {
    }

    public abstract void onSafeClick(View view);

    @Override
    public void onClick(View view) {
        try {
            onSafeClick(view);
        } catch (Throwable t) {
            Logger.logException(t);
        } finally {
            try {
                onAfterClick();
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
    }
}
