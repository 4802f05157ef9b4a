/*
 * Checks small core rules that need no server, working directly on the Robolectric application
 * context. A null passed to a preference setter removes the key, so the deep link reads null and
 * the sending interval falls back to 500. DateUtils does local start-of-day arithmetic and GMT
 * formatting. MessageCache reads null when its files are absent, unreadable or emptied.
 * StringEncoder encodes to one line and gives distinct ids.
 */
package com.galdetor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.galdetor.analytics.install.AnalyticsPrefs;
import com.galdetor.core.util.DateUtils;
import com.galdetor.core.util.StringEncoder;
import com.galdetor.message.storage.MessageCache;
import com.galdetor.testing.TestEnv;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    @Test
    public void nullRemovesAPreference() {
        Context context = TestEnv.app();
        AnalyticsPrefs.setDeepLink(context, "kanupaddle://x");
        AnalyticsPrefs.setEventSendingInterval(context, 9000L);
        AnalyticsPrefs.setDeepLink(context, null);
        AnalyticsPrefs.setEventSendingInterval(context, null);

        assertNull(AnalyticsPrefs.getDeepLink(context));
        // The contains check shows the key is gone, not stored as null or as an empty value.
        assertFalse(AnalyticsPrefs.getPrefs(context).contains("deep_link"));
        // With the key removed, the getter returns its default of 500 rather than the 9000 set
        // before.
        assertEquals(500L, (long) AnalyticsPrefs.getEventSendingInterval(context));
    }

    @Test
    public void dayBoundaries() {
        Calendar noon = Calendar.getInstance();
        // Calendar.set leaves the milliseconds from getInstance untouched, so getDayStart must
        // clear milliseconds as well as hours, minutes and seconds.
        noon.set(2026, Calendar.MARCH, 14, 12, 30, 15);
        Calendar midnight = Calendar.getInstance();
        // The expectation is built from the same instant in the JVM's default zone, so it is local
        // midnight, not UTC midnight.
        midnight.setTimeInMillis(noon.getTimeInMillis());
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);

        assertEquals(midnight.getTimeInMillis(), DateUtils.getDayStart(noon.getTimeInMillis()));
        // A time already at midnight must map to itself.
        assertEquals(midnight.getTimeInMillis(), DateUtils.getDayStart(midnight.getTimeInMillis()));
        // Calendar.add handles month ends, so from 12:30:15 on one day the expected value is
        // 00:00:00.000 two days later.
        midnight.add(Calendar.DAY_OF_MONTH, 2);
        assertEquals(midnight.getTimeInMillis(), DateUtils.addDaysStartOfDay(noon.getTimeInMillis(), 2));
        // Epoch zero must render with a GMT zone name whatever the JVM's default zone is.
        assertEquals("Thu, 01 Jan 1970 00:00:00 GMT", DateUtils.formatDate(0L, "EEE, dd MMM yyyy HH:mm:ss z"));
    }

    @Test
    public void cachesReadBackAndMissingOrBrokenFilesReadNull() throws Exception {
        Context context = TestEnv.app();
        // A fresh application has no payload file yet.
        assertNull(MessageCache.getPayload(context));
        MessageCache.savePayload(context, "{\"campaigns\":[]}");
        assertEquals("{\"campaigns\":[]}", MessageCache.getPayload(context));

        Map<String, String> seen = new HashMap<>();
        seen.put("welcome", "1;today;3;1;0");
        MessageCache.saveSeenMessages(context, seen);
        // The whole map must round-trip, with the value string kept exactly.
        assertEquals(seen, MessageCache.getSeenMessages(context));

        // Plain text written over the payload file cannot be read back as a stored object, and the
        // getter must then give null instead of throwing.
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "com.galdetor.message.ia_message_cache"))) {
            out.write("not serialized".getBytes());
        }
        assertNull(MessageCache.getPayload(context));
        // Saving an empty map reads back as null, not as an empty map.
        MessageCache.saveSeenMessages(context, new HashMap<>());
        assertNull(MessageCache.getSeenMessages(context));
    }

    @Test
    public void encoderGivesOneLineBase64AndFreshIds() {
        // The expected value has no trailing newline, and the input includes a non-ASCII
        // character.
        assertEquals("a2F5YWsgw6kgcGFkZGxl", StringEncoder.encode("kayak é paddle"));
        // Two ids made one after the other must differ.
        assertTrue(!StringEncoder.generateId().equals(StringEncoder.generateId()));
    }
}
