package unnamed;

import java.util.Date;

/**
 * Date helpers
 */
public final class DateUtils {

    /**
     * Returns the number of days (as an integer) between now and the specified date.
     *
     * @return The number of days between now and that date
     */
    public static int daysUntil(Date later) {
        // Dates in the past give 0 rather than a negative count.
        return Math.max(0, daysBetween(new Date(), later));
    }

    /**
     * Returns the number of days (as an integer) between earlier and later.
     *
     * @return The number of days between earlier and later. The result is always rounded up, and may be zero.
     */
    public static int daysBetween(Date earlier, Date later) {
        // Any part of a day counts as a whole day, so 25 hours apart gives 2. Negative spans round
        // toward zero, so -36 hours gives -1.
        return (int) Math.ceil((later.getTime() - earlier.getTime()) / (double) 60 / 60 / 24 / 1000);
    }
}
