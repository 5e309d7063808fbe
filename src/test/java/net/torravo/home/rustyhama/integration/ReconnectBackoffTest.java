package net.torravo.home.rustyhama.integration;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The reconnect delays J7 rests on: 3 s doubling per failure up to 60 s, plus up to a third as jitter. */
public class ReconnectBackoffTest {

    @Test
    public void delaysDoubleUpToAMinuteAndJitterStaysBelowAThird() {
        long[] base = {3_000, 3_000, 6_000, 12_000, 24_000, 48_000, 60_000, 60_000, 60_000, 60_000};
        for (int failures = 0; failures < base.length; failures++) {
            assertEquals("failures " + failures, base[failures], ReconnectBackoff.delayMillis(failures, 0));
        }
        assertEquals(3_999, ReconnectBackoff.delayMillis(1, 1.0));
        assertEquals(79_999, ReconnectBackoff.delayMillis(8, 7.0));
        assertEquals(6_000, ReconnectBackoff.delayMillis(2, -1.0));
    }
}
