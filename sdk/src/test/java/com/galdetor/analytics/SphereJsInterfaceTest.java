package com.galdetor.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galdetor.message.storage.MessagePrefs;
import com.galdetor.testing.TestEnv;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SphereJsInterfaceTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        TestEnv.resetSdk();
        server = TestEnv.server();
        TestEnv.configure(server);
    }

    @Test
    public void postMessageRunsWebCommands() throws Exception {
        SphereJsInterface.postMessage("{\"sphereJsHandler\":{\"command\":\"logEvent\",\"name\":\"web_view\",\"parameters\":\"{\\\"page\\\":\\\"home\\\"}\"}}");
        SphereJsInterface.postMessage("{\"command\":\"setUserId\",\"value\":\"web-user\"}");
        SphereJsInterface.postMessage("{\"command\":\"systemEvent\",\"name\":\"@webShown\",\"parameters\":\"null\"}");
        SphereJsInterface.logEvent("_sphereEvent_opened", "{\"from\":\"banner\"}");
        SphereJsInterface.postMessage("{\"commandType\":\"pushMessage\",\"command\":\"setFcmToken\",\"token\":\"web-token\"}");

        SphereAnalytics.requestUpload();
        TestEnv.await("all events", () -> TestEnv.eventNames(server).contains("@opened"));
        List<JSONObject> batches = TestEnv.batches(server);
        JSONObject batch = batches.get(batches.size() - 1);
        List<JSONObject> events = TestEnv.events(server);
        assertEquals(Arrays.asList("web_view", "@webShown", "@opened"), TestEnv.eventNames(server));
        assertEquals("home", events.get(0).getJSONObject("param").getString("page"));
        assertEquals("banner", events.get(2).getJSONObject("param").getString("from"));
        assertEquals("web-user", batch.getString("userId"));
        TestEnv.await("token", () -> "web-token".equals(MessagePrefs.getFcmToken(TestEnv.app())));
    }

    @Test
    public void sphereInfoAnswersAndBadMessagesAreIgnored() throws Exception {
        // sphereInfo answers with a JSON string holding the sphere id, app key and version code.
        JSONObject info = new JSONObject(SphereJsInterface.postMessage("{\"commandType\":\"sphereInfo\",\"command\":\"getSphereInfo\"}"));
        assertEquals(SphereAnalytics.getSphereId(), info.getString("sphereId"));
        assertEquals(TestEnv.APP_KEY, info.getString("appKey"));
        assertEquals(1302, info.getInt("versionCode"));
        // The wrapped form that pages post answers the same.
        JSONObject wrapped = new JSONObject(SphereJsInterface.postMessage("{\"sphereJsHandler\":{\"commandType\":\"sphereInfo\",\"command\":\"getSphereInfo\"}}"));
        assertEquals(SphereAnalytics.getSphereId(), wrapped.getString("sphereId"));

        // Invalid JSON and an unknown command both answer an empty string instead of throwing.
        assertEquals("", SphereJsInterface.postMessage("{not json"));
        assertEquals("", SphereJsInterface.postMessage("{\"command\":\"noSuchCommand\"}"));
        // A missing required field aborts only that command.
        SphereJsInterface.postMessage("{\"command\":\"setRemainingPoint\",\"name\":\"gold\"}");
        // The test expects a setRemainingPoint without its required value to add no asset, while
        // the next command still logs its event.
        SphereJsInterface.postMessage("{\"command\":\"logEvent\",\"name\":\"still_works\"}");
        JSONObject batch = TestEnv.uploadAndAwait(server, "still_works");
        assertTrue(!batch.has("asset"));
        assertEquals(Arrays.asList("still_works"), TestEnv.eventNames(server));
    }
}
