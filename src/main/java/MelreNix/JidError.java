package MelreNix;

// Error flag used in Jid MelreNixReader and MelreNixWriter
//
public class JidError {
 public boolean err=false;
 /**
  * JidLineParser sets -1 when the line has ended and 1 for an empty field.
  */
 public int flag=0;
 public String msg1=null;
 public String msg2=null;
 
 // --------------------------------------------------------------------

 // set each public variable to default values
 public void clear() {
  err = false;
  flag = 0;
  msg1 = null;
  msg2 = null;
 }

 // --------------------------------------------------------------------
}
