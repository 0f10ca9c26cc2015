package MelreNix;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.border.EtchedBorder;

// Panel to display a diffraction image, with overlays drawn in image
// pixels, reporting the pixel at which the mouse was pressed
//
public class JidPXImage extends JidFramedPanel implements JidFramedPanelDrawer {

 // --------------------------------------------------------------------

 // Local storage

 private MelreNixData imgd = null;       // image shown
 private BufferedImage grey_img = null;  // image as grey levels, axis 1 across
 private int na1;                        // pixels along axis 1 (across the screen)
 private int na2;                        // pixels along axis 2 (down the screen)
 private Vector<ActionListener> listeners = new Vector<ActionListener>();
 private MelreNixPosition position = new MelreNixPosition();
 private Vector<Overlay> vectors = new Vector<Overlay>();
 private Vector<Overlay> symbols = new Vector<Overlay>();
 private Overlay centre = null;

 // --------------------------------------------------------------------

 // CONSTRUCTOR

 public JidPXImage(int w, int h) {
  super(w, h, BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
  setDrawer(this, 0);
  addMouseListener(new MouseAdapter() {
   public void mousePressed(MouseEvent ev) {
    image_pressed(ev.getX(), ev.getY());
   }
  });
 }

 // --------------------------------------------------------------------

 public void setImageData(MelreNixData imgd) {
  // show a new image; the overlays stay
  this.imgd = imgd;
  na1 = imgd.ns_ras;
  na2 = imgd.nf_ras;
  if (imgd.iorder > 4) {
   na1 = imgd.nf_ras;
   na2 = imgd.ns_ras;
  }
  // the section comes unsquashed and in axis order, whatever the type and iorder
  int[][] pix = JidDiffractionImage.getSection(imgd, 1, 1, na1, na2, imgd.min_val, new JidError());
  double range = imgd.max_val - imgd.min_val;
  if (range <= 0.) range = 1.;
  grey_img = new BufferedImage(na1, na2, BufferedImage.TYPE_INT_RGB);
  for (int i=0; i<na1; i++) {
   for (int j=0; j<na2; j++) {
    // packRGB clamps values outside min_val..max_val to black or white
    int grey = JidUtils.nint(255.*(pix[i][j]-imgd.min_val)/range);
    grey_img.setRGB(i, j, JidUtils.packRGB(grey, grey, grey));
   }
  }
  repaint();
 }
 // --------------------------------------------------------------------

 public MelreNixData getImageData() {
  return imgd;
 }
 // --------------------------------------------------------------------

 public void addActionListener(ActionListener l) {
  listeners.add(l);
 }
 // --------------------------------------------------------------------

 public MelreNixPosition getPosition() {
  return position;
 }
 // --------------------------------------------------------------------

 public void addVector(int id, int x1, int y1, int x2, int y2, Color colr, int ov, boolean upd) {
  vectors.add(new Overlay(id, x1, y1, x2, y2, colr));
  if (upd) repaint();
 }
 // --------------------------------------------------------------------

 public void addSymbol(int id, int x, int y, int symbol, Color colr, int ov, boolean upd) {
  symbols.add(new Overlay(id, x, y, x, y, colr));
  if (upd) repaint();
 }
 // --------------------------------------------------------------------

 public void deleteVector(int id) {
  // removes every vector of that id
  delete_overlays(vectors, id);
 }
 // --------------------------------------------------------------------

 public void deleteSymbols(int id) {
  // removes every symbol of that id
  delete_overlays(symbols, id);
 }
 // --------------------------------------------------------------------

 public void deleteSymbol(int id, int x, int y, int symbol, Color colr, int ov) {
  // removes the one symbol of that id at that pixel
  for (int i=0; i<symbols.size(); i++) {
   Overlay s = symbols.elementAt(i);
   if (s.id == id && s.x1 == x && s.y1 == y) {
    symbols.removeElementAt(i);
    break;
   }
  }
  repaint();
 }
 // --------------------------------------------------------------------

 public void markCentre(double x, double y, Color colr, int ov) {
  // one centre cross, replacing any earlier one
  centre = new Overlay(0, JidUtils.nint(x), JidUtils.nint(y), 0, 0, colr);
  repaint();
 }
 // --------------------------------------------------------------------

 public void removeCentre() {
  centre = null;
  repaint();
 }
 // --------------------------------------------------------------------

 public void jid_framed_panel_drawer(Graphics g, int cmp_id, int startx,
   int starty, int inner_w, int inner_h, int panel_w, int panel_h) {
  if (imgd == null) return;
  double scale = get_scale();
  g.drawImage(grey_img, startx, starty, (int)(na1*scale), (int)(na2*scale), null);
  for (Overlay v : vectors) {
   g.setColor(v.colr);
   g.drawLine(screen(v.x1, scale), screen(v.y1, scale), screen(v.x2, scale), screen(v.y2, scale));
  }
  for (Overlay s : symbols) {
   g.setColor(s.colr);
   g.drawRect(screen(s.x1, scale)-3, screen(s.y1, scale)-3, 6, 6);
  }
  if (centre != null) {
   int x = screen(centre.x1, scale);
   int y = screen(centre.y1, scale);
   g.setColor(centre.colr);
   g.drawLine(x-8, y, x+8, y);
   g.drawLine(x, y-8, x, y+8);
  }
 }
 // --------------------------------------------------------------------

 // PRIVATE FUNCTIONS

 private double get_scale() {
  // the same scale on both axes, so that the whole image fits the inner area
  int bt = getBorderThickness();
  double sx = (double)(getWidth()-2*bt)/na1;
  double sy = (double)(getHeight()-2*bt)/na2;
  return Math.min(sx, sy);
 }
 // --------------------------------------------------------------------

 private int screen(int ipix, double scale) {
  // screen position of the centre of pixel ipix (numbered from 1)
  return getBorderThickness() + (int)((ipix-0.5)*scale);
 }
 // --------------------------------------------------------------------

 private void image_pressed(int x, int y) {
  if (imgd == null) return;
  double scale = get_scale();
  int ax1 = (int)Math.floor((x-getBorderThickness())/scale) + 1;
  int ax2 = (int)Math.floor((y-getBorderThickness())/scale) + 1;
  // a press outside the image sends nothing
  if (ax1 < 1 || ax1 > na1 || ax2 < 1 || ax2 > na2) return;
  position = new MelreNixPosition();
  position.ax1_pix = ax1;
  position.ax2_pix = ax2;
  ActionEvent ev = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "pressed");
  for (ActionListener l : listeners) l.actionPerformed(ev);
 }
 // --------------------------------------------------------------------

 private void delete_overlays(Vector<Overlay> list, int id) {
  for (int i=list.size()-1; i>=0; i--) {
   if (list.elementAt(i).id == id) list.removeElementAt(i);
  }
  repaint();
 }
 // --------------------------------------------------------------------

 // A line (or, for a symbol, a point) in image pixels, kept under an id
 private static class Overlay {
  int id;
  int x1, y1, x2, y2;
  Color colr;

  Overlay(int id, int x1, int y1, int x2, int y2, Color colr) {
   this.id = id;
   this.x1 = x1;
   this.y1 = y1;
   this.x2 = x2;
   this.y2 = y2;
   this.colr = colr;
  }
 }
 // --------------------------------------------------------------------
}
