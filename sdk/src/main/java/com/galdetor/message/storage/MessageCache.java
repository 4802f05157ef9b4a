/*
 * Persists two objects through FileStore under fixed file names: the in-app message payload string
 * and a map of seen messages. Saving null, or an empty map, deletes the file instead of writing
 * it. The getters return null when nothing was read or the stored object has an unexpected type.
 */
package com.galdetor.message.storage;

import android.content.Context;

import com.galdetor.core.util.FileStore;
import com.galdetor.core.util.Logger;

import java.util.Map;

public class MessageCache {
    private static final String CACHE_FILE_NAME = "com.galdetor.message.ia_message_cache";
    private static final String SEEN_MSG_CACHE_FILE_NAME = "com.galdetor.message.seen_message_cache";

    public static void savePayload(Context context, String payload) {
        if (payload != null) {
            FileStore.writeObject(context, CACHE_FILE_NAME, payload);
            if (Logger.isDebugEnabled()) {
                Logger.logDebug("MessageCache", "Message Payload Cache file length: " + FileStore.getFileSize(context, CACHE_FILE_NAME));
            }
            return;
        }
        FileStore.deleteFile(context, CACHE_FILE_NAME);
    }

    public static String getPayload(Context context) {
        Object readObject = FileStore.readObject(context, CACHE_FILE_NAME);
        // The instanceof test also rejects a null read result, so a missing file yields null.
        if (!(readObject instanceof String)) {
            return null;
        }
        return (String) readObject;
    }

    public static void saveSeenMessages(Context context, Map<String, String> map) {
        // An empty map is treated like null, so after saving one, getSeenMessages returns null
        // rather than an empty map.
        if (map != null && !map.isEmpty()) {
            FileStore.writeObject(context, SEEN_MSG_CACHE_FILE_NAME, map);
            if (Logger.isDebugEnabled()) {
                Logger.logDebug("MessageCache", "Seen Message Cache file length: " + FileStore.getFileSize(context, SEEN_MSG_CACHE_FILE_NAME));
            }
            return;
        }
        FileStore.deleteFile(context, SEEN_MSG_CACHE_FILE_NAME);
    }

    public static Map<String, String> getSeenMessages(Context context) {
        Object readObject = FileStore.readObject(context, SEEN_MSG_CACHE_FILE_NAME);
        if (!(readObject instanceof Map)) {
            return null;
        }
        // Only the Map type is checked; the key and value types are assumed to be String.
        return (Map) readObject;
    }
}
