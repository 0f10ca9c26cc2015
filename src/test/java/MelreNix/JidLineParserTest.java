/*
 * Walks one JidLineParser over a line split at blanks and commas, checking field counting, quoted
 * and XML fields, number reads with their defaults and error flags, and fixed-width reads after a
 * rewind.
 */
package MelreNix;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class JidLineParserTest {

 @Test
 public void fieldsAndSeparators() {
  JidLineParser lp = new JidLineParser("a  b,,\"c d\" 12 x 3.250 <t>v", " ,");
  assertEquals("a", lp.nextField());
  assertEquals(9, lp.numberOfFields());
  // counting leaves the place, the separator and the step back as they were
  assertEquals("  ", lp.latestSeparator());
  lp.replaceLastField();
  assertEquals("a", lp.nextField());
  assertEquals("b", lp.nextField());
  assertEquals(",", lp.latestSeparator());
  assertEquals("", lp.nextField());
  assertEquals("c d", lp.nextStringField());
  assertEquals(12, lp.nextInt(-1, -2));
  // The field after "12" is "x", and the second default, -2, is what a field that is not an
  // integer gives.
  assertEquals(-2, lp.nextInt(-1, -2));
  JidInt nd = new JidInt(0);
  JidError err = new JidError();
  assertEquals(3.25, lp.nextDouble(nd, err), 0.);
  assertEquals(3, nd.value);
  assertEquals("<t>", lp.nextXMLField());
  assertEquals("v", lp.nextXMLField());
  assertNull(lp.nextField());
  assertEquals(0, lp.nextInt(err));
  assertEquals(-1, err.flag);
  // With no field left, the first default, -5, comes back.
  assertEquals(-5., lp.nextDouble(-5., 0.), 0.);

  lp.setStart();
  assertEquals("a  ", lp.nextFixedWidthField(3));
  // The next two characters are "b," so the read fails with flag 2, the flag an unreadable free
  // field gives below too.
  assertEquals(0, lp.nextFixedWidthInt(2, err));
  assertEquals(2, err.flag);
  assertEquals(",\"c d\" 12 x 3.250 <t>v", lp.remainingString());

  JidLineParser nums = new JidLineParser("1.5 x");
  assertEquals(1.5, nums.nextDouble(err), 0.);
  nums.nextDouble(err);
  assertEquals(2, err.flag);
 }
}
