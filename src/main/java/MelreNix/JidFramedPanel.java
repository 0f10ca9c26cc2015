package MelreNix;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Shape;

import javax.swing.JPanel;
import javax.swing.border.Border;

// Class used to implement a panel with a titled frame
// to draw an image within
//
public class JidFramedPanel extends JPanel {

 // --------------------------------------------------------------------

 // Local storage

 private int panel_height = 10;
 /**
  * Placeholders only; every constructor overwrites both sizes.
  */
 private int panel_width =25;
 private JidFramedPanelDrawer drawer = null;
 private int ident = 0;
 private Color fill_colour = null;
 private int min_w;
 private int min_h;
 private int pref_w;
 private int pref_h;

 private Insets insets;
 private int border_thickness;
 
 // --------------------------------------------------------------------

 // CONSTRUCTORS

 public JidFramedPanel(Border border) {
  // Default panel size is 100 by 100.
  this(100,100,border);
 }

 public JidFramedPanel(int w, int h, Border border) {
  // Constructor
  panel_width = w;
  panel_height = h;
  
  // discover border thickness by the following tedious method
  setBorder(border);
  insets = border.getBorderInsets(this);
  // Only the top inset is used, and it is applied on all four sides. With thickness 3, a 100x100
  // panel is filled over 94x94 starting at (3,3).
  border_thickness = insets.top;
  // (needed to avoid filling border with background colour, instead of panel background)

  // not sure any of the following actually makes the panel a sensible size !!!
  super.setSize(panel_width, panel_height);
 }

 // --------------------------------------------------------------------


 public int getBorderThickness() {
  return border_thickness;
 }
 // --------------------------------------------------------------------
 
 
 public void setDrawer(JidFramedPanelDrawer d, int id) {
  // The id is handed back to the drawer, so one drawer can serve several panels. The repaint makes
  // the change show at once.
  drawer = d;
  ident = id;
  repaint();
 }
 // --------------------------------------------------------------------
 
 public JidFramedPanelDrawer getDrawer() {
  return drawer;
 }
 // --------------------------------------------------------------------

 public int getDrawerId() {
  return ident;
 }
 // --------------------------------------------------------------------

 public void setFillColor(Color fill_color) {
  fill_colour = fill_color;
  repaint();
 }
 // --------------------------------------------------------------------
 
 public Dimension getMinimumSize() {
  get_min_and_pref_sizes();
  return new Dimension(min_w, min_h);
 }
 // --------------------------------------------------------------------

 public Dimension getPreferredSize() {
  // Preferred size is the size last passed to the constructor or setSize.
  get_min_and_pref_sizes();
  return new Dimension(pref_w, pref_h);
 }
 // --------------------------------------------------------------------

 public void setSize(int w, int h) {
  // Recorded so that later size hints follow the new size.
  panel_width = w;
  panel_height = h;
  super.setSize(w,h);
 }
 // --------------------------------------------------------------------

 public void paintComponent(Graphics g) {
  // Clears to the background before the inner area is filled.
  super.paintComponent(g);

  // Get the current size of this component (can be smaller than 
  // the size hints we return, if the user has pulled the panel smaller)

  Dimension siz = getSize();
  // This is the actual size, which may be below the size hints if the user shrank the panel.
  int w = siz.width;
  int h = siz.height;

  // Draw the panel

  draw_panel(g, w, h);
    
 }
 // --------------------------------------------------------------------

 // PRIVATE FUNCTIONS

 private void get_min_and_pref_sizes() {
  // first get minimum size

  min_w = panel_width;
  min_h = panel_height;

  // set preferred size, which is set to the minimum size

  pref_w = min_w;
  pref_h = min_h;
 }
 // --------------------------------------------------------------------

 private void draw_panel(Graphics g, int use_w, int use_h) {

  // fill drawing area

  if (fill_colour == null) g.setColor(this.getBackground());
  else g.setColor(fill_colour);
  // Fill and clip both stop inside the border, so neither this fill nor the drawer paints over it.
  // The clip that Swing set is restored once the drawer returns.
  g.fillRect(border_thickness, border_thickness, (use_w-2*border_thickness), (use_h-2*border_thickness));

  // set drawing routine to clip at edge of fill area

  Shape old_clip = g.getClip();
  g.setClip(border_thickness, border_thickness, (use_w-2*border_thickness), (use_h-2*border_thickness));

  // Call the drawing routine, passing it the current size of the panel
  // and the id number.

  if (drawer != null) drawer.jid_framed_panel_drawer(g, ident, border_thickness, border_thickness, (use_w-2*border_thickness), (use_h-2*border_thickness), use_w, use_h);

  // restore the clip that Swing set
  g.setClip(old_clip);
 }
 // --------------------------------------------------------------------
}
