// Stand-in for the gda beamline control host, which is not part of this library:
// just enough of it for MelreNix.JidIPDISP to run outside the host.
package gda.px.beamlineparameters;

// The beamline values, from the system properties gda.wavelength (Angstrom),
// gda.beamX and gda.beamY (beam centre in image pixels). An unset value reads 0.
public class Beamlineparameters {

 public double getWavelength() {
  return value("gda.wavelength");
 }

 public double getBeamX() {
  return value("gda.beamX");
 }

 public double getBeamY() {
  return value("gda.beamY");
 }

 private static double value(String name) {
  String str = System.getProperty(name);
  if (str == null) return 0.;
  return Double.parseDouble(str.trim());
 }
}
