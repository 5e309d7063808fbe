package net.torravo.home.rustyhama.ha;

import static org.junit.Assert.assertEquals;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HaTimestampTest {
    private static final long NOON_UTC = 1714566896000L; // 2024-05-01T12:34:56Z
    private TimeZone previous;

    @Before
    public void fixZone() {
        previous = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(previous);
    }

    @Test
    public void parsesHomeAssistantFormats() {
        assertEquals(NOON_UTC + 123, HaTimestamp.parseMillis("2024-05-01T12:34:56.123456+00:00"));
        assertEquals(NOON_UTC + 500, HaTimestamp.parseMillis("2024-05-01T12:34:56.5Z"));
        assertEquals(NOON_UTC, HaTimestamp.parseMillis("2024-05-01T12:34:56Z"));
        assertEquals(NOON_UTC, HaTimestamp.parseMillis("2024-05-01T14:34:56+02:00"));
        assertEquals(NOON_UTC, HaTimestamp.parseMillis("2024-05-01T07:04:56.000-0530"));
        // No offset and a bare date are local time.
        assertEquals(NOON_UTC, HaTimestamp.parseMillis("2024-05-01T14:34:56"));
        assertEquals(1714514400000L, HaTimestamp.parseMillis("2024-05-01"));
    }

    @Test
    public void emptyGarbageAndEpochNumbersGiveZero() {
        assertEquals(0L, HaTimestamp.parseMillis(null));
        assertEquals(0L, HaTimestamp.parseMillis(""));
        assertEquals(0L, HaTimestamp.parseMillis("unknown"));
        assertEquals(0L, HaTimestamp.parseMillis("1714566896000"));
        assertEquals(0L, HaTimestamp.parseMillis("2024-13-01T00:00:00Z"));
        assertEquals(0L, HaTimestamp.parseMillis("2024-05-01T12:34:56Zjunk"));
    }
}
