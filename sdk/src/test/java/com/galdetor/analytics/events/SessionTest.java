/*
 * Exercises the analytics SDK's session bookkeeping under Robolectric. The tests drive activities
 * between foreground and background and read the event batches the test server accepted. Each test
 * resets the SDK and configures it against the shared server, and TestEnv filters requests by this
 * run's sphere id. The checks are on the "sid", "sno", "seq" and "stmo" batch fields: a zero
 * timeout must give a new "sid" and "sno" 2, while within the timeout, even across an SDK reset,
 * "sid" and "sno" must stay and "seq" must grow.
 */
package com.galdetor.analytics.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.galdetor.analytics.SphereAnalytics;
import com.galdetor.testing.TestEnv;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /**
     * Shared across tests; TestEnv.server() clears its received list and restores availability
     * each time it is called.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // The reset has to come before configure: Robolectric keeps static fields between tests,
        // so configure would otherwise see the previous test's singletons.
        TestEnv.resetSdk();
        server = TestEnv.server();
        // Blocks until the first metadata request reaches the server, so every test starts with a
        // configured, connected SDK.
        TestEnv.configure(server);
    }

    /**
     * Pausing then stopping puts the only activity into the background.
     */
    private void toBackground(ActivityController<Activity> controller) {
        controller.pause().stop();
        // The main looper is paused under Robolectric; advancing it by 600 ms runs main-thread
        // work posted with a delay up to that long, which the background upload awaited after this
        // depends on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    @Test
    public void backgroundClosesTheSessionAndTimeoutStartsANewOne() throws Exception {
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        SphereAnalytics.logEvent("in_first", null);
        toBackground(first);
        // Exactly one accepted /event/ batch is expected here: the one flushed on going to the
        // background.
        TestEnv.await("batch on background", () -> TestEnv.batches(server).size() == 1);
        JSONObject firstBatch = TestEnv.batches(server).get(0);
        assertEquals(1, firstBatch.getLong("sno"));

        // With a zero timeout any gap ends the session, and the 5 ms sleep makes sure the gap
        // before the next foreground is not zero.
        SphereAnalytics.setSessionTimeout(0);
        Thread.sleep(5);
        Robolectric.buildActivity(Activity.class).setup();
        SphereAnalytics.logEvent("in_second", null);
        // Counting "in_second" occurrences, not batches, keeps an earlier upload from satisfying
        // the wait; the batch that carries the event is returned.
        JSONObject secondBatch = TestEnv.uploadAndAwait(server, "in_second");
        assertEquals(2, secondBatch.getLong("sno"));
        assertNotEquals(firstBatch.getString("sid"), secondBatch.getString("sid"));
        // "stmo" reports the timeout in force when the batch was made, 0 here.
        assertEquals(0, secondBatch.getLong("stmo"));
    }

    @Test
    public void sessionGoesOnWithinTheTimeoutAndAfterARestart() throws Exception {
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        SphereAnalytics.logEvent("one", null);
        toBackground(first);
        TestEnv.await("batch on background", () -> TestEnv.eventNames(server).contains("one"));
        Robolectric.buildActivity(Activity.class).setup();
        SphereAnalytics.logEvent("two", null);
        SphereAnalytics.requestUpload();
        TestEnv.await("second batch", () -> TestEnv.eventNames(server).contains("two"));

        // Clearing the singletons and configuring again acts like a new process, while the
        // application's preferences survive, so the session can only continue from what was
        // stored.
        TestEnv.resetSdk();
        TestEnv.configure(server);
        SphereAnalytics.logEvent("three", null);
        SphereAnalytics.requestUpload();
        TestEnv.await("batch after restart", () -> TestEnv.eventNames(server).contains("three"));

        List<JSONObject> batches = TestEnv.batches(server);
        // Three batches: the background flush, the second foreground's upload and the one after
        // the restart.
        assertEquals(3, batches.size());
        for (JSONObject b : batches) {
            assertEquals(batches.get(0).getString("sid"), b.getString("sid"));
            assertEquals(1, b.getLong("sno"));
        }
        // "seq" keeps growing across the restart rather than starting over with the singletons.
        assertTrue(batches.get(2).getLong("seq") > batches.get(0).getLong("seq"));
    }

    @Test
    public void endTimeIsSavedBeforeProcessKill() {
        Robolectric.buildActivity(Activity.class).setup();
        // The stored end_time may be up to 1000 ms older than this instant; a missing key reads as
        // 0 and fails the check.
        long before = System.currentTimeMillis();
        SphereAnalytics.updateSessionBeforeProcessKill();

        long endTime = TestEnv.app().getSharedPreferences("com.galdetor.analytics.session", Context.MODE_PRIVATE).getLong("end_time", 0);
        assertTrue(endTime >= before - 1000);
    }
}
