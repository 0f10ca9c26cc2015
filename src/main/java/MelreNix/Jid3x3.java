package MelreNix;

// A 3x3 matrix, m[i][j] being the element in row i and column j.
//
public class Jid3x3 {

 private double[][] m = new double[3][3];

 // -----------------------------------------------------------
 public Jid3x3(double[][] m) {
  // the elements are copied, so the caller's array stays its own
  for (int i=0; i<3; i++) {
   for (int j=0; j<3; j++) this.m[i][j] = m[i][j];
  }
 }
 // -----------------------------------------------------------
 public void getMatrixArray(double[][] mat) {
  // copy the elements into mat, which must be at least 3x3
  for (int i=0; i<3; i++) {
   for (int j=0; j<3; j++) mat[i][j] = m[i][j];
  }
 }
 // -----------------------------------------------------------
 public Jid3x3 inverse() {
  // null when the matrix is singular
  double[][] mi = JidUtils.invertMatrix(m, new JidDouble(0.), new JidError());
  if (mi == null) return null;
  return new Jid3x3(mi);
 }
 // -----------------------------------------------------------
}
