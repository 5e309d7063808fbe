/*
 * Computes the sun's and moon's position, the sun's daily event times, the moon's rise, set and
 * lit fraction, and a localized moon phase name, from a Date and an observer's latitude and
 * longitude in degrees. Every public entry point turns the instant into a day count from J2000 and
 * derives equatorial coordinates for the body. Hour angles then come from sidereal time and are
 * turned into horizon angles. Angles stay in radians internally and are divided by RAD only when a
 * result object is built. All state is static constants, so calls need no order.
 */
package net.torravo.home.rustyhama.ui;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

final class Astronomy {
    private static final double RAD = Math.PI / 180.0;
    private static final double DAY_MS = 24.0 * 60.0 * 60.0 * 1000.0;
    private static final double J1970 = 2440588.0;
    private static final double J2000 = 2451545.0;
    private static final double E = 0.40909994067971484;
    private static final double J0 = 0.0009;

    private Astronomy() {
    }

    /**
     * Returns azimuth and elevation in degrees; h is the hour angle, local sidereal time minus
     * right ascension. The parallactic angle is always 0 here, and no refraction is applied,
     * unlike moonPosition.
     */
    static Position sunPosition(Date date, double latitude, double longitude) {
        double lat = latitude * RAD;
        double days = toDays(date);
        Coordinates c = sunCoordinates(days);
        double h = siderealTime(days, -longitude * RAD) - c.rightAscension;
        // Adding 180 shifts the azimuth by half a turn; Position then folds it into [0, 360).
        return new Position(
                azimuth(h, lat, c.declination) / RAD + 180.0,
                altitude(h, lat, c.declination) / RAD,
                0.0
        );
    }

    static SunTimes sunTimes(Date date, double latitude, double longitude, double height, TimeZone timeZone) {
        // Anchors on 12:00 local time of the given calendar day, so the cycle number below is
        // rounded for that day.
        Date localNoon = localTime(date, timeZone, 12, 0);
        double lw = -longitude * RAD;
        double n = julianCycle(toDays(localNoon), lw);
        double ds = approxTransit(0, lw, n);
        double m = solarMeanAnomaly(ds);
        double l = eclipticLongitude(m);
        double dec = declination(l, 0);
        double jNoon = solarTransitJulian(ds, m, l);
        // A negative height is clamped to 0 so the square root never yields NaN; a higher observer
        // lowers each target angle. Example: 100 m gives -2.076 * 10 / 60 = -0.346 degrees, so
        // sunrise and sunset use -1.179 degrees.
        double dh = observerAngle(Math.max(0, height));
        double phi = latitude * RAD;
        // Each pair holds the morning and evening time for one solar altitude; the second pair
        // uses -6 degrees and fills the dawn and dusk fields.
        Date[] sunriseSunset = eventPair(-0.833 + dh, lw, phi, dec, n, m, l, jNoon);
        Date[] dawnDusk = eventPair(-6.0 + dh, lw, phi, dec, n, m, l, jNoon);
        return new SunTimes(
                dawnDusk[0],
                sunriseSunset[0],
                fromJulian(jNoon),
                sunriseSunset[1],
                dawnDusk[1],
                fromJulian(jNoon - 0.5)
        );
    }

    /**
     * Same hour-angle path as sunPosition, but it adds refraction and a parallactic angle.
     */
    static Position moonPosition(Date date, double latitude, double longitude) {
        double lat = latitude * RAD;
        double days = toDays(date);
        Coordinates c = moonCoordinates(days);
        double h = siderealTime(days, -longitude * RAD) - c.rightAscension;
        double altitude = altitude(h, lat, c.declination);
        double parallacticAngle = Math.atan2(
                Math.sin(h),
                Math.tan(lat) * Math.cos(c.declination) - Math.sin(c.declination) * Math.cos(h)
        );
        // Refraction is added after the parallactic angle is computed, so only the reported
        // elevation is raised.
        altitude += atmosphericRefraction(altitude);
        return new Position(
                azimuth(h, lat, c.declination) / RAD + 180.0,
                altitude / RAD,
                parallacticAngle / RAD
        );
    }

