/*
 * Checks that JidBitsReader takes bits from the low end of each byte first, sign-extends readInt
 * fields, and fails past its last bit.
 */
package MelreNix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

public class JidBitsReaderTest {

 static JidBitsReader reader() {
  return new JidBitsReader(new BufferedInputStream(new ByteArrayInputStream(new byte[] {(byte)0xAB, (byte)0xCD})));
 }

 @Test
 public void bitFields() throws IOException {
  // 12 bits from 0xAB, 0xCD are 0xDAB, which is -597 signed
  JidBitsReader br = reader();
  assertEquals(-597, br.readInt(12));
  assertEquals(0xC, br.readUnsignedField(4));
  IOException e = assertThrows(IOException.class, () -> br.readInt(1));
  assertEquals("Premature end of file", e.getMessage());

  JidBitsReader br2 = reader();
  assertEquals(0xDAB, br2.readUnsignedField(12));
  JidBitsReader br3 = reader();
  br3.skipBits(4);
  // After the low nibble B is skipped, the high nibble A of 0xAB sits below the low nibble D of
  // 0xCD.
  assertEquals(0xDA, br3.readUnsignedField(8));
  // The last nibble, binary 1100, is -4 as a signed 4-bit field.
  assertEquals(-4, br3.readInt(4));
  assertThrows(IOException.class, () -> br3.skipBits(1));
 }
}
