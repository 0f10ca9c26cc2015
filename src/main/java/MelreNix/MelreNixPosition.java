package MelreNix;

// Container for the current position on the image
// at which the last mouse press occurred
//
public class MelreNixPosition {

 public int ax1_pix = 0; // last pixel pressed
 public int ax2_pix = 0; 
 public int ax1_pix_ov1 = 0; // the positions above, below, left and right
 public int ax2_pix_ov1 = 0;
 public int ax1_pix_dn = 0;
 public int ax2_pix_dn = 0;
 public int ax1_pix_up = 0;
 public int ax2_pix_up = 0;

 /**
  * Package-private constructors, so only code in MelreNix can create positions.
  */
 MelreNixPosition() {
  // default values zero
 }

 /**
  * Arguments come in ax1/ax2 pairs: pressed, ov1, dn, up.
  */
 MelreNixPosition(int ax1p, int ax2p,int ax1ov, int ax2ov, int ax1dn, int ax2dn,
                  int ax1up, int ax2up) {
  ax1_pix = ax1p;
  ax2_pix = ax2p; 
  ax1_pix_ov1 = ax1ov;
  ax2_pix_ov1 = ax2ov;
  ax1_pix_dn = ax1dn;
  ax2_pix_dn = ax2dn;
  ax1_pix_up = ax1up;
  ax2_pix_up = ax2up;
 }
}
