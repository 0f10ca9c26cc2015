import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import MelreNix.JidDiffractionImage;
import MelreNix.JidIPDISP;
import MelreNix.JidPXImage;
import MelreNix.JidProgressHandler;
import MelreNix.JidUtils;
import MelreNix.MelreNixData;
import MelreNix.MelreNixReader;

// The host's part: shows an image file written by JidDiffractionImage.writeImageFile
// and opens the Measure panel beside it.
//
//   java -cp target/classes example/MeasureImage.java IMAGE_FILE
//
public class MeasureImage {

 public static void main(String[] args) {
  if (args.length != 1) {
   System.err.println("Usage: java -cp target/classes example/MeasureImage.java IMAGE_FILE");
   System.exit(1);
  }
  JidDiffractionImage image = new JidDiffractionImage();
  try {
   image.readImage(new ImageFileReader(), args[0], null);
  }
  catch (IOException e) {
   System.err.println("Cannot read image file " + args[0] + ": " + e);
   System.exit(1);
  }
  // the windows are made and shown, and newImage adds its marks, on the event thread that
  // paints them
  SwingUtilities.invokeLater(() -> {
   JFrame frame = new JFrame("Image " + args[0]);
   JidPXImage pximg = new JidPXImage(600, 600);
   pximg.setImageData(image.getMelreNixData());
   frame.getContentPane().add(pximg);
   frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
   frame.pack();
   frame.setVisible(true);

   JidIPDISP measure = new JidIPDISP(pximg, true, false);
   JDialog dialog = measure.createDialog(frame);
   dialog.setLocation(frame.getX() + frame.getWidth(), frame.getY());
   dialog.setVisible(true);
   // centre and resolution circles from the gda values
   measure.newImage(1, 1);
  });
 }

 // Reads the header that writeImageFile writes, then the pixels as ints
 static class ImageFileReader implements MelreNixReader {

  public MelreNixData readImageFile(String filename, JidProgressHandler progress) throws IOException {
   try (DataInputStream din = JidUtils.openDataInputStream(filename)) {
    int ns_ras = din.readInt();
    int nf_ras = din.readInt();
    int iorder = din.readInt();
    int type = din.readInt();
    int nax1_rasts = din.readInt();
    int nax2_rasts = din.readInt();
    int min_val = din.readInt();
    int max_val = din.readInt();
    int null_pixel = din.readInt();
    int ovld_pixel = din.readInt();
    boolean ovfl = din.readBoolean();
    double pixsiz_x = din.readDouble();
    double pixsiz_y = din.readDouble();
    // the rasters as they are stored: raw order 1, 4-byte ints
    int[] img = new int[ns_ras * nf_ras];
    int[] outvals = new int[3];
    JidDiffractionImage.readImageData(true, new BufferedInputStream(din), img, 3, 3, 1, false,
      ns_ras, nf_ras, 0, progress, outvals);
    return new MelreNixData(ns_ras, nf_ras, iorder, type, img, min_val, max_val, null_pixel,
      ovld_pixel, ovfl, pixsiz_x, pixsiz_y, 1, 1, nax1_rasts, nax2_rasts, 0, null);
   }
  }
 }
}
