package MelreNix;

/**
 * Circle given by centre and radius; the float constructor widens its arguments to double.
 */
public class JidCircle {

 public double xcen; // X co-ordinate of circle's centre
 public double ycen; // Y co-ordinate of circle's centre
 public double rad;  // circle radius
 
 // --------------------------------------------------------------------
 // CONSTRUCTORS
 
 JidCircle(double xcen, double ycen, double rad) {
  this.xcen = xcen;
  this.ycen = ycen;
  this.rad = rad;
 }
 // --- -------------------------------------------------------------------
 
 JidCircle(float xcen, float ycen, float rad) {
  this.xcen = xcen;
  this.ycen = ycen;
  this.rad = rad;
 }
 // --------------------------------------------------------------------
}
