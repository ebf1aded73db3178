package net.garnolia.client.util;

/**
 * Conversion between Windows {@code FILETIME} (100-nanosecond ticks since 1601-01-01)
 * and Java epoch milliseconds (since 1970-01-01).
 */
public final class FileTimes {

    /** Difference between the FILETIME epoch (1601-01-01) and the Unix epoch, in 100ns ticks. */
    public static final long EPOCH_OFFSET_TICKS = 116444736000000000L;

    /** Ticks per millisecond. */
    public static final long TICKS_PER_MS = 10_000L;

    /** A FILETIME of all-ones (-1), passed through unchanged by the conversions. */
    public static final long NEVER = -1L;

    /** A FILETIME of zero means "unset". */
    public static final long UNSET = 0L;

    private FileTimes() {
    }

    /** Converts a FILETIME tick value to epoch millis. Zero/unset maps to 0, -1 maps to -1. */
    public static long toEpochMillis(long fileTime) {
        // 0 and -1 are sentinels passed through in both directions. As a result, epoch millis 0 is
        // written as 0 (unset), not as EPOCH_OFFSET_TICKS.
        if (fileTime == UNSET) {
            return 0L;
        }
        if (fileTime == NEVER) {
            return -1L;
        }
        // Integer division drops sub-millisecond ticks. Example: EPOCH_OFFSET_TICKS + 12345 gives
        // 1 ms.
        return (fileTime - EPOCH_OFFSET_TICKS) / TICKS_PER_MS;
    }

    /** Converts epoch millis to a FILETIME tick value. */
    public static long toFileTime(long epochMillis) {
        if (epochMillis == 0L) {
            return UNSET;
        }
        if (epochMillis == -1L) {
            return NEVER;
        }
        // Example: 1000 ms gives 10,000,000 + EPOCH_OFFSET_TICKS.
        return epochMillis * TICKS_PER_MS + EPOCH_OFFSET_TICKS;
    }

    /** Current time as a FILETIME value. */
    public static long now() {
        return toFileTime(System.currentTimeMillis());
    }
}
