package com.renvarel.util;

import android.content.Context;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date, byte, unit and number helpers for the renvarel screens. Months are 1-based; dates are
 * "yyyy-MM-dd" and date-times "yyyy-MM-dd HH:mm:ss".
 */
public class Utils {
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String[] MONTHS = { "January", "February", "March", "April", "May",
            "June", "July", "August", "September", "October", "November", "December" };

    // Unit factors
    private static final double KM_TO_MILE = 0.621371;
    private static final double L_TO_GAL = 0.264172;
    // L/100km <-> miles per US gallon
    private static final double MPG_FACTOR = 235.215;

    private Utils() {
    }

    /* ---------- dates ---------- */

    // {year, month, day} of today
    public static int[] getCurDay() {
        Calendar c = Calendar.getInstance();
        return new int[] { c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH) };
    }

    // {year, month} of today
    public static int[] getCurYearAndMonth() {
        Calendar c = Calendar.getInstance();
        return new int[] { c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1 };
    }

    // Number of days in the month
    public static int getMaxDayOfMonth(int year, int month) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, 1);
        return c.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    // Next month {year, month}
    public static int[] getAscYearAndMonth(int year, int month) {
        if (month >= 12) {
            return new int[] { year + 1, 1 };
        }
        return new int[] { year, month + 1 };
    }

    // Previous month {year, month}
    public static int[] getDescYearAndMonth(int year, int month) {
        if (month <= 1) {
            return new int[] { year - 1, 12 };
        }
        return new int[] { year, month - 1 };
    }

    // Next day {year, month, day}
    public static int[] getAscDay(int year, int month, int day) {
        return addDays(year, month, day, 1);
    }

    // Previous day {year, month, day}
    public static int[] getDescDay(int year, int month, int day) {
        return addDays(year, month, day, -1);
    }

    private static int[] addDays(int year, int month, int day, int amount) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day);
        c.add(Calendar.DAY_OF_MONTH, amount);
        return new int[] { c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH) };
    }

    /**
     * Month number "1".."12" (a leading zero is accepted) to its English name. Anything else is
     * returned unchanged.
     */
    public static String stringToMonTh(String month) {
        if (month == null) {
            return "";
        }
        try {
            int m = Integer.parseInt(month.trim());
            if (m >= 1 && m <= 12) {
                return MONTHS[m - 1];
            }
        } catch (NumberFormatException e) {
            // not a number
        }
        return month;
    }

    // Month label, e.g. "March 2024"
    public static void showDate(TextView tv, int month, int year) {
        if (tv != null) {
            tv.setText(stringToMonTh(String.valueOf(month)) + " " + year);
        }
    }

    // Day label, e.g. "9th March 2024"
    public static void showDate(TextView tv, int day, int month, int year) {
        if (tv != null) {
            tv.setText(day + "th " + stringToMonTh(String.valueOf(month)) + " " + year);
        }
    }

    // {month, day} of "yyyy-MM-dd"; {0, 0} if it cannot be read
    public static int[] getMonthAndDay(String date) {
        int[] result = new int[] { 0, 0 };
        if (date == null) {
            return result;
        }
        String[] parts = date.trim().split(" ")[0].split("-");
        try {
            if (parts.length >= 3) {
                result[0] = Integer.parseInt(parts[1].trim());
                result[1] = Integer.parseInt(parts[2].trim());
            }
        } catch (NumberFormatException e) {
            // leave zeros
        }
        return result;
    }

    // "yyyy-MM-dd HH:mm:ss" split into {"yyyy-MM-dd", "HH:mm:ss"}
    public static String[] getDateAndTime(String dateTime) {
        String[] result = new String[] { "", "" };
        if (dateTime == null) {
            return result;
        }
        String s = dateTime.trim();
        int space = s.indexOf(' ');
        if (space < 0) {
            result[0] = s;
        } else {
            result[0] = s.substring(0, space);
            result[1] = s.substring(space + 1).trim();
        }
        return result;
    }

    // Epoch millis of a local "yyyy-MM-dd HH:mm:ss"; 0 if it cannot be read
    public static long getTimeStamp(String dateTime) {
        if (dateTime == null) {
            return 0;
        }
        try {
            Date date = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US).parse(dateTime.trim());
            return date == null ? 0 : date.getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * A local "yyyy-MM-dd HH:mm:ss" as the same instant in UTC, same format. An unreadable value
     * is returned unchanged.
     */
    public static String localTimeToUtc(String localTime) {
        if (localTime == null) {
            return null;
        }
        try {
            SimpleDateFormat local = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US);
            Date date = local.parse(localTime.trim());
            SimpleDateFormat utc = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US);
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            return utc.format(date);
        } catch (ParseException e) {
            return localTime;
        }
    }

    // Now, as a local "yyyy-MM-dd HH:mm:ss"
    public static String getCurTime() {
        return new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US).format(new Date());
    }

    /* ---------- numbers ---------- */

    // Rounds half-up to 2 decimals; NaN and infinity are returned as they are
    public static double formatDouble(double value) {
        return round(value, 2);
    }

    // Rounds a coordinate to 4 decimals (about 11 m), so near points compare equal with ==
    public static double formatMapDouble(double value) {
        return round(value, 4);
    }

    private static double round(double value, int scale) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return value;
        }
        return BigDecimal.valueOf(value).setScale(scale, RoundingMode.HALF_UP).doubleValue();
    }

    /* ---------- bytes ---------- */

    /**
     * Big-endian, each byte unsigned: {0x01, 0x2C} gives 300. One byte is the low byte; more
     * than two bytes use the first two.
     */
    public static short byteArrayToShort(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return 0;
        }
        if (bytes.length == 1) {
            return (short) (bytes[0] & 0xff);
        }
        return (short) (((bytes[0] & 0xff) << 8) | (bytes[1] & 0xff));
    }

    /**
     * Big-endian, each byte unsigned: {0, 0, 0x01, 0x2C} gives 300. Fewer bytes are read as the
     * low bytes; more than four use the first four.
     */
    public static int byteArrayToInt(byte[] bytes) {
        if (bytes == null) {
            return 0;
        }
        int value = 0;
        int n = Math.min(bytes.length, 4);
        for (int i = 0; i < n; i++) {
            value = (value << 8) | (bytes[i] & 0xff);
        }
        return value;
    }

    /* ---------- screen ---------- */

    // dp to px
    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /* ---------- text ---------- */

    /**
     * True for null, blank or the text "null" (what JSON getString/optString give for a JSON
     * null).
     */
    public static boolean isNull(String str) {
        return str == null || str.trim().length() == 0 || "null".equalsIgnoreCase(str.trim());
    }

    /* ---------- units (results rounded to 2 decimals for display) ---------- */

    // km to miles
    public static double kmToMile(double km) {
        return formatDouble(km * KM_TO_MILE);
    }

    // km/h to mph
    public static double kmhToMileh(double kmh) {
        return formatDouble(kmh * KM_TO_MILE);
    }

    // litres to US gallons
    public static double lToGal(double litre) {
        return formatDouble(litre * L_TO_GAL);
    }

    // L/100km (as text) to miles per gallon; 0 for a value that is not a positive number
    public static double getMPG(String lPer100km) {
        if (lPer100km == null) {
            return 0;
        }
        try {
            return getMPG(Double.parseDouble(lPer100km.trim()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // L/100km to miles per gallon; 0 for a value that is not positive
    public static double getMPG(double lPer100km) {
        if (!(lPer100km > 0) || Double.isInfinite(lPer100km)) {
            return 0;
        }
        return formatDouble(MPG_FACTOR / lPer100km);
    }

    // L/100km to US gallons per 100 miles
    public static double getGtoM(double lPer100km) {
        return formatDouble(lPer100km * L_TO_GAL / KM_TO_MILE);
    }
}
