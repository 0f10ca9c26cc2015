package MelreNix;

// A simple boolean object to replace <type>[] arrays in 
// function calls where return by reference required.
//
public class JidBoolean {

 /**
  * Callers read the result here after the called method sets it.
  */
 public boolean value;
 // ----------------------------------------------------------------
 public JidBoolean(boolean b) {
  value = b;
 }
}
