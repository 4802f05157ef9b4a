/*
 * Reads stored event payloads back as JSON from the tbl_payload table of its own database file,
 * and loadAll returns every row ordered by _id.
 */
package com.galdetor.analytics.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galdetor.core.util.JSONUtil;
import com.galdetor.core.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventDatabase extends PayloadDatabase {
    public EventDatabase(Context context) {
        super(context, "analytics_event_database.db");
    }

    /**
     * Builds a JSONArray from the payload column of matching rows in _id order. Rows that
     * JSONUtil.parseJson turns into null are skipped, and on an exception the rows read so far are
     * returned after logging.
     */
    private JSONArray queryPayloads(String selection, int limit) {
        JSONArray items = new JSONArray();
        SQLiteDatabase db = openHelper.getReadableDatabase();
        // The limit clause goes in the orderBy argument, and limit 0 yields plain _id ASC with no
        // row cap.
        String orderBy = this.limitClause(limit);
        Cursor cursor = null;
        try {
            cursor = db.query("tbl_payload", new String[]{"payload"}, selection, null, null, null, orderBy);
            if (cursor != null) {
                int payloadColumn = cursor.getColumnIndex("payload");
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    JSONObject json = JSONUtil.parseJson(cursor.getBlob(payloadColumn));
                    if (json != null) {
                        items.put(json);
                    }
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
        } finally {
            if (cursor != null)
                cursor.close();
            if (db != null)
                db.close();
        }
        return items;
    }

    private JSONArray loadBatch(int limit) {
        return queryPayloads(null, limit);
    }

    public synchronized JSONArray loadAll() {
        return this.loadBatch(0);
    }
}
