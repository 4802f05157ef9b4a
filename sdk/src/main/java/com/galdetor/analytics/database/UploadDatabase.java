/*
 * Payload store backed by its own file, separate from the event database.
 */
package com.galdetor.analytics.database;

import android.content.Context;

public class UploadDatabase extends PayloadDatabase {
    public UploadDatabase(Context context) {
        super(context, "analytics_upload_database.db");
    }

}
