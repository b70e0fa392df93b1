package com.zallador.apigateway.packages;

import com.zallador.apigateway.api.util.CommonUtils;

import java.util.Arrays;

/**
 * Represents an Interval Unit of Time
 * <p>The capabilities of an interval unit include:
 * Converting to a string representation of millis</p>
 *
 */
public enum IntervalUnit
{
   /**
    * Each constant builds on one declared above it, giving 60,000, 3,600,000, 86,400,000 and
    * 604,800,000 ms, so this declaration order must be kept.
    */
   MINUTE ("minutes", "Minutes", 60 * 1000L),
   HOURS ("hours", "Hours", MINUTE.inMillis * 60),
   DAYS ("days", "Days", HOURS.inMillis * 24),
   WEEK ("weeks", "Weeks", DAYS.inMillis * 7),
   /**
    * -1 marks units with no fixed length; isNormalIntervalUnit excludes these two.
    */
   CALENDAR_WEEK ("calendar_week", "Calendar Week", -1L),
   CALENDAR_MONTH ("calendar_month", "Calendar Month", -1L);

   private static final String LEFT = " left";
   private final String value;
   private final String name;
   private final long inMillis;

   /**
    * Constructs an interval unit with the specified value, name and millis
    * @param value The value of the interval unit
    * @param name The name of the interval unit
    * @param inMillis The interval in millis
    */
   IntervalUnit(String value, String name, long inMillis)
   {
      this.value = value;
      this.name = name;
      this.inMillis = inMillis;
   }

   /**
    * @return value String
    */
   public String getValue()
   {
      return this.value;
   }

   /**
    * @return NAME String
    */
   public String getName()
   {
      return this.name;
   }

   /**
    * @return the interval in millis
    */
   public long getInMillis()
   {
      return this.inMillis;
   }

   /**
    * @param startDayOfTheWeek The start day of the week value
    * @param interval The interval
    * @param restoredTickInterval The restored interval
    * @param startTime The start time
    * @param intervalUnit The interval unit
    * @return String value
    */
   public static String getReadableFormat(
      String startDayOfTheWeek,
      String interval,
      Integer restoredTickInterval,
      long startTime,
      String intervalUnit)
   {
      // Returns an empty string, not an exception, for a non-positive start, a blank unit, or a
      // non-positive computed end time.
      if (startTime <= 0 || intervalUnit == null || intervalUnit.trim().length() == 0) {
         return "";
      }
      long endTime =
          CommonUtils.getEndTime(startDayOfTheWeek, interval, restoredTickInterval, startTime, intervalUnit);
      if (endTime <= 0) {
         return "";
      }
      return CommonUtils.convertHumanReadableFormat(endTime) + LEFT;
   }

   /**
    * @param startDayOfTheWeek The start day of the week value
    * @param interval The interval
    * @param restoredTickInterval The restored interval
    * @param startTime The start time
    * @param intervalUnit The interval unit
    * @return Long value
    */
   public static Long getRemainingInMillis(
      String startDayOfTheWeek,
      String interval,
      Integer restoredTickInterval,
      long startTime,
      String intervalUnit)
   {
      // Gives -1 for the same bad inputs. Otherwise the value from CommonUtils.getEndTime is
      // returned unchanged and may itself be non-positive.
      if (startTime <= 0 | intervalUnit == null || intervalUnit.trim().length() == 0) {
         return -1L;
      }
      long endTime = CommonUtils.getEndTime(startDayOfTheWeek, interval, restoredTickInterval, startTime, intervalUnit);
      return endTime;
   }

   /**
    * Get the correct unit for given string value
    *
    * @param unitString
    * @return IntervalUnit
    */
   public static IntervalUnit unitFromString(String unitString)
   {
      if(unitString == null) {
         return null;
      }

      // Matches the lowercase value such as "calendar_week", ignoring case but not surrounding
      // spaces; the display name "Calendar Week" does not match.
      return Arrays.stream(values())
            .filter(value1 -> unitString.equalsIgnoreCase(value1.getValue()))
            .findFirst()
            .orElse(null);
   }

   /**
    * Check given unit is normal interval unit
    *
    * @param value The Interval unit string
    * @return boolean
    */
  public static boolean isNormalIntervalUnit(String value)
   {
       IntervalUnit intervalUnit = IntervalUnit.unitFromString(value);
       if (intervalUnit == null) {
           return false;
       }
       // Null or unknown strings also give false.
       return CALENDAR_WEEK != intervalUnit
              && CALENDAR_MONTH != intervalUnit;
   }
}
