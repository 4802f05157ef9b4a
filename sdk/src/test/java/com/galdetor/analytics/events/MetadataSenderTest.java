/*
 * Robolectric tests for the metadata sender, which posts device and app details to /meta/. Data
 * that hasn't changed is not sent again, new fields go out with the next upload request, and a
 * refused send stays pending until it succeeds. The tests also check that an attribution id from a
 * vendor callback is sent once the app goes to the background. An install referrer read from the
 * store app's binder service is sent too, with its times in milliseconds.
 */
package com.galdetor.analytics.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.galdetor.analytics.SphereAnalytics;
import com.galdetor.analytics.SphereAttribution;
import com.galdetor.analytics.SphereJsInterface;
import com.galdetor.analytics.config.SphereConfig;
import com.galdetor.analytics.install.AnalyticsPrefs;
import com.galdetor.testing.TestEnv;
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MetadataSenderTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        TestEnv.resetSdk();
        server = TestEnv.server();
    }

    /**
     * The most recent metadata body the server recorded.
     */
    private JSONObject lastMeta() {
        List<JSONObject> metas = TestEnv.metas(server);
        return metas.get(metas.size() - 1);
    }

    /**
     * At least count, since extra requests don't break the checks that follow.
     */
    private void awaitMetas(int count) {
        TestEnv.await(count + " metadata requests", () -> TestEnv.metas(server).size() >= count);
    }

    @Test
    public void unchangedMetadataIsNotSentAgain() throws Exception {
        TestEnv.configure(server);
        MetadataSender sender = SphereAnalytics.getEventHandler().getMetadataSender();
        TestEnv.await("first send done", () -> !sender.isRunning());
        sender.sendNow();
        TestEnv.await("second send done", () -> !sender.isRunning());
        assertEquals(1, TestEnv.metas(server).size());
    }

    @Test
    public void userIdLanguageAndWebVersionShowUpInTheNextRequest() throws Exception {
        TestEnv.configure(server);
        SphereAnalytics.setAppLanguage("ko");
        SphereJsInterface.postMessage("{\"command\":\"setWebSdkVersion\",\"value\":\"2.0.1\"}");
        SphereAnalytics.setUserId("member-3");
        SphereAnalytics.requestUpload();
        awaitMetas(2);

        JSONObject meta = lastMeta();
        assertEquals("member-3", meta.getString("userId"));
        assertEquals("ko", meta.getString("appLanguage"));
        assertEquals("2.0.1", meta.getString("script"));
    }

    @Test
    public void refusedMetadataIsSentAgain() throws Exception {
        server.setAvailable(false);
        SphereAnalytics.configure(TestEnv.app(), TestEnv.APP_KEY);
        TestEnv.await("refusal", () -> !TestEnv.received(server, "/meta/").isEmpty());
        assertTrue(SphereAnalytics.getEventHandler().getMetadataSender().isPending());

        server.setAvailable(true);
        TestEnv.await("refused send done", () -> !SphereAnalytics.getEventHandler().getMetadataSender().isRunning());
        SphereAnalytics.requestUpload();
        awaitMetas(1);
    }

    @Test
    public void vendorCallbackAttributionIdIsSentOnBackground() throws Exception {
        SphereAttribution.setVendorCallback(() -> SphereAttribution.setAttributionId(SphereAttribution.VENDOR_ADJUST, "adj-7"));
        TestEnv.configure(server);
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        awaitMetas(2);

        assertEquals("adj-7", lastMeta().getJSONObject("attid").getString("adjust"));
        assertNull(SphereConfig.getInstance().getVendorCallback());
    }

    @Test
    public void installReferrerFromTheStoreAppIsSent() throws Exception {
        // The store app: a package, its referrer service and the binder that answers the client.
        ShadowPackageManager packages = shadowOf(TestEnv.app().getPackageManager());
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.versionCode = 80837300;
        packages.installPackage(store);
        ComponentName service = new ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        packages.addServiceIfNotPresent(service);
        packages.addIntentFilterForService(service, new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        shadowOf(TestEnv.app()).setComponentNameAndServiceForBindService(service, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) {
                Bundle details = new Bundle();
                details.putString("install_referrer", "utm_source=river");
                details.putLong("referrer_click_timestamp_seconds", 100L);
                details.putLong("install_begin_timestamp_seconds", 200L);
                return details;
            }
        });

        // The referrer is stored first and sent with the next request after the first send. The
        // seconds become milliseconds, so 100 becomes 100000 and 200 becomes 200000, and pending
        // clears once the send is done.
        TestEnv.configure(server);
        TestEnv.await("referrer", () -> AnalyticsPrefs.hasReferrer(TestEnv.app()));
        MetadataSender sender = SphereAnalytics.getEventHandler().getMetadataSender();
        TestEnv.await("first send done", () -> !sender.isRunning());
        SphereAnalytics.requestUpload();
        TestEnv.await("install sent", () -> lastMeta().has("install"));

        JSONObject install = lastMeta().getJSONObject("install");
        assertEquals("utm_source=river", install.getString("referrer"));
        assertEquals(100000L, install.getLong("clicked"));
        assertEquals(200000L, install.getLong("begined"));
        TestEnv.await("not pending", () -> !sender.isPending());
    }
}
