/*
 * A FrameLayout that sends the back key's release to a listener set through setBackPressListener,
 * passing itself as the clicked view.
 */
package com.galdetor.message.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.galdetor.core.util.Logger;

public class MessageRootLayout extends FrameLayout {
    private View.OnClickListener backPressListener;

    public MessageRootLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        Logger.logDebug("ModalLayout", "dispatchKeyEvent");
        // Only the back key's ACTION_UP is intercepted; its ACTION_DOWN and all other keys go to
        // normal dispatch. With no listener, the release returns false without reaching children.
        if (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP) {
            if (this.backPressListener != null) {
                this.backPressListener.onClick(this);
                return true;
            }
            return false;
        }
        return super.dispatchKeyEvent(keyEvent);
    }

    public void setBackPressListener(View.OnClickListener onClickListener) {
        this.backPressListener = onClickListener;
    }
}
