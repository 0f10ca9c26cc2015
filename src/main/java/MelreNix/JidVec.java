package MelreNix;

// A vector of three doubles, as used by the vector and matrix
// methods of JidUtils.
//
public class JidVec {

 private double[] v = new double[3];

 // -----------------------------------------------------------
 public JidVec(double[] v) {
  // the components are copied, so the caller's array stays its own
  for (int i=0; i<3; i++) this.v[i] = v[i];
 }
 // -----------------------------------------------------------
 public JidVec(double x, double y, double z) {
  v[0] = x;
  v[1] = y;
  v[2] = z;
 }
 // -----------------------------------------------------------
 public void getVectorArray(double[] vec) {
  // copy the three components into vec, which must hold at least 3
  for (int i=0; i<3; i++) vec[i] = v[i];
 }
 // -----------------------------------------------------------
}
