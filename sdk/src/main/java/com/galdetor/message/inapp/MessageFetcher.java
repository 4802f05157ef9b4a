/*
 * Fetches in-app campaigns over HTTP and hands the response body to a FetchCallback. fetch goes
 * through the base class's executeRequest, and doRequest overrides the base hook to run
 * fetchMessages. fetchMessages sends a conditional request using the stored Last-Modified value,
 * updates the fetch interval from the response, and stores the new Last-Modified only when the
 * callback accepts the body. The interval is loaded from MessagePrefs at construction and read
 * through getFetchInterval to pace fetching and the display timer.
 */
package com.galdetor.message.inapp;

import android.content.Context;

import com.galdetor.core.http.HttpRequest;
import com.galdetor.core.http.HttpRequestTask;
import com.galdetor.core.http.HttpResponse;
import com.galdetor.core.payload.PayloadBuilder;
import com.galdetor.core.util.JSONUtil;
import com.galdetor.core.util.Logger;
import com.galdetor.message.common.MessageConfig;
import com.galdetor.message.storage.MessagePrefs;

import org.json.JSONObject;

public class MessageFetcher extends HttpRequestTask<MessageFetcher.FetchCallback> {
    private final Context context;
    private long fetchInterval;

    public interface FetchCallback {
        boolean onMessagesFetched(String body, boolean modified);
    }

    public MessageFetcher(Context context) {
        super(null);
        this.context = context;
        this.fetchInterval = MessagePrefs.getFetchInterval(context);
    }

    // Clamps the interval sent by the server and stores it when it changes.
    private void setFetchInterval(long interval) {
        // Values above 86400 become 86400, and values below 5000 become 5000. For example, 3000
        // gives 5000, 100000 gives 86400, and 60000 stays 60000.
        long previous = this.fetchInterval;
        if (interval > 86400) {
            this.fetchInterval = 86400;
        } else {
            this.fetchInterval = Math.max(interval, 5000);
        }
        if (this.fetchInterval != previous) {
            MessagePrefs.setFetchInterval(this.context, this.fetchInterval);
            if (Logger.isInfoEnabled()) {
                Logger.logInfo(this.tag, "Fetch interval changed from " + previous + " to " + this.fetchInterval);
            }
        }
    }

    public boolean fetch(Context context, FetchCallback fetchCallback) {
        return executeRequest(context, fetchCallback);
    }

    @Override
    public boolean doRequest(Context context, FetchCallback fetchCallback) {
        return fetchMessages(context, fetchCallback);
    }

    public long getFetchInterval() {
        return this.fetchInterval;
    }

    public boolean fetchMessages(Context context, FetchCallback fetchCallback) {
        HttpRequest request;
        JSONObject payload = new JSONObject();
        PayloadBuilder.addCampaigns(context, payload);
        String url = MessageConfig.getInstance().buildFetchUrl(context);
        String lastModified = MessagePrefs.getLastModified(context);
        // A payload that has a campaigns entry is sent as a POST; otherwise a plain GET is sent.
        if (!payload.isNull("campaigns")) {
            request = HttpRequest.post(url, JSONUtil.toBytes(payload), false);
        } else {
            request = HttpRequest.get(url);
        }
        // The stored Last-Modified value is sent as If-Modified-Since, so the server can reply
        // without a new body.
        request.ifModifiedSince(lastModified);
        HttpResponse response = process(request, 0);
        boolean result = response != null && response.isSuccessful();
        if (result) {
            try {
                String intervalValue = response.getFetchInterval();
                if (intervalValue != null) {
                    // Long.decode accepts decimal as well as 0x-prefixed hex or leading-zero
                    // octal. A malformed value is logged, and the previous interval is kept.
                    setFetchInterval(Long.decode(intervalValue));
                }
            } catch (Throwable t) {
                Logger.logException(t);
            }
            String body = response.getBody();
            boolean isOk = response.isOk();
            if (fetchCallback != null) {
                // With a callback, its answer replaces the success flag. Without one, any
                // successful response returns true.
                result = fetchCallback.onMessagesFetched(body, isOk);
            }
            if (result) {
                String newLastModified = response.getLastModified();
                // The new value is stored whenever it differs from the old one, including a null
                // replacing a stored value. When both are null, nothing is written.
                if ((newLastModified == null || !newLastModified.equals(lastModified)) && newLastModified != lastModified) {
                    MessagePrefs.setLastModified(context, newLastModified);
                }
            }
        } else {
            Logger.logErrorLevel(this.tag, HttpResponse.describe(response, "Failed to fetch messages."));
        }
        Logger.logVerboseLevel(this.tag, "Finished to fetch messages.");
        return result;
    }
}
