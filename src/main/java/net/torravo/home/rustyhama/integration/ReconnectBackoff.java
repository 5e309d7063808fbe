/*
 * Computes a reconnect delay that doubles with each consecutive failure, capped at one minute,
 * plus jitter.
 */
package net.torravo.home.rustyhama.integration;

public final class ReconnectBackoff {
    private static final long INITIAL_DELAY_MS = 3_000L;
    private static final long MAX_DELAY_MS = 60_000L;

    private ReconnectBackoff() {}

    public static long delayMillis(int consecutiveFailures, double jitterFraction) {
        int failure = Math.max(1, Math.min(consecutiveFailures, 8));
        // Three failures give 3000 × 4 = 12000 ms with a jitter ceiling of 4000, so jitter 0.5
        // yields 14000; seven or more cap at 60000.
        long base = INITIAL_DELAY_MS * (1L << Math.min(failure - 1, 5));
        base = Math.min(MAX_DELAY_MS, base);
        long jitterCeiling = Math.max(250L, base / 3L);
        double safeJitter = Math.max(0.0, Math.min(jitterFraction, 0.999999999));
        return base + (long) (safeJitter * jitterCeiling);
    }
}
