package MelreNix;

// A point given by its X and Y co-ordinates.
//
public class JidXY {

 public double x;
 public double y;

 public JidXY(double x, double y) {
  this.x = x;
  this.y = y;
 }
}
