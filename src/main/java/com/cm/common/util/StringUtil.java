/*
 * Null-tolerant helpers that parse numeric strings and format them as grouped, rounded, truncated
 * or compact K/M text, plus small string checks. Most formatters return "" for empty or
 * unparseable input, while formatCompact returns null, and several pass their result through
 * trimTrailingZeros. Grouping and decimal symbols follow the default locale, except in
 * formatCompact, which uses US symbols.
 */
package com.cm.common.util;

import android.os.Build;
import android.text.TextUtils;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class StringUtil {

    public static boolean isEmpty(final String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Null or unparseable input, such as "12a", gives 0.
     */
    public static long parseLong(final String value) {
        long ret = 0;
        try {
            if (value != null) {
                ret = Long.valueOf(value);
            }
        } catch (Exception e) {
        }
        return ret;
    }

    public static String formatGroupedDecimal(final String num) {
        if (TextUtils.isEmpty(num)) {
            return "";
        }
        DecimalFormat decimalFormat = new DecimalFormat("#,###.####");
        String ret = "";
        try {
            // Rounds half-even to four decimals: "1234567.123456" gives "1,234,567.1235".
            ret = decimalFormat.format(Double.parseDouble(num));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static String formatTwoDecimals(final String num) {
        if (TextUtils.isEmpty(num)) {
            return "";
        }
        DecimalFormat decimalFormat = new DecimalFormat("#,###.##");
        String ret = "";
        try {
            ret = decimalFormat.format(Double.parseDouble(num));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static String formatTrimmedDecimal(final String num) {
        if (TextUtils.isEmpty(num)) {
            return "";
        }
        // Keeps up to eight decimals before trailing zeros are trimmed.
        DecimalFormat decimalFormat = new DecimalFormat("#,###.########");
        String formattedValue = "";
        try {
            formattedValue = decimalFormat.format(Double.parseDouble(num));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return (trimTrailingZeros(formattedValue));
    }

    public static String formatLongPart(final String number) {
        if (TextUtils.isEmpty(number)) {
            return "";
        }

        if (number.equals("null")) {
            return "";
        }
        // Splits at the first dot. Only the integer part is grouped, and the fraction is cut, not
        // rounded, to eight digits, so "1234567.123456789" gives "1,234,567.12345678". Without a
        // dot the input is returned ungrouped.
        if (number.contains(".")) {
            int dotPosition = number.indexOf(".");
            String part1 = number.substring(0, dotPosition);
            String part2 = number.substring(dotPosition + 1, number.length());
            String formattedPart1 = "";
            DecimalFormat formatter = new DecimalFormat("#,###");
            try {
                // If the integer part does not parse as a long, it becomes empty.
                formattedPart1 = formatter.format(Long.parseLong(part1));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            String result;
            if (!TextUtils.isEmpty(part2) && part2.length() > 8) {
                result = formattedPart1 + "." + part2.substring(0, 8);
            } else {
                result = formattedPart1 + "." + part2;
            }
            return trimTrailingZeros(result);
        } else {
            return number;
        }
    }

    public static String formatInteger(final String num) {
        if (TextUtils.isEmpty(num)){
            return "";
        }
        DecimalFormat decimalFormat = new DecimalFormat("#,###");
        String ret = "";
        try {
            // Rounds half-even to a whole number, so "1234.5" gives "1,234".
            ret = decimalFormat.format(Double.parseDouble(num));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static String formatCompact(final String value, final int dp) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        // The pattern floors to two decimals with US symbols and no grouping, so its text parses
        // back as a double.
        DecimalFormat decimalFormat = new DecimalFormat("#####0.00", new DecimalFormatSymbols(Locale.US));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            // Floor rounding is set only on API 9 and up; older releases keep the half-even
            // default.
            decimalFormat.setRoundingMode(RoundingMode.FLOOR);
        }
        String result;
        try {
            double val;
            // A dp of 0 means no division; otherwise the value is divided by dp first.
            if (dp == 0) {
                val = Double.parseDouble(decimalFormat.format((Double.parseDouble(value))));
            } else {
                val = Double.parseDouble(decimalFormat.format((Double.parseDouble(value) / dp)));
            }
            // The thresholds sit one below 10^6 and 10^4. "1234567" gives 1.234567, floored to
            // "1.23M", and "9999" gives 9.999, floored to "9.99K".
            if (val >= 1000 * 1000 - 1) {
                result = trimTrailingZeros(decimalFormat.format((val / 1000 / 1000))) + "M";
            } else if (val >= 10000 - 1) {
                result = trimTrailingZeros(decimalFormat.format((val / 1000))) + "K";
            } else {
                // Smaller values print through String.valueOf, so 5.0 becomes "5" after trimming.
                result = trimTrailingZeros(String.valueOf(val));
            }
            return (result);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String trimTrailingZeros(final String number) {
        if (TextUtils.isEmpty(number)) {
            return "";
        }
        if (number.indexOf(".") > 0) {
            // The first regex removes every trailing zero and the second removes a dot left bare,
            // so "2.500" gives "2.5" and "2.00" gives "2". Text with no dot, or a dot at index 0,
            // is left unchanged, so "1,000" keeps its zeros.
            return number.replaceAll("0+?$", "").replaceAll("[.]$", "");
        } else {
            return number;
        }
    }

    public static String capitalize(final String string) {
        if (TextUtils.isEmpty(string)) {
            return "";
        }
        char firstChar = string.charAt(0);
        // Only the first character changes; a string that already starts in uppercase is returned
        // as is.
        if (Character.isUpperCase(firstChar)) {
            return string;
        } else {
            return (new StringBuilder()).append(Character.toUpperCase(firstChar)).append(string.substring(1)).toString();
        }
    }
}
