// Stand-in for the gda beamline control host, which is not part of this library:
// just enough of it for MelreNix.JidIPDISP to run outside the host.
package gda.device;

// Thrown when a device cannot give its value.
public class DeviceException extends Exception {

 public DeviceException(String msg) {
  super(msg);
 }
}
