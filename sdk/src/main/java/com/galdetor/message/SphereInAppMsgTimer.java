/*
 * CountDownTimer that drives the in-app message handler. Each tick calls onAppForeground and the
 * finish calls startDisplayTimer, and both do nothing while start() has not yet created the
 * handler.
 */
package com.galdetor.message;

import android.os.CountDownTimer;

import com.galdetor.core.util.Logger;

public class SphereInAppMsgTimer extends CountDownTimer {
    public SphereInAppMsgTimer(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }

    @Override
    public void onFinish() {
        Logger.logVerboseLevel("SphereIMMsgTimer", "timer1. SphereInAppMsgTimer onFinish");
        if(SphereInAppMessage.getMessageHandler() != null){
            SphereInAppMessage.getMessageHandler().startDisplayTimer();
        }
    }

    @Override
    public void onTick(long millisUntilFinished) {
        if(SphereInAppMessage.getMessageHandler() != null){
            SphereInAppMessage.getMessageHandler().onAppForeground();
        }
    }
}
