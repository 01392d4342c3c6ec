/*
 * Converts between Date values and the text forms used for storage: "yyyy-MM-dd", "HH:mm:ss", and
 * both joined by a space. It also builds locale-shaped patterns for list display and spreadsheet
 * export. The storage formatters are created once as static fields. The list and export patterns
 * come from the device's date settings on first use and are then cached, so later calls reuse them
 * whatever context they pass. Parse methods return null for text they can't parse, and the format
 * methods that take a Date return an empty string for null.
 */
package com.ixlatec.team.sport.util;

import android.content.Context;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DateTimeLib {
  private static SimpleDateFormat sqLiteDateFormat = new SimpleDateFormat("yyyy-MM-dd");
  private static SimpleDateFormat sqLiteTimeFormat = new SimpleDateFormat("HH:mm:ss");
  private static SimpleDateFormat sqLiteDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  private static SimpleDateFormat listDateFormat = null;
  private static DateFormat listTimeFormat = null;
  private static String excelDateFormat = null;
  private static String excelTimeFormat = null;

  /**
   * A ParseException is swallowed, so text not shaped like yyyy-MM-dd gives null instead of an
   * exception.
   */
  public static Date parseSQLiteDate(String sqliteDate) {
    Date date = null;
    try {
      date = sqLiteDateFormat.parse(sqliteDate);
    } catch (ParseException p) {
      // Exception ignored
    }
    return date;
  }

  public static Date parseSQLiteTime(String sqliteTime) {
    Date date = null;
    try {
      date = sqLiteTimeFormat.parse(sqliteTime);
    } catch (ParseException p) {
      // Exception ignored
    }
    return date;
  }

  public static Date parseSQLiteDateTime(String sqliteDateTime) {
    Date date = null;
    try {
      date = sqLiteDateTimeFormat.parse(sqliteDateTime);
    } catch (ParseException p) {
      // Exception ignored
    }
    return date;
  }

  public static String formatSQLiteDate(Date date) {
    String dateStr = "";
    if (date!=null) {
      dateStr = sqLiteDateFormat.format(date);
    }
    return dateStr;
  }

  /**
   * Month is the zero-based Calendar value, so 0 is January. The calendar starts at the current
   * moment, but only its date part reaches the output.
   */
  public static String formatSQLiteDate(int year, int month, int day) {
    Calendar cal = Calendar.getInstance();
    cal.set(Calendar.YEAR, year);
    cal.set(Calendar.MONTH, month);
    cal.set(Calendar.DAY_OF_MONTH, day);
    return sqLiteDateFormat.format(cal.getTime());
  }

  public static String formatSQLiteTime(Date date) {
    String timeStr = "";
    if (date!=null) {
      timeStr = sqLiteTimeFormat.format(date);
    }
    return timeStr;
  }

  /**
   * Seconds are forced to 0, so hour 9 and minute 5 give "09:05:00".
   */
  public static String formatSQLiteTime(int hour, int minute) {
    Calendar cal = Calendar.getInstance();
    cal.set(Calendar.HOUR_OF_DAY, hour);
    cal.set(Calendar.MINUTE, minute);
    cal.set(Calendar.SECOND, 0);
    return sqLiteTimeFormat.format(cal.getTime());
  }

  public static String formatSQLiteDateTime(Date date) {
    String dateTimeStr = "";
    if (date!=null) {
      dateTimeStr = sqLiteDateTimeFormat.format(date);
    }
    return dateTimeStr;
  }

  /**
   * Takes a zero-based month like the date-only overload; seconds are set to 0, so the text always
   * ends in ":00".
   */
  public static String formatSQLiteDateTime(int year, int month, int day, int hour, int minute) {
    Calendar cal = Calendar.getInstance();
    cal.set(Calendar.YEAR, year);
    cal.set(Calendar.MONTH, month);
    cal.set(Calendar.DAY_OF_MONTH, day);
    cal.set(Calendar.HOUR_OF_DAY, hour);
    cal.set(Calendar.MINUTE, minute);
    cal.set(Calendar.SECOND, 0);
    return sqLiteDateTimeFormat.format(cal.getTime());
  }

  public static String formatListDate(Context context, Date date) {
    String dateStr = "";
    if (date!=null) {
      dateStr = getListDateFormat(context).format(date);
    }
    return dateStr;
  }

  /**
   * Uses the same zero-based month as formatSQLiteDate; the output holds only day and month, in
   * the locale's order.
   */
  public static String formatListDate(Context context, int year, int month, int day) {
    Calendar cal = Calendar.getInstance();
    cal.set(Calendar.YEAR, year);
    cal.set(Calendar.MONTH, month);
    cal.set(Calendar.DAY_OF_MONTH, day);
    return getListDateFormat(context).format(cal.getTime());
  }

  public static String formatListTime(Context context, Date date) {
    String timeStr = "";
    if (date!=null) {
      timeStr = getListTimeFormat(context).format(date);
    }
    return timeStr;
  }

  public static String formatListTime(Context context, int hour, int minute) {
    Calendar cal = Calendar.getInstance();
    cal.set(Calendar.HOUR_OF_DAY, hour);
    cal.set(Calendar.MINUTE, minute);
    cal.set(Calendar.SECOND, 0);
    return getListTimeFormat(context).format(cal.getTime());
  }

  /**
   * Formats the current date with the device's short format only to find its separator: the first
   * run of non-word characters, or "/" if there is none. It then walks the device's field order
   * and emits only "dd" and "MM", skipping the year. For example, an order of M, d, y with a "/"
   * separator yields "MM/dd".
   */
  protected static SimpleDateFormat getListDateFormat(Context context) {
    if (listDateFormat==null) {
      String localPattern = android.text.format.DateFormat.getDateFormat(context).format(new Date());
      Pattern pattern = Pattern.compile("\\W+");
      Matcher matcher = pattern.matcher(localPattern);
      String separator;
      if (matcher.find()) {
        separator = matcher.group();
      } else {
        separator = "/";
      }
  
      StringBuffer format = new StringBuffer();
      char[] parts = android.text.format.DateFormat.getDateFormatOrder(context);
      for (int p=0; p<parts.length; p++) {
        if (parts[p]=='d') {
          if (format.length()>0) format.append(separator);
          format.append('d');
          format.append('d');
        } else if (parts[p]=='M') {
          if (format.length()>0) format.append(separator);
          format.append('M');
          format.append('M');
        }
      }   
      listDateFormat = new SimpleDateFormat(format.toString());
    }
    return listDateFormat;
  }
  
  /**
   * Uses the device's time format, 12- or 24-hour, and caches it on the first call.
   */
  public static DateFormat getListTimeFormat(Context context) {
    if (listTimeFormat==null) {
      listTimeFormat = android.text.format.DateFormat.getTimeFormat(context);
    }
    return listTimeFormat;
  }

  /**
   * Runs the same separator and order scan as getListDateFormat but keeps the year as "yy"; an
   * order of d, M, y with "." gives "dd.MM.yy". Returns the pattern text, not a formatter.
   */
  public static String getExcelDateFormat(Context context) {
    if (excelDateFormat==null) {
      String localPattern = android.text.format.DateFormat.getDateFormat(context).format(new Date());
      Pattern pattern = Pattern.compile("\\W+");
      Matcher matcher = pattern.matcher(localPattern);
      String separator;
      if (matcher.find()) {
        separator = matcher.group();
      } else {
        separator = "/";
      }
  
      StringBuffer format = new StringBuffer();
      char[] parts = android.text.format.DateFormat.getDateFormatOrder(context);
      for (int p=0; p<parts.length; p++) {
        if (parts[p]=='d') {
          if (format.length()>0) format.append(separator);
          format.append('d');
          format.append('d');
        } else if (parts[p]=='M') {
          if (format.length()>0) format.append(separator);
          format.append('M');
          format.append('M');
        } else if (parts[p]=='y') {
          if (format.length()>0) format.append(separator);
          format.append('y');
          format.append('y');
        }
      }   
      excelDateFormat = format.toString();
    }
    return excelDateFormat;
  }

  public static String getExcelTimeFormat(Context context) {
    if (excelTimeFormat==null) {
      // "hh:mm aa" is the 12-hour form with an AM/PM marker.
      excelTimeFormat = android.text.format.DateFormat.is24HourFormat(context) ? "HH:mm" : "hh:mm aa";
    }
    return excelTimeFormat;
  }

  /**
   * Joins the two cached patterns with a space, giving for example "dd.MM.yy HH:mm" on a 24-hour
   * device.
   */
  public static String getExcelDateTimeFormat(Context context) {
    return getExcelDateFormat(context)+" "+getExcelTimeFormat(context);
  }

}