    static MoonIllumination moonIllumination(Date date) {
        double days = toDays(date);
        Coordinates sun = sunCoordinates(days);
        Coordinates moon = moonCoordinates(days);
        // Kept in kilometres to match the unit of the moon distance from moonCoordinates, 385001 -
        // 20905 * cos(m), which ranges from 364096 to 405906.
        double sunDistance = 149598000.0;
        double angle = Math.acos(Math.sin(sun.declination) * Math.sin(moon.declination)
                + Math.cos(sun.declination) * Math.cos(moon.declination)
                * Math.cos(sun.rightAscension - moon.rightAscension));
        double inc = Math.atan2(sunDistance * Math.sin(angle),
                moon.distance - sunDistance * Math.cos(angle));
        double angleSun = Math.atan2(
                Math.cos(sun.declination) * Math.sin(sun.rightAscension - moon.rightAscension),
                Math.sin(sun.declination) * Math.cos(moon.declination)
                        - Math.cos(sun.declination) * Math.sin(moon.declination)
                        * Math.cos(sun.rightAscension - moon.rightAscension)
        );
        // Fraction is 1 when inc is 0 and 0 when inc is pi. Phase maps inc and the sign of
        // angleSun into [0, 1]: inc 0 gives 0.5, inc pi gives 1.0 for a non-negative angleSun and
        // 0.0 for a negative one.
        return new MoonIllumination(
                (1.0 + Math.cos(inc)) / 2.0,
                0.5 + 0.5 * inc * (angleSun < 0.0 ? -1.0 : 1.0) / Math.PI
        );
    }

    static MoonTimes moonTimes(Date date, double latitude, double longitude, TimeZone timeZone) {
        // Scans the 24 hours that start at local midnight; a rise or set outside that span stays
        // null.
        Date midnight = localTime(date, timeZone, 0, 0);
        // Elevation is in degrees here.
        double hc = 0.133;
        // Elevations are shifted by hc, so a root of the parabola is the moment the moon's
        // elevation equals hc degrees.
        double ym = moonPosition(midnight, latitude, longitude).elevation - hc;
        Double rise = null;
        Double set = null;

        // Fit a parabola through each two-hour window and look for horizon crossings.
        for (int i = 1; i <= 24 && (rise == null || set == null); i += 2) {
            double y0 = moonPosition(addHours(midnight, i), latitude, longitude).elevation - hc;
            double yPrev = ym;
            ym = moonPosition(addHours(midnight, i + 1), latitude, longitude).elevation - hc;
            // Fits y = a x^2 + b x + y0 through x = -1, 0, 1; xe and ye give the vertex. When a is
            // about zero, xe is 0 and the root search below is skipped.
            double a = 0.5 * (yPrev + ym) - y0;
            double b = (ym - yPrev) / 2.0;
            double xe = Math.abs(a) < 1.0e-12 ? 0.0 : -b / (2.0 * a);
            double ye = (a * xe + b) * xe + y0;
            double d = b * b - 4.0 * a * y0;
            int roots = 0;
            double x1 = 0.0;
            double x2 = 0.0;

            // Only roots with |x| <= 1 lie inside the window. If x1 falls before the window, it is
            // replaced by x2, so a single root is always read from x1.
            if (d >= 0.0 && Math.abs(a) > 1.0e-12) {
                double dx = Math.sqrt(d) / Math.abs(2.0 * a);
                x1 = xe - dx;
                x2 = xe + dx;
                if (Math.abs(x1) <= 1.0) {
                    roots++;
                }
                if (Math.abs(x2) <= 1.0) {
                    roots++;
                }
                if (x1 < -1.0) {
                    x1 = x2;
                }
            }

            // A single crossing is a rise if the window began below the threshold, else a set.
            // With two crossings, a vertex below the threshold means the moon set first, at x1,
            // then rose, at x2.
            if (roots == 1) {
                if (yPrev < 0.0) {
                    rise = i + x1;
                } else {
                    set = i + x1;
                }
            } else if (roots == 2) {
                rise = i + (ye < 0.0 ? x2 : x1);
                set = i + (ye < 0.0 ? x1 : x2);
            }
        }

        return new MoonTimes(
                rise == null ? null : addHours(midnight, rise),
                set == null ? null : addHours(midnight, set)
        );
    }

