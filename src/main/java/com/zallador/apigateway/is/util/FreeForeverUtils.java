package com.zallador.apigateway.is.util;

import com.zallador.apigateway.cloud.metering.utils.APIGConfigurations;
import com.wm.app.b2b.server.HTTPResponse;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class FreeForeverUtils {
    private static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    public static APIGConfigurations apigConfigurations = new APIGConfigurations("packages/WmAPIGateway/config/resources/cloud/apigcloud.properties");

    /**
     * Formats the first day of the current month as yyyy-MM-dd, using the default time zone.
     */
    public static String getStartDateOfMonth() {
        Calendar calendar = Calendar.getInstance();
        //set the calendar to the start date of the current month
        calendar.add(Calendar.MONTH, 0);
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
        //return the first date of the month
        Date monthFirstDay = calendar.getTime();
        synchronized (simpleDateFormat) { return simpleDateFormat.format(monthFirstDay); }
    }

    public static String getEndDateOfMonth() {
        //get the last date of the current month
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));

        //return the last date of the month
        Date monthLastDay = calendar.getTime();
        synchronized (simpleDateFormat) { return simpleDateFormat.format(monthLastDay); }
    }

    /**
     * Counts days after today, for example day 29 of a 31-day month gives 2. On the last day it
     * gives 0.
     */
    public static int getRemainingDaysInMonth() {
        Calendar calendar = Calendar.getInstance();
        int lastDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        int currentDay = calendar.get(Calendar.DAY_OF_MONTH);

        //return the remaining days of the month
        return lastDay - currentDay;
    }

    /**
     * Clears Set-Cookie, sets the status and a Retry-After of the remaining days such as "2
     * day(s)". Always returns true.
     */
    public static boolean handleFreeForeverProcessorException(HTTPResponse response, int code, String message) {
        // clear cookies
        response.getHeader().clearField("Set-Cookie");
        response.getHeader().setResponse(code, message);
        response.getHeader().addField("Retry-After",
            getRemainingDaysInMonth() + " day(s)");
        return true;
    }
}
