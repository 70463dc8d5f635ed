/*
 * Converts between timestamp strings and formatted dates, and tests whether the current time falls
 * in a daily hour-and-minute window. Each call builds its own formatter, which uses the device's
 * default time zone and locale.
 */
package com.vallerex.common;

import android.text.format.Time;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
    public static String timeStamp2Date(String pTimestamp, String pFormatter) {
        String _Result = "";
        if (pTimestamp == null || pTimestamp.isEmpty() || pTimestamp.equals("null")) {
            return _Result;
        }
        if (pFormatter == null || pFormatter.isEmpty()) {
            pFormatter = "yyyy-MM-dd HH:mm:ss";
        }

        SimpleDateFormat _Format = new SimpleDateFormat(pFormatter);
        // The input is taken as seconds and turned into milliseconds by appending "000" to the
        // text, so "1" becomes 1000 ms. Non-numeric text throws NumberFormatException.
        _Result = _Format.format(new Date(Long.valueOf(pTimestamp + "000")));
        return _Result;

    }

    public static long date2TimeStamp(String pDate, String pFormatter) {
        try {
            SimpleDateFormat _Format = new SimpleDateFormat(pFormatter);
            // Returns milliseconds, not the seconds that timeStamp2Date accepts. Any failure,
            // including a null argument, yields 0.
            return _Format.parse(pDate).getTime();
        } catch (Exception pEx) {
            pEx.printStackTrace();
        }
        return 0;
    }

    public static String getNowTime() {
        Date date = new Date();
        SimpleDateFormat sim = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sim.format(date);
    }

    public static String getNowDateStartTime() {
        Date date = new Date();
        // The zeros in the pattern are literal text, so formatting gives today's date at 00:00:00.
        // Parsing that back yields local midnight in milliseconds, returned as a string.
        SimpleDateFormat sim = new SimpleDateFormat("yyyy-MM-dd 00:00:00");
        String sd = sim.format(date);
        try {
            return "" + sim.parse(sd).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "0";
    }

    public static boolean isCurrentInTimeScope(int beginHour, int beginMin,
                                               int endHour, int endMin) {
        boolean result = false;
        final long aDayInMillis = 1000 * 60 * 60 * 24;
        final long currentTimeMillis = System.currentTimeMillis();

        Time now = new Time();
        now.set(currentTimeMillis);

        Time startTime = new Time();
        startTime.set(currentTimeMillis);
        startTime.hour = beginHour;
        startTime.minute = beginMin;

        Time endTime = new Time();
        endTime.set(currentTimeMillis);
        endTime.hour = endHour;
        endTime.minute = endMin;

        // Equal or reversed bounds are treated as a window across midnight, so equal bounds cover
        // the whole day.
        if (!startTime.before(endTime)) {
            // 跨天的特殊情况（比如22:00-8:00）
            startTime.set(startTime.toMillis(true) - aDayInMillis);
            // For 22:00-08:00 at 03:00, the shifted start is yesterday 22:00 and the end is today
            // 08:00, so this is true. At 23:00 it is false, and the next check sets it true.
            result = !now.before(startTime) && !now.after(endTime); // 比开始时间晚，并且比结束时间早
            Time startTimeInThisDay = new Time();
            startTimeInThisDay.set(startTime.toMillis(true) + aDayInMillis);
            if (!now.before(startTimeInThisDay)) {
                result = true;
            }
        } else {
            // 普通情况(比如 8:00 - 14:00)
            result = !now.before(startTime) && !now.after(endTime); // 比开始时间晚，并且比结束时间早
        }
        return result;
    }

    public static String stampToDate(String s) {
        String res;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Unlike timeStamp2Date, the input here is already milliseconds. Null or non-numeric text
        // throws NumberFormatException.
        long lt = new Long(s);
        Date date = new Date(lt);
        res = simpleDateFormat.format(date);
        return res;
    }
}
