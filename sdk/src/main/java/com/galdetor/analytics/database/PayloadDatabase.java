/*
 * Stores opaque byte payloads in a single SQLite table, tbl_payload, with one file per database
 * name; each row holds an auto-assigned _id, the payload blob and the insert time in milliseconds.
 * Every public operation opens the database through the shared helper and closes it again in a
 * finally block, and the synchronized methods serialize callers on the instance. insert refuses to
 * write when free space falls under SphereConfig's maximum batch size, and deleteAll falls back to
 * deleting the whole file when the table delete fails. Rows are read oldest first by ordering on
 * _id.
 */
package com.galdetor.analytics.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.galdetor.analytics.config.SphereConfig;
import com.galdetor.core.util.JSONUtil;
import com.galdetor.core.util.Logger;

import java.io.File;

import org.json.JSONObject;

public class PayloadDatabase {
    /**
     * Simple name of the runtime class, so subclasses log under their own name; PendingQueue also
     * reads it.
     */
    protected final String tag = getClass().getSimpleName();
    protected final DatabaseOpenHelper openHelper;
    protected static final String[] columns = {"_id", "payload", "userdata"};
    private final File databaseFile;

    public PayloadDatabase(Context context, String databaseName) {
        openHelper = new DatabaseOpenHelper(context, databaseName);
        databaseFile = context.getDatabasePath(databaseName);
    }

    private PayloadRecord toRecord(Cursor cursor) {
        int indexId = cursor.getColumnIndex("_id");
        int indexPayload = cursor.getColumnIndex("payload");
        int indexUserData = cursor.getColumnIndex("userdata");

        return new PayloadRecord(
                cursor.getLong(indexId),
                cursor.getBlob(indexPayload),
                cursor.getLong(indexUserData));
    }

    /**
     * Returns the first matching row, or null when none matches or the query fails. limit is an
     * orderBy clause from limitClause, not a bare number.
     */
    private PayloadRecord queryFirst(String selection, String limit) {
        PayloadRecord result = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = openHelper.getReadableDatabase();
            cursor = db.query("tbl_payload", columns, selection, null, null, null, limit);
            if (cursor != null && cursor.moveToFirst()) {
                result = toRecord(cursor);
            }
        } catch (Throwable t) {
            Logger.logException(t);
        } finally {
            if (cursor != null)
                cursor.close();
            if (db != null)
                db.close();
        }

