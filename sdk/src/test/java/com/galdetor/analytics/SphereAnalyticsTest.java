package com.galdetor.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.galdetor.core.SphereApp;
import com.galdetor.core.util.Logger;
import com.galdetor.testing.TestEnv;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SphereAnalyticsTest {
    private StandInServer server;

    /**
     * A reset before every test keeps each one independent of the test order.
     */
    @Before
    public void setUp() throws Exception {
        TestEnv.resetSdk();
        server = TestEnv.server();
    }

    @Test
    public void configureRefusesBadKeyAndRegistersDevice() throws Exception {
        assertFalse(SphereAnalytics.configure(TestEnv.app(), "bad key"));
        assertFalse(SphereAnalytics.isConfigured());

        TestEnv.configure(server);
        StandInServer.Received meta = TestEnv.received(server, "/meta/").get(0);
        assertEquals("/meta/" + TestEnv.APP_KEY, meta.path);
        assertEquals(SphereAnalytics.getSphereId(), meta.body.getString("sphereId"));
        assertEquals(TestEnv.APP_KEY, meta.body.getString("appKey"));
        assertEquals(1302, meta.body.getInt("versionCode"));
        assertTrue(meta.body.has("model"));
        assertTrue(meta.body.has("osVersion"));
    }

    @Test
    public void loggedEventReachesCollectorWithParams() throws Exception {
        TestEnv.configure(server);
        SphereAnalytics.setUserId("paddler-1");
        SphereAnalytics.logEvent("purchase", new ParamBuilder().setParam("item", "kayak"));

        // The last event is read because other events may come earlier in the same batch. The
        // first batch of a fresh SDK carries 1 in sno.
        JSONObject batch = TestEnv.uploadAndAwait(server, "purchase");
        JSONArray events = batch.getJSONArray("events");
        JSONObject event = events.getJSONObject(events.length() - 1);
        assertEquals("purchase", event.getString("name"));
        assertEquals("kayak", event.getJSONObject("param").getString("item"));
        assertEquals("paddler-1", batch.getString("userId"));
        assertEquals(1, batch.getLong("sno"));
        assertEquals(TestEnv.APP_KEY, batch.getString("appKey"));
    }

    @Test
    public void invalidEventNamesAreDropped() {
        TestEnv.configure(server);
        // A name that starts with a digit or contains a space is dropped silently, so only the
        // valid name reaches the server.
        SphereAnalytics.logEvent("1starts_with_digit", null);
        SphereAnalytics.logEvent("has space", null);
        SphereAnalytics.logEvent("ok_name", null);

        TestEnv.uploadAndAwait(server, "ok_name");
        assertEquals(Arrays.asList("ok_name"), TestEnv.eventNames(server));
    }

    @Test
    public void uploadTimerSendsAfterTheInterval() {
        TestEnv.configure(server);
        SphereAnalytics.setEventSendingInterval(2000L);
        SphereAnalytics.getEventHandler().executeWithTimeout(null, 0);
        SphereAnalytics.logEvent("timed", null);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        SphereAnalytics.getEventHandler().executeWithTimeout(null, 0);
        assertTrue(TestEnv.batches(server).isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        TestEnv.await("timed batch", () -> TestEnv.eventNames(server).contains("timed"));
    }

    @Test
    public void hundredPendingEventsCloseIntoOneBatch() throws Exception {
        TestEnv.configure(server);
        // 101 pending events are split into a full batch of 100 and a second batch holding the one
        // left over.
        for (int i = 0; i < 101; i++) {
            SphereAnalytics.logEvent("bulk", null);
        }
        SphereAnalytics.requestUpload();
        TestEnv.await("two batches", () -> TestEnv.batches(server).size() == 2);

        assertEquals(100, TestEnv.batches(server).get(0).getJSONArray("events").length());
        assertEquals(1, TestEnv.batches(server).get(1).getJSONArray("events").length());
    }

    @Test
    public void refusedBatchIsSentAgainLater() {
        TestEnv.configure(server);
        // While the server is unavailable, the test waits until two requests reach /event/, with
        // none of them recorded as a batch.
        server.setAvailable(false);
        SphereAnalytics.logEvent("retry_me", null);
        SphereAnalytics.requestUpload();
        TestEnv.await("refusal", () -> TestEnv.received(server, "/event/").size() == 2);
        assertTrue(TestEnv.batches(server).isEmpty());

        // The refused upload may still be finishing; asking again until it is done.
        server.setAvailable(true);
        // Upload is requested on each poll, because a request made while the refused upload is
        // still running may not send anything.
        TestEnv.await("resent batch", () -> {
            SphereAnalytics.requestUpload();
            return !TestEnv.batches(server).isEmpty();
        });
        assertEquals(Arrays.asList("retry_me"), TestEnv.eventNames(server));
    }

    @Test
    public void userInfoSettersReachTheBatch() throws Exception {
        // The setters write prefixed keys (%userName, %email, sapGender and so on) beside plain
        // custom keys. A removed key is absent, and after a reset the prop object is left out
        // entirely.
        TestEnv.configure(server);
        SphereAnalytics.setName("Kim");
        SphereAnalytics.setEmail("kim@example.com");
        SphereAnalytics.setPhoneNumber("010-1234");
        SphereAnalytics.setGender("f");
        SphereAnalytics.setGrade("gold");
        SphereAnalytics.setBirthYear(1990);
        SphereAnalytics.setUserProperty("boat", "canoe");
        SphereAnalytics.setUserPropertyLong("trips", 7L);
        SphereAnalytics.setUserPropertyArray("rivers", Arrays.asList("Han", "Nakdong"));
        SphereAnalytics.setUserProperty("gone", "soon");
        SphereAnalytics.removeUserProperty("gone");
        SphereAnalytics.logEvent("profile_seen", null);

        JSONObject prop = TestEnv.uploadAndAwait(server, "profile_seen").getJSONObject("prop");
        assertEquals("Kim", prop.getString("%userName"));
        assertEquals("kim@example.com", prop.getString("%email"));
        assertEquals("010-1234", prop.getString("%phone"));
        assertEquals("f", prop.getString("sapGender"));
        assertEquals("gold", prop.getString("sapGrade"));
        assertEquals(1990, prop.getLong("sapBirthYear"));
        assertEquals("canoe", prop.getString("boat"));
        assertEquals(7, prop.getLong("trips"));
        assertEquals("Nakdong", prop.getJSONArray("rivers").getString(1));
        assertFalse(prop.has("gone"));

        SphereAnalytics.resetUserProperties();
        SphereAnalytics.logEvent("after_reset", null);
        assertFalse(TestEnv.uploadAndAwait(server, "after_reset").has("prop"));
    }

    @Test
    public void propertyRulesRefuseBadValuesAndClearOnZero() throws Exception {
        TestEnv.configure(server);
        SphereAnalytics.setGender("x");
        // Builds a string of 101 copies of 'a'.
        SphereAnalytics.setUserProperty("long_value", new String(new char[101]).replace('\0', 'a'));
        SphereAnalytics.setUserProperty("bad name", "v");
        SphereAnalytics.setBirthYear(1990);
        SphereAnalytics.setBirthYear(0);
        SphereAnalytics.setUserProperty("kept", "yes");
        SphereAnalytics.logEvent("checked", null);

        JSONObject prop = TestEnv.uploadAndAwait(server, "checked").getJSONObject("prop");
        assertEquals(1, prop.length());
        assertEquals("yes", prop.getString("kept"));
    }

    @Test
    public void eventsCarryThePropertiesInForceWhenLogged() throws Exception {
        TestEnv.configure(server);
        SphereAnalytics.setUserProperty("level", "1");
        SphereAnalytics.logEvent("first", null);
        SphereAnalytics.setUserProperty("level", "2");
        SphereAnalytics.logEvent("second", null);
        SphereAnalytics.requestUpload();
        TestEnv.await("two batches", () -> TestEnv.batches(server).size() == 2);

        List<JSONObject> batches = TestEnv.batches(server);
        assertEquals("first", batches.get(0).getJSONArray("events").getJSONObject(0).getString("name"));
        assertEquals("1", batches.get(0).getJSONObject("prop").getString("level"));
        assertEquals("second", batches.get(1).getJSONArray("events").getJSONObject(0).getString("name"));
        assertEquals("2", batches.get(1).getJSONObject("prop").getString("level"));
    }

    @Test
    public void pointsAreSentAsAssets() throws Exception {
        TestEnv.configure(server);
        SphereAnalytics.setRemainingPoint(100);
        SphereAnalytics.setTotalUsedPoint(3);
        SphereAnalytics.setTotalEarnedPoint("gold", 5);
        SphereAnalytics.setRemainingPoint("", 40);
        SphereAnalytics.logEvent("points", null);

        JSONObject asset = TestEnv.uploadAndAwait(server, "points").getJSONObject("asset");
        assertEquals(40, asset.getJSONObject("point").getLong("remain"));
        assertEquals(3, asset.getJSONObject("point").getLong("used"));
        assertEquals(5, asset.getJSONObject("gold").getLong("earned"));

        // removePoints drops one asset and keeps the rest; resetPoints drops the asset object
        // altogether.
        SphereAnalytics.removePoints("gold");
        SphereAnalytics.logEvent("removed", null);
        asset = TestEnv.uploadAndAwait(server, "removed").getJSONObject("asset");
        assertFalse(asset.has("gold"));
        assertTrue(asset.has("point"));

        SphereAnalytics.resetPoints();
        SphereAnalytics.logEvent("reset", null);
        assertFalse(TestEnv.uploadAndAwait(server, "reset").has("asset"));
    }

    @Test
    public void loginProfileUpdateAndLogout() throws Exception {
        TestEnv.configure(server);
        SphereAnalytics.setUserProperty("old", "value");
        Map<String, Object> params = new HashMap<>();
        params.put("channel", "email");
        SphereUserBuilder user = SphereUserBuilder.builder()
                .setGender("m").setEmail("lee@example.com").setUserProperty("club", "rapids")
                .setRemainingPoint(30).setParam(params);
        SphereAnalytics.login("member-9", user, true);

        JSONObject batch = TestEnv.uploadAndAwait(server, "sapLogin");
        JSONObject login = batch.getJSONArray("events").getJSONObject(0);
        assertEquals("sapLogin", login.getString("name"));
        assertEquals("email", login.getJSONObject("param").getString("channel"));
        assertEquals("m", batch.getJSONObject("prop").getString("sapGender"));
        assertEquals("rapids", batch.getJSONObject("prop").getString("club"));
        assertFalse(batch.getJSONObject("prop").has("old"));
        assertEquals(30, batch.getJSONObject("asset").getJSONObject("point").getLong("remain"));

        // A profile update is sent as a profileUpdate event whose batch carries the new grade and
        // email.
        SphereAnalytics.profileUpdate(SphereUserBuilder.builder().setGrade("silver").setEmail("lee.2024@example.com"), true);
        TestEnv.await("profile update", () -> TestEnv.eventNames(server).contains("profileUpdate"));
        JSONObject update = TestEnv.batches(server).get(TestEnv.batches(server).size() - 1);
        assertEquals("silver", update.getJSONObject("prop").getString("sapGrade"));
        assertEquals("lee.2024@example.com", update.getJSONObject("prop").getString("%email"));

        SphereAnalytics.logout(true);
        SphereAnalytics.logEvent("anonymous", null);
        SphereAnalytics.requestUpload();
        TestEnv.await("after logout", () -> TestEnv.eventNames(server).contains("anonymous"));
        List<JSONObject> batches = TestEnv.batches(server);
        // The logout event goes out in the next-to-last batch, still carrying the member id; the
        // last batch, with the event logged after logout, has no userId.
        JSONObject logoutBatch = batches.get(batches.size() - 2);
        assertEquals("logout", logoutBatch.getJSONArray("events").getJSONObject(0).getString("name"));
        assertEquals("member-9", logoutBatch.getString("userId"));
        assertFalse(batches.get(batches.size() - 1).has("userId"));
    }

    @Test
    public void disabledCollectionStopsLogging() throws Exception {
        TestEnv.configure(server);
        SphereAnalytics.logEvent("before", null);
        SphereAnalytics.setAnalyticsCollectionEnabled(false);
        TestEnv.await("pending upload", () -> TestEnv.eventNames(server).contains("before"));
        SphereAnalytics.logEvent("while_off", null);
        SphereAnalytics.setAnalyticsCollectionEnabled(true);
        SphereAnalytics.logEvent("after", null);

        TestEnv.uploadAndAwait(server, "after");
        assertEquals(Arrays.asList("before", "after"), TestEnv.eventNames(server));
    }

    @Test
    public void deepLinkGoesOutOnce() throws Exception {
        TestEnv.configure(server);
        SphereAnalytics.setDeepLink(Uri.parse("kanupaddle://trip/7"));
        SphereAnalytics.logEvent("opened", null);
        assertEquals("kanupaddle://trip/7", TestEnv.uploadAndAwait(server, "opened").getString("deepLink"));

        SphereAnalytics.logEvent("later", null);
        assertFalse(TestEnv.uploadAndAwait(server, "later").has("deepLink"));
    }

    @Test
    public void viewIntentThatOpensTheAppIsTheDeepLink() throws Exception {
        TestEnv.configure(server);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("kanupaddle://river/han"));
        Robolectric.buildActivity(Activity.class, intent).setup();
        SphereAnalytics.setDeepLink(Uri.parse("file:///sdcard/not_a_link"));
        SphereAnalytics.logEvent("via_link", null);

        assertEquals("kanupaddle://river/han", TestEnv.uploadAndAwait(server, "via_link").getString("deepLink"));
    }

    @Test
    public void debugLevelsAndSphereId() throws Exception {
        SphereApp.setUserLevel(TestEnv.app(), "not a known user");
        assertFalse(Logger.isErrorEnabled());
        SphereAnalytics.enableLog(true);
        assertTrue(Logger.isErrorEnabled());
        SphereAnalytics.enableLog(false);
        assertFalse(Logger.isErrorEnabled());

        String sphereId = SphereAnalytics.getSphereId(TestEnv.app());
        SphereAnalytics.printSphereId(TestEnv.app());
        TestEnv.resetSdk();
        assertEquals(sphereId, SphereAnalytics.getSphereId(TestEnv.app()));
        TestEnv.configure(server);
        assertEquals(sphereId, SphereAnalytics.getSphereId());
        assertNotEquals("", sphereId);
    }
}
