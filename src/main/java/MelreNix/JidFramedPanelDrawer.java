/*
 * Callback that JidFramedPanel calls on each repaint, after filling and clipping to the area
 * inside its border.
 */
package MelreNix;

import java.awt.Graphics;

//**********************************************************************
//Interface for scripted drawing into a JidFramedPanel
//**********************************************************************
public interface JidFramedPanelDrawer {

	/**
	 * startx and starty equal the border thickness, so a 100-wide panel with a 2-pixel border
	 * gives an inner_w of 96.
	 */
	void jid_framed_panel_drawer(Graphics g, int cmp_id, int startx,
			int starty, int inner_w, int inner_h, int panel_w, int panel_h);

}
