/*
 * Process-wide holder for message-module settings: the display listener, the open-link listener
 * and the test-server switch. It also builds the in-app fetch URL from the app key, the generated
 * id, the advertising id, the user-id analytics property and the device language.
 */
package com.galdetor.message.common;

import android.content.Context;
import android.net.Uri;

import com.galdetor.analytics.SphereAnalytics;
import com.galdetor.core.concurrent.AdvertisingIdHelper;
import com.galdetor.core.util.DeviceInfo;
import com.galdetor.message.SphereMessageDisplayListener;
import com.galdetor.message.SphereMessageOpenLinkListener;

/**
 * 메시지 모듈 설정 값들을 저장하는 클래스.
 */
public class MessageConfig {
    /**
     * Null until set through SphereInAppMessage; getters return whatever was stored last.
     */
    private SphereMessageDisplayListener displayListener = null;
    private SphereMessageOpenLinkListener openLinkListener = null;
    /**
     * Selects the staging host in buildFetchUrl. It is read on every build, so a change applies to
     * the next URL.
     */
    private boolean useTestServer = false;

    private MessageConfig() {
    }

    /**
     * volatile so the double-checked creation in getInstance publishes a fully constructed object.
     */
    private static volatile MessageConfig instance = null;

    public static MessageConfig getInstance() {
        if (instance == null) {
            synchronized (MessageConfig.class) {
                if (instance == null) {
                    instance = new MessageConfig();
                }
            }
        }
        return instance;
    }

    /**
     * Fetch URL 생성하기.
     */
    public String buildFetchUrl(Context context) {
        AdvertisingIdHelper helper = AdvertisingIdHelper.getInstance();
        final String appKey = helper.getAppKey();
        final String gId = helper.getGeneratedId(context);
        final String adid = helper.getAdId(context);
        final String lang = DeviceInfo.getLanguageTag(context);

        final String host = useTestServer ? "https://inbox-staging.example:8886" : "https://inbox.example:8886";
        // App key and generated id are path segments, so both must be non-null for a well-formed
        // path; Uri.Builder encodes each value.
        Uri.Builder uriBuilder = Uri.parse(host + "/message/v1.1/fetch").buildUpon()
                .appendPath(appKey)
                .appendPath(gId)
                .appendQueryParameter("_pl", "A")
                .appendQueryParameter("_ca", "native")
                ;

        // The "#userId" property, the advertising id and the language are each added only when
        // non-empty, so an absent value drops its parameter instead of sending it empty.
        String echoId = SphereAnalytics.getPropertyWithString("#userId");
        if (echoId != null && !echoId.isEmpty()) {
            uriBuilder.appendQueryParameter("_user_id", echoId);
        }

        if (adid != null && !adid.isEmpty()) {
            uriBuilder.appendQueryParameter("_id", adid);
        }

        if (lang != null && !lang.isEmpty()) {
            uriBuilder.appendQueryParameter("_lc", lang);
        }

        // With every value present the result is
        // <host>/message/v1.1/fetch/<appKey>/<gId>?_pl=A&_ca=native&_user_id=<id>&_id=<adid>&_lc=<lang>,
        // with the parameters in that order.
        return uriBuilder.build().toString();
    }

    public SphereMessageDisplayListener getDisplayListener() {
        return displayListener;
    }

    public SphereMessageOpenLinkListener getOpenLinkListener() {
        return openLinkListener;
    }

    public void setDisplayListener(SphereMessageDisplayListener displayListener) {
        this.displayListener = displayListener;
    }

    public void setOpenLinkListener(SphereMessageOpenLinkListener openLinkListener) {
        this.openLinkListener = openLinkListener;
    }

    public void setUseTestServer(boolean useTestServer) {
        this.useTestServer = useTestServer;
    }
}
