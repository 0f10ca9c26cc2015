/*
 * Checks JidFramedPanel's sizes, what its drawer is given and where it may paint, and the fill
 * shown when there is no drawer.
 */
package MelreNix;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;

import javax.swing.border.EmptyBorder;

import org.junit.jupiter.api.Test;

public class JidFramedPanelTest {

 @Test
 public void drawerDrawsIntoTheFramedArea() {
  JidFramedPanel panel = new JidFramedPanel(30, 20, new EmptyBorder(3, 3, 3, 3));
  assertEquals(new Dimension(30, 20), panel.getMinimumSize());
  assertEquals(new Dimension(30, 20), panel.getPreferredSize());
  panel.setSize(40, 25);
  // After setSize the minimum size follows the panel's size.
  assertEquals(new Dimension(40, 25), panel.getMinimumSize());

  int[] got = new int[7];
  panel.setDrawer((g, id, x, y, iw, ih, pw, ph) -> {
   got[0] = id; got[1] = x; got[2] = y; got[3] = iw; got[4] = ih; got[5] = pw; got[6] = ph;
   g.setColor(Color.red);
   g.fillRect(0, 0, 100, 100);   // clipped to the inner area
  }, 7);
  panel.setFillColor(Color.green);
  BufferedImage bi = new BufferedImage(40, 25, BufferedImage.TYPE_INT_RGB);
  panel.paint(bi.getGraphics());
  // A 3-pixel border on 40 by 25 gives the drawer id 7, start 3, 3 and an inner 34 by 19.
  assertArrayEquals(new int[] {7, 3, 3, 34, 19, 40, 25}, got);
  assertEquals(Color.red.getRGB(), bi.getRGB(3, 3));
  assertNotEquals(Color.red.getRGB(), bi.getRGB(2, 2));

  panel.setDrawer(null, 0);
  panel.paint(bi.getGraphics());
  // With the drawer removed the inner area shows the fill colour.
  assertEquals(Color.green.getRGB(), bi.getRGB(36, 21));
 }
}
