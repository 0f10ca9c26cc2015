/*
 * Tests JidDiffractionImage on small images built in memory: pixel access in all eight orders,
 * parts outside the image, copied and shared data, raw records, CCP4 and CBF packed streams,
 * squashing, backgrounds and the header file. raw() gives distinct values, and BitWriter with
 * pack_ccp4 and pack_cbf encodes an image so that each decoder is checked by a round trip against
 * the values packed or against getPixel.
 */
package MelreNix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

public class JidDiffractionImageTest {

 static final int NS = 3;  // slow rasters of the raw test image
 static final int NF = 4;  // fast pixels in each

 static BufferedInputStream stream(byte[] b) {
  return new BufferedInputStream(new ByteArrayInputStream(b));
 }

 /**
  * Minimum and maximum 0, pixel size 0.1, origin 1, 1 and requested sizes ns, nf; only the sizes,
  * order, type and pixels vary.
  */
 static MelreNixData data(int ns, int nf, int iorder, int type, Object pix) {
  return new MelreNixData(ns, nf, iorder, type, pix, 0, 0, 0, 0, false, 0.1, 0.1, 1, 1, ns, nf, 0, null);
 }

 // raw records of distinct values, as int[], byte[] or short[]
 static int[] raw() {
  int[] r = new int[NS*NF];
  // Values 11, 18, ... up to 88; the largest fits a signed byte, so the byte and short copies hold
  // the same values as the ints.
  for (int k=0; k<r.length; k++) r[k] = 11 + 7*k;
  return r;
 }

 static Object as_type(int[] r, int type) {
  if (type == 1) {
   byte[] b = new byte[r.length];
   for (int k=0; k<r.length; k++) b[k] = (byte)r[k];
   return b;
  }
  if (type == 2) {
   short[] s = new short[r.length];
   for (int k=0; k<r.length; k++) s[k] = (short)r[k];
   return s;
  }
  return r.clone();
 }

 // Bits written from the least significant end of each byte, as the packed formats read them
 static class BitWriter {
  ByteArrayOutputStream out = new ByteArrayOutputStream();
  long acc = 0;
  int nacc = 0;

  void write(long value, int nbits) {
   for (int i=0; i<nbits; i++) {
    // Bit i of value goes to bit nacc of the byte being filled, so write(0xB, 4) then write(0xA,
    // 4) makes the byte 0xAB.
    acc |= ((value >> i) & 1L) << nacc;
    if (++nacc == 8) { out.write((int)acc); acc = 0; nacc = 0; }
   }
  }

  byte[] bytes() {
   // A part-filled byte goes out with its unused high bits zero, and eight zero bytes follow the
   // last field.
   if (nacc > 0) out.write((int)acc);
   for (int i=0; i<8; i++) out.write(0);
   return out.toByteArray();
  }
 }

 /**
  * Index of the first width that holds diff as a signed field: width 0 only for a zero difference,
  * width w for -2^(w-1) to 2^(w-1)-1 (4 bits take -8 to 7, so 8 needs 5), any width above 32 for
  * every difference; it throws if none fits.
  */
 static int width(int[] widths, long diff) {
  for (int w=0; w<widths.length; w++) {
   if (widths[w] > 32) return w;
   if (widths[w] == 0 ? diff == 0 : (diff >= -(1L << (widths[w]-1)) && diff < (1L << (widths[w]-1)))) return w;
  }
  throw new IllegalArgumentException();
 }

 // one pixel a block: a count code of 0, a width index of nwid bits, then the difference
 static byte[] pack_ccp4(int[] img, int x, int version) {
  int[] widths = (version == 1) ? new int[] {0, 4, 5, 6, 7, 8, 16, 32}
                                : new int[] {0, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 32};
  BitWriter bw = new BitWriter();
  for (int p=0; p<img.length; p++) {
   int pred = 0;
   // Past the first row and one pixel the prediction is the rounded mean of the left, upper-right,
   // upper and upper-left neighbours; earlier pixels use the left one and the first uses 0. For a
   // run of 10s it is (40+2)/4 = 10, so the difference is 0 and width 0 writes no bits.
   if (p > x) pred = (img[p-1] + img[p-x+1] + img[p-x] + img[p-x-1] + 2)/4;
   else if (p != 0) pred = img[p-1];
   int w = width(widths, img[p]-pred);
   bw.write(0, 3);
   bw.write(w, version == 1 ? 3 : 4);
   bw.write(img[p]-pred, widths[w]);
  }
  // an empty line and another text line come first, for unpackImage to skip
  String head = "\nother\nCCP4 packed image" + (version == 2 ? " V2" : "") + ", X: " + x + ", Y: " + img.length/x + "\n";
  byte[] h = head.getBytes();
  byte[] b = bw.bytes();
  byte[] all = new byte[h.length + b.length];
  System.arraycopy(h, 0, all, 0, h.length);
  System.arraycopy(b, 0, all, h.length, b.length);
  return all;
 }

