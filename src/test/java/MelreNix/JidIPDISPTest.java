package MelreNix;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class JidIPDISPTest {

 static final int SHOW = 1;
 static final int REMOVE = 2;

 @BeforeEach
 public void setDevices() {
  System.setProperty("gda.detectorDistance", "100");
  System.setProperty("gda.wavelength", "1.0");
  System.setProperty("gda.beamX", "100");
  System.setProperty("gda.beamY", "100");
 }

 @AfterEach
 public void clearDevices() {
  for (String s : new String[] {"gda.detectorDistance", "gda.wavelength", "gda.beamX", "gda.beamY"})
   System.clearProperty(s);
 }

 // the components of the panel, depth first, in the order they were added
 static <T extends Component> List<T> parts(Container c, Class<T> cls) {
  List<T> found = new ArrayList<T>();
  for (Component k : c.getComponents()) {
   if (cls.isInstance(k)) found.add(cls.cast(k));
   if (k instanceof JMenuBar) {
    for (int i=0; i<((JMenuBar)k).getMenuCount(); i++) {
     JMenu m = ((JMenuBar)k).getMenu(i);
     for (int j=0; j<m.getItemCount(); j++) if (cls.isInstance(m.getItem(j))) found.add(cls.cast(m.getItem(j)));
    }
   }
   else if (k instanceof Container) found.addAll(parts((Container)k, cls));
  }
  return found;
 }

 static AbstractButton item(JidIPDISP panel, String text) {
  for (AbstractButton b : parts(panel, AbstractButton.class)) if (text.equals(b.getText())) return b;
  return null;
 }

 // a click on a menu item or button, which does nothing when it is disabled
 static void click(JidIPDISP panel, String text) {
  item(panel, text).doClick(0);
 }

 static String output(JidIPDISP panel) {
  return parts(panel, JTextArea.class).get(0).getText();
 }

 static void enter(JidIPDISP panel, int box, String text) {
  JTextField txt = parts(panel, JTextField.class).get(box);
  txt.setText(text);
  txt.postActionEvent();
 }

 @Test
 public void spotResolutionAndCellSpacing() {
  // 42.6 mm from the beam at 100 mm with wavelength 1.0 is 2.50 A by Bragg's law
  assertEquals(2.50, JidIPDISP.spotResolution(1426., 1000., 1000., 1000., 100., 1.0, 0., 0.1, 0.1), 0.005);
  assertEquals(5.0, JidIPDISP.cellSpacing(1000., 1000., 1426., 1000., 2, 1000., 1000., 100., 1.0, 0., 0.1, 0.1), 0.05);
 }

 @Test
 public void newImageCentreCirclesAndMeasuredCentre() {
  JidPXImage pximg = ImageTestSupport.image(200, 1.0);
  JidIPDISP panel = new JidIPDISP(pximg, false, false);
  assertNull(panel.createDialog(null));

  // centre and circles from the devices
  panel.newImage(SHOW, SHOW);
  assertEquals(Color.cyan, ImageTestSupport.colourAt(pximg, 100, 100));
  assertTrue(ImageTestSupport.count(pximg, Color.magenta) > 0);
  assertTrue(output(panel).contains("Distance = 100.00\nWavelength = 1.000\n"));
  JidIPDISP.eraseResolutionCircles(pximg);   // the circles are the vectors and symbol of id 1000111
  assertEquals(0, ImageTestSupport.count(pximg, Color.magenta));

  // the pressed pixel becomes the centre
  click(panel, "Measure Centre Position");
  ImageTestSupport.press(pximg, 120, 80);
  assertTrue(output(panel).contains("Measured centre = 120.0, 80.0\n"));
  assertEquals(Color.cyan, ImageTestSupport.colourAt(pximg, 120, 80));

  // a header's values replace the devices'
  MelreNixHeader hd = new MelreNixHeader();
  hd.detector_distance = 200.;
  hd.wavelength = 0.8;
  hd.ax1_cen = 60.;
  hd.ax2_cen = 70.;
  panel.newImage(SHOW, REMOVE, hd);
  assertEquals(Color.cyan, ImageTestSupport.colourAt(pximg, 60, 70));
  click(panel, "Display Resolution Circles");
  assertTrue(output(panel).endsWith("Distance = 200.00\nWavelength = 0.800\n"));
  assertTrue(ImageTestSupport.count(pximg, Color.magenta) > 0);
 }
}
