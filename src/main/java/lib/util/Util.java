package lib.util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
  * Common text, number and date helpers.
  */
public class Util {

  public static final String DEFAULT_ENCODING = "UTF-8";

  /** Formats a time as yyyyMMddHHmmss in the local time zone. */
  public static String formatDate(long time) {
    return formatDate(time, null);
  }

  /** Formats a time as yyyyMMddHHmmss in the time zone (null for local). */
  public static String formatDate(long time, String tz) {
    return format("yyyyMMddHHmmss", time, tz);
  }

  /** Formats a time for the log: yyyy/MM/dd HH:mm:ss.SSS */
  public static String formatDate2(long time) {
    return format("yyyy/MM/dd HH:mm:ss.SSS", time, null);
  }

  private static String format(String pattern, long time, String tz) {
    SimpleDateFormat df = new SimpleDateFormat(pattern);
    if (tz != null) {
      df.setTimeZone(TimeZone.getTimeZone(tz));
    }
    return df.format(new Date(time));
  }

  /** Parses yyyyMMddHHmmss in the time zone (null for local). */
  public static long parseDate(String text, String tz) throws Exception {
    SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
    df.setLenient(false);
    if (tz != null) {
      df.setTimeZone(TimeZone.getTimeZone(tz));
    }
    return df.parse(text).getTime();
  }

  /** Pads the number with zeros to the width: (42, 5) gives "00042". */
  public static String formatNumber(long number, int width) {
    String text = "" + Math.abs(number);
    while (text.length() < width) {
      text = "0" + text;
    }
    return (number < 0) ? "-" + text : text;
  }

  public static int toInteger(String text) {
    try {
      return Integer.parseInt(text.trim());
    } catch (Exception e) {
      return 0;
    }
  }

  public static long toLong(String text) {
    try {
      return Long.parseLong(text.trim());
    } catch (Exception e) {
      return 0L;
    }
  }

  public static float toFloat(String text) {
    try {
      return Float.parseFloat(text.trim());
    } catch (Exception e) {
      return 0f;
    }
  }

  /** Replaces every occurrence of from in text with to. */
  public static String replace(String from, String to, String text) {
    if (text == null || from == null || from.length() == 0) {
      return text;
    }
    return text.replace(from, (to == null) ? "" : to);
  }

  /** Returns true when the regular expression is found in the text. */
  public static boolean match(String regex, String text) {
    return text != null && Pattern.compile(regex).matcher(text).find();
  }

  /** Sorts in ascending order. */
  public static String[] sort(String[] list) {
    return sort(list, 0);
  }

  /** Sorts a copy: 0 ascending, 1 descending. */
  public static String[] sort(String[] list, int order) {
    String[] sorted = list.clone();
    Arrays.sort(sorted, (order == 1) ? Collections.reverseOrder() : null);
    return sorted;
  }

  /** Encodes the text and returns one char per encoded byte. */
  public static String fromUNICODE(String text, String encoding) throws UnsupportedEncodingException {
    if (text == null) {
      return "";
    }
    return new String(text.getBytes((encoding == null || encoding.length() == 0) ? DEFAULT_ENCODING : encoding), StandardCharsets.ISO_8859_1);
  }

  /** Raw text (one char per byte) to lower-case hex. */
  public static String toHex(String raw) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < raw.length(); i++) {
      sb.append(String.format("%02x", raw.charAt(i) & 0xFF));
    }
    return sb.toString();
  }

  /** Hex to raw text (one char per byte). */
  public static String toText(String hex) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i + 1 < hex.length(); i += 2) {
      sb.append((char)Integer.parseInt(hex.substring(i, i + 2), 16));
    }
    return sb.toString();
  }
}