 static byte[] pack_cbf(int[] img) {
  int[] widths = {0, 4, 5, 6, 7, 8, 16, 65};
  BitWriter bw = new BitWriter();
  int last = 0;
  for (int p=0; p<img.length; p++) {
   // The difference is taken as a long so it cannot overflow, and the 65-bit slot accepts any
   // difference.
   int w = width(widths, (long)img[p]-last);
   bw.write(w << 3, 6);
   bw.write(img[p]-last, widths[w]);
   last = img[p];
  }
  return bw.bytes();
 }

 @ParameterizedTest
 @ValueSource(ints = {1, 2, 3, 4, 5, 6, 7, 8})
 public void everyOrderAgreesWithGetPixel(int iorder) throws IOException {
  // Orders 1 to 4 run axis 1 along the 3 slow rasters, orders 5 to 8 along the 4 fast pixels.
  int na1 = (iorder < 5) ? NS : NF;
  int na2 = (iorder < 5) ? NF : NS;
  JidError jerr = new JidError();
  for (int type : new int[] {0, 1, 2, 3}) {
   MelreNixData imgd = data(NS, NF, iorder, type, as_type(raw(), type));
   int[][] sec = JidDiffractionImage.getSection(imgd, 1, 1, na1, na2, -1, jerr);
   assertFalse(jerr.err);
   for (int a1=1; a1<=na1; a1++) {
    int[] line2 = JidDiffractionImage.getAxis2Line(imgd, a1, 1, na2, -1, jerr);
    for (int a2=1; a2<=na2; a2++) {
     int p = JidDiffractionImage.getPixel(imgd, a1, a2, -1, jerr);
     assertEquals(p, sec[a1-1][a2-1]);
     assertEquals(p, line2[a2-1]);
     assertEquals(p, JidDiffractionImage.getAxis1Line(imgd, 1, a2, na1, -1, jerr)[a1-1]);
    }
   }
  }

  // the decoders put the raw records in axis order, as getPixel reads them
  MelreNixData imgd = data(NS, NF, iorder, 3, raw());
  int[] out = new int[NS*NF];
  int[] outvals = new int[3];
  JidDiffractionImage.readImageData(false, raw(), out, 3, 3, iorder, false, (iorder < 5) ? NS : NF,
    (iorder < 5) ? NF : NS, 0, null, outvals);
  int[] cbf = new int[NS*NF];
  JidDiffractionImage.unpackSigned32bitCBF(stream(pack_cbf(raw())), NS, NF, iorder, null, 1000, outvals, 1, cbf);
  for (int a1=1; a1<=na1; a1++) {
   for (int a2=1; a2<=na2; a2++) {
    int p = JidDiffractionImage.getPixel(imgd, a1, a2, -1, jerr);
    // Both decoders put pixel (a1, a2) at (a1-1)*na2 + a2-1, so axis 2 runs fastest in their
    // output.
    assertEquals(p, out[(a1-1)*na2 + a2-1]);
    assertEquals(p, cbf[(a1-1)*na2 + a2-1]);
   }
  }
 }

 @Test
 public void partsOutsideTheImage() {
  MelreNixData imgd = data(NS, NF, 4, 3, raw());
  JidError jerr = new JidError();
  // A 3 by 3 section from (2, 3) reaches axis-1 pixel 4 and axis-2 pixel 5, both outside the 3 by
  // 4 image, so it is only partly inside: flag 1, with -9 at those points.
  int[][] sec = JidDiffractionImage.getSection(imgd, 2, 3, 3, 3, -9, jerr);
  assertEquals(1, jerr.flag);
  assertEquals(JidDiffractionImage.getPixel(imgd, 2, 3, -9, jerr), sec[0][0]);
  assertEquals(-9, sec[2][0]);
  assertEquals(-9, sec[0][2]);
  // A line starting at axis-1 pixel 5 lies wholly outside, which sets flag 2, as does a single
  // pixel outside.
  JidDiffractionImage.getAxis1Line(imgd, 5, 1, 2, -9, jerr);
  assertEquals(2, jerr.flag);
  assertEquals(-9, JidDiffractionImage.getPixel(imgd, 1, 5, -9, jerr));
  assertEquals(2, jerr.flag);
  // the comment's example: iorder 2 reads axis 2 from the far end
  int[] hundred = new int[100];
  for (int k=0; k<100; k++) hundred[k] = k+1;
  assertArrayEquals(new int[] {100, 99, 98}, JidDiffractionImage.getAxis2Line(data(1, 100, 2, 3, hundred), 1, 1, 3, 0, jerr));
 }

