/*
 * Exercises the static helpers of JidUtils, one area per test: 3-vector and matrix arithmetic,
 * circle fitting, fixed and exponent number formatting, byte swapping, text-to-number parsing with
 * JidError flags, file names, opening files and URLs for text and data, units and font widths,
 * colours, and mouse buttons. Results come back as return values or by filling a passed array,
 * JidDouble or JidError.
 */
package MelreNix;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class JidUtilsTest {

 /**
  * Reads the three components through getVectorArray and compares them with x, y, z to within
  * 1e-9.
  */
 private static void assertVec(double x, double y, double z, JidVec v) {
  double[] a = new double[3];
  v.getVectorArray(a);
  assertArrayEquals(new double[] {x, y, z}, a, 1.e-9);
 }

 @Test
 public void vectorAndMatrixMaths() {
  // a quarter turn about z takes x to y
  Jid3x3 rz = JidUtils.rotationMatrix(Math.PI/2., new JidVec(0., 0., 1.));
  assertVec(0., 1., 0., JidUtils.multMatrixVector(rz, new JidVec(1., 0., 0.)));
  // Two quarter turns make a half turn, so x goes to -x.
  Jid3x3 half = JidUtils.multiplyMatrices(rz, rz);
  assertVec(-1., 0., 0., JidUtils.multMatrixVector(half, new JidVec(1., 0., 0.)));
  // Scaling the matrix by 3 scales the rotated result: x goes to 3y.
  assertVec(0., 3., 0., JidUtils.multMatrixVector(JidUtils.scaleMatrix(rz, 3.), new JidVec(1., 0., 0.)));

  JidVec a = new JidVec(new double[] {3., 0., 4.});
  JidVec b = new JidVec(0., 2., 0.);
  assertVec(6., 0., 8., JidUtils.scaleVector(a, 2.));
  assertVec(3., 2., 4., JidUtils.addVector(a, b));
  assertVec(3., -2., 4., JidUtils.subtractVector(a, b));
  assertVec(0.6, 0., 0.8, JidUtils.normaliseVector(a));
  // A zero vector has no direction, so normalising it gives null.
  assertNull(JidUtils.normaliseVector(new double[3]));
  assertEquals(5., JidUtils.vectorMagnitude(a), 1.e-12);
  // a lies in the x-z plane and b along y, so their dot product is 0 and the angle, in degrees, is
  // 90.
  assertEquals(90., JidUtils.vectorAngle(a, b), 1.e-9);
  assertEquals(25., JidUtils.vectorDotProduct(a, a), 1.e-12);
  // a × b = (0·0 − 4·2, 4·0 − 3·0, 3·2 − 0·0) = (−8, 0, 6).
  assertVec(-8., 0., 6., JidUtils.vectorCrossProduct(a, b));
  assertVec(0., 0., 1., JidUtils.vectorCrossProduct(new double[] {1., 0., 0.}, new double[] {0., 1., 0.}));

  // the inverse of the rotation is the opposite rotation
  assertVec(1., 0., 0., JidUtils.multMatrixVector(rz.inverse(), new JidVec(0., 1., 0.)));
  JidDouble det = new JidDouble(0.);
  JidError err = new JidError();
  // The swap matrix is its own inverse, and its determinant 0·0 − 1·1 = −1 comes back through det.
  double[][] inv = JidUtils.invertMatrix(new double[][] {{0., 1.}, {1., 0.}}, det, err);
  assertArrayEquals(new double[] {0., 1.}, inv[0], 1.e-12);
  assertEquals(-1., det.value, 1.e-12);
  // The second row is twice the first, so the determinant is zero and inverse gives null.
  assertNull(new Jid3x3(new double[][] {{1., 2., 3.}, {2., 4., 6.}, {0., 0., 1.}}).inverse());
  // A ragged matrix whose second row has one element gives null and flag -1.
  assertNull(JidUtils.invertMatrix(new double[][] {{1., 2.}, {1.}}, det, err));
  assertEquals(-1, err.flag);
 }

 @Test
 public void fitCircle() {
  JidDouble rms = new JidDouble(-1.);
  JidError err = new JidError();
  // The points (3,2), (1,4), (−1,2) and (1,0) all lie 2 from (1,2), so the fit is exact and the
  // rms residual is 0.
  JidCircle c = JidUtils.fitCircle(4, new double[] {3., 1., -1., 1.}, new double[] {2., 4., 2., 0.}, rms, err);
  assertEquals(1., c.xcen, 1.e-9);
  assertEquals(2., c.ycen, 1.e-9);
  assertEquals(2., c.rad, 1.e-9);
  assertEquals(0., rms.value, 1.e-9);
  assertFalse(err.err);

  // Two points cannot fix a circle: flag 1.
  assertNull(JidUtils.fitCircle(2, new double[] {0., 1.}, new double[] {0., 1.}, rms, err));
  assertEquals(1, err.flag);
  // Three points on the line y = x give no circle: flag 2.
  assertNull(JidUtils.fitCircle(3, new double[] {0., 1., 2.}, new double[] {0., 1., 2.}, rms, err));
  assertEquals(2, err.flag);
 }
 @Test
 public void fstrRoundsAndCarries() {
  assertEquals("2.46", JidUtils.fstr(2.456, 2));
  assertEquals("-3.05", JidUtils.fstr(-3.05, 2));
  // Rounding carries into a new digit, so 9.999 to two places is 10.00; in exponent form the same
  // value becomes 1.00e1.
  assertEquals("10.00", JidUtils.fstr(9.999, 2));
  assertEquals("1.00", JidUtils.fstr(0.999, 2));
  assertEquals("3", JidUtils.fstr(2.7, 0));
  assertEquals("-3", JidUtils.fstr(-2.7, 0));
  // A negative place count asks for exponent form with that many mantissa decimals: 24300 becomes
  // 2.43e4.
  assertEquals("2.43e4", JidUtils.fstr(24300., -2));
  assertEquals("2.43e-3", JidUtils.fstr(0.00243, -2));
  assertEquals("1.00e1", JidUtils.fstr(9.999, -2));
  // The third argument is a total width, filled with leading blanks: "2.5" in 5 columns.
  assertEquals("  2.5", JidUtils.fstr(2.5f, 1, 5));
  // 1e20 comes back as "1.0E20", the form Double.toString gives, not with two fixed decimals.
  assertEquals("1.0E20", JidUtils.fstr(1.e20, 2));
 }

 @Test
 public void byteOrder() {
  short[] s = {(short)0x8001, 0x1234};
  // swapI2 reverses the two bytes of one element in place: 0x8001 becomes 0x0180.
  JidUtils.swapI2(s, 0);
  JidUtils.swapI2(s, 1);
  assertArrayEquals(new short[] {0x0180, 0x3412}, s);
  int[] i = {0x11223344, 0x80000001};
  JidUtils.swapI4(i, 0);
  JidUtils.swapI4(i, 1);
  assertArrayEquals(new int[] {0x44332211, 0x01000080}, i);
  int[] iar = new int[2];
  // Each four bytes are packed big-endian into one int: 12 34 56 78 gives 0x12345678 and ff 00 00
  // 01 gives 0xff000001.
  JidUtils.byteToIntArray(2, new byte[] {0x12, 0x34, 0x56, 0x78, (byte)0xff, 0, 0, 1}, iar);
  assertArrayEquals(new int[] {0x12345678, 0xff000001}, iar);
 }
 @Test
 public void numbersToAndFromText() {
  JidError err = new JidError();
  // Surrounding blanks and a leading plus are accepted.
  assertEquals(7, JidUtils.intval(" +7 ", err));
  // With an int default in place of a JidError, bad text returns that default.
  assertEquals(-1, JidUtils.intval("1a", -1));
  // The flag tells the case: 2 for "1a", 1 for blank text and 3 for "1-2".
  JidUtils.intval("1a", err);
  assertEquals(2, err.flag);
  JidUtils.intval(" ", err);
  assertEquals(1, err.flag);
  JidUtils.intval("1-2", err);
  assertEquals(3, err.flag);
  assertEquals(25., JidUtils.dval("2.5e1", err), 0.);
  // A comma is not taken as a decimal point, so "2,5" fails.
  assertEquals(-1., JidUtils.dval("2,5", -1.), 0.);
  JidUtils.dval("2,5", err);
  assertEquals(2, err.flag);
  assertEquals("-12", JidUtils.intstr(-12));
  assertEquals("  5", JidUtils.intstr(5, 3));
  assertEquals("005", JidUtils.intstrZpad(5, 3));
  // Zero padding never truncates: 1234 keeps all four digits in width 3.
  assertEquals("1234", JidUtils.intstrZpad(1234, 3));
  // nint rounds halves away from zero: 2.5 to 3 and -2.5 to -3.
  assertEquals(3, JidUtils.nint(2.5));
  assertEquals(-3, JidUtils.nint(-2.5f));
  // ndigit ignores the sign, counts 0 as one digit and takes longs beyond the int range.
  assertEquals(3, JidUtils.ndigit(-456));
  assertEquals(1, JidUtils.ndigit(0));
  assertEquals(11, JidUtils.ndigit(12345678901L));
  // ithDigit(456, 2) gives 5, and asking for a third digit of 23, which has two, gives -1.
  assertEquals(5, JidUtils.ithDigit(456, 2));
  assertEquals(-1, JidUtils.ithDigit(23, 3));
  assertTrue(JidUtils.blankString("  "));
  // Only spaces count as blank; a tab does not.
  assertFalse(JidUtils.blankString("\t"));
  assertEquals("ab", JidUtils.chopBlanks("ab  "));
  assertEquals("   ", JidUtils.setBlankString(3));
  assertEquals("00", JidUtils.setZeroesString(2));
  // A negative length gives an empty string.
  assertEquals("", JidUtils.setBlankString(-1));
 }

 @Test
 public void fileNames() {
  // Both backslash and slash end the directory part; the extension is replaced by the one given,
  // and null leaves none.
  assertEquals("img.sum", JidUtils.nameOfFile("C:\\data\\img.tif", "sum"));
  assertEquals("img", JidUtils.nameOfFile("/d/img.tif", null));
  assertEquals("img", JidUtils.fileExtension("a/b.img"));
  // A name ending in a dot has no extension, so null comes back.
  assertNull(JidUtils.fileExtension("img."));
  // Leading blanks of the new extension are dropped, and a name without a dot gains one.
  assertEquals("a.c", JidUtils.changeFileExtension("a.b", " c"));
  assertEquals("x.c", JidUtils.changeFileExtension("x", "c"));
  char sep = File.separatorChar;
  assertEquals("a" + sep + "b" + sep + "c", JidUtils.currentSepFilename("a/b\\c"));
  // The run of # signs takes the zero-padded number; only the last run is used, and with no # the
  // number goes before the extension or at the end.
  assertEquals("image0022.sum", JidUtils.filenameFromTemplate("image####.sum", 22));
  assertEquals("a##b007.x", JidUtils.filenameFromTemplate("a##b###.x", 7));
  assertEquals("image22.sum", JidUtils.filenameFromTemplate("image.sum", 22));
  assertEquals("image22", JidUtils.filenameFromTemplate("image", 22));
  // Day, capitalised month name and four-digit year, separated by single blanks.
  assertTrue(JidUtils.standardDate().matches("\\d{1,2} [A-Z][a-z]+ \\d{4}"));
 }

 @Test
 public void filesAndURLs(@TempDir File dir) throws IOException {
  String txt = new File(dir, "t.txt").getPath();
  // A plain path opens a local file for writing; the reader then takes both its file: URI and the
  // plain path.
  try (BufferedWriter bw = JidUtils.openOutputFileOrURL(txt)) {
   bw.write("line one\n");
  }
  try (BufferedReader br = JidUtils.openFileOrURL(new File(txt).toURI().toString())) {
   assertEquals("line one", br.readLine());
  }
  try (BufferedReader br = JidUtils.openFileOrURL(txt)) {
   assertEquals("line one", br.readLine());
  }
  // file: names are written to the local files they name
  File url_txt = new File(dir, "u 1.txt");
  try (BufferedWriter bw = JidUtils.openOutputFileOrURL(url_txt.toURI().toString())) {
   bw.write("line two\n");
  }
  try (BufferedReader br = JidUtils.openFileOrURL(url_txt.getPath())) {
   assertEquals("line two", br.readLine());
  }
  // The name holds a space, which toURI writes as %20, yet the data streams reach the same file.
  String dat = new File(dir, "d 1.dat").getPath();
  try (DataOutputStream dout = JidUtils.openDataOutputStream(new File(dat).toURI().toString())) {
   dout.writeInt(42);
  }
  try (DataInputStream din = JidUtils.openDataInputStream(new File(dat).toURI().toString())) {
   assertEquals(42, din.readInt());
  }
  // A missing file makes openDataInputStream throw FileNotFoundException.
  assertThrows(FileNotFoundException.class, () -> JidUtils.openDataInputStream(new File(dir, "none").getPath()));
  // http: names open a connection that takes output
  try (ServerSocket ss = new ServerSocket(0, 2, InetAddress.getByName("127.0.0.1"))) {
   String url = "http://127.0.0.1:" + ss.getLocalPort() + "/img";
   try (BufferedWriter bw = JidUtils.openOutputFileOrURL(url); DataOutputStream dout = JidUtils.openDataOutputStream(url)) {
    bw.write("line three\n");
    dout.writeInt(42);
   }
  }

  byte[] buf = new byte[3];
  BufferedInputStream bis = new BufferedInputStream(new ByteArrayInputStream(new byte[] {1, 2, 3, 4}));
  // readBytes reads exactly n bytes: the first call gets 3 of the 4, and the second, with 1 left,
  // throws.
  assertEquals(3, JidUtils.readBytes(bis, buf, 3));
  assertArrayEquals(new byte[] {1, 2, 3}, buf);
  IOException e = assertThrows(IOException.class, () -> JidUtils.readBytes(bis, buf, 3));
  assertEquals("Premature end of file", e.getMessage());
 }

 @Test
 public void unitsAndTextWidths() {
  assertEquals(25.4, JidUtils.inchesToMM(1.), 1.e-12);
  assertEquals(25.4f, JidUtils.inchesToMM(1.f), 1.e-5f);
  assertEquals(1., JidUtils.mmToInches(25.4), 1.e-9);
  assertEquals(1.f, JidUtils.mmToInches(25.4f), 1.e-5f);
  // With no argument mmToPoints gives the points per mm, 72/25.4.
  assertEquals(72., 25.4*JidUtils.mmToPoints(), 1.e-6);
  // 10 mm is about 28.35 points, returned as the int 28.
  assertEquals(28, JidUtils.mmToPoints(10.));
  assertEquals(25.4, JidUtils.pointsToMM(72), 1.e-6);

  JPanel c = new JPanel();
  Font font = new Font(Font.MONOSPACED, Font.PLAIN, 12);
  int w = JidUtils.maxDigitCharWidth(font, c);
  assertTrue(w > 0);
  int widest = 0;
  // The widest printable ASCII character, space to tilde, measured directly for comparison.
  for (char ch = ' '; ch <= '~'; ch++) widest = Math.max(widest, c.getFontMetrics(font).charWidth(ch));
  assertEquals(widest, JidUtils.maxAsciiCharWidth(font, c));
  // Four m's in a monospaced font fill exactly four columns; a null string leaves the count as
  // given.
  assertEquals(4, JidUtils.equivalentColumns(4, "mmmm", font, c));
  assertEquals(4, JidUtils.equivalentColumns(4, null, font, c));
 }

 @Test
 public void colours() {
  float[] rgb = new float[3];
  // Hue 90 lies halfway from red to green at full saturation and value, giving (0.5, 1, 0); hue
  // 360 wraps round to red.
  JidUtils.HSVtoRGB(new float[] {90.f, 1.f, 1.f}, rgb);
  assertArrayEquals(new float[] {0.5f, 1.f, 0.f}, rgb, 1.e-6f);
  JidUtils.HSVtoRGB(new float[] {360.f, 1.f, 1.f}, rgb);
  assertArrayEquals(new float[] {1.f, 0.f, 0.f}, rgb, 1.e-6f);
  assertEquals(0xFF8000, JidUtils.packRGB(1.f, 0.5f, 0.f));
  // Int components are clamped to 0..255: 300 to 0xFF, -5 to 0, and 16 stays 0x10.
  assertEquals(0xFF0010, JidUtils.packRGB(300, -5, 16));
  // Five steps run red, yellow, green, cyan, blue.
  assertArrayEquals(new Color[] {Color.red, Color.yellow, Color.green, Color.cyan, Color.blue},
    JidUtils.redToBlueColourScale(5));
  assertEquals(new Color(39, 195, 255), JidUtils.freezeBlue());
 }

 @Test
 public void windowHelpers() {
  JPanel c = new JPanel();
  // A panel in no window has no owning frame.
  assertNull(JidUtils.owningFrame(c));
  // With no button or modifier the press counts as 1; ALT marks button 2, META button 3, and SHIFT
  // alone gives 0.
  assertEquals(1, JidUtils.mouseButtonNumber(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0L, 0, 1, 1, 1, false)));
  assertEquals(2, JidUtils.mouseButtonNumber(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0L, InputEvent.ALT_DOWN_MASK, 1, 1, 1, false)));
  assertEquals(3, JidUtils.mouseButtonNumber(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0L, InputEvent.META_DOWN_MASK, 1, 1, 1, false)));
  assertEquals(0, JidUtils.mouseButtonNumber(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0L, InputEvent.SHIFT_DOWN_MASK, 1, 1, 1, false)));
 }
}
