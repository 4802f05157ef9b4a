/*
 * Tests the push-message side of the SDK against the test server and Robolectric's notification
 * manager. Token and consent setters must end up in the metadata the server accepts. Data maps
 * with sphere_analytics_* keys are recognised and posted as notifications whose content intents
 * carry their own message id, and an image push uses BigPictureStyle. Opening intents log one
 * @pmClicked per message id. That check depends on SpherePushMessage.lastMessageId, which
 * TestEnv.resetSdk clears, so each test starts with no remembered id.
 */
package com.galdetor.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.galdetor.core.util.Logger;
import com.galdetor.message.display.NotificationHelper;
import com.galdetor.message.model.PushNotification;
import com.galdetor.testing.TestEnv;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SpherePushMessageTest {
    private StandInServer server;
    /**
     * Robolectric's shadow of the system NotificationManager records every notification posted
     * during the test.
     */
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        TestEnv.resetSdk();
        server = TestEnv.server();
        TestEnv.configure(server);
        notifications = shadowOf((NotificationManager) TestEnv.app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Builds a minimal push payload; the campaign id follows the message id, so "m-3" gives
     * "cmp-m-3", which lets the click parameters be matched to a message.
     */
    private static Map<String, String> push(String id) {
        Map<String, String> data = new HashMap<>();
        data.put("sphere_analytics_type", "campaign");
        data.put("sphere_analytics_id", id);
        data.put("sphere_analytics_title", "Dawn paddle");
        data.put("sphere_analytics_body", "The river is calm.");
        data.put("sphere_analytics_campaign_id", "cmp-" + id);
        return data;
    }

    @Test
    public void tokenAndConsentReachTheMetadata() throws Exception {
        // After resetSdk no token is known yet.
        assertFalse(SpherePushMessage.hasFcmToken());
        SpherePushMessage.setFcmToken("fcm-1");
        SpherePushMessage.agreePushMessageForInformation(false);
        SpherePushMessage.agreePushMessageForAdvertisement(true);
        SpherePushMessage.agreePushMessageAtNight(false);
        assertTrue(SpherePushMessage.hasFcmToken());

        // Consent changes reach the server asynchronously, possibly in several metadata requests,
        // so the wait polls until the newest accepted one carries a pushAgree with "night", the
        // last flag set.
        TestEnv.await("consent sent", () -> {
            List<JSONObject> metas = TestEnv.metas(server);
            JSONObject agree = metas.get(metas.size() - 1).optJSONObject("pushAgree");
            return agree != null && agree.has("night");
        });
        List<JSONObject> metas = TestEnv.metas(server);
        JSONObject meta = metas.get(metas.size() - 1);
        assertEquals("fcm-1", meta.getString("fcmToken"));
        assertFalse(meta.getJSONObject("pushAgree").getBoolean("info"));
        assertTrue(meta.getJSONObject("pushAgree").getBoolean("ad"));
    }

    @Test
    public void pushOfThisSdkPostsItsNotification() {
        Map<String, String> other = new HashMap<>();
        other.put("title", "not ours");
        // A map without the sphere_analytics_* keys is not recognised, and handleMessageReceived
        // returns false, leaving it unhandled.
        assertFalse(SpherePushMessage.isSpherePushMessage(other));
        assertFalse(SpherePushMessage.handleMessageReceived(other));

        Map<String, String> data = push("m-1");
        assertTrue(SpherePushMessage.isSpherePushMessage(data));
        assertTrue(SpherePushMessage.handleMessageReceived(data));

        // A push without an image is posted synchronously, so no wait is needed before counting.
        assertEquals(1, notifications.getAllNotifications().size());
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("Dawn paddle", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("The river is calm.", notification.extras.getString(Notification.EXTRA_TEXT));
        // getSavedIntent returns the intent wrapped in the PendingIntent; "bg" is expected because
        // this test starts no activity.
        Intent clicked = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("m-1", clicked.getStringExtra("sphere_analytics_id"));
        assertEquals("bg", clicked.getStringExtra("sphere_analytics_app_state"));

        // A newer push leaves the older notification opening its own message.
        Map<String, String> newer = push("m-5");
        newer.put("sphere_analytics_body", "Wind rises.");
        assertTrue(SpherePushMessage.handleMessageReceived(newer));
        // The newer push adds a second notification instead of replacing the first.
        assertEquals(2, notifications.getAllNotifications().size());
        // The list order is not relied on; each notification is identified by its body text and
        // must still open its own id, so the loop fails if the newer push's extras reached the
        // older intent.
        for (Notification shown : notifications.getAllNotifications()) {
            String id = shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("sphere_analytics_id");
            assertEquals("Wind rises.".equals(shown.extras.getString(Notification.EXTRA_TEXT)) ? "m-5" : "m-1", id);
        }
    }

    @Test
    public void notificationWithoutExtrasIsPostedWithErrorLogging() {
        // resetSdk sets the level back to 0 for the next test.
        Logger.setLevel(1);
        Map<String, String> displayOnly = new HashMap<>();
        displayOnly.put("customIcon", "");
        // The data map has none of the sphere_analytics_* keys, yet exactly one notification must
        // still be posted.
        NotificationHelper.showNotification(TestEnv.app(), new PushNotification("Plain", "No extras.", null, null), displayOnly);
        assertEquals(1, notifications.getAllNotifications().size());
    }

    @Test
    public void pushImageIsShownAsBigPicture() {
        Map<String, String> data = push("m-2");
        data.put("sphere_analytics_img", "https://inbox.example:8886/images/banner.png");
        // The image is downloaded from the test server in the background, so the notification is
        // awaited instead of being counted at once.
        assertTrue(SpherePushMessage.handleMessageReceived(data));

        TestEnv.await("image notification", () -> !notifications.getAllNotifications().isEmpty());
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals(Notification.BigPictureStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
        // The picture may be stored under either extra, so either key passes.
        assertTrue(notification.extras.containsKey(Notification.EXTRA_PICTURE) || notification.extras.containsKey(Notification.EXTRA_PICTURE_ICON));
    }

    @Test
    public void clickIsLoggedOncePerMessage() throws Exception {
        // Copies a push payload into an intent's extras, as a notification click delivers them.
        Intent intent = new Intent();
        for (Map.Entry<String, String> entry : push("m-3").entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        assertTrue(SpherePushMessage.handleMessageIntent(intent, "onCreate"));
        // The same message id again still returns true, but the final count of two events shows
        // this repeat is not logged.
        assertTrue(SpherePushMessage.handleNewIntent(intent));
        // An intent without the SDK's extras is not handled.
        assertFalse(SpherePushMessage.handleMessageIntent(new Intent(), "onCreate"));
        intent.putExtra("sphere_analytics_id", "m-4");
        // A new id counts as a new message and is logged.
        assertTrue(SpherePushMessage.handleNewIntent(intent));

        TestEnv.await("two clicks", () -> TestEnv.eventNames(server).size() == 2);
        assertEquals(Arrays.asList("@pmClicked", "@pmClicked"), TestEnv.eventNames(server));
        JSONObject first = TestEnv.events(server).get(0).getJSONObject("param");
        assertEquals("m-3", first.getString("messageId"));
        assertEquals("onCreate", first.getString("appMethod"));
        assertEquals("cmp-m-3", first.getString("campaignId"));
        // The second event belongs to "m-4", not to the repeated "m-3".
        assertEquals("m-4", TestEnv.events(server).get(1).getJSONObject("param").getString("messageId"));
    }
}
