/*
 * Drives JidIPDISP headless on a 200 by 200 image of 1 mm pixels, with distance, wavelength and
 * beam centre taken from gda system properties set before and cleared after each test. Menu items,
 * text fields and the output area are found by walking the component tree; clicks and Enter go
 * through doClick and postActionEvent, and presses through ImageTestSupport. Results are read from
 * the output text and the colours painted: cyan for the centre, magenta for resolution circles,
 * blue for temporary symbols and red for circle fits.
 */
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

 /**
  * Mark options for newImage: show or remove the centre cross and the circles.
  */
 static final int SHOW = 1;
 static final int REMOVE = 2;

 JidPXImage pximg;
 JidIPDISP panel;

 @BeforeEach
 public void setDevices() {
  System.setProperty("gda.detectorDistance", "100");
  System.setProperty("gda.wavelength", "1.0");
  System.setProperty("gda.beamX", "100");
  System.setProperty("gda.beamY", "100");
  // a 200 by 200 image of 1 mm pixels, measured in a panel with no dialog
  pximg = ImageTestSupport.image(200, 1.0);
  panel = new JidIPDISP(pximg, false, false);
 }

 @AfterEach
 public void clearDevices() {
  for (String s : new String[] {"gda.detectorDistance", "gda.wavelength", "gda.beamX", "gda.beamY"})
   System.clearProperty(s);
 }

 // the components of the panel, depth first, in the order they were added
 static <T extends Component> List<T> parts(Container c, Class<T> cls) {
  // Order matters, since the tests pick text fields by index.
  List<T> found = new ArrayList<T>();
  for (Component k : c.getComponents()) {
   if (cls.isInstance(k)) found.add(cls.cast(k));
   if (k instanceof JMenuBar) {
    for (int i=0; i<((JMenuBar)k).getMenuCount(); i++) {
     JMenu m = ((JMenuBar)k).getMenu(i);
     // A JMenu's items are not among its Swing components, so they are taken through getItem.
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
  // The first text area is the output log.
  return parts(panel, JTextArea.class).get(0).getText();
 }

 static void enter(JidIPDISP panel, int box, String text) {
  JTextField txt = parts(panel, JTextField.class).get(box);
  txt.setText(text);
  // Fires the field's action listeners as Enter would.
  txt.postActionEvent();
 }

 @Test
 public void spotResolutionAndCellSpacing() {
  // 42.6 mm from the beam at 100 mm with wavelength 1.0 is 2.50 A by Bragg's law
  assertEquals(2.50, JidIPDISP.spotResolution(1426., 1000., 1000., 1000., 100., 1.0, 0., 0.1, 0.1), 0.005);
  // Order 2 over the same 42.6 mm gives twice 2.50 A.
  assertEquals(5.0, JidIPDISP.cellSpacing(1000., 1000., 1426., 1000., 2, 1000., 1000., 100., 1.0, 0., 0.1, 0.1), 0.05);
 }

 @Test
 public void newImageFromDevicesAndHeader() {
  // Built with false, false, the panel gives no dialog.
  assertNull(panel.createDialog(null));

  // centre and circles from the devices
  panel.newImage(SHOW, SHOW);
  assertEquals(Color.cyan, ImageTestSupport.colourAt(pximg, 100, 100));
  assertTrue(ImageTestSupport.count(pximg, Color.magenta) > 0);
  assertTrue(output(panel).contains("Distance = 100.00\nWavelength = 1.000\n"));
  JidIPDISP.eraseResolutionCircles(pximg);   // the circles are the vectors and symbol of id 1000111
  assertEquals(0, ImageTestSupport.count(pximg, Color.magenta));

  // a header's values replace the devices'
  MelreNixHeader hd = new MelreNixHeader();
  hd.detector_distance = 200.;
  hd.wavelength = 0.8;
  hd.ax1_cen = 60.;
  hd.ax2_cen = 70.;
  // Centre shown at the header's 60, 70 and circles removed.
  panel.newImage(SHOW, REMOVE, hd);
  assertEquals(Color.cyan, ImageTestSupport.colourAt(pximg, 60, 70));
  assertEquals(0, ImageTestSupport.count(pximg, Color.magenta));
  // The centre goes and the circles come back from the header's 200 mm and 0.8.
  panel.newImage(REMOVE, SHOW, hd);
  assertTrue(output(panel).endsWith("Distance = 200.00\nWavelength = 0.800\n"));
  assertEquals(0, ImageTestSupport.count(pximg, Color.cyan));
  assertTrue(ImageTestSupport.count(pximg, Color.magenta) > 0);
  // a header with no distance is refused, not drawn with the last one
  panel.newImage(REMOVE, SHOW, new MelreNixHeader());
  assertTrue(output(panel).endsWith("Distance = 0.00\nWavelength = 0.000\n**Error** Distance/wavelength not set\n"));
  assertEquals(0, ImageTestSupport.count(pximg, Color.magenta));
 }

 @Test
 public void showAndClearCentreSymbol() {
  click(panel, "Show Centre Symbol");
  assertEquals(Color.cyan, ImageTestSupport.colourAt(pximg, 100, 100));
  // While the cross is shown its Show item is disabled.
  assertFalse(item(panel, "Show Centre Symbol").isEnabled());
  click(panel, "Clear Centre Symbol");
  assertEquals(0, ImageTestSupport.count(pximg, Color.cyan));
  click(panel, "Show Centre Symbol");
  assertEquals(Color.cyan, ImageTestSupport.colourAt(pximg, 100, 100));
  // a mark option other than SHOW or REMOVE leaves the cross and its menu state as they were
  panel.newImage(0, 0);
  assertEquals(Color.cyan, ImageTestSupport.colourAt(pximg, 100, 100));
  assertFalse(item(panel, "Show Centre Symbol").isEnabled());
  assertTrue(item(panel, "Clear Centre Symbol").isEnabled());
 }

 @Test
 public void resolutionCircles() {
  click(panel, "Display Resolution Circles");
  assertTrue(output(panel).endsWith("Distance = 100.00\nWavelength = 1.000\n"));
  // the 2.50 A circle crosses the beam's row 42.6 pixels out
  assertEquals(Color.magenta, ImageTestSupport.colourAt(pximg, 143, 100));
  click(panel, "Remove Resolution Circles");
  assertEquals(0, ImageTestSupport.count(pximg, Color.magenta));

  // "Set all circles" sets the other three from the outer one
  enter(panel, 0, "4");
  assertEquals("16.00", parts(panel, JTextField.class).get(3).getText());
  // A negative value is not kept; box 2 shows 8.00, set from the 4 above.
  enter(panel, 2, "-1");
  assertEquals("8.00", parts(panel, JTextField.class).get(2).getText());
  panel.setResolutionCircles(new double[] {2., 3., 4., 5.}, false);
  assertEquals("5.00", parts(panel, JTextField.class).get(3).getText());
  // A single value fills all four by the same rule: 3 makes box 3 12.00.
  panel.setResolutionCircles(3.);
  assertEquals("12.00", parts(panel, JTextField.class).get(3).getText());
  // The rule is r, 1.5r, 2r and 4r.
  assertArrayEquals(new double[] {2., 3., 4., 8.}, JidIPDISP.setResolutionsArray(2.), 0.);

  System.clearProperty("gda.detectorDistance");
  click(panel, "Display Resolution Circles");
  // Without a distance the circles are refused and none is drawn.
  assertTrue(output(panel).endsWith("**Error** Distance/wavelength not set\n"));
  assertEquals(0, ImageTestSupport.count(pximg, Color.magenta));

  // with a tilted detector the beam is marked where it meets the plane, D tan(tilt) off centre
  JidIPDISP.showResolutionCircles(pximg, 100., 100., 100., 1.0, 20., 1., 1., 0, new double[0], Color.magenta);
  assertEquals(Color.magenta, ImageTestSupport.colourAt(pximg, 61, 100));
 }

 @Test
 public void measureCentrePosition() {
  click(panel, "Measure Centre Position");
  ImageTestSupport.press(pximg, 120, 80);
  // A press sets the centre to the pressed pixel and moves the cross there.
  assertTrue(output(panel).endsWith("Measured centre = 120.0, 80.0\n"));
  assertEquals(Color.cyan, ImageTestSupport.colourAt(pximg, 120, 80));
  // Other options stay disabled until Option Done.
  assertFalse(item(panel, "Measure Spot Resolution").isEnabled());
  click(panel, "Option Done");
  assertTrue(item(panel, "Measure Spot Resolution").isEnabled());
 }

 @Test
 public void measureSpotResolution() {
  click(panel, "Measure Spot Resolution");
  // 43 mm out at 100 mm, just past the 42.6 mm of 2.50 A, gives 2.479 A.
  ImageTestSupport.press(pximg, 143, 100);
  assertTrue(output(panel).endsWith("Resolution = 2.479 A\n"));
  // The temporary symbol is a box 3 pixels either side of 143, so its edge is column 140.
  assertEquals(Color.blue, ImageTestSupport.colourAt(pximg, 140, 100));
  click(panel, "Clear Temporary Symbols");
  assertEquals(0, ImageTestSupport.count(pximg, Color.blue));
 }

 @Test
 public void measureCellSpacing() {
  click(panel, "Measure Cell Spacing");
  ImageTestSupport.press(pximg, 100, 100);
  // An order of 0 is refused and the field goes back to 1.
  enter(panel, 4, "0");
  assertEquals("1", parts(panel, JTextField.class).get(4).getText());
  enter(panel, 4, "2");
  // The two presses are 43 mm apart, and with order 2 the spacing is about twice 2.479 A.
  ImageTestSupport.press(pximg, 143, 100);
  assertTrue(output(panel).endsWith("Cell spacing (using order 2) = 5.0 A\n"));
 }

 @Test
 public void measureACircle() {
  Color red = new Color(255, 50, 50);   // the circle points
  click(panel, "Measure a Circle");
  // 130, 95 and 110, 115 lie 20 pixels from 110, 95; 60, 60 is off that circle.
  ImageTestSupport.press(pximg, 130, 95);
  ImageTestSupport.press(pximg, 110, 115);
  ImageTestSupport.press(pximg, 60, 60);
  click(panel, "Delete points");
  // In delete mode a press at 61, 62 removes the nearby point at 60, 60.
  ImageTestSupport.press(pximg, 61, 62);
  click(panel, "Add points");
  // These two also lie 20 from 110, 95, so the four points fit that circle exactly.
  ImageTestSupport.press(pximg, 90, 95);
  ImageTestSupport.press(pximg, 110, 75);
  click(panel, "Fit circle now");
  assertTrue(output(panel).endsWith("Centre from circle = 110.0, 95.0\n"));
  // The centre mark's box edge is 3 pixels left of 110.
  assertEquals(Color.red, ImageTestSupport.colourAt(pximg, 107, 95));   // the centre mark
  click(panel, "Set Centre from Circle");
  assertTrue(output(panel).endsWith("Measured centre = 110.0, 95.0\n"));
  assertEquals(Color.cyan, ImageTestSupport.colourAt(pximg, 110, 95));
  click(panel, "Option Done");
  // Option Done clears both the points and the fitted centre mark.
  assertEquals(0, ImageTestSupport.count(pximg, Color.red) + ImageTestSupport.count(pximg, red));

  // points on a line fit no circle, and the state stays as it was
  panel.newImage(REMOVE, REMOVE);
  click(panel, "Measure a Circle");
  // 90, 100 and 110 on one row are collinear.
  for (int x = 90; x <= 110; x += 10) ImageTestSupport.press(pximg, x, 100);
  String before = output(panel);
  click(panel, "Fit circle now");
  // The fit writes nothing and leaves Set Centre from Circle disabled.
  assertEquals(before, output(panel));
  assertFalse(item(panel, "Set Centre from Circle").isEnabled());
  click(panel, "Cancel Option");
  // Cancel Option removes the points.
  assertEquals(0, ImageTestSupport.count(pximg, red));
 }
}
