package com.galdetor.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galdetor.testing.TestEnv;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SphereAnalyticsTest {
    private StandInServer server;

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
        StandInServer.Received meta = server.received("/meta/").get(0);
        assertEquals("/meta/" + TestEnv.APP_KEY, meta.path);
        assertEquals(SphereAnalytics.getSphereId(), meta.body.getString("sphereId"));
        assertEquals(TestEnv.APP_KEY, meta.body.getString("appKey"));
        assertTrue(meta.body.has("model"));
    }

    @Test
    public void loggedEventReachesCollectorWithParams() throws Exception {
        TestEnv.configure(server);
        SphereAnalytics.setUserId("paddler-1");
        SphereAnalytics.logEvent("purchase", new ParamBuilder().setParam("item", "kayak"));

        JSONObject batch = TestEnv.uploadAndAwait(server);
        JSONArray events = batch.getJSONArray("events");
        JSONObject event = events.getJSONObject(events.length() - 1);
        assertEquals("purchase", event.getString("name"));
        assertEquals("kayak", event.getJSONObject("param").getString("item"));
        assertEquals("paddler-1", batch.getString("userId"));
        assertTrue(batch.has("sid"));
    }
}
