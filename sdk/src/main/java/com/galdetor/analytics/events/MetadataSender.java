package com.galdetor.analytics.events;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.galdetor.analytics.SphereInstallReferrer;
import com.galdetor.analytics.config.SphereConfig;
import com.galdetor.analytics.install.AnalyticsPrefs;
import com.galdetor.analytics.install.InstalledPackages;
import com.galdetor.analytics.install.UserProperties;
import com.galdetor.analytics.protocol.AnalyticsProtocol;
import com.galdetor.core.concurrent.AdvertisingIdHelper;
import com.galdetor.core.http.HttpRequestTask;
import com.galdetor.core.payload.PayloadBuilder;
import com.galdetor.core.util.DeviceInfo;
import com.galdetor.core.util.JSONUtil;
import com.galdetor.core.util.NetworkUtil;
import com.galdetor.message.model.PushInfo;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers the device and its settings with the collector's /meta/{key}. The hash of the last
 * accepted request is kept, so unchanged metadata is not sent again.
 */
public class MetadataSender extends HttpRequestTask<Object> {
    private final Context context;
    private final UserProperties userProperties;

    public MetadataSender(Context context, UserProperties userProperties) {
        this.context = context;
        this.userProperties = userProperties;
    }

    public void markPending() {
        AnalyticsPrefs.setMetaUpdated(context, false);
    }

    public boolean isPending() {
        return !AnalyticsPrefs.isMetaUpdated(context);
    }

    public void sendNow() {
        dispatch(context, null, null);
    }

    /**
     * The send runs after the change on the sender's executor.
     */
    public void scheduleSend() {
        sendNow();
    }

    /**
     * Sends only for a device that was registered before.
     */
    public void sendIfRegistered() {
        if (AnalyticsPrefs.getMetaHash(context) != 0) {
            markPending();
            sendNow();
        }
    }

    /**
     * A new app version replaces the stored one; the install time is kept from the first run.
     */
    private void updateAppInfo(Context context, JSONObject request) {
        PackageInfo info = DeviceInfo.getPackageInfo(context);
        if (info != null) {
            if (info.getLongVersionCode() != AnalyticsPrefs.getVersionCode(context)) {
                AnalyticsPrefs.setVersionCode(context, info.getLongVersionCode());
            }
            if (AnalyticsPrefs.getInstallTime(context) == 0L) {
                AnalyticsPrefs.setInstallTime(context, info.firstInstallTime);
            }
            JSONUtil.putString(request, "appVersion", info.versionName);
        }
        JSONUtil.putLong(request, "appVersionCode", AnalyticsPrefs.getVersionCode(context));
        JSONUtil.putLong(request, "installTime", AnalyticsPrefs.getInstallTime(context));
    }

    private JSONObject buildRequest(Context context) {
        JSONObject request = new JSONObject();
        PayloadBuilder.addIds(context, request);
        JSONUtil.putString(request, "osVersion", DeviceInfo.getOsVersion());
        JSONUtil.putString(request, "model", DeviceInfo.getModel());
        JSONUtil.putString(request, "language", DeviceInfo.getLanguageTag(context));
        JSONUtil.putString(request, "network", NetworkUtil.getActiveNetworkTypeName(context));
        updateAppInfo(context, request);
        JSONUtil.putString(request, "appLanguage", AnalyticsPrefs.getAppLanguage(context));
        AnalyticsProtocol.putUserId(request, userProperties);
        AnalyticsProtocol.putInstall(context, request);
        AnalyticsProtocol.putAttribution(context, request);
        AnalyticsProtocol.putScript(context, request);
        PushInfo.addFcmToken(context, request);
        PushInfo.addPushAgree(context, request);
        PushInfo.addFetchVersion(context, request);
        return request;
    }

    @Override
    protected boolean doRequest(Context context, Object payload) {
        // The referrer arrives later on its own thread; until it is known the metadata stays
        // pending, so the next upload request sends it.
        boolean referrerKnown = AnalyticsPrefs.hasReferrer(context);
        if (!referrerKnown) {
            SphereInstallReferrer.checkInstallReferrer(context);
        }

        JSONObject request = buildRequest(context);
        int hash = request.toString().hashCode();
        // The package list is sent only when it changed, so it stays out of the hash.
        JSONArray packages = InstalledPackages.collectInstalledPackages(context);
        if (hash == AnalyticsPrefs.getMetaHash(context) && packages == null) {
            AnalyticsPrefs.setMetaUpdated(context, referrerKnown);
            return true;
        }
        AnalyticsProtocol.putPackages(request, packages);

        String url = SphereConfig.getInstance().buildMetaUrl(AdvertisingIdHelper.getInstance().getAppKey());
        if (!postGzipped(url, request, "Failed to send metadata.")) {
            return false;
        }
        AnalyticsPrefs.setMetaHash(context, hash);
        AnalyticsPrefs.setMetaUpdated(context, referrerKnown);
        return true;
    }
}
