/*
 * Drives a JidPXImage through pointer presses and overlay drawing, with ImageTestSupport pressing
 * at pixel positions and reading or counting pixel colours. A press inside the image sends one
 * ActionEvent and records the pressed pixel as the position. Vectors, symbols and a centre mark
 * are then drawn in their own colours, and deleting them by number leaves none of those colours.
 */
package MelreNix;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

public class JidPXImageTest {

 @Test
 public void showsImageReportsPressesAndDrawsOverlays() {
  JidPXImage pximg = ImageTestSupport.image(20, 0.1);
  List<ActionEvent> got = new ArrayList<ActionEvent>();
  pximg.addActionListener(ev -> got.add(ev));

  ImageTestSupport.press(pximg, 7, 12);
  assertEquals(1, got.size());
  assertSame(pximg, got.get(0).getSource());
  assertEquals(7, pximg.getPosition().ax1_pix);
  assertEquals(12, pximg.getPosition().ax2_pix);
  ImageTestSupport.press(pximg, 21, 12);   // outside the image
  assertEquals(1, got.size());

  // grey levels: pixel value 0 is black
  assertEquals(Color.black, ImageTestSupport.colourAt(pximg, 1, 1));
  pximg.addVector(5, 2, 3, 9, 3, Color.red, 2, true);
  pximg.addSymbol(6, 15, 15, 8, Color.blue, 2, true);
  // A second symbol with the same number 6, drawn alike elsewhere, so deleting the one at (15, 15)
  // leaves half of the blue pixels.
  pximg.addSymbol(6, 5, 15, 8, Color.blue, 2, true);
  pximg.markCentre(10., 10., Color.cyan, 2);
  assertEquals(Color.red, ImageTestSupport.colourAt(pximg, 6, 3));
  assertEquals(Color.cyan, ImageTestSupport.colourAt(pximg, 10, 10));
  int nsym = ImageTestSupport.count(pximg, Color.blue);
  pximg.deleteSymbol(6, 15, 15, 0, null, 0);
  assertEquals(nsym/2, ImageTestSupport.count(pximg, Color.blue));
  pximg.deleteVector(5);
  pximg.deleteSymbols(6);
  pximg.removeCentre();
  assertEquals(0, ImageTestSupport.count(pximg, Color.red) + ImageTestSupport.count(pximg, Color.blue)
    + ImageTestSupport.count(pximg, Color.cyan));
 }
}
