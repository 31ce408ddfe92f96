/*
 * Static helpers for the rest of the code. They check that maps and collections are non-empty,
 * turn text into lower-case dashed parameters, quote CSV-style fields, convert market ids between
 * number and prefixed-string forms, pack a selection and handicap into one long, and parse
 * timestamps in a given time zone. All methods are stateless.
 */
package com.miriria.f27f.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

public class CommonUtils {
    private final static String MARKET_PREFIX = "1.";

    public static boolean hasElement(Map<? extends Object, ? extends Object> map) {
        return map != null && !map.isEmpty();
    }

    public static boolean hasElement(Collection<? extends Object> collection) {
        return collection != null && !collection.isEmpty();
    }

    /**
     * Each run of one or more space characters becomes a single dash. Tabs and other whitespace
     * are kept.
     */
    public static String replaceSpace2Dash(String str) {
        return str.replaceAll(" +", "-");
    }

    /**
     * Trimming comes first so that edge spaces never become dashes; " Over  10 " gives "over-10".
     */
    public static String toParam(String str) {
        return replaceSpace2Dash(str.trim()).toLowerCase();
    }

    /**
     * The field is wrapped in quotes, with its inner quotes doubled, when it holds the separator
     * or a quote; "a,b" with "," gives "\"a,b\"".
     */
    public static String escapeSeparator(String field, String separator) {
        if (field.indexOf(separator) >= 0 || field.indexOf("\"") >= 0) {
            return "\"" + field.replaceAll("\"", "\"\"") + "\"";
        } else {
            return field;
        }
    }

    public static String getMarketId(int marketId) {
        return MARKET_PREFIX + marketId;
    }

    /**
     * The text after the prefix is parsed as an int. Any failure, including null input or
     * non-numeric text, returns 0.
     */
    public static int getMarketId(String marketId) {
        try {
            return Integer.valueOf(marketId.substring(marketId.indexOf(MARKET_PREFIX) + MARKET_PREFIX.length()));
        } catch (Exception e) {
            return 0;
        }
    }

    // Joins the selection id with the handicap in hundredths into a single number
    public static long getWayIdInLong(long selectionId, Double handicap) {
        // For example, selection 123 with handicap 1.5 gives "123" + "150" = 123150, and with -1.5
        // the sign goes in front: -123150. A null handicap appends 0.
        long hundredths = handicap != null ? (long)(handicap*100) : 0;
        return Long.valueOf((hundredths < 0 ? "-" : "") + selectionId + Math.abs(hundredths));
    }

    /**
     * The pattern is read as wall-clock time in the given zone, and the returned Date is that
     * absolute instant.
     */
    public static Date convertToLocalDate(String date, String timeZone) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        sdf.setTimeZone(TimeZone.getTimeZone(timeZone));
        return sdf.parse(date);
    }

    public static void main(String[] args) throws Exception{
        Date date = CommonUtils.convertToLocalDate("2017-07-05 03:07:52.767", "GMT");
        System.out.println(date.getTime());
    }
}
