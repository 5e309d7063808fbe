package net.torravo.home.rustyhama.ha;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Home Assistant ISO-8601 timestamps ("2024-05-01T12:34:56.123456+00:00", "…Z", no fraction,
 * no offset = local time, or a bare date) to epoch milliseconds, without java.time.
 */
public final class HaTimestamp {
    private static final Pattern ISO = Pattern.compile(
            "(\\d{4})-(\\d{2})-(\\d{2})"
                    + "(?:[T ](\\d{2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d+))?)?)?"
                    + "\\s*(Z|z|[+-]\\d{2}(?::?\\d{2})?)?");

    private HaTimestamp() {
    }

    /** Returns 0 when the value is empty or not an ISO-8601 timestamp. */
    public static long parseMillis(String value) {
        if (value == null) return 0L;
        Matcher m = ISO.matcher(value.trim());
        if (!m.matches()) return 0L;
        try {
            String zone = m.group(8);
            TimeZone timeZone = zone == null ? TimeZone.getDefault() : TimeZone.getTimeZone("UTC");
            Calendar calendar = new GregorianCalendar(timeZone);
            calendar.setLenient(false);
            calendar.clear();
            calendar.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1,
                    Integer.parseInt(m.group(3)),
                    number(m.group(4)), number(m.group(5)), number(m.group(6)));
            String fraction = m.group(7) == null ? "" : m.group(7);
            fraction = (fraction + "000").substring(0, 3);
            calendar.set(Calendar.MILLISECOND, Integer.parseInt(fraction));
            long millis = calendar.getTimeInMillis();
            if (zone != null && !zone.equalsIgnoreCase("Z")) {
                String digits = zone.substring(1).replace(":", "");
                int minutes = Integer.parseInt(digits.substring(0, 2)) * 60
                        + (digits.length() > 2 ? Integer.parseInt(digits.substring(2)) : 0);
                millis -= (zone.charAt(0) == '-' ? -minutes : minutes) * 60_000L;
            }
            return millis;
        } catch (RuntimeException e) {
            return 0L;
        }
    }

    private static int number(String value) {
        return value == null ? 0 : Integer.parseInt(value);
    }
}
