package MelreNix;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

// Helpers for tests of what a JidPXImage shows, headless: an image of n by n
// pixels in a panel where one image pixel is one screen pixel.
class ImageTestSupport {

 static JidPXImage image(int n, double pixsiz) {
  JidPXImage pximg = new JidPXImage(n+4, n+4);  // the etched border is 2 thick
  int[] pix = new int[n*n];
  for (int k=0; k<n*n; k++) pix[k] = k%50;
  pximg.setImageData(new MelreNixData(n, n, 1, 3, pix, 0, 49, 0, 0, false, pixsiz, pixsiz, 1, 1, n, n, 0, null));
  return pximg;
 }

 static BufferedImage paint(JidPXImage pximg) {
  BufferedImage bi = new BufferedImage(pximg.getWidth(), pximg.getHeight(), BufferedImage.TYPE_INT_RGB);
  Graphics g = bi.getGraphics();
  pximg.paint(g);
  g.dispose();
  return bi;
 }

 // colour shown at image pixel (ax1, ax2)
 static Color colourAt(JidPXImage pximg, int ax1, int ax2) {
  int bt = pximg.getBorderThickness();
  return new Color(paint(pximg).getRGB(bt+ax1-1, bt+ax2-1));
 }

 static int count(JidPXImage pximg, Color colr) {
  BufferedImage bi = paint(pximg);
  int n = 0;
  for (int x=0; x<bi.getWidth(); x++) {
   for (int y=0; y<bi.getHeight(); y++) if (bi.getRGB(x, y) == colr.getRGB()) n++;
  }
  return n;
 }

 // a mouse press on image pixel (ax1, ax2)
 static void press(JidPXImage pximg, int ax1, int ax2) {
  int bt = pximg.getBorderThickness();
  pximg.dispatchEvent(new MouseEvent(pximg, MouseEvent.MOUSE_PRESSED, 0L, 0,
    bt+ax1-1, bt+ax2-1, 1, false, MouseEvent.BUTTON1));
 }
}
