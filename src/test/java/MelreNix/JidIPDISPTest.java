package MelreNix;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class JidIPDISPTest {

 @Test
 public void spotResolutionAndCellSpacing() {
  // 42.6 mm from the beam at 100 mm with wavelength 1.0 is 2.50 A by Bragg's law
  assertEquals(2.50, JidIPDISP.spotResolution(1426., 1000., 1000., 1000., 100., 1.0, 0., 0.1, 0.1), 0.005);
  assertEquals(5.0, JidIPDISP.cellSpacing(1000., 1000., 1426., 1000., 2, 1000., 1000., 100., 1.0, 0., 0.1, 0.1), 0.05);
 }
}