 @Test
 public void imageDataAndItsRange() {
  // Bytes are read unsigned, so the range is 200 to 250.
  byte[] pix = {(byte)200, (byte)250, (byte)210, (byte)220};
  short[] bg = {5};
  MelreNixData imgd = new MelreNixData(2, 2, 1, 1, pix, 0, 0, 0, 0, true, 0.1, 0.1, 1, 1, 2, 2, 2, bg);
  JidDiffractionImage img = new JidDiffractionImage();
  img.setImageData(imgd, true, 0);
  assertEquals(200, img.getMinimumValue());
  assertEquals(250, img.getMaximumValue());
  MelreNixData got = img.getMelreNixData();
  assertTrue(got.ovfl_flag);
  assertEquals(2, got.bg_cmp);
  assertNotSame(pix, got.imgdata);
  assertNotSame(bg, got.img_bg);
  assertEquals(5, ((short[])got.img_bg)[0]);
  assertEquals(255, img.maximumStoreableValue());
  assertEquals(262136, JidDiffractionImage.maximumStoreableValue(5));

  // shared pixels: a change shows, and the range follows it
  img.setImageData(imgd, false, 1);
  pix[1] = (byte)230;
  img.setMinMaxValues();
  assertEquals(230, img.getMaximumValue());

 }

 @Test
 public void readImageDataFromStreams() throws IOException {
  int[] outvals = new int[3];
  // bytes to bytes, record by record
  byte[] b_out = new byte[4];
  JidDiffractionImage.readImageData(true, stream(new byte[] {1, 2, 3, 4}), b_out, 1, 1, 1, false, 2, 2, 0, null, outvals);
  assertArrayEquals(new byte[] {1, 2, 3, 4}, b_out);
  // unsigned bytes to ints, records of 3 bytes of which 2 are pixels
  int[] i_out = new int[4];
  // Each 3-byte record holds 2 pixels and one skipped byte; outvals gets the minimum 2 and the
  // maximum 200, read unsigned.
  JidDiffractionImage.readImageData(true, stream(new byte[] {(byte)200, 2, 0, 3, 4, 0}), i_out, 3, 1, 1, false, 2, 2, 3, null, outvals);
  assertArrayEquals(new int[] {200, 2, 3, 4}, i_out);
  assertEquals(2, outvals[0]);
  assertEquals(200, outvals[1]);
  // log-scaled bytes, one byte a pixel
  byte[] logb = {0, (byte)128, (byte)255, 64};
  // Each byte is expanded through imgByteLog, and the maximum reported is that of byte 255, 9999.
  JidDiffractionImage.readImageData(true, stream(logb), i_out, 3, 8, 1, false, 2, 2, 0, null, outvals);
  for (int k=0; k<4; k++) assertEquals(JidDiffractionImage.imgByteLog(logb[k]), i_out[k]);
  assertEquals(9999, outvals[1]);
  // swapped 2-byte pixels squashed into shorts, with the overflow flag
  short[] s_out = new short[2];
  // With byte swapping, 0x34 0x12 is 0x1234 and 0xf8 0xff is 65528, which still fits, so
  // outvals[2] stays 0.
  JidDiffractionImage.readImageData(true, stream(new byte[] {0x34, 0x12, (byte)0xf8, (byte)0xff}), s_out, 4, 2, 1, true, 1, 2, 0, null, outvals);
  assertEquals(0x1234, s_out[0]);
  assertEquals(65528, JidDiffractionImage.unsquash(2, s_out[1]));
  assertEquals(0, outvals[2]);
  // 70000 is beyond the short range and comes back as 65535 with the overflow flag, while outvals
  // keeps the true range 7 to 70000.
  JidDiffractionImage.readImageData(false, new int[] {70000, 7}, s_out, 2, 3, 1, false, 1, 2, 0, null, outvals);
  assertEquals(65535, JidDiffractionImage.unsquash(1, s_out[0]));
  assertArrayEquals(new int[] {7, 70000, 1}, outvals);

  // progress: start, one call a record, end
  List<String> calls = new ArrayList<String>();
  JidDiffractionImage.readImageData(true, stream(new byte[] {1, 2, 3, 4}), b_out, 1, 1, 1, false, 2, 2, 0,
    (ip, n, ir) -> calls.add(ip + ":" + n + ":" + ir), outvals);
  assertEquals(List.of("0:2:0", "1:2:1", "1:2:2", "2:2:2"), calls);
  IOException e = assertThrows(IOException.class, () ->
    JidDiffractionImage.readImageData(true, stream(new byte[] {1, 2, 3}), new byte[4], 1, 1, 1, false, 2, 2, 0, null, new int[3]));
  assertEquals("Error reading image record 2", e.getMessage());
 }

