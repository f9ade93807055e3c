/*
 * Pins how DataSet and Util behave on edge cases. DataSet returns neutral defaults for missing
 * data. The date, number and sort helpers format, parse and order values. Each test builds its own
 * values, so nothing is shared between tests.
 */
package lib.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
  * The DataSet and Util rules the framework and the apps rest on.
  */
public class UtilTest {

  @Test
  public void dataSetMissingValuesAndSections() {
    // A fresh DataSet never throws on a lookup. It answers with an empty string, zero, or null for
    // a section that does not exist.
    DataSet conf = new DataSet();
    assertEquals("", conf.getString("HTTP_CONF", "PORT"));
    assertEquals(0, conf.getInteger("HTTP_CONF", "PORT"));
    assertEquals(0L, conf.getLong("missing"));
    assertEquals("", conf.getString(3));
    assertNull(conf.getDataSet("HTTP_CONF"));
    // Setting the same key twice replaces the value in place. The section therefore ends with two
    // entries, not three, and PORT reads 8081.
    conf.setString("HTTP_CONF", "PORT", "8080");
    conf.setString("HTTP_CONF", "PORT", "8081");
    conf.setString("HTTP_CONF", "NAME", "x");
    assertEquals(8081, conf.getInteger("HTTP_CONF", "PORT"));
    assertEquals(2, conf.getDataSet("HTTP_CONF").getSize());
    // Index 0 is HTTP_CONF, the only section. NAME sits at key index 1 because PORT, set first,
    // keeps index 0.
    assertEquals("NAME", conf.getDataSet(0).getKey(1));
    // A top-level value is not a section. Its non-numeric text reads as integer 0, and asking for
    // a key inside it gives the empty string.
    conf.setString("TEXT", "abc");
    assertEquals(0, conf.getInteger("TEXT"));
    assertEquals("", conf.getString("TEXT", "PORT"));
  }

  @Test
  public void dateFormats() throws Exception {
    // The value has no sub-second part, so a round trip through the seconds-only yyyyMMddHHmmss
    // text is exact. The one-argument formatDate and a null zone in parseDate must use the same
    // zone for the round trip to hold.
    long time = 1700000000000L;
    assertEquals("20231114221320", Util.formatDate(time, "GMT"));
    assertEquals(time, Util.parseDate(Util.formatDate(time), null));
    // This text is the same instant written nine hours ahead, so parsing it in that zone gives
    // back the same milliseconds.
    assertEquals(time, Util.parseDate("20231115071320", "Asia/Tokyo"));
    assertEquals(23, Util.formatDate2(time).length());
    // Month 13 must raise ParseException rather than roll over into the next year.
    try {
      Util.parseDate("20231332000000", "GMT");
      throw new AssertionError("a bad date parsed");
    } catch (java.text.ParseException e) {
      // not lenient
    }
  }

  @Test
  public void numberFormatsAndSort() {
    // Only the digits are padded, so -7 at width 3 becomes -007, four characters long. A number
    // wider than the width is never cut.
    assertEquals("00042", Util.formatNumber(42, 5));
    assertEquals("-007", Util.formatNumber(-7, 3));
    assertEquals("123456", Util.formatNumber(123456, 3));
    // The converters trim spaces. For null, trailing letters or a decimal point they return zero
    // instead of throwing.
    assertEquals(0, Util.toInteger("12x"));
    assertEquals(0, Util.toInteger(null));
    assertEquals(15, Util.toInteger(" 15 "));
    assertEquals(0L, Util.toLong("9.5"));
    assertEquals(0f, Util.toFloat("abc"), 0f);
    // sort returns the names in ascending order and sort(list, 1) in descending order. The input
    // array keeps its order, as the last check shows.
    String[] list = {"20240102.txt", "20231231.txt", "20240101.txt"};
    assertArrayEquals(new String[] {"20231231.txt", "20240101.txt", "20240102.txt"}, Util.sort(list));
    assertArrayEquals(new String[] {"20240102.txt", "20240101.txt", "20231231.txt"}, Util.sort(list, 1));
    assertEquals("20240102.txt", list[0]);
  }
}
