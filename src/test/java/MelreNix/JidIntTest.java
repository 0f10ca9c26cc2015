/*
 * Checks that JidInt sets, clears and tests single bits of its value, the sign bit 31 included.
 */
package MelreNix;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class JidIntTest {

 @Test
 public void bitFlags() {
  JidInt ji = new JidInt(0);
  ji.setBit(3);
  ji.setBit(31);
  assertEquals(0x80000008, ji.value);
  assertTrue(ji.testBit(31));
  assertFalse(ji.testBit(2));
  ji.clearBit(31);
  assertEquals(8, ji.value);
  ji.clearBit(3);
  assertFalse(ji.testBit(3));
 }
}