 @Test
 public void unpackCCP4Versions1And2() throws IOException {
  // A 7 by 5 image of 10s with a spike of 65535, whose difference of 65525 needs the 32-bit width
  // in both versions, and a -3, whose -13 needs 5 bits.
  int[] img = new int[35];
  for (int k=0; k<35; k++) img[k] = 10;
  img[10] = 65535;
  img[20] = -3;
  for (int version=1; version<=2; version++) {
   int[] got = new int[35];
   assertEquals(version, JidDiffractionImage.unpackImage(stream(pack_ccp4(img, 7, version)), got));
   assertArrayEquals(img, got);
  }
  // Eight zero bytes cannot give a 7 by 5 image, and the output has room for only 34 pixels.
  assertThrows(IOException.class, () -> JidDiffractionImage.unpackV1(stream(new byte[8]), 7, 5, new int[34]));
 }

 @Test
 public void unpackCBFSampledWithOverload() throws IOException {
  int[] img = new int[35];
  // Pixel (s, f) is 1000+10s+f, and the last one, 70000, is over the overload of 65535.
  for (int s=0; s<5; s++) for (int f=0; f<7; f++) img[s*7+f] = 1000 + 10*s + f;
  img[34] = 70000;
  int[] outvals = new int[3];
  int[] got = new int[6];
  // Sampling 2 keeps every other pixel from the start: floor(7/2) = 3 from each of floor(5/2) = 2
  // rasters.
  JidDiffractionImage.unpackSigned32bitCBF(stream(pack_cbf(img)), 5, 7, 1, null, 65535, outvals, 2, got);
  assertArrayEquals(new int[] {1000, 1002, 1004, 1020, 1022, 1024}, got);
  // The overflow flag and maximum come from 70000 although that pixel is not kept.
  assertArrayEquals(new int[] {1000, 70000, 1}, outvals);
 }

 @Test
 public void backgroundImage() {
  JidDiffractionImage img = new JidDiffractionImage();
  JidError err = new JidError();
  assertFalse(img.backgroundImage(1, 2, 50, null, err));
  assertEquals(-1, err.flag);

  img.setImageData(data(3, 3, 1, 3, new int[] {2, 5, 1, 5, 9, 1, 1, 1, 1}), true, 0);
  assertTrue(img.backgroundImage(1, 2, 50, null, err));
  // the lowest half of {2,5,5,9} averages 3, which the edges copy into the corner
  assertArrayEquals(new int[] {3, 3, 1, 3, 3, 1, 1, 1, 1}, (int[])img.getMelreNixData().img_bg);
  // Changing the second argument from 2 to 4 on this 3 by 3 image is refused with flag 2.
  assertFalse(img.backgroundImage(1, 4, 50, null, err));
  assertEquals(2, err.flag);

  img.setImageData(data(2, 2, 1, 0, new int[4]), true, 0);
  assertTrue(img.backgroundImage(1, 1, 50, null, err));
  // For a type 0 image the background entry is an RGB value, here black.
  assertEquals(java.awt.Color.black.getRGB(), ((int[])img.getMelreNixData().img_bg)[0]);
 }
 @Test
 public void readImageThroughAReader() throws IOException {
  JidDiffractionImage img = new JidDiffractionImage();
  assertNull(img.getSection(1, 1, 1, 1, 0, new JidError()));
  assertEquals(-1, img.getPixel(1, 1, 0, new JidError()));
  int[] pix = raw();
  MelreNixReader reader = (filename, progress) -> {
   if (!filename.equals("img")) throw new FileNotFoundException(filename);
   return new MelreNixData(NS, NF, 5, 3, pix, 11, 88, 0, 0, true, 0.1, 0.2, 1, 1, NF, NS, 0, null);
  };
  assertThrows(FileNotFoundException.class, () -> img.readImage(reader, "none", null));
  img.readImage(reader, "img", null);
  MelreNixData got = img.getMelreNixData();
  assertSame(pix, got.imgdata);
  assertEquals(NF, got.nreq_ax1);
  assertEquals(0.2, got.pixsiz_y, 0.);
  assertTrue(got.ovfl_flag);
  // Order 5 runs axis 1 along the fast pixels, so (1, 2) is the first pixel of the second raster,
  // index NF.
  assertEquals(pix[NF], img.getPixel(1, 2, 0, new JidError()));

  // a clone shares the pixels and is clamped like the original
  MelreNixData c = (MelreNixData)new MelreNixData(2, 2, 1, 1, pix, 0, 0, 0, 0, false, 0.1, 0.1, 9, 0, 5, 5, 0, null).clone();
  assertEquals(2, c.o_ax1);
  assertEquals(1, c.o_ax2);
  assertEquals(1, c.nreq_ax1);
  assertEquals(2, c.nreq_ax2);
  assertSame(pix, c.imgdata);
 }

