/*
 * Starts the messaging service under Robolectric and feeds it one data message and one new token.
 * It then checks, through the ReactAdbrix module's static getters, that both reached that module
 * unchanged; the module keeps only the last of each.
 */
package com.pelledex.kanupaddle;

import static org.junit.Assert.assertEquals;

import com.google.firebase.messaging.RemoteMessage;

import io.adbrix.reactnative.ReactAdbrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    @Test
    public void messageAndTokenAreHandedOn() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage.Builder("kanupaddle@fcm").addData("sphere_analytics_id", "m-9").build());
        service.onNewToken("token-9");

        assertEquals("m-9", ReactAdbrix.getLastMessage().getData().get("sphere_analytics_id"));
        assertEquals("token-9", ReactAdbrix.getRegistrationId());
    }
}