    /**
     * Buckets the phase into eighths, centred on each name. Example: 0.97 gives floor(8.26) = 8,
     * and 8 % 8 = 0, the new moon name; 0.25 gives floor(2.5) = 2. German takes precedence over
     * French, and English is the fallback.
     */
    static String moonPhaseName(double phase, boolean german, boolean french) {
        String[] de = {"Neumond", "Zunehmende Sichel", "Erstes Viertel", "Zunehmender Mond",
                "Vollmond", "Abnehmender Mond", "Letztes Viertel", "Abnehmende Sichel"};
        String[] en = {"New moon", "Waxing crescent", "First quarter", "Waxing gibbous",
                "Full moon", "Waning gibbous", "Last quarter", "Waning crescent"};
        String[] fr = {"Nouvelle lune", "Premier croissant", "Premier quartier", "Lune gibbeuse croissante",
                "Pleine lune", "Lune gibbeuse décroissante", "Dernier quartier", "Dernier croissant"};
        String[] names = german ? de : french ? fr : en;
        int index = (int) Math.floor(normalizeUnit(phase) * 8.0 + 0.5) % 8;
        return names[index];
    }

    /**
     * Returns {morning, evening} for the altitude angleDeg. If cosH is outside [-1, 1], the sun
     * never reaches that altitude that day and both entries are null. The morning time mirrors the
     * evening transit around jNoon.
     */
    private static Date[] eventPair(double angleDeg, double lw, double phi, double dec, double n, double m, double l, double jNoon) {
        double h0 = angleDeg * RAD;
        double cosH = (Math.sin(h0) - Math.sin(phi) * Math.sin(dec)) / (Math.cos(phi) * Math.cos(dec));
        if (cosH < -1.0 || cosH > 1.0) {
            return new Date[]{null, null};
        }
        double hourAngle = Math.acos(cosH);
        double ds = approxTransit(hourAngle, lw, n);
        double setTransit = solarTransitJulian(ds, m, l);
        return new Date[]{
                fromJulian(jNoon - (setTransit - jNoon)),
                fromJulian(setTransit)
        };
    }

    private static double toJulian(Date date) {
        // Fractional days since the Unix epoch, shifted by half a day; fromJulian applies the
        // exact inverse.
        return date.getTime() / DAY_MS - 0.5 + J1970;
    }

    /**
     * NaN or infinite inputs give null instead of a meaningless Date; the millisecond cast
     * truncates.
     */
    private static Date fromJulian(double julian) {
        if (Double.isNaN(julian) || Double.isInfinite(julian)) {
            return null;
        }
        return new Date((long) ((julian + 0.5 - J1970) * DAY_MS));
    }

    private static double toDays(Date date) {
        return toJulian(date) - J2000;
    }

    private static double rightAscension(double l, double b) {
        return Math.atan2(Math.sin(l) * Math.cos(E) - Math.tan(b) * Math.sin(E), Math.cos(l));
    }

    private static double declination(double l, double b) {
        return Math.asin(Math.sin(b) * Math.cos(E) + Math.cos(b) * Math.sin(E) * Math.sin(l));
    }

    private static double azimuth(double h, double phi, double dec) {
        return Math.atan2(Math.sin(h), Math.cos(h) * Math.sin(phi) - Math.tan(dec) * Math.cos(phi));
    }

    private static double altitude(double h, double phi, double dec) {
        return Math.asin(Math.sin(phi) * Math.sin(dec) + Math.cos(phi) * Math.cos(dec) * Math.cos(h));
    }

    /**
     * Returns radians; subtracting lw, which is minus the longitude, adds east longitude.
     */
    private static double siderealTime(double d, double lw) {
        return RAD * (280.16 + 360.9856235 * d) - lw;
    }

    private static double solarMeanAnomaly(double d) {
        return RAD * (357.5291 + 0.98560028 * d);
    }

    private static double eclipticLongitude(double m) {
        // Result is in radians, like m.
        return m + RAD * (1.9148 * Math.sin(m) + 0.02 * Math.sin(2.0 * m) + 0.0003 * Math.sin(3.0 * m))
                + 1.796593062783907 + Math.PI;
    }

    private static Coordinates sunCoordinates(double days) {
        double m = solarMeanAnomaly(days);
        double l = eclipticLongitude(m);
        return new Coordinates(rightAscension(l, 0), declination(l, 0), 0);
    }

