/*
 * Holds a Kerberos time as whole seconds since the epoch, built from milliseconds, from a Date or
 * from the current clock. It converts to and from the DER GeneralizedTime form through a UTC
 * formatter that is made fresh on each call. Equality, ordering and the clock-skew check all
 * compare the truncated seconds.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * A Kerberos time (RFC 4120, 5.2.3): whole seconds, UTC, encoded as a GeneralizedTime
 * YYYYMMDDHHMMSSZ. Time 0 stands for a time not given.
 */
public class KerberosTime {
    /** The clock skew allowed, in seconds. */
    public static final int CLOCK_SKEW = 300;

    private final long seconds;

    public KerberosTime(long millis) {
        // Integer division drops the milliseconds: 1999 ms becomes 1 second, so two times within
        // the same second are equal.
        this.seconds = millis / 1000;
    }

    public KerberosTime(Date date) {
        this(date.getTime());
    }

    public static KerberosTime now() {
        return new KerberosTime(System.currentTimeMillis());
    }

    public static KerberosTime decode(Der value) throws KrbException {
        try {
            return new KerberosTime(format().parse(value.asString()));
        } catch (ParseException e) {
            throw new KrbException(60, e.toString(), true);
        }
    }

    public byte[] encode() {
        return Der.tlv(Der.GENERALIZED_TIME, format().format(toDate()).getBytes(StandardCharsets.US_ASCII));
    }

    private static SimpleDateFormat format() {
        // A new formatter on each call, because SimpleDateFormat holds mutable state and is not
        // thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public long getTime() {
        return seconds * 1000;
    }

    public Date toDate() {
        return new Date(getTime());
    }

    public boolean isZero() {
        return seconds == 0;
    }

    public boolean inClockSkew() {
        // Passes within 300 seconds either way: 300 ahead passes, 301 fails.
        return Math.abs(seconds - System.currentTimeMillis() / 1000) <= CLOCK_SKEW;
    }

    public boolean greaterThan(KerberosTime other) {
        return seconds > other.seconds;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof KerberosTime && ((KerberosTime) other).seconds == seconds;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(seconds);
    }
}
