/*
 * Runs as an HttpRequestTask: upload dispatches it, and doRequest drains the UploadDatabase rows
 * that EventRecorder writes through getDatabase. Each batch is posted gzipped with the shared ids
 * added, and its row is deleted only after the post succeeds. A failed post ends the run with
 * false, so that row and the rest stay for the next run.
 */
package com.galdetor.analytics.events;

import android.content.Context;

import com.galdetor.analytics.config.SphereConfig;
import com.galdetor.analytics.database.PayloadDatabase;
import com.galdetor.analytics.database.UploadDatabase;
import com.galdetor.core.concurrent.AdvertisingIdHelper;
import com.galdetor.core.http.HttpRequestTask;
import com.galdetor.core.payload.PayloadBuilder;
import com.galdetor.core.util.JSONUtil;

import org.json.JSONObject;

/**
 * Sends the stored batches one by one; a batch the collector refuses stays for a later upload.
 */
public class EventUploader extends HttpRequestTask<Object> {
    private final UploadDatabase uploadDatabase;

    public EventUploader(Context context) {
        this.uploadDatabase = new UploadDatabase(context);
    }

    public UploadDatabase getDatabase() {
        return uploadDatabase;
    }

    public void upload(Context context) {
        dispatch(context, null, null);
    }

    public boolean isUploading() {
        return isRunning();
    }

    public int getPendingCount() {
        return uploadDatabase.count();
    }

    @Override
    protected boolean doRequest(Context context, Object payload) {
        // The URL is built once per run and reused for every batch.
        String url = SphereConfig.getInstance().buildEventUrl(AdvertisingIdHelper.getInstance().getAppKey());
        PayloadDatabase.PayloadRecord record;
        while ((record = uploadDatabase.peekFirst()) != null) {
            JSONObject batch = JSONUtil.parseJson(record.payload);
            if (batch == null) {
                // An unreadable row can never be sent; dropping it keeps the rest moving.
                uploadDatabase.deleteById(record.id);
                continue;
            }
            // The ids are added when a batch is sent, not when it is stored, so each batch carries
            // the ids current at send time.
            PayloadBuilder.addIds(context, batch);
            if (!postGzipped(url, batch, "Failed to upload events.")) {
                return false;
            }
            // If the process dies between a successful post and this delete, the batch is sent
            // again on the next run.
            uploadDatabase.deleteById(record.id);
        }
        return true;
    }
}
