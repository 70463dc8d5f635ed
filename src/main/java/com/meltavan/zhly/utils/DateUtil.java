/*
 * Reformats date strings between fixed patterns, returning an empty string when parsing fails.
 */
package com.meltavan.zhly.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class DateUtil {
    /**
     * Turns yyyy-MM-dd into MM-dd, dropping the year.
     */
    public static String formatDateToMD(String date) {
        SimpleDateFormat inspecDate = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat formatDate = new SimpleDateFormat("MM-dd");
        // Stays empty when parse throws ParseException.
        String mInspectDate = "";
        try {
            mInspectDate = formatDate.format(inspecDate.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return mInspectDate;
    }

    /**
     * Turns compact yyyyMMdd into dash-separated yyyy-MM-dd.
     */
    public static String formatDateToYMD(String date) {
        SimpleDateFormat inspecDate = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd");
        // Stays empty when parse throws ParseException.
        String mInspectDate = "";
        try {
            mInspectDate = formatDate.format(inspecDate.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return mInspectDate;
    }
}