        return result;
    }

    private void closeHelper() {
        openHelper.close();
    }

    /**
     * Ordering clause for the orderBy argument: limit 3 gives _id ASC LIMIT 3, while 0 or a
     * negative limit gives _id ASC with no cap.
     */
    protected String limitClause(int limit) {
        return limit > 0
                ? "_id ASC LIMIT " + limit
                : "_id ASC";
    }

    public boolean hasEnoughSpace() {
        long remain = 0;
        try {
            remain = getFreeSpace();

            // Only a known, positive amount below the batch limit blocks writes. With the default
            // 30720 bytes, 20480 free returns false and logs 20k, while 0 or a thrown error
            // returns true.
            if (remain > 0 && remain < SphereConfig.getInstance().getMaxBatchBytes()) {
                Logger.logErrorLevel(tag, String.format("There is not enough space left on the device. Free space: %dk", remain / 1024));
                return false;
            }
        } catch (Throwable t) {
            Logger.logException(t);
        }
        return true;
    }

    public synchronized boolean deleteById(long id) {
        SQLiteDatabase db = null;
        try {
            db = openHelper.getWritableDatabase();
            // Deleting an id that does not exist still returns true; false means an exception was
            // thrown.
            db.delete("tbl_payload", "_id = ?", new String[]{String.valueOf(id)});
            return true;
        } catch (Throwable t) {
            Logger.logException(t);
        } finally {
            if (db != null)
                db.close();
        }
        return false;
    }

    public synchronized boolean insert(JSONObject payload) {
        return insert(JSONUtil.toBytes(payload));
    }

    public synchronized boolean insert(byte[] payload) {

        boolean result = false;
        // do/while(false) lets each check break out to the single return of result.
        do {
            if (payload == null) {
                Logger.logWarnLevelError(tag, "insert, invalid param.");
                break;
            }

            if (!hasEnoughSpace())
                break;

            long userData = System.currentTimeMillis();
            SQLiteDatabase db = null;
            try {
                db = openHelper.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("payload", payload);
                values.put("userdata", userData);
                // SQLiteDatabase.insert returns the new row id or -1 on error, so a positive id
                // means success.
                result = db.insert("tbl_payload", null, values) > 0;

            } catch (SQLiteException e) {
                Logger.logException(e);
            } catch (Throwable t) {
                Logger.logException(t);
            } finally {
                if (db != null)
                    db.close();
            }
        } while (false);

        return result;
    }

    public synchronized boolean deleteAll() {
        SQLiteDatabase db = null;
        try {
            db = openHelper.getWritableDatabase();
            db.delete("tbl_payload", null, null);
            return true;
        } catch (Throwable t) {
            Logger.logException(t);
            Logger.logWarnLevelError(tag, "Could not delete all data. " + "Re-initializing database.");
            // On failure the whole file is removed, and the helper recreates the table through
            // onCreate on the next open.
            deleteDatabase();
        } finally {
            if (db != null)
                db.close();
        }
        return false;
    }

    public synchronized boolean deleteDatabase() {
        // Starts true, so a missing or null file counts as success.
        boolean result = true;

        try {
            if (databaseFile != null && databaseFile.exists()) {
                // The helper is closed before the file is deleted so no open connection holds it.
                closeHelper();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // On API 16 and above SQLiteDatabase.deleteDatabase also removes the journal
                    // and other side files; older releases go through Context.deleteDatabase.
                    result = SQLiteDatabase.deleteDatabase(databaseFile);
                } else {
                    result = openHelper.deleteDatabase();
                }
            }
        } catch (Throwable t) {
            Logger.logException(t);
            result = false;
        }
        Logger.logDebug(tag, "deleteDatabase, result: " + result);
        return result;
    }

    public synchronized int count() {
        SQLiteDatabase db = null;
        int count = 0;
        try {
            db = openHelper.getReadableDatabase();
            // queryNumEntries returns a long, narrowed to int; failures leave the count at 0.
            count = (int) DatabaseUtils.queryNumEntries(db, "tbl_payload");
        } catch (Throwable t) {
            Logger.logException(t);
        } finally {
            if (db != null) {
                db.close();
            }
        }

        return count;
    }

    public synchronized PayloadRecord peekFirst() {
        // Oldest row by _id, or null when the table is empty.
        return queryFirst(null, limitClause(1));
    }

    protected static class DatabaseOpenHelper extends SQLiteOpenHelper {
        private Context context;
        private String databaseName;

        public DatabaseOpenHelper(Context context, String databaseName) {
            super(context, databaseName, null, 1);
            this.context = context;
            this.databaseName = databaseName;
        }

        public boolean deleteDatabase() {
            boolean result = false;
            if (context != null) {
                result = context.deleteDatabase(databaseName);
            }
            return result;
        }

        public Context getContext() {
            return context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Logger.logDebug("DatabaseOpenHelper", "onCreate, " + db.getPath());
            db.execSQL("CREATE TABLE IF NOT EXISTS '" + "tbl_payload" + "' (_id INTEGER PRIMARY KEY,payload BLOB,userdata INTEGER)");
        }

        /**
         * Downgrades reuse onUpgrade, so any version change drops tbl_payload and recreates it
         * empty, discarding stored rows.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            onUpgrade(db, oldVersion, newVersion);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger.logDebug("DatabaseOpenHelper", "onUpgrade, old:" + oldVersion + " new:" + newVersion);
            db.execSQL("DROP TABLE IF EXISTS '" + "tbl_payload" + "'");
            this.onCreate(db);
        }

    }

    /**
     * Plain row holder: id is _id, payload the raw blob, userdata the insert time written by
     * insert.
     */
    public static class PayloadRecord {
        public long id;
        public byte[] payload;
        public long userdata;

        public PayloadRecord(long id, byte[] payload, long userdata) {
            this.id = id;
            this.payload = payload;
            this.userdata = userdata;
        }
    }

    /**
     * Usable bytes on the partition holding the database file. When the file does not exist yet or
     * reports 0, the app's files directory is measured instead, and 0 is returned if both fail.
     */
    public long getFreeSpace() {
        long result = 0;
        try {
            if (databaseFile != null && databaseFile.exists()) {
                result = databaseFile.getUsableSpace();
            }

            if (result == 0) {
                result = openHelper.getContext().getFilesDir().getUsableSpace();
            }

        } catch (Throwable t) {
            Logger.logException(t);
        }

        return result;
    }
}
