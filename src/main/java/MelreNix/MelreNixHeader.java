package MelreNix;

// Container for commonly required metadata
//
public class MelreNixHeader {
 public double detector_distance; // in metres
 public double detector_tilt;     // in degrees
 public double wavelength;        // in Angstroms
 public double ax1_cen;
 public double ax2_cen;

 /**
  * Fields a reader does not assign stay at zero.
  */
 public MelreNixHeader() {
  // all values default to zero
  detector_distance = 0.0;
  detector_tilt = 0.0;
  wavelength = 0.0;
  ax1_cen = 0.0;
  ax2_cen = 0.0;
 }
}
