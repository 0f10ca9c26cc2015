package MelreNix;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class JidUtilsTest {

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
  Jid3x3 half = JidUtils.multiplyMatrices(rz, rz);
  assertVec(-1., 0., 0., JidUtils.multMatrixVector(half, new JidVec(1., 0., 0.)));
  assertVec(0., 3., 0., JidUtils.multMatrixVector(JidUtils.scaleMatrix(rz, 3.), new JidVec(1., 0., 0.)));

  JidVec a = new JidVec(new double[] {3., 0., 4.});
  JidVec b = new JidVec(0., 2., 0.);
  assertVec(6., 0., 8., JidUtils.scaleVector(a, 2.));
  assertVec(3., 2., 4., JidUtils.addVector(a, b));
  assertVec(3., -2., 4., JidUtils.subtractVector(a, b));
  assertVec(0.6, 0., 0.8, JidUtils.normaliseVector(a));
  assertNull(JidUtils.normaliseVector(new double[3]));
  assertEquals(5., JidUtils.vectorMagnitude(a), 1.e-12);
  assertEquals(90., JidUtils.vectorAngle(a, b), 1.e-9);
  assertEquals(25., JidUtils.vectorDotProduct(a, a), 1.e-12);
  assertVec(-8., 0., 6., JidUtils.vectorCrossProduct(a, b));
  assertVec(0., 0., 1., JidUtils.vectorCrossProduct(new double[] {1., 0., 0.}, new double[] {0., 1., 0.}));

  // the inverse of the rotation is the opposite rotation
  assertVec(1., 0., 0., JidUtils.multMatrixVector(rz.inverse(), new JidVec(0., 1., 0.)));
  JidDouble det = new JidDouble(0.);
  JidError err = new JidError();
  double[][] inv = JidUtils.invertMatrix(new double[][] {{0., 1.}, {1., 0.}}, det, err);
  assertArrayEquals(new double[] {0., 1.}, inv[0], 1.e-12);
  assertEquals(-1., det.value, 1.e-12);
  assertNull(new Jid3x3(new double[][] {{1., 2., 3.}, {2., 4., 6.}, {0., 0., 1.}}).inverse());
  assertNull(JidUtils.invertMatrix(new double[][] {{1., 2.}, {1.}}, det, err));
  assertEquals(-1, err.flag);
 }

 @Test
 public void fitCircle() {
  JidDouble rms = new JidDouble(-1.);
  JidError err = new JidError();
  JidCircle c = JidUtils.fitCircle(4, new double[] {3., 1., -1., 1.}, new double[] {2., 4., 2., 0.}, rms, err);
  assertEquals(1., c.xcen, 1.e-9);
  assertEquals(2., c.ycen, 1.e-9);
  assertEquals(2., c.rad, 1.e-9);
  assertEquals(0., rms.value, 1.e-9);
  assertFalse(err.err);

  assertNull(JidUtils.fitCircle(2, new double[] {0., 1.}, new double[] {0., 1.}, rms, err));
  assertEquals(1, err.flag);
  assertNull(JidUtils.fitCircle(3, new double[] {0., 1., 2.}, new double[] {0., 1., 2.}, rms, err));
  assertEquals(2, err.flag);
 }
 @Test
 public void fstrRoundsAndCarries() {
  assertEquals("2.46", JidUtils.fstr(2.456, 2));
  assertEquals("-3.05", JidUtils.fstr(-3.05, 2));
  assertEquals("10.00", JidUtils.fstr(9.999, 2));
  assertEquals("1.00", JidUtils.fstr(0.999, 2));
  assertEquals("3", JidUtils.fstr(2.7, 0));
  assertEquals("-3", JidUtils.fstr(-2.7, 0));
  assertEquals("2.43e4", JidUtils.fstr(24300., -2));
  assertEquals("2.43e-3", JidUtils.fstr(0.00243, -2));
  assertEquals("1.00e1", JidUtils.fstr(9.999, -2));
  assertEquals("  2.5", JidUtils.fstr(2.5f, 1, 5));
  assertEquals("1.0E20", JidUtils.fstr(1.e20, 2));
 }

 @Test
 public void byteOrder() {
  short[] s = {(short)0x8001, 0x1234};
  JidUtils.swapI2(s, 0);
  JidUtils.swapI2(s, 1);
  assertArrayEquals(new short[] {0x0180, 0x3412}, s);
  int[] i = {0x11223344, 0x80000001};
  JidUtils.swapI4(i, 0);
  JidUtils.swapI4(i, 1);
  assertArrayEquals(new int[] {0x44332211, 0x01000080}, i);
  int[] iar = new int[2];
  JidUtils.byteToIntArray(2, new byte[] {0x12, 0x34, 0x56, 0x78, (byte)0xff, 0, 0, 1}, iar);
  assertArrayEquals(new int[] {0x12345678, 0xff000001}, iar);
 }
}
