package com.zallador.apigateway.packages;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers that return the closing second, 23:59:59 in the system default zone, of a
 * calendar month or week.
 */
public final class IntervalProcessorHelper
{

   private IntervalProcessorHelper()
   {
   }

   /**
    * @param date The the date of interval
    * @param addMonth The number of month should be added to the start with calendar month configuration
    * @return the end of calendar month with configuration started month (calendar month format)
    */
   public static Date getNextExecutionForCalendarMonth(Date date, int addMonth) {
       final LocalDate localDate = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
       final LocalDateTime localDateTime = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
       // check given date start from the last second of month
       if (addMonth == 0) {
           final YearMonth endYearMonth = YearMonth.of(localDate.getYear(), localDate.getMonthValue());
           final LocalDate endLocalDate = endYearMonth.atEndOfMonth();
           if (endLocalDate.getDayOfMonth() == localDate.getDayOfMonth()
               && localDateTime.getHour() == 23
               && localDateTime.getMinute() == 59
               && localDateTime.getSecond() == 59) {
               // it is Just fine to start from given time., which is last second in current month
               // so return next month
               addMonth = 1;
           }
       }
       // plusMonths clamps the day, so 31 Jan plus one month is 28 or 29 Feb. Only year and month
       // are used below, so no month is skipped.
       LocalDate nextLocalDate = localDate.plusMonths(addMonth);
       // Note: if given date is last day of month, the same day on other month might not exists!

       // find end of month based on started Year-month
       YearMonth yearMonth = YearMonth.of(nextLocalDate.getYear(), nextLocalDate.getMonthValue());

       final Calendar calendar = Calendar.getInstance();
       // Calendar months are 0-based, hence the minus one. set leaves the millisecond field as it
       // was at getInstance.
       calendar.set(
           yearMonth.getYear(),
           yearMonth.getMonthValue() - 1,
           yearMonth.atEndOfMonth().getDayOfMonth(),
           23,
           59,
           59);

       return calendar.getTime();
   }

   /**
    * @param date The the date of interval
    * @param startDayOfTheWeek
    * @return the end of calendar week with configuration started week (calendar week format)
    */
   public static Date getNextExecutionForCalendarWeek(Date date, String startDayOfTheWeek) {
       LocalDate localDate = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
       final LocalDateTime localDateTime = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
       final DayOfWeek dayOfWeek = localDate.getDayOfWeek();
       DayOfWeek startDay = DayOfWeek.SUNDAY;
       try {
           // An unrecognised name falls back to Sunday. startDayOfTheWeek must not be null,
           // because toUpperCase would throw NullPointerException, which is not caught here.
           startDay = DayOfWeek.valueOf(startDayOfTheWeek.toUpperCase(Locale.US));
       } catch (IllegalArgumentException e) {
           // assign sunday
       }
       // diff ranges from -6 to 6. Example: a Monday start and a Wednesday date give 2, so 4 days
       // are added to reach Sunday. A Wednesday start and a Monday date give -2, so the else
       // branch adds 1 to reach Tuesday.
       final int diff = dayOfWeek.getValue() - startDay.getValue();

       // the day before the start day counts as inside the next week only from its last second on
       if (diff >= -1
           && (diff != -1
               || localDateTime.getHour() >= 23
               && localDateTime.getMinute() >= 59
               && localDateTime.getSecond() >= 59)) {
           	// diff is 6 only for a Sunday date with a Monday start; at its last second that week
           	// has closed.
           	if ( diff == 6
        	      && localDateTime.getHour() == 23
                    && localDateTime.getMinute() == 59
                    && localDateTime.getSecond() == 59) {
        	    // last second of the week, so the end of the following week is next
        		localDate = localDate.plusDays(7);
	       } else {
	           // Next days to reach end of week
	           localDate = localDate.plusDays(6 - diff);
	       }
       } else {
           // required days reduction from current interval started day.
           localDate = localDate.plusDays(-1 * (diff + 1));
       }
       // find end of month based on started Year-month
       YearMonth yearMonth = YearMonth.of(localDate.getYear(), localDate.getMonthValue());
       final Calendar calendar = Calendar.getInstance();
       calendar.set(
           yearMonth.getYear(),
           yearMonth.getMonthValue() - 1,
           localDate.getDayOfMonth(),
           23,
           59,
           59);
       return calendar.getTime();
   }
}
