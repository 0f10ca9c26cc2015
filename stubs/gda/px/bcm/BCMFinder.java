// Stand-in for the gda beamline control host, which is not part of this library:
// just enough of it for MelreNix.JidIPDISP to run outside the host.
package gda.px.bcm;

import gda.px.beamlineparameters.Beamlineparameters;
import gda.px.camera.Camera;

// Finds the beamline's devices. The stand-ins read their values from system
// properties each time they are asked, so a change shows at once.
public class BCMFinder {

 private static final Beamlineparameters parameters = new Beamlineparameters();
 private static final Camera camera = new Camera();

 public static Beamlineparameters getParameters() {
  return parameters;
 }

 public static Camera getCamera() {
  return camera;
 }
}