 @Test
 public void squashAndUnsquash() {
  JidBoolean ovfl = new JidBoolean(true);
  int[] types = {2, 4, 5, 6, 7};   // the image type of each scheme
  int[] steps = {1, 8, 8, 32, 256};
  for (int sq=1; sq<=5; sq++) {
   assertEquals(1234, JidDiffractionImage.unsquash(sq, JidDiffractionImage.squash(sq, 1234, ovfl)));
   assertFalse(ovfl.value);
   int v = (sq == 1) ? 40000 : 100000;
   assertEquals(v, JidDiffractionImage.unsquash(sq, JidDiffractionImage.squash(sq, v, ovfl)), steps[sq-1]);
   int max = JidDiffractionImage.maximumStoreableValue(types[sq-1]);
   // Anything above the largest storable value comes back as that value and sets the flag.
   assertEquals(max, JidDiffractionImage.unsquash(sq, JidDiffractionImage.squash(sq, max + 1000, ovfl)));
   assertTrue(ovfl.value);
   assertEquals(0, JidDiffractionImage.unsquash(sq, JidDiffractionImage.squash(sq, -5, ovfl)));
  }
  assertEquals(0, JidDiffractionImage.squash(9, 5, ovfl));
  assertEquals(0, JidDiffractionImage.imgByteLog((byte)0));
  assertEquals(9999, JidDiffractionImage.imgByteLog((byte)255));
 }

 @Test
 public void writeImageFile(@TempDir File dir) throws IOException {
  JidDiffractionImage img = new JidDiffractionImage();
  assertEquals(-1, img.writeImageFile(new File(dir, "none").getPath(), null));
  // Order 6, type 2 shorts whose last pixel -1 reads back as 65535, null 7 and overload 8.
  img.setImageData(new MelreNixData(2, 3, 6, 2, new short[] {1, 2, 3, 4, 5, -1}, 0, 0, 7, 8, false,
    0.1, 0.2, 1, 1, 3, 2, 0, null), true, 0);
  List<String> calls = new ArrayList<String>();
  String fil = new File(dir, "img.dat").getPath();
  assertEquals(0, img.writeImageFile(fil, (ip, n, ir) -> calls.add(ip + ":" + n + ":" + ir)));
  assertEquals(List.of("0:2:0", "1:2:1", "1:2:2", "2:2:2"), calls);
  try (DataInputStream din = new DataInputStream(new FileInputStream(fil))) {
   int[] head = new int[10];
   for (int k=0; k<10; k++) head[k] = din.readInt();
   // The header: sizes 2 and 3, order 6, type 3 to match the int pixels that follow, axis sizes 3
   // and 2, range 1 to 65535, then the null and overload values.
   assertArrayEquals(new int[] {2, 3, 6, 3, 3, 2, 1, 65535, 7, 8}, head);
   assertFalse(din.readBoolean());
   assertEquals(0.1, din.readDouble(), 0.);
   assertEquals(0.2, din.readDouble(), 0.);
   int[] px = new int[6];
   for (int k=0; k<6; k++) px[k] = din.readInt();
   assertArrayEquals(new int[] {1, 2, 3, 4, 5, 65535}, px);
   assertEquals(-1, din.read());
  }
  // squashed pixels are written unsquashed
  ByteArrayOutputStream bout = new ByteArrayOutputStream();
  JidDiffractionImage.writeImageFile(new DataOutputStream(bout),
    new MelreNixData(1, 1, 1, 5, new short[] {-1}, 0, 0, 0, 0, false, 0.1, 0.1, 1, 1, 1, 1, 0, null), null);
  byte[] b = bout.toByteArray();
  // -1 in a type 5 image unsquashes to 262136, the largest type 5 value.
  assertEquals(262136, java.nio.ByteBuffer.wrap(b, b.length-4, 4).getInt());
 }
}
