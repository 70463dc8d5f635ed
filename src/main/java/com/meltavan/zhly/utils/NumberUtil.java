/*
 * Does arithmetic on numeric strings with BigDecimal, treating an empty string or a lone "-" as
 * zero (as empty in showValue) and returning whole-number strings truncated toward zero. It also
 * strips trailing decimal zeros, compares numbers and masks ID numbers.
 */
package com.meltavan.zhly.utils;

import android.text.TextUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * <p>
 * 一些特殊的数据处理
 * </p>
 *
 */
public class NumberUtil {
    /**
     * 四舍五入处理
     *
     * 为空或者减号则返回空字符串，为0则显示为0
     */
    public static String showValue(String origin) {
        if (TextUtils.isEmpty(origin) || "-".equals(origin)) {
            return "";
        }
        // Any zero spelling such as "0.00" returns "0" here; non-numeric text throws
        // NumberFormatException.
        if (0 == Double.parseDouble(origin)) {
            return "0";
        }

        // HALF_UP rounds halves away from zero: "2.5" gives "3", "-2.5" gives "-3"; scale 0 leaves
        // no point, so trimZero changes nothing.
        return trimZero(new BigDecimal(origin).setScale(0, RoundingMode.HALF_UP).toString());
    }

    /**
     * 消除字符串中的小数点后面的0
     */
    public static String trimZero(String s) {
        // Only strings with a point after the first character are trimmed, so "100" keeps its
        // zeros.
        if (s.indexOf(".") > 0) {
            // Removes the trailing zero run: "1.500" becomes "1.5", and "2.000" becomes "2."
            // before the next line strips the point.
            s = s.replaceAll("0+?$", "");
            s = s.replaceAll("[.]$", "");
        }
        return s;
    }

    /**
     * 如果一个数字为空或者减号，则修改为0，避免计算中出现异常
     */
    public static String commonAdd(String num1, String num2) {
        if (TextUtils.isEmpty(num1) || "-".equals(num1)) {
            num1 = "0";
        }

        if (TextUtils.isEmpty(num2) || "-".equals(num2)) {
            num2 = "0";
        }

        // ROUND_DOWN truncates toward zero: "1.7" + "0.6" = 2.3 gives "2", and a total of -1.7
        // gives "-1".
        return new BigDecimal(num1).add(new BigDecimal(num2)).setScale(0, BigDecimal.ROUND_DOWN).toString().trim();
    }

    public static String commonSub(String num1, String num2) {
        if (TextUtils.isEmpty(num1) || "-".equals(num1)) {
            num1 = "0";
        }

        if (TextUtils.isEmpty(num2) || "-".equals(num2)) {
            num2 = "0";
        }

        // Same truncation as commonAdd, e.g. "5" - "0.5" = 4.5 gives "4".
        return new BigDecimal(num1).subtract(new BigDecimal(num2)).setScale(0, BigDecimal.ROUND_DOWN).toString()
                .trim();
    }

    public static String commonMul(String num1, String num2) {
        // Empty, "-" or zero operands return "0"; the empty checks come first, so parseDouble
        // never sees an empty string.
        if (TextUtils.isEmpty(num1) || TextUtils.isEmpty(num2) || "-".equals(num1) || "-".equals(num2)
                || 0 == Double.parseDouble(num1) || 0 == Double.parseDouble(num2)) {
            return "0";
        }

        // "2.5" × "3" = 7.5 truncates to "7".
        return new BigDecimal(num1).multiply(new BigDecimal(num2)).setScale(0, BigDecimal.ROUND_DOWN).toString()
                .trim();
    }

    /**
     * 两个数字相除
     */
    public static String commonDiv(String num1, String num2) {
        // "Nil" is accepted as zero for the dividend only.
        if (TextUtils.isEmpty(num1) || "-".equals(num1) || "Nil".equals(num1)) {
            num1 = "0";
        }

        if (TextUtils.isEmpty(num2) || "-".equals(num2)) {
            num2 = "0";
        }
        // Built before the zero checks, so non-numeric input throws NumberFormatException here.
        BigDecimal dividend = new BigDecimal(num1);
        BigDecimal divisor = new BigDecimal(num2);
        // A zero divisor returns "0" instead of letting divide throw ArithmeticException.
        if (0 == Double.parseDouble(num2)) {
            return "0";
        }
        if (0 == Double.parseDouble(num1)) {
            return "0";
        }

        // Quotient kept at scale 0 and truncated, e.g. "7" / "2" gives "3".
        return trimZero(dividend.divide(divisor, 0, BigDecimal.ROUND_DOWN).toPlainString().trim());
    }

    public static int compareNumber(String num1, String num2) {
        // An empty second number counts as smaller, so 1 is returned; an empty first number throws
        // NumberFormatException.
        if (TextUtils.isEmpty(num2)) {
            return 1;
        }
        BigDecimal number1 = new BigDecimal(num1);
        BigDecimal number2 = new BigDecimal(num2);
        // compareTo ignores scale, so "1.0" and "1" compare equal (0).
        return number1.compareTo(number2);
    }

    /**
     * 身份证中间10位不显示
     */
    public static String hideId(String cardId) {
        StringBuilder buf = new StringBuilder(cardId);
        // Replaces the 10 characters at indexes 5 to 14 with asterisks; an 18-character number
        // keeps its first 5 and last 3, while input shorter than 5 characters throws
        // StringIndexOutOfBoundsException.
        return buf.replace(5, 5 + 10, "**********").toString();
    }
}
