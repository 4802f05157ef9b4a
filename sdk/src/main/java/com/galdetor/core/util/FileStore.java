/*
 * Saves and loads single objects with Java serialization, one file per name under the app's files
 * directory. Failures are logged and reported as false or null rather than thrown. Streams are
 * closed in finally blocks whatever the outcome, and closeQuietly is given null when opening
 * failed.
 */
package com.galdetor.core.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Serialized objects in named files of the app's files folder.
 */
public class FileStore {

    private static File getFile(Context context, String name) {
        return new File(context.getFilesDir(), name);
    }

    public static boolean writeObject(Context context, String name, Object value) {
        ObjectOutputStream output = null;
        try {
            // FileOutputStream truncates an existing file, so each write replaces the previous
            // object; a failed write can leave a partial file that readObject then reports as
            // null.
            output = new ObjectOutputStream(new FileOutputStream(getFile(context, name)));
            output.writeObject(value);
            return true;
        } catch (Throwable t) {
            Logger.logException(t);
        } finally {
            IOUtil.closeQuietly(output);
        }
        return false;
    }

    /**
     * Null for a missing or unreadable file.
     */
    public static Object readObject(Context context, String name) {
        File file = getFile(context, name);
        // Returning early avoids logging an exception for the ordinary case of a file not yet
        // written.
        if (!file.exists()) {
            return null;
        }
        ObjectInputStream input = null;
        try {
            input = new ObjectInputStream(new FileInputStream(file));
            return input.readObject();
        } catch (Throwable t) {
            Logger.logException(t);
        } finally {
            IOUtil.closeQuietly(input);
        }
        return null;
    }

    public static long getFileSize(Context context, String name) {
        // File.length gives 0 for a missing file.
        return getFile(context, name).length();
    }

    public static boolean deleteFile(Context context, String name) {
        // False both when the file did not exist and when it could not be deleted.
        return getFile(context, name).delete();
    }
}
