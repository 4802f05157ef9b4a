/*
 * Static entry points that pass vendor attribution ids to the configured EventHandler and store a
 * vendor callback in SphereConfig, logging failures instead of throwing.
 */
package com.galdetor.analytics;

import com.galdetor.analytics.config.SphereConfig;
import com.galdetor.core.util.Logger;

public class SphereAttribution {

    public static final String VENDOR_ADJUST = "adjust";
    public static final String VENDOR_KOCHAVA = "kochava";


    /**
     * Set an attribution id from a specific vendor (e.g. Adjust, Kochava).
     * An empty attributionId is ignored.
     */
    public static void setAttributionId(String vendor, String attributionId)
    {
        try {
            if (!SphereAnalytics.isConfigured()) return;
            // Only the empty string returns early here; a null id still reaches the handler.
            if ("".equals(attributionId)) return;
            SphereAnalytics.getEventHandler().setAttributionId(vendor, attributionId);

        } catch (Throwable t)
        {
            Logger.logException(t);
        }
    }


    /**
     * Set a vendor callback.
     */
    public static void setVendorCallback(VendorCallback callback)
    {
        try {
            // No isConfigured check, so the callback can be stored before configure runs.
            SphereConfig.getInstance().setVendorCallback(callback);

        } catch (Throwable t)
        {
            Logger.logException(t);
        }
    }

    public interface VendorCallback {
        void updateAttributionId();
    }
}
