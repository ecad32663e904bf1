package kd.pmgt.pmbs.common.utils;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;

/**
 * Date comparisons.
 */
public class TimeUtils {

    private TimeUtils() {
    }

    /**
     * Whether both dates fall in the same month of the same year, read in the server's default
     * zone. Two null dates count as the same month; one null date does not.
     */
    public static boolean isSameMonth(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            return date1 == date2;
        }
        ZonedDateTime time1 = date1.toInstant().atZone(ZoneId.systemDefault());
        ZonedDateTime time2 = date2.toInstant().atZone(ZoneId.systemDefault());
        return time1.getYear() == time2.getYear() && time1.getMonthValue() == time2.getMonthValue();
    }
}
