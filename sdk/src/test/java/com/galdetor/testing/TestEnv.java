package com.galdetor.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.galdetor.analytics.SphereAnalytics;
import com.galdetor.analytics.config.SphereConfig;
import com.galdetor.analytics.events.AppStateTracker;
import com.galdetor.analytics.install.InstalledPackages;
import com.galdetor.core.concurrent.AdvertisingIdHelper;
import com.galdetor.core.util.Logger;
import com.galdetor.message.SphereInAppMessage;
import com.galdetor.message.SpherePushMessage;
import com.galdetor.message.common.MessageConfig;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.StandInServer;

/**
 * Test helper: the stand-in server, a fresh SDK for every test (Robolectric keeps static fields
 * between tests), and waiting for the SDK's background threads and the paused main looper.
 */
public final class TestEnv {
    public static final String APP_KEY = "kanupaddle-key";
    private static StandInServer server;

    private TestEnv() {
    }

    public static File stubsDir() {
        // The trust store property must be set; the stub data sits next to that file.
        return new File(System.getProperty("javax.net.ssl.trustStore")).getParentFile();
    }

    /**
     * One server is shared by all tests and started only once. Each call resets its state so an
     * earlier test's settings and requests do not leak.
     */
    public static synchronized StandInServer server() throws Exception {
        if (server == null) {
            server = new StandInServer(new File(stubsDir(), "data/campaigns.json"), new File(stubsDir(), "data/images"));
            server.setPrint(false);
            server.start(new File(System.getProperty("javax.net.ssl.trustStore")), "changeit");
        }
        server.setAvailable(true);
        server.setFetchInterval(null);
        server.clear();
        return server;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Forgets every SDK singleton, as a new process would. */
    public static void resetSdk() throws Exception {
        setStatic(SphereAnalytics.class, "instance", null);
        setStatic(SphereAnalytics.class, "sphereId", "");
        setStatic(SphereConfig.class, "instance", null);
        setStatic(AdvertisingIdHelper.class, "instance", null);
        setStatic(AppStateTracker.class, "instance", null);
        setStatic(SphereInAppMessage.class, "instance", null);
        setStatic(MessageConfig.class, "instance", null);
        setStatic(InstalledPackages.class, "running", false);
        setStatic(SpherePushMessage.class, "lastMessageId", null);
        // Tests that raise the log level do not carry it into the next test.
        Logger.setLevel(0);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared on that class itself. A renamed field makes
        // the reset throw NoSuchFieldException.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper and waits until the condition holds, for ten seconds at most. */
    public static void await(String what, BooleanSupplier condition) {
        // Time is measured on the wall clock. The main looper is paused, so posted work runs only
        // when idle is called.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // The sleep gives the SDK's background threads time to proceed between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Configures the SDK and waits for its first metadata request. */
    public static void configure(StandInServer server) {
        if (!SphereAnalytics.configure(app(), APP_KEY)) {
            throw new AssertionError("configure failed");
        }
        // Counts the request once it is received, even if refused, so a test with the server
        // unavailable can use this too.
        await("metadata", () -> !received(server, "/meta/").isEmpty());
    }

    /**
     * What the server received from this test's device: a request that an earlier test left
     * running may still arrive, under another sphere id.
     */
    public static List<StandInServer.Received> received(StandInServer server, String pathPrefix) {
        String sphereId = SphereAnalytics.getSphereId();
        List<StandInServer.Received> mine = new ArrayList<>();
        for (StandInServer.Received r : server.received(pathPrefix)) {
            // A request belongs to this device if the sphere id is in its path or in its body.
            if (r.path.contains(sphereId) || (r.body != null && sphereId.equals(r.body.optString("sphereId")))) {
                mine.add(r);
            }
        }
        return mine;
    }

    /** The bodies the collector accepted under that path, in order. */
    private static List<JSONObject> accepted(StandInServer server, String pathPrefix) {
        List<JSONObject> bodies = new ArrayList<>();
        for (StandInServer.Received r : received(server, pathPrefix)) {
            // Only requests answered with 200 count as accepted.
            if (r.status == 200) {
                bodies.add(r.body);
            }
        }
        return bodies;
    }

    /** The event batches the collector accepted, in order. */
    public static List<JSONObject> batches(StandInServer server) {
        return accepted(server, "/event/");
    }

    /** The metadata requests the collector accepted, in order. */
    public static List<JSONObject> metas(StandInServer server) {
        return accepted(server, "/meta/");
    }

    /**
     * Asks for an upload and waits until one more event of that name has been accepted; returns
     * the batch that carried it. Counting the event, not the batches, keeps an upload that was
     * already under way from answering for this one.
     */
    public static JSONObject uploadAndAwait(StandInServer server, String eventName) {
        int before = Collections.frequency(eventNames(server), eventName);
        SphereAnalytics.requestUpload();
        await(eventName, () -> Collections.frequency(eventNames(server), eventName) > before);
        List<JSONObject> batches = batches(server);
        // The loop has no bound. It ends because the wait above ensures an accepted batch holds
        // the event, and it searches from the newest batch. The match relies on
        // JSONObject.toString writing no spaces around the colon.
        for (int i = batches.size() - 1; ; i--) {
            if (batches.get(i).toString().contains("\"name\":\"" + eventName + "\"")) {
                return batches.get(i);
            }
        }
    }

    /** Every event of the accepted batches, in order. */
    public static List<JSONObject> events(StandInServer server) {
        List<JSONObject> events = new ArrayList<>();
        for (JSONObject batch : batches(server)) {
            JSONArray array = batch.optJSONArray("events");
            // A batch without an events array adds nothing.
            for (int i = 0; array != null && i < array.length(); i++) {
                events.add(array.optJSONObject(i));
            }
        }
        return events;
    }

    /** The names of every event of the accepted batches, in order. */
    public static List<String> eventNames(StandInServer server) {
        List<String> names = new ArrayList<>();
        for (JSONObject event : events(server)) {
            names.add(event.optString("name"));
        }
        return names;
    }
}
