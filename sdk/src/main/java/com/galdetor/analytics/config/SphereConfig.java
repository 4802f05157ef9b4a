/*
 * Holds process-wide SDK settings in one lazily created instance: sync interval, maximum batch
 * size, vendor callback, server choice and logging. getInstance uses double-checked locking on the
 * volatile instance field so only one object is built, but the individual settings are plain
 * fields with no locking. resetDefaults restores every setting except the vendor callback, and
 * both URL builders pick the test or production collector from the same flag.
 */
package com.galdetor.analytics.config;

import com.galdetor.analytics.SphereAttribution;

public class SphereConfig {
    private static volatile SphereConfig instance;
    private long syncInterval;
    private long maxBatchBytes;
    private SphereAttribution.VendorCallback vendorCallback;
    private boolean useTestServer;
    private boolean logging;

    /**
     * resetDefaults leaves the callback untouched, so the constructor clears it separately.
     */
    private SphereConfig() {
        resetDefaults();
        vendorCallback = null;
    }

    public static SphereConfig getInstance() {
        if (instance == null) {
            synchronized (SphereConfig.class) {
                if (instance == null) {
                    instance = new SphereConfig();
                }
            }
        }
        return instance;
    }

    public SphereAttribution.VendorCallback getVendorCallback() {
        return vendorCallback;
    }

    /**
     * Yields the chosen host followed by /event/ and appKey as given, so appKey abc in production
     * ends the URL with /event/abc.
     */
    public String buildEventUrl(String appKey) {
        String url;
        if (useTestServer) {
            url = "https://collector-test.analytics.example:8881";
        } else {
            url = "https://collector.analytics.example:8881";
        }
        url += "/event/";
        url += appKey;
        return url;
    }

    public void setSyncInterval(long syncInterval) {
        // Clamps into 0..86400000, so -5 becomes 0 and 90000000 becomes 86400000.
        if (syncInterval < 0) syncInterval = 0;
        else if (syncInterval > 86400000L) syncInterval = 86400000L;
        this.syncInterval = syncInterval;
    }

    public void setVendorCallback(SphereAttribution.VendorCallback vendorCallback) {
        this.vendorCallback = vendorCallback;
    }

    public void setLogging(boolean logging) {
        this.logging = logging;
    }

    public String buildMetaUrl(String appKey) {
        String url;
        if (useTestServer) {
            url = "https://collector-test.analytics.example:8881";
        } else {
            url = "https://collector.analytics.example:8881";
        }
        url += "/meta/";
        url += appKey;
        return url;
    }

    public void setUseTestServer(boolean useTestServer) {
        this.useTestServer = useTestServer;
    }

    public long getMaxBatchBytes() {
        return maxBatchBytes;
    }

    public long getSyncInterval() {
        return syncInterval;
    }

    public boolean isLogging() {
        return logging;
    }

    /**
     * True whenever the interval differs from the default set by resetDefaults, including a value
     * clamped by setSyncInterval.
     */
    public boolean hasCustomSyncInterval() {
        return syncInterval != 300000L;
    }

    public void resetDefaults() {
        syncInterval = 300000L;
        maxBatchBytes = 30720L;
        useTestServer = false;
        logging = false;
    }
}
