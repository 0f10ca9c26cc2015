package MelreNix;

// A simple double object to replace double[] arrays in 
// function calls where return by reference required.

public class JidDouble {
 /**
  * Set by the called method and read back by the caller.
  */
 public double value;

 public JidDouble(double d) {
  value = d;
 }

}