    private static Coordinates moonCoordinates(double d) {
        // Mean longitude, mean anomaly and argument of latitude, each in radians and growing
        // linearly with the day count d.
        double l = RAD * (218.316 + 13.176396 * d);
        double m = RAD * (134.963 + 13.064993 * d);
        double f = RAD * (93.272 + 13.22935 * d);
        double longitude = l + 0.10976375665792339 * Math.sin(m);
        double latitude = 0.08950048404226922 * Math.sin(f);
        double distance = 385001.0 - 20905.0 * Math.cos(m);
        return new Coordinates(rightAscension(longitude, latitude), declination(longitude, latitude), distance);
    }

    private static double atmosphericRefraction(double altitude) {
        // Negative altitudes are clamped to 0, so the formula stays finite near and below the
        // horizon; the result is in radians.
        double hh = Math.max(altitude, 0);
        return 0.0002967 / Math.tan(hh + 0.00312536 / (hh + 0.08901179));
    }

    private static double julianCycle(double d, double lw) {
        // Rounds to the nearest whole day number, so sunTimes works from one integer cycle.
        return Math.round(d - J0 - lw / (2.0 * Math.PI));
    }

    private static double approxTransit(double ht, double lw, double n) {
        return J0 + (ht + lw) / (2.0 * Math.PI) + n;
    }

    private static double solarTransitJulian(double ds, double m, double l) {
        return J2000 + ds + 0.0053 * Math.sin(m) - 0.0069 * Math.sin(2.0 * l);
    }

    private static double observerAngle(double height) {
        return -2.076 * Math.sqrt(height) / 60.0;
    }

    private static double normalizeDegrees(double value) {
        // Java's % keeps the sign of the dividend, so negative remainders are shifted up: -90
        // becomes 270. normalizeUnit does the same for [0, 1).
        double mod = value % 360.0;
        return mod < 0 ? mod + 360.0 : mod;
    }

    private static double normalizeUnit(double value) {
        double mod = value % 1.0;
        return mod < 0 ? mod + 1.0 : mod;
    }

    private static Date localTime(Date date, TimeZone timeZone, int hour, int minute) {
        // A null zone falls back to the JVM default. The fields are set on the calendar day of
        // date as seen in that zone.
        Calendar cal = Calendar.getInstance(timeZone == null ? TimeZone.getDefault() : timeZone);
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    private static Date addHours(Date date, double hours) {
        // Fractional hours are truncated to whole milliseconds.
        return new Date(date.getTime() + (long) (hours * 60.0 * 60.0 * 1000.0));
    }

    /**
     * Right ascension and declination in radians; distance is in kilometres for the moon and 0 for
     * the sun.
     */
    private static final class Coordinates {
        final double rightAscension;
        final double declination;
        final double distance;

        Coordinates(double rightAscension, double declination, double distance) {
            this.rightAscension = rightAscension;
            this.declination = declination;
            this.distance = distance;
        }
    }

    /**
     * Azimuth is normalized to [0, 360) degrees; elevation and parallactic angle are in degrees as
     * given.
     */
    static final class Position {
        final double azimuth;
        final double elevation;
        final double parallacticAngle;

        Position(double azimuth, double elevation, double parallacticAngle) {
            this.azimuth = normalizeDegrees(azimuth);
            this.elevation = elevation;
            this.parallacticAngle = parallacticAngle;
        }
    }

    /**
     * Any field may be null when the event does not happen on that day.
     */
    static final class SunTimes {
        final Date dawn;
        final Date sunrise;
        final Date noon;
        final Date sunset;
        final Date dusk;
        final Date nadir;

        SunTimes(Date dawn, Date sunrise, Date noon, Date sunset, Date dusk, Date nadir) {
            this.dawn = dawn;
            this.sunrise = sunrise;
            this.noon = noon;
            this.sunset = sunset;
            this.dusk = dusk;
            this.nadir = nadir;
        }
    }

    static final class MoonIllumination {
        final double fraction;
        final double phase;

        MoonIllumination(double fraction, double phase) {
            this.fraction = fraction;
            this.phase = phase;
        }
    }

    static final class MoonTimes {
        final Date rise;
        final Date set;

        MoonTimes(Date rise, Date set) {
            this.rise = rise;
            this.set = set;
        }
    }
}
