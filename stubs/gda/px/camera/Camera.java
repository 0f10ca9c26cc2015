// Stand-in for the gda beamline control host, which is not part of this library:
// just enough of it for MelreNix.JidIPDISP to run outside the host.
package gda.px.camera;

import gda.device.DeviceException;

// The detector, whose distance comes from the system property gda.detectorDistance
// (in the unit of the image's pixel size, mm).
public class Camera {

 public double getDetectorDistance() throws DeviceException {
  String str = System.getProperty("gda.detectorDistance");
  if (str == null) throw new DeviceException("gda.detectorDistance is not set");
  try {
   return Double.parseDouble(str.trim());
  }
  catch (NumberFormatException e) {
   throw new DeviceException("gda.detectorDistance is not a number: " + str);
  }
 }
}
